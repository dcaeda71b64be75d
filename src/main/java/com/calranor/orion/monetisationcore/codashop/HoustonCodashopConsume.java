/*
 * Request object that asks Houston to consume one pending Codashop order and passes Houston's
 * answer to OnCodashopTransactionConsumedListener.
 */
package com.calranor.orion.monetisationcore.codashop;

import com.calranor.orion.monetisationcore.MonetisationEvents;
import com.calranor.orion.monetisationcore.houston.HoustonRequest;

/**
 * Consumes one of the user's pending Codashop transactions on Houston.
 */
public class HoustonCodashopConsume extends HoustonRequest {
    /**
     * The only state beyond the request itself, fixed at construction.
     */
    private final MonetisationEvents monetisationEvents;

    public HoustonCodashopConsume(String gameKey, String userId, String orderId, MonetisationEvents monetisationEvents) {
        // After the endpoint path, the arguments alternate a parameter name and its value.
        super("codashop/consume", "gameKey", gameKey, "userId", userId, "orderId", orderId);
        this.monetisationEvents = monetisationEvents;
    }

    @Override
    protected void onResult(int responseCode, String debugMessage, String json) {
        monetisationEvents.OnCodashopTransactionConsumedListener(responseCode, debugMessage, json);
    }
}
