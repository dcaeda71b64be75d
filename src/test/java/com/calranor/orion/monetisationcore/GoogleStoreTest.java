/*
 * Drives a Monetisation on the Google Play billing path (one-argument constructor) under
 * Robolectric, reading each result from RecordingEvents in order. The codes here are
 * BillingResponseCode values. PlayStoreBillingClient.paid decides whether a billing flow
 * completes: buy sets it and unpay clears it after every test. initialise also checks that the
 * object starts uninitialised, then queries four catalogue products plus one unknown id.
 */
package com.calranor.orion.monetisationcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingFlowParams.SubscriptionUpdateParams.ReplacementMode;
import com.android.billingclient.api.PlayStoreBillingClient;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The store jobs through Monetisation on the Google Play store, through the real billing library.
 */
@RunWith(RobolectricTestRunner.class)
public class GoogleStoreTest {
    private final RecordingEvents events = new RecordingEvents();
    private final Monetisation monetisation = new Monetisation(events);
    private RecordingEvents.Callback inventory;

    @Before
    public void initialise() throws Exception {
        // Holds for every fresh test object, and in the finalise test too, because that test calls
        // initialise again only after NativeFinalise.
        assertFalse(monetisation.NativeIsInitialised());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        monetisation.NativeInitialise(activity, 688, "en", false);
        RecordingEvents.Callback initialised = events.next("OnInitialised");
        // With returnData false the initialisation callback carries empty JSON; HoustonTest sees
        // store data when the flag is true.
        assertEquals(BillingResponseCode.OK, initialised.code);
        assertEquals("", initialised.json);
        monetisation.NativeQueryInventory(new String[] {"gems_100", "remove_ads", "vip_monthly", "vip_yearly", "not_in_catalogue"});
        inventory = events.next("OnInventoryReceived");
    }

    @After
    public void unpay() {
        PlayStoreBillingClient.paid = false;
    }

    /**
     * Sets paid, requires OK, and returns the first purchase of the purchased JSON array, whose
     * purchaseToken the tests use as the purchase id.
     */
    private JSONObject buy(String sku) throws Exception {
        PlayStoreBillingClient.paid = true;
        monetisation.NativePurchaseProduct(sku);
        RecordingEvents.Callback purchased = events.next("OnProductPurchased");
        assertEquals(BillingResponseCode.OK, purchased.code);
        return new JSONArray(purchased.json).getJSONObject(0);
    }

    @Test
    public void connectsAndReportsItsState() {
        assertTrue(monetisation.NativeIsInitialised());
        assertTrue(monetisation.NativeIsStoreAvailable());
        assertTrue(monetisation.NativeIsSubscriptionSupported());
    }

    @Test
    public void inventoryHoldsInAppProductsAndSubscriptionsWithTheirOffers() throws Exception {
        assertEquals(BillingResponseCode.OK, inventory.code);
        JSONArray products = new JSONArray(inventory.json);
        // Four of the five requested ids come back; not_in_catalogue is dropped.
        assertEquals(4, products.length());
        for (int i = 0; i < products.length(); i++) {
            JSONObject product = products.getJSONObject(i);
            // Only vip_monthly gets the detailed checks: type subs, two offer tokens, and $4.99
            // taken from its first offer's first pricing phase.
            if (product.getString("productId").equals("vip_monthly")) {
                assertEquals("subs", product.getString("type"));
                assertEquals(2, product.getJSONArray("offerTokens").length());
                assertEquals("$4.99", product.getString("price"));
            }
        }
    }

    @Test
    public void unpaidPurchaseBuysNothing() throws Exception {
        // paid is false here, so the flow returns USER_CANCELED with empty JSON, and the ownership
        // code 0 confirms that nothing was bought.
        monetisation.NativePurchaseProduct("remove_ads");
        RecordingEvents.Callback purchased = events.next("OnProductPurchased");
        assertEquals(BillingResponseCode.USER_CANCELED, purchased.code);
        assertEquals("", purchased.json);
        monetisation.NativeCheckProductOwnership("remove_ads");
        assertEquals(0, events.next("OnProductOwnershipChecked").code);

        // An id outside the inventory gives ITEM_UNAVAILABLE rather than a cancel.
        monetisation.NativePurchaseProduct("gems_500");
        assertEquals(BillingResponseCode.ITEM_UNAVAILABLE, events.next("OnProductPurchased").code);
    }

