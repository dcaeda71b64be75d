/*
 * Copies an Amazon IAP Product's sku, type, title, description and price into final strings when
 * it is built. toJson puts them under the same five keys in a JSONObject.
 */
package com.calranor.orion.monetisationcore.product;

import com.amazon.device.iap.model.Product;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * A product of the Amazon inventory, as the game shows and buys it.
 */
public class AmazonProduct {
    public final String sku;
    public final String type;
    public final String title;
    public final String description;
    public final String price;

    public AmazonProduct(Product product) {
        this.sku = product.getSku();
        // The product type enum is stored by its constant name as a string, so the JSON carries
        // names such as SUBSCRIPTION rather than an enum value.
        this.type = product.getProductType().name();
        this.title = product.getTitle();
        this.description = product.getDescription();
        this.price = product.getPrice();
    }

    public JSONObject toJson() {
        Map<String, Object> json = new HashMap<>();
        json.put("sku", sku);
        json.put("type", type);
        json.put("title", title);
        json.put("description", description);
        json.put("price", price);
        return new JSONObject(json);
    }
}
