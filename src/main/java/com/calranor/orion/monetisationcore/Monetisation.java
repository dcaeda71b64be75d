/*
 * Wraps one billing backend behind a flat set of Native-prefixed methods and sends that backend's
 * callbacks out through a MonetisationEvents listener. The constructor fixes the backend once: the
 * one-argument form always builds a GoogleBillingService, and the two-argument form builds an
 * AmazonBillingService only when isAmazon is true. If the caller passes a null listener, an
 * adapter is built that forwards each callback to a matching static native method, so results go
 * to native code and not to Java. Each instance method either calls the single billingService
 * field or, for the debug and environment settings, a static Utils setter.
 */
package com.calranor.orion.monetisationcore;

import android.app.Activity;

import com.google.android.play.protections.annotations.PlayAutomaticIntegrityProtection;
import com.calranor.orion.monetisationcore.billing.AmazonBillingService;
import com.calranor.orion.monetisationcore.billing.GoogleBillingService;
import com.calranor.orion.monetisationcore.billing.IBillingService;

import java.util.Arrays;

public class Monetisation {
    /**
     * Public int ids 0, 1 and 2. Nothing in this class reads them, and NativeSetHoustonEnv hands
     * its int to Utils without checking it against these values.
     */
    public static final int HOUSTON_PROD = 0;
    public static final int HOUSTON_DEV = 1;
    public static final int HOUSTON_UAT = 2;

    /**
     * Set exactly once in each constructor and final, so an instance can never switch store after
     * construction; every delegating method below goes through it.
     */
    private final IBillingService billingService;

    /**
     * A null listener is allowed. It is replaced with the native-forwarding adapter before the
     * backend is built, so the backend always receives a non-null listener.
     */
    public Monetisation(MonetisationEvents monetisationEvents) {
        if (monetisationEvents == null) {
            monetisationEvents = createMonetisationEventsForNative();
        }

        // This constructor has no store choice and always uses the Google backend, the same as
        // calling the two-argument form with isAmazon false.
        billingService = new GoogleBillingService(monetisationEvents);
    }

    public Monetisation(MonetisationEvents monetisationEvents, boolean isAmazon) {
        if (monetisationEvents == null) {
            monetisationEvents = createMonetisationEventsForNative();
        }

        // The flag is read only here, at construction. For example, new Monetisation(null, true)
        // builds an AmazonBillingService wired to the native adapter.
        if (isAmazon) {
            billingService = new AmazonBillingService(monetisationEvents);
        } else {
            billingService = new GoogleBillingService(monetisationEvents);
        }
    }

    /**
     * These are static native methods, so their bodies live in a native library and not in Java.
     * If the adapter calls any of them before that library is loaded, the JVM throws
     * UnsatisfiedLinkError at the call site.
     */
    public static native void OnCodashopPurchaseSimulated(int responseCode, String debugMessage, String json);
    public static native void OnCodashopTransactionConsumed(int responseCode, String debugMessage, String transactionID);
    public static native void OnCodashopTransactionsReceived(int responseCode, String debugMessage, String json);
    public static native void OnDynamicStoreFeedReceived(int responseCode, String debugMessage, String json);
    public static native void OnDynamicStoreProductsReceived(int responseCode, String debugMessage, String json);
    public static native void OnHoustonSubscriptionsReceived(int responseCode, String debugMessage, String json);
    public static native void OnInAppMessageReceived(boolean subscriptionUpdated);
    public static native void OnInitialised(int responseCode, String debugMessage, String json);
    public static native void OnInventoryReceived(int responseCode, String debugMessage, String json);
    public static native void OnPendingPurchases(int responseCode, String debugMessage, String json);
    public static native void OnProductConsumed(int responseCode, String debugMessage, String purchaseToken, String json);
    public static native void OnProductOwnershipChecked(String productCode, boolean hasBeenPurchased);
    public static native void OnProductPurchased(int responseCode, String debugMessage, String json);
    public static native void OnPurchaseCompleted(int responseCode, String debugMessage, String json);
    public static native void OnPurchases(int responseCode, String debugMessage, String json);
    public static native void OnTransactionFinished(int responseCode, String debugMessage, String transactionID);
    public static native void OnValidatePurchase(int responseCode, String debugMessage, String receipt);
    public static native void OnValidatePurchaseV2(int responseCode, String debugMessage, String receipt);

