/*
 * Drives a Monetisation built for the Amazon store (second constructor argument true) under
 * Robolectric and checks the callbacks that RecordingEvents records in order. Each test starts
 * from initialise, which needs OnInitialised with code 0 before it queries the inventory.
 * PurchasingService.paid decides whether a purchase goes through, and unpay clears it after every
 * test so that no test inherits a paid state. Receipts persist across the run, so the checks look
 * for a test's own receipt ids instead of counting entries.
 */
package com.calranor.orion.monetisationcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.amazon.device.iap.PurchasingService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The store jobs through Monetisation on the Amazon store. The stand-in keeps its receipts for
 * the whole run, so the tests look for their own receipts.
 */
@RunWith(RobolectricTestRunner.class)
public class AmazonStoreTest {
    private final RecordingEvents events = new RecordingEvents();
    private final Monetisation monetisation = new Monetisation(events, true);
    /**
     * Set by initialise to the OnInventoryReceived callback, which the tests inspect.
     */
    private RecordingEvents.Callback inventory;

    @Before
    public void initialise() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        monetisation.NativeInitialise(activity, 688, "en", false);
        assertEquals(0, events.next("OnInitialised").code);
        // not_in_catalogue is requested on purpose: the inventory checks expect only the three
        // catalogue products back.
        monetisation.NativeQueryInventory(new String[] {"gems_100", "remove_ads", "vip_monthly", "not_in_catalogue"});
        inventory = events.next("OnInventoryReceived");
    }

    @After
    public void unpay() {
        PurchasingService.paid = false;
    }

    /**
     * Sets paid so the sale succeeds, requires code 0, and returns the first receipt of the
     * purchased JSON array.
     */
    private JSONObject buy(String sku) throws Exception {
        PurchasingService.paid = true;
        monetisation.NativePurchaseProduct(sku);
        RecordingEvents.Callback purchased = events.next("OnProductPurchased");
        assertEquals(0, purchased.code);
        return new JSONArray(purchased.json).getJSONObject(0);
    }

    /**
     * Looks for the receiptId as it appears in the serialised JSON. The code must still be 0, so a
     * successful answer that lacks the receipt returns false instead of failing the assertion.
     */
    private static boolean listsReceipt(RecordingEvents.Callback callback, String receiptId) {
        assertEquals(0, callback.code);
        return callback.json.contains("\"receiptId\":\"" + receiptId + "\"");
    }

    @Test
    public void connectsAndReportsItsState() {
        assertTrue(monetisation.NativeIsInitialised());
        assertTrue(monetisation.NativeIsStoreAvailable());
        assertTrue(monetisation.NativeIsSubscriptionSupported());
    }

    @Test
    public void inventoryHoldsTheRequestedCatalogueProducts() throws Exception {
        assertEquals(0, inventory.code);
        assertEquals(3, new JSONArray(inventory.json).length());
        assertTrue(inventory.json.contains("\"price\":\"$0.99\""));
        assertTrue(inventory.json.contains("\"type\":\"SUBSCRIPTION\""));
    }

    @Test
    public void purchaseGivesAReceiptOnlyWhenPaidAndInTheInventory() throws Exception {
        JSONObject receipt = buy("gems_100");
        assertEquals("gems_100", receipt.getString("sku"));
        assertEquals("sandbox-user", receipt.getString("userId"));

        // gems_500 was not in the queried inventory, so this purchase answers code 1 even though
        // paid is still true from buy.
        monetisation.NativePurchaseProduct("gems_500");
        assertEquals(1, events.next("OnProductPurchased").code);

        // With paid cleared, even a product in the inventory fails with code 1 and empty JSON.
        PurchasingService.paid = false;
        monetisation.NativePurchaseProduct("gems_100");
        RecordingEvents.Callback unpaid = events.next("OnProductPurchased");
        assertEquals(1, unpaid.code);
        assertEquals("", unpaid.json);
    }

    @Test
    public void eachReceiptIsFinishedOnce() throws Exception {
        String completed = buy("remove_ads").getString("receiptId");
        monetisation.NativeCompletePurchase(completed, false);
        assertTrue(listsReceipt(events.next("OnPurchaseCompleted"), completed));

        String acknowledged = buy("vip_monthly").getString("receiptId");
        monetisation.NativeAcknowledgePurchase(acknowledged);
        assertTrue(listsReceipt(events.next("OnTransactionFinished"), acknowledged));

        String consumed = buy("gems_100").getString("receiptId");
        monetisation.NativeConsumePurchase(consumed);
        assertTrue(listsReceipt(events.next("OnProductConsumed"), consumed));

        // Each second finish on an already finished receipt answers code 1, whatever the method:
        // consuming twice, completing after acknowledging, or acknowledging after completing.
        monetisation.NativeConsumePurchase(consumed);
        assertEquals(1, events.next("OnProductConsumed").code);
        monetisation.NativeCompletePurchase(acknowledged, true);
        assertEquals(1, events.next("OnPurchaseCompleted").code);
        monetisation.NativeAcknowledgePurchase(completed);
        assertEquals(1, events.next("OnTransactionFinished").code);
    }

    @Test
    public void pendingListsNewReceiptsOnceAndPurchasesListThemUntilFulfilled() throws Exception {
        String receiptId = buy("gems_100").getString("receiptId");
        // The first pending query lists the new receipt and the second no longer does, while
        // OnPurchases keeps listing it until it is consumed.
        monetisation.NativeQueryPendingPurchases();
        assertTrue(listsReceipt(events.next("OnPendingPurchases"), receiptId));
        monetisation.NativeQueryPendingPurchases();
        assertFalse(listsReceipt(events.next("OnPendingPurchases"), receiptId));
        monetisation.NativeQueryPurchases();
        assertTrue(listsReceipt(events.next("OnPurchases"), receiptId));

        monetisation.NativeConsumePurchase(receiptId);
        events.next("OnProductConsumed");
        monetisation.NativeQueryPurchases();
        assertFalse(listsReceipt(events.next("OnPurchases"), receiptId));
    }

    @Test
    public void finaliseEndsTheSessionAndInitialiseStartsANewOne() throws Exception {
        monetisation.NativeFinalise();
        assertFalse(monetisation.NativeIsInitialised());

        // Calls initialise directly to start a new session on the same Monetisation, which also
        // replaces inventory with the new query's callback.
        initialise();
        assertTrue(monetisation.NativeIsInitialised());
        assertEquals(3, new JSONArray(inventory.json).length());
    }
}
