/*
 * Request object that posts a simulated Codashop purchase to Houston and reports the answer to
 * OnCodashopPurchaseSimulatedListener.
 */
package com.calranor.orion.monetisationcore.codashop;

import com.calranor.orion.monetisationcore.MonetisationEvents;
import com.calranor.orion.monetisationcore.houston.HoustonRequest;

/**
 * Adds a simulated Codashop purchase to the user's pending transactions on Houston.
 */
public class HoustonCodashopSimulatePurchase extends HoustonRequest {
    private final MonetisationEvents monetisationEvents;

    public HoustonCodashopSimulatePurchase(String gameKey, String userId, String sku, String price, String currency, MonetisationEvents monetisationEvents) {
        // Five name-value pairs follow the path. Price and currency are sent as the caller's
        // strings, unparsed.
        super("codashop/simulate", "gameKey", gameKey, "userId", userId, "sku", sku, "price", price, "currency", currency);
        this.monetisationEvents = monetisationEvents;
    }

    @Override
    protected void onResult(int responseCode, String debugMessage, String json) {
        // Called with Houston's code, message and JSON for this one request.
        monetisationEvents.OnCodashopPurchaseSimulatedListener(responseCode, debugMessage, json);
    }
}
