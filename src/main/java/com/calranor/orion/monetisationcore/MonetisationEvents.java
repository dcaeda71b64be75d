/*
 * Callback interface through which the billing services and Houston requests report their
 * asynchronous results. Most callbacks carry a response code, a debug message and a JSON string.
 * In GoogleBillingService the JSON string is an empty string when the request failed.
 */
package com.calranor.orion.monetisationcore;

/**
 * Results of the billing services and of Houston. Monetisation hands these on to the native On
 * methods when no listener is given.
 */
public interface MonetisationEvents {
    void OnCodashopPurchaseSimulatedListener(int responseCode, String debugMessage, String jsonCodashopTransaction);
    void OnCodashopTransactionConsumedListener(int responseCode, String debugMessage, String jsonCodashopTransaction);
    void OnCodashopTransactionsReceivedListener(int responseCode, String debugMessage, String jsonCodashopTransactions);
    void OnFeedDynamicStoreListener(int responseCode, String debugMessage, String jsonHoustonFeed);
    void OnHoustonSubscriptionsListener(int responseCode, String debugMessage, String jsonHoustonSubscriptions);
    void OnInAppMessageReceivedListener(boolean subscriptionUpdated);
    void OnInitialisedListener(int responseCode, String debugMessage, String jsonHoustonProducts);
    void OnInventoryReceivedListener(int responseCode, String debugMessage, String jsonProducts);
    void OnPendingPurchasesListener(int responseCode, String debugMessage, String jsonTransactions);
    /**
     * purchaseToken is the token the store echoes back for the consumed purchase. The JSON is
     * empty when that purchase was not in the service's cache.
     */
    void OnProductConsumedListener(int responseCode, String debugMessage, String purchaseToken, String jsonTransaction);
    void OnProductDynamicStoreListener(int responseCode, String debugMessage, String jsonHoustonProducts);
    /**
     * No response code is passed, so a failed purchase query looks the same as not owning the
     * product.
     */
    void OnProductOwnershipCheckedListener(String productID, boolean hasPurchased);
    /**
     * Also receives failures to start a billing flow, such as an SKU missing from the inventory,
     * with an empty JSON string.
     */
    void OnProductPurchasedListener(int responseCode, String debugMessage, String jsonTransactions);
    void OnPurchaseCompletedListener(int responseCode, String debugMessage, String jsonTransaction);
    void OnPurchasesListener(int responseCode, String debugMessage, String jsonTransactions);
    void OnTransactionFinishedListener(int responseCode, String debugMessage, String jsonTransaction);
    void OnValidatePurchaseListener(int responseCode, String debugMessage, String jsonHoustonTransaction);
    void OnValidatePurchaseV2Listener(int responseCode, String debugMessage, String jsonHoustonTransaction);
}
