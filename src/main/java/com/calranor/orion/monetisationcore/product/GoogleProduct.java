package com.calranor.orion.monetisationcore.product;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * A product of the Google Play inventory, as the game shows and buys it. A subscription has no
 * one-time price: its price is that of its first offer's first pricing phase.
 */
public class GoogleProduct {
    public final ProductDetails productDetails;
    public final String price;
    private final JSONArray offerTokens = new JSONArray();

    public GoogleProduct(ProductDetails productDetails) {
        this.productDetails = productDetails;
        if (BillingClient.ProductType.SUBS.equals(productDetails.getProductType())) {
            for (ProductDetails.SubscriptionOfferDetails offer : productDetails.getSubscriptionOfferDetails()) {
                offerTokens.put(offer.getOfferToken());
            }
            this.price = productDetails.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice();
        } else {
            this.price = productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice();
        }
    }

    /**
     * The token of the product's first offer, which a subscription's billing flow needs.
     */
    public String getFirstOfferToken() {
        return offerTokens.length() > 0 ? offerTokens.optString(0) : null;
    }

    public JSONObject toJson() {
        Map<String, Object> json = new HashMap<>();
        json.put("productId", productDetails.getProductId());
        json.put("type", productDetails.getProductType());
        json.put("title", productDetails.getTitle());
        json.put("description", productDetails.getDescription());
        json.put("price", price);
        json.put("offerTokens", offerTokens);
        return new JSONObject(json);
    }
}
