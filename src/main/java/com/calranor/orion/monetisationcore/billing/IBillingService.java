/*
 * Contract each store implementation fulfils for Monetisation: connection lifecycle, product and
 * purchase queries, the purchase flow and its completion, and Houston requests for validation,
 * subscriptions, dynamic store and Codashop. All methods except the three boolean checks return
 * nothing; their outcome arrives later as a MonetisationEvents callback.
 */
package com.calranor.orion.monetisationcore.billing;

import android.app.Activity;

import java.util.List;

/**
 * One store behind Monetisation. Results come back through the MonetisationEvents given to the
 * service's constructor.
 */
public interface IBillingService {
    void checkProductOwnership(String productId);

    /**
     * Must run before the store calls. The three boolean checks that follow answer at once.
     */
    void initialise(Activity mainActivity, int houstonGameId, String languageCode, boolean requestDynamicStoreProducts);
    void finalise();
    boolean isInitialised();
    boolean isStoreAvailable();
    boolean isSubscriptionSupported();
    void setApplicationUsername(String appUserId);
    void showSubscriptionInAppMessage();
    void updateSubscription(String sku, String offerToken, String oldPurchaseToken, int replacementMode);

    void queryInventory(List<String> skuList);
    void queryPurchases();
    void queryPendingPurchases();

    void getActiveSubscriptions();
    void acknowledgePurchase(String transactionId);
    void consumePurchase(String transactionId);
    void purchaseProduct(String sku);
    void purchaseProductWithOffer(String sku, String offerToken);
    /**
     * transactionId is the purchase token; isConsumable chooses consuming over acknowledging.
     */
    void completePurchase(String transactionId, boolean isConsumable);
    void validatePurchaseV2(String sku, String receipt, String publicKey, String signature, String forwardedFor, String metadata);
    void validatePurchase(String sku, String signature, String originalJson, String publicKey);
    void getFeedDynamicStore();
    void getProductsDynamicStore();

    void codashopConsumeTransaction(String gameKey, String userId, String orderId);
    void codashopGetPendingTransactions(String gameKey, String userId);
    void codashopSimulatePurchase(String gameKey, String userId, String sku, String price, String currency);
}
