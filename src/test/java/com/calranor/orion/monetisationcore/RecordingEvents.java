/*
 * Turns each listener call into one Callback on a FIFO queue that is safe across threads, so
 * callbacks raised on any thread reach the reading thread in arrival order. Readers take callbacks
 * off with poll, which may give null after a timeout, or with next, which fails the test on a
 * timeout or a wrong name. Either way the callback is removed, so each one is read once. Several
 * recorded names differ from the listener methods, such as OnDynamicStoreFeedReceived for
 * OnFeedDynamicStoreListener, and next must be given the recorded name.
 */
package com.calranor.orion.monetisationcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A listener that keeps each callback, under the name of its native On method, for the caller in
 * the order the callbacks came. A boolean result is kept as code 1 or 0.
 */
public class RecordingEvents implements MonetisationEvents {
    /**
     * One recorded callback, never changed after construction. message holds the debug message, or
     * the product ID for an ownership check; json holds the payload, or an empty string when the
     * callback carries none.
     */
    public static final class Callback {
        public final String name;
        public final int code;
        public final String message;
        public final String json;

        @Override
        public String toString() {
            // Gives the line that MonetisationExample prints; a null field appears as null.
            return name + " code=" + code + " message=" + message + " json=" + json;
        }

        /**
         * Package-private, so only code in this package builds a Callback.
         */
        Callback(String name, int code, String message, String json) {
            this.name = name;
            this.code = code;
            this.message = message;
            this.json = json;
        }
    }

    /**
     * Its capacity is Integer.MAX_VALUE, so add, which throws only when the queue is full, does
     * not fail in practice.
     */
    private final BlockingQueue<Callback> callbacks = new LinkedBlockingQueue<>();

    private void record(String name, int code, String message, String json) {
        callbacks.add(new Callback(name, code, message, json));
    }

    /**
     * The next callback, or null when none comes within the given seconds.
     */
    public Callback poll(int seconds) throws InterruptedException {
        // Blocks the caller for up to the given seconds. With 0 it returns at once, and an
        // interrupt while waiting throws InterruptedException.
        return callbacks.poll(seconds, TimeUnit.SECONDS);
    }

    /**
     * The next callback, which must come and must be the named one.
     */
    public Callback next(String name) throws InterruptedException {
        // Waits up to ten seconds. A callback with another name is still removed before
        // assertEquals fails: next("OnInitialised") with OnInventoryReceived first fails and drops
        // that callback.
        Callback callback = poll(10);
        assertNotNull("no callback, expected " + name, callback);
        assertEquals(name, callback.name);
        return callback;
    }

    @Override
    public void OnCodashopPurchaseSimulatedListener(int responseCode, String debugMessage, String jsonCodashopTransaction) {
        record("OnCodashopPurchaseSimulated", responseCode, debugMessage, jsonCodashopTransaction);
    }

    @Override
    public void OnCodashopTransactionConsumedListener(int responseCode, String debugMessage, String jsonCodashopTransaction) {
        record("OnCodashopTransactionConsumed", responseCode, debugMessage, jsonCodashopTransaction);
    }

    @Override
    public void OnCodashopTransactionsReceivedListener(int responseCode, String debugMessage, String jsonCodashopTransactions) {
        record("OnCodashopTransactionsReceived", responseCode, debugMessage, jsonCodashopTransactions);
    }

    /**
     * Recorded as OnDynamicStoreFeedReceived, not under this method's name. The subscriptions and
     * dynamic-store products callbacks below are renamed the same way, as
     * OnHoustonSubscriptionsReceived and OnDynamicStoreProductsReceived.
     */
    @Override
    public void OnFeedDynamicStoreListener(int responseCode, String debugMessage, String jsonHoustonFeed) {
        record("OnDynamicStoreFeedReceived", responseCode, debugMessage, jsonHoustonFeed);
    }

    @Override
    public void OnHoustonSubscriptionsListener(int responseCode, String debugMessage, String jsonHoustonSubscriptions) {
        record("OnHoustonSubscriptionsReceived", responseCode, debugMessage, jsonHoustonSubscriptions);
    }

    @Override
    public void OnInAppMessageReceivedListener(boolean subscriptionUpdated) {
        // Carries no message or payload, so both are recorded as empty strings.
        record("OnInAppMessageReceived", subscriptionUpdated ? 1 : 0, "", "");
    }

    @Override
    public void OnInitialisedListener(int responseCode, String debugMessage, String jsonHoustonProducts) {
        record("OnInitialised", responseCode, debugMessage, jsonHoustonProducts);
    }

    @Override
    public void OnInventoryReceivedListener(int responseCode, String debugMessage, String jsonProducts) {
        record("OnInventoryReceived", responseCode, debugMessage, jsonProducts);
    }

    @Override
    public void OnPendingPurchasesListener(int responseCode, String debugMessage, String jsonTransactions) {
        record("OnPendingPurchases", responseCode, debugMessage, jsonTransactions);
    }

    @Override
    public void OnProductConsumedListener(int responseCode, String debugMessage, String purchaseToken, String jsonTransaction) {
        // Callback has no token field, so the token is appended to the message. Debug message ok
        // with token t1 is recorded as "ok purchaseToken=t1", and a null debug message as "null
        // purchaseToken=t1".
        record("OnProductConsumed", responseCode, debugMessage + " purchaseToken=" + purchaseToken, jsonTransaction);
    }

    @Override
    public void OnProductDynamicStoreListener(int responseCode, String debugMessage, String jsonHoustonProducts) {
        record("OnDynamicStoreProductsReceived", responseCode, debugMessage, jsonHoustonProducts);
    }

    @Override
    public void OnProductOwnershipCheckedListener(String productID, boolean hasPurchased) {
        // The product ID goes in the message field and json is empty; code is 1 when the product
        // is owned.
        record("OnProductOwnershipChecked", hasPurchased ? 1 : 0, productID, "");
    }

    @Override
    public void OnProductPurchasedListener(int responseCode, String debugMessage, String jsonTransactions) {
        record("OnProductPurchased", responseCode, debugMessage, jsonTransactions);
    }

    @Override
    public void OnPurchaseCompletedListener(int responseCode, String debugMessage, String jsonTransaction) {
        record("OnPurchaseCompleted", responseCode, debugMessage, jsonTransaction);
    }

    @Override
    public void OnPurchasesListener(int responseCode, String debugMessage, String jsonTransactions) {
        record("OnPurchases", responseCode, debugMessage, jsonTransactions);
    }

    @Override
    public void OnTransactionFinishedListener(int responseCode, String debugMessage, String jsonTransaction) {
        record("OnTransactionFinished", responseCode, debugMessage, jsonTransaction);
    }

    @Override
    public void OnValidatePurchaseListener(int responseCode, String debugMessage, String jsonHoustonTransaction) {
        record("OnValidatePurchase", responseCode, debugMessage, jsonHoustonTransaction);
    }

    @Override
    public void OnValidatePurchaseV2Listener(int responseCode, String debugMessage, String jsonHoustonTransaction) {
        record("OnValidatePurchaseV2", responseCode, debugMessage, jsonHoustonTransaction);
    }
}
