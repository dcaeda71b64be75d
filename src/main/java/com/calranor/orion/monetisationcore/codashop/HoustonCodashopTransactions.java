/*
 * Asks Houston for a user's pending Codashop transactions. The body holds gameKey, userId and
 * gameId and is posted to codashop/transactions, and the outcome goes unchanged to
 * OnCodashopTransactionsReceivedListener.
 */
package com.calranor.orion.monetisationcore.codashop;

import com.calranor.orion.monetisationcore.MonetisationEvents;
import com.calranor.orion.monetisationcore.houston.HoustonRequest;

/**
 * The user's pending Codashop transactions on Houston.
 */
public class HoustonCodashopTransactions extends HoustonRequest {
    private final MonetisationEvents monetisationEvents;

    public HoustonCodashopTransactions(String gameKey, String userId, int houstonGameId, MonetisationEvents monetisationEvents) {
        super("codashop/transactions", "gameKey", gameKey, "userId", userId, "gameId", houstonGameId);
        this.monetisationEvents = monetisationEvents;
    }

    @Override
    protected void onResult(int responseCode, String debugMessage, String json) {
        // responseCode is 0 on HTTP 200, the HTTP status on other answers and -1 when the request
        // threw; json stays empty unless the code is 0.
        monetisationEvents.OnCodashopTransactionsReceivedListener(responseCode, debugMessage, json);
    }
}