    /**
     * Builds a new stateless adapter on each call and reads no fields. That makes it safe to call
     * from the constructors before billingService is assigned. Each callback passes its arguments
     * through unchanged and in the same order to one static native method.
     */
    private MonetisationEvents createMonetisationEventsForNative() {
        return new MonetisationEvents() {
            @Override
            public void OnCodashopPurchaseSimulatedListener(int responseCode, String debugMessage, String jsonCodashopTransaction) {
                Monetisation.OnCodashopPurchaseSimulated(responseCode, debugMessage, jsonCodashopTransaction);
            }

            @Override
            public void OnCodashopTransactionConsumedListener(int responseCode, String debugMessage, String jsonCodashopTransaction) {
                Monetisation.OnCodashopTransactionConsumed(responseCode, debugMessage, jsonCodashopTransaction);
            }

            @Override
            public void OnCodashopTransactionsReceivedListener(int responseCode, String debugMessage, String jsonCodashopTransactions) {
                Monetisation.OnCodashopTransactionsReceived(responseCode, debugMessage, jsonCodashopTransactions);
            }

            // The names do not line up one-to-one here: the feed listener forwards to
            // OnDynamicStoreFeedReceived, and the product listener further down forwards to
            // OnDynamicStoreProductsReceived. Check both when renaming.
            @Override
            public void OnFeedDynamicStoreListener(int responseCode, String debugMessage, String jsonHoustonFeed) {
                Monetisation.OnDynamicStoreFeedReceived(responseCode, debugMessage, jsonHoustonFeed);
            }

            @Override
            public void OnHoustonSubscriptionsListener(int responseCode, String debugMessage, String jsonHoustonSubscriptions) {
                Monetisation.OnHoustonSubscriptionsReceived(responseCode, debugMessage, jsonHoustonSubscriptions);
            }

            @Override
            public void OnInAppMessageReceivedListener(boolean subscriptionUpdated) {
                Monetisation.OnInAppMessageReceived(subscriptionUpdated);
            }

            @Override
            public void OnInitialisedListener(int responseCode, String debugMessage, String jsonHoustonProducts) {
                Monetisation.OnInitialised(responseCode, debugMessage, jsonHoustonProducts);
            }

            @Override
            public void OnInventoryReceivedListener(int responseCode, String debugMessage, String jsonProducts) {
                Monetisation.OnInventoryReceived(responseCode, debugMessage, jsonProducts);
            }

            @Override
            public void OnPendingPurchasesListener(int responseCode, String debugMessage, String jsonTransactions) {
                Monetisation.OnPendingPurchases(responseCode, debugMessage, jsonTransactions);
            }

            @Override
            public void OnProductConsumedListener(int responseCode, String debugMessage, String purchaseToken, String jsonTransaction) {
                Monetisation.OnProductConsumed(responseCode, debugMessage, purchaseToken, jsonTransaction);
            }

            @Override
            public void OnProductDynamicStoreListener(int responseCode, String debugMessage, String jsonHoustonProducts) {
                Monetisation.OnDynamicStoreProductsReceived(responseCode, debugMessage, jsonHoustonProducts);
            }

            @Override
            public void OnProductOwnershipCheckedListener(String productID, boolean hasPurchased) {
                Monetisation.OnProductOwnershipChecked(productID, hasPurchased);
            }

            @Override
            public void OnProductPurchasedListener(int responseCode, String debugMessage, String jsonTransactions) {
                Monetisation.OnProductPurchased(responseCode, debugMessage, jsonTransactions);
            }

            @Override
            public void OnPurchaseCompletedListener(int responseCode, String debugMessage, String jsonTransaction) {
                Monetisation.OnPurchaseCompleted(responseCode, debugMessage, jsonTransaction);
            }

            @Override
            public void OnPurchasesListener(int responseCode, String debugMessage, String jsonTransactions) {
                Monetisation.OnPurchases(responseCode, debugMessage, jsonTransactions);
            }

            // As with the consumed callback, jsonTransaction is handed to the native parameter
            // named transactionID with no conversion.
            @Override
            public void OnTransactionFinishedListener(int responseCode, String debugMessage, String jsonTransaction) {
                Monetisation.OnTransactionFinished(responseCode, debugMessage, jsonTransaction);
            }

            @Override
            public void OnValidatePurchaseListener(int responseCode, String debugMessage, String jsonHoustonTransaction) {
                Monetisation.OnValidatePurchase(responseCode, debugMessage, jsonHoustonTransaction);
            }

            @Override
            public void OnValidatePurchaseV2Listener(int responseCode, String debugMessage, String jsonHoustonTransaction) {
                Monetisation.OnValidatePurchaseV2(responseCode, debugMessage, jsonHoustonTransaction);
            }
        };
    }

    /**
     * Like most methods below, this returns void and simply forwards to the store chosen at
     * construction. This class receives no result from the call.
     */
    @PlayAutomaticIntegrityProtection
    public void NativeAcknowledgePurchase(final String jsonPurchase) {
        billingService.acknowledgePurchase(jsonPurchase);
    }

    @PlayAutomaticIntegrityProtection
    public void NativeCheckProductOwnership(final String productCode) {
        billingService.checkProductOwnership(productCode);
    }

    @PlayAutomaticIntegrityProtection
    public void NativeCodashopConsumeTransaction(final String gameKey, final String clientUID, final String jsonTransaction) {
        billingService.codashopConsumeTransaction(gameKey, clientUID, jsonTransaction);
    }

    @PlayAutomaticIntegrityProtection
    public void NativeCodashopGetPendingTransactions(final String gameKey, final String clientUID) {
        billingService.codashopGetPendingTransactions(gameKey, clientUID);
    }

    @PlayAutomaticIntegrityProtection
    public void NativeCodashopSimulatePurchase(final String gameKey, final String clientUID, final String skuKey, final String amount, final String currency) {
        billingService.codashopSimulatePurchase(gameKey, clientUID, skuKey, amount, currency);
    }

