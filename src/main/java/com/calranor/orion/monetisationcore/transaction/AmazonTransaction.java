package com.calranor.orion.monetisationcore.transaction;

import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * An Amazon receipt with the user it was bought by. The user data is null when the user data
 * request failed.
 */
public class AmazonTransaction {
    private final Receipt receipt;
    private final UserData userData;

    public AmazonTransaction(Receipt receipt, UserData userData) {
        this.receipt = receipt;
        this.userData = userData;
    }

    public JSONObject toJson() {
        Map<String, Object> json = new HashMap<>();
        json.put("receiptId", receipt.getReceiptId());
        json.put("sku", receipt.getSku());
        json.put("productType", receipt.getProductType().name());
        json.put("purchaseDate", receipt.getPurchaseDate().getTime());
        if (userData != null) {
            json.put("userId", userData.getUserId());
            json.put("marketplace", userData.getMarketplace());
        }
        return new JSONObject(json);
    }
}