    @Test
    public void paidPurchaseIsSignedAndOwned() throws Exception {
        monetisation.NativeSetApplicationUsername("player-1");
        JSONObject purchase = buy("remove_ads");
        assertEquals("remove_ads", purchase.getJSONArray("productIds").getString(0));
        assertFalse(purchase.getString("signature").isEmpty());
        assertEquals("player-1", new JSONObject(purchase.getString("originalJson")).getString("obfuscatedAccountId"));

        // The ownership check answers 1 for an owned product and 0 otherwise; gems_100 has not
        // been bought in this test.
        monetisation.NativeCheckProductOwnership("remove_ads");
        assertEquals(1, events.next("OnProductOwnershipChecked").code);
        monetisation.NativeCheckProductOwnership("gems_100");
        assertEquals(0, events.next("OnProductOwnershipChecked").code);

        // paid is still true from the earlier buy, so this subscription purchase with a named
        // offer succeeds without calling buy.
        monetisation.NativePurchaseProductWithOffer("vip_monthly", "vip_monthly:monthly-trial");
        RecordingEvents.Callback subscribed = events.next("OnProductPurchased");
        assertEquals(BillingResponseCode.OK, subscribed.code);
        assertTrue(subscribed.json.contains("vip_monthly"));
    }

    @Test
    public void completeAcknowledgeAndConsumeFinishEachPurchaseOnce() throws Exception {
        String completed = buy("gems_100").getString("purchaseToken");
        monetisation.NativeCompletePurchase(completed, true);
        assertTrue(events.next("OnPurchaseCompleted").json.contains(completed));

        String acknowledged = buy("remove_ads").getString("purchaseToken");
        monetisation.NativeAcknowledgePurchase(acknowledged);
        assertTrue(events.next("OnTransactionFinished").json.contains(acknowledged));

        String consumed = buy("gems_100").getString("purchaseToken");
        monetisation.NativeConsumePurchase(consumed);
        RecordingEvents.Callback consumedCallback = events.next("OnProductConsumed");
        assertEquals(BillingResponseCode.OK, consumedCallback.code);
        assertTrue(consumedCallback.json.contains(consumed));

        // Consuming the same token again, and completing a purchase that was already acknowledged,
        // both answer ITEM_NOT_OWNED.
        monetisation.NativeConsumePurchase(consumed);
        assertEquals(BillingResponseCode.ITEM_NOT_OWNED, events.next("OnProductConsumed").code);
        monetisation.NativeCompletePurchase(acknowledged, false);
        assertEquals(BillingResponseCode.ITEM_NOT_OWNED, events.next("OnPurchaseCompleted").code);
    }

    @Test
    public void pendingPurchasesAreTheUnacknowledgedOnes() throws Exception {
        // A purchase stays in the pending list until it is acknowledged. After that it leaves the
        // pending list but still appears in OnPurchases with OK.
        String token = buy("remove_ads").getString("purchaseToken");
        monetisation.NativeQueryPendingPurchases();
        assertTrue(events.next("OnPendingPurchases").json.contains(token));

        monetisation.NativeAcknowledgePurchase(token);
        events.next("OnTransactionFinished");
        monetisation.NativeQueryPendingPurchases();
        assertFalse(events.next("OnPendingPurchases").json.contains(token));
        monetisation.NativeQueryPurchases();
        RecordingEvents.Callback purchases = events.next("OnPurchases");
        assertEquals(BillingResponseCode.OK, purchases.code);
        assertTrue(purchases.json.contains(token));
    }

    @Test
    public void subscriptionUpdateReplacesTheOldPurchaseAndTheMessageUpdatesItsStatus() throws Exception {
        // Before any subscription is bought the in-app message answers 0; after the subscription
        // update below it answers 1.
        monetisation.NativeShowSubscriptionInAppMessage();
        assertEquals(0, events.next("OnInAppMessageReceived").code);

        String monthly = buy("vip_monthly").getString("purchaseToken");
        // Replaces the monthly purchase, named by its token. Afterwards OnPurchases lists
        // vip_yearly and no longer holds the monthly token.
        monetisation.NativeUpdateSubscription("vip_yearly", "vip_yearly:yearly", monthly, ReplacementMode.WITH_TIME_PRORATION);
        assertTrue(events.next("OnProductPurchased").json.contains("vip_yearly"));
        monetisation.NativeQueryPurchases();
        String purchases = events.next("OnPurchases").json;
        assertTrue(purchases.contains("vip_yearly"));
        assertFalse(purchases.contains(monthly));

        // Reusing the replaced token fails with ITEM_NOT_OWNED because that purchase is gone.
        monetisation.NativeUpdateSubscription("vip_yearly", "vip_yearly:yearly", monthly, ReplacementMode.WITH_TIME_PRORATION);
        assertEquals(BillingResponseCode.ITEM_NOT_OWNED, events.next("OnProductPurchased").code);

        monetisation.NativeShowSubscriptionInAppMessage();
        assertEquals(1, events.next("OnInAppMessageReceived").code);
    }

    @Test
    public void finaliseEndsTheSessionAndInitialiseStartsANewOne() throws Exception {
        monetisation.NativeFinalise();
        assertFalse(monetisation.NativeIsInitialised());

        initialise();
        assertTrue(monetisation.NativeIsInitialised());
        // The new session again returns the four catalogue products.
        assertEquals(4, new JSONArray(inventory.json).length());
    }
}