    @PlayAutomaticIntegrityProtection
    public void NativeCompletePurchase(final String receipt, final boolean success) {
        billingService.completePurchase(receipt, success);
    }

    @PlayAutomaticIntegrityProtection
    public void NativeConsumePurchase(final String productCode) {
        billingService.consumePurchase(productCode);
    }

    /**
     * This is a static call on Utils and does not touch billingService, so it behaves the same
     * whichever store this instance wraps.
     */
    @PlayAutomaticIntegrityProtection
    public void NativeEnableDebug(final boolean enable) {
        Utils.setEnableDebug(enable);
    }

    /**
     * Only forwards to the backend. This class keeps no state of its own to reset, and
     * billingService stays assigned after the call.
     */
    @PlayAutomaticIntegrityProtection
    public void NativeFinalise() {
        billingService.finalise();
    }

    @PlayAutomaticIntegrityProtection
    public void NativeGetActiveSubscriptions() {
        billingService.getActiveSubscriptions();
    }

    @PlayAutomaticIntegrityProtection
    public void NativeGetFeedDynamicStore() {
        billingService.getFeedDynamicStore();
    }

    @PlayAutomaticIntegrityProtection
    public void NativeGetProductsDynamicStore() {
        billingService.getProductsDynamicStore();
    }

    /**
     * All four arguments, including the returnData flag, go to the backend unchanged. No check is
     * made here for a repeated call.
     */
    @PlayAutomaticIntegrityProtection
    public void NativeInitialise(final Activity activity, final int gameId, final String region, boolean returnData) {
        billingService.initialise(activity, gameId, region, returnData);
    }

    /**
     * This is one of three methods that return a value synchronously. Each returns whatever the
     * backend reports at the moment of the call.
     */
    @PlayAutomaticIntegrityProtection
    public boolean NativeIsInitialised() {
        return billingService.isInitialised();
    }

    @PlayAutomaticIntegrityProtection
    public boolean NativeIsStoreAvailable() {
        return billingService.isStoreAvailable();
    }

    @PlayAutomaticIntegrityProtection
    public boolean NativeIsSubscriptionSupported() {
        return billingService.isSubscriptionSupported();
    }

    @PlayAutomaticIntegrityProtection
    public void NativePurchaseProduct(final String productCode) {
        billingService.purchaseProduct(productCode);
    }

    @PlayAutomaticIntegrityProtection
    public void NativePurchaseProductWithOffer(final String productCode, final String offerId) {
        billingService.purchaseProductWithOffer(productCode, offerId);
    }

    /**
     * Arrays.asList wraps the array in a fixed-size list backed by it and does not copy it. A null
     * productCodes array throws NullPointerException here, before the backend is reached.
     */
    @PlayAutomaticIntegrityProtection
    public void NativeQueryInventory(final String[] productCodes) {
        billingService.queryInventory(Arrays.asList(productCodes));
    }

    @PlayAutomaticIntegrityProtection
    public void NativeQueryPendingPurchases() {
        billingService.queryPendingPurchases();
    }

    @PlayAutomaticIntegrityProtection
    public void NativeQueryPurchases() {
        billingService.queryPurchases();
    }

    @PlayAutomaticIntegrityProtection
    public void NativeSetApplicationUsername(final String applicationUsername) {
        billingService.setApplicationUsername(applicationUsername);
    }

    /**
     * Like NativeEnableDebug, this goes to a static Utils setter and not to the backend. Any int,
     * not only the HOUSTON_ constants, is passed on.
     */
    @PlayAutomaticIntegrityProtection
    public void NativeSetHoustonEnv(final int houstonEnv) {
        Utils.setHoustonEnv(houstonEnv);
    }

    @PlayAutomaticIntegrityProtection
    public void NativeShowSubscriptionInAppMessage() {
        billingService.showSubscriptionInAppMessage();
    }

    /**
     * prorationMode travels as a raw int to the backend. This method applies no mapping or range
     * check.
     */
    @PlayAutomaticIntegrityProtection
    public void NativeUpdateSubscription(final String productCode, final String subscriptionOfferCode, final String oldSubscriptionCode, final int prorationMode) {
        billingService.updateSubscription(productCode, subscriptionOfferCode, oldSubscriptionCode, prorationMode);
    }

    @PlayAutomaticIntegrityProtection
    public void NativeValidatePurchase(final String jsonPurchase, final String signature, final String base64Key, final String region) {
        billingService.validatePurchase(jsonPurchase, signature, base64Key, region);
    }

    /**
     * Same as NativeValidatePurchase, but with serverID placed first and clientUserID added last.
     * The six arguments keep their order when passed to validatePurchaseV2.
     */
    @PlayAutomaticIntegrityProtection
    public void NativeValidatePurchaseV2(String serverID, String jsonPurchase, final String signature, final String base64Key, final String region, final String clientUserID) {
        billingService.validatePurchaseV2(serverID, jsonPurchase, signature, base64Key, region, clientUserID);
    }
}
