/*
 * Wraps a Google Play Billing Purchase. toJson exposes its order id, its product ids as a JSON
 * array, the token, time, state, acknowledged flag, original JSON and signature.
 */
package com.calranor.orion.monetisationcore.transaction;

import com.android.billingclient.api.Purchase;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * A Google Play purchase. Its original JSON and signature are what Houston validates.
 */
public class GoogleTransaction {
    private final Purchase purchase;

    public GoogleTransaction(Purchase purchase) {
        this.purchase = purchase;
    }

    public JSONObject toJson() {
        Map<String, Object> json = new HashMap<>();
        json.put("orderId", purchase.getOrderId());
        // getProducts returns a list, which is wrapped as a JSONArray so that callers read
        // productIds as an array even when it holds one id.
        json.put("productIds", new JSONArray(purchase.getProducts()));
        json.put("purchaseToken", purchase.getPurchaseToken());
        json.put("purchaseTime", purchase.getPurchaseTime());
        json.put("purchaseState", purchase.getPurchaseState());
        json.put("acknowledged", purchase.isAcknowledged());
        // The raw purchase JSON and its signature are passed on as strings without parsing, so a
        // signature can be checked against exactly the JSON text it was made over.
        json.put("originalJson", purchase.getOriginalJson());
        json.put("signature", purchase.getSignature());
        return new JSONObject(json);
    }
}
