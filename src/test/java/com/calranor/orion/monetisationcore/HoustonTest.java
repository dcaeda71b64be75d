/*
 * Runs the Houston requests through Monetisation against a local HoustonServer for the
 * HOUSTON_PROD environment, started before and stopped after each test. stopHouston also restores
 * the prod environment, turns debug logging off and clears PlayStoreBillingClient.paid. These are
 * static settings shared by every Monetisation object, so without the reset they would carry into
 * later tests.
 */
package com.calranor.orion.monetisationcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.android.billingclient.api.PlayStoreBillingClient;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Base64;

import houston.HoustonServer;

/**
 * The Houston jobs through Monetisation, against the Houston stand-in of HOUSTON_PROD.
 */
@RunWith(RobolectricTestRunner.class)
public class HoustonTest {
    private final RecordingEvents events = new RecordingEvents();
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private HoustonServer houston;

    @Before
    public void startHouston() throws Exception {
        houston = HoustonServer.start(Monetisation.HOUSTON_PROD);
    }

    @After
    public void stopHouston() {
        houston.stop();
        Utils.setHoustonEnv(Monetisation.HOUSTON_PROD);
        Utils.setEnableDebug(false);
        PlayStoreBillingClient.paid = false;
    }

    /**
     * Builds a fresh Monetisation on the shared events and activity but does not read
     * OnInitialised, so every caller must take that callback before reading later ones.
     */
    private Monetisation initialise(boolean isAmazon, String languageCode, boolean returnData) throws Exception {
        Monetisation monetisation = new Monetisation(events, isAmazon);
        monetisation.NativeInitialise(activity, 688, languageCode, returnData);
        return monetisation;
    }

    @Test
    public void activeSubscriptionsAreTheUsersValidations() throws Exception {
        Monetisation monetisation = initialise(true, "en", false);
        events.next("OnInitialised");
        monetisation.NativeQueryInventory(new String[] {"vip_monthly"});
        events.next("OnInventoryReceived");

        monetisation.NativeSetApplicationUsername("alice");
        // The answer's price is $4.99, which matches vip_monthly in the Amazon inventory queried
        // just before.
        monetisation.NativeValidatePurchase("vip_monthly", "", "{\"receiptId\":\"r-1\"}", "");
        RecordingEvents.Callback validated = events.next("OnValidatePurchase");
        assertEquals(0, validated.code);
        assertEquals("$4.99", new JSONObject(validated.json).getString("price"));

        // Subscriptions are looked up by the current username: alice sees her validated receipt,
        // while bob, set next, gets an empty array.
        monetisation.NativeGetActiveSubscriptions();
        RecordingEvents.Callback subscriptions = events.next("OnHoustonSubscriptionsReceived");
        assertEquals(0, subscriptions.code);
        assertEquals("{\"receiptId\":\"r-1\"}", new JSONArray(subscriptions.json).getJSONObject(0).getString("receipt"));

        monetisation.NativeSetApplicationUsername("bob");
        monetisation.NativeGetActiveSubscriptions();
        assertEquals("[]", events.next("OnHoustonSubscriptionsReceived").json);
    }

    @Test
    public void validationV2ChecksThePlayStoreSignature() throws Exception {
        Monetisation monetisation = initialise(false, "en", false);
        events.next("OnInitialised");
        monetisation.NativeQueryInventory(new String[] {"remove_ads"});
        events.next("OnInventoryReceived");
        // Paying makes the purchase produce a signed originalJson that can then be validated.
        PlayStoreBillingClient.paid = true;
        monetisation.NativePurchaseProduct("remove_ads");
        JSONObject purchase = new JSONArray(events.next("OnProductPurchased").json).getJSONObject(0);

        // The public key is the Base64 text of the encoded public half of
        // PlayStoreBillingClient.LICENSE_KEY, so the signature on the purchase can be verified
        // against it.
        String publicKey = Base64.getEncoder().encodeToString(PlayStoreBillingClient.LICENSE_KEY.getPublic().getEncoded());
        monetisation.NativeValidatePurchaseV2("remove_ads", purchase.getString("originalJson"), publicKey, purchase.getString("signature"), "", "player-1");
        RecordingEvents.Callback validated = events.next("OnValidatePurchaseV2");
        assertEquals(0, validated.code);
        // The answer reports platform google for this Monetisation, which was built with isAmazon
        // false.
        assertEquals("google", new JSONObject(validated.json).getString("platform"));
    }

    @Test
    public void dynamicStoreComesForTheGamesPlatformAndLanguage() throws Exception {
        // returnData true makes OnInitialised carry store data, here containing Chest of Gems,
        // which the products answer must later equal.
        Monetisation monetisation = initialise(false, "en", true);
        RecordingEvents.Callback initialised = events.next("OnInitialised");
        assertEquals(0, initialised.code);
        assertTrue(initialised.json.contains("Chest of Gems"));

        monetisation.NativeGetFeedDynamicStore();
        RecordingEvents.Callback feed = events.next("OnDynamicStoreFeedReceived");
        assertEquals(0, feed.code);
        assertTrue(feed.json.contains("winter-sale"));
        monetisation.NativeGetProductsDynamicStore();
        // The products answer equals exactly what initialisation returned.
        assertEquals(initialised.json, events.next("OnDynamicStoreProductsReceived").json);

        // An Amazon setup in French has no packs on the server, giving HTTP 404 and empty JSON,
        // because HoustonRequest passes the status code on and keeps json empty for non-200
        // answers.
        monetisation = initialise(true, "fr", false);
        events.next("OnInitialised");
        monetisation.NativeGetProductsDynamicStore();
        RecordingEvents.Callback missing = events.next("OnDynamicStoreProductsReceived");
        assertEquals(404, missing.code);
        assertEquals("", missing.json);
    }

    @Test
    public void codashopPurchaseStaysPendingUntilConsumed() throws Exception {
        Monetisation monetisation = initialise(true, "en", false);
        events.next("OnInitialised");
        // The simulated purchase returns an orderId that stays pending for player-1 only, until it
        // is consumed.
        monetisation.NativeCodashopSimulatePurchase("game-key", "player-1", "gems_100", "0.99", "USD");
        RecordingEvents.Callback simulated = events.next("OnCodashopPurchaseSimulated");
        assertEquals(0, simulated.code);
        String orderId = new JSONObject(simulated.json).getString("orderId");

        monetisation.NativeCodashopGetPendingTransactions("game-key", "player-2");
        assertEquals("[]", events.next("OnCodashopTransactionsReceived").json);
        monetisation.NativeCodashopGetPendingTransactions("game-key", "player-1");
        assertTrue(events.next("OnCodashopTransactionsReceived").json.contains(orderId));

        monetisation.NativeCodashopConsumeTransaction("game-key", "player-1", orderId);
        assertEquals(0, events.next("OnCodashopTransactionConsumed").code);
        // The second consume of the same order gets 404, and the pending list is then empty.
        monetisation.NativeCodashopConsumeTransaction("game-key", "player-1", orderId);
        assertEquals(404, events.next("OnCodashopTransactionConsumed").code);
        monetisation.NativeCodashopGetPendingTransactions("game-key", "player-1");
        assertEquals("[]", events.next("OnCodashopTransactionsReceived").json);
    }

    @Test
    public void settingsPickTheLoggingAndTheHouston() throws Exception {
        Monetisation monetisation = initialise(true, "en", false);
        events.next("OnInitialised");
        // Logs are cleared first. A username set with debug off writes nothing under the
        // Monetisation tag, and with debug on it logs setApplicationUsername = alice.
        ShadowLog.clear();
        monetisation.NativeSetApplicationUsername("alice");
        assertTrue(ShadowLog.getLogsForTag("Monetisation").isEmpty());
        monetisation.NativeEnableDebug(true);
        monetisation.NativeSetApplicationUsername("alice");
        assertEquals("setApplicationUsername = alice", ShadowLog.getLogsForTag("Monetisation").get(0).msg);

        // A second server on HOUSTON_DEV shows that the environment switch picks the server: the
        // purchase simulated on dev is absent from prod and present again on dev.
        HoustonServer dev = HoustonServer.start(Monetisation.HOUSTON_DEV);
        try {
            monetisation.NativeSetHoustonEnv(Monetisation.HOUSTON_DEV);
            monetisation.NativeCodashopSimulatePurchase("game-key", "alice", "gems_100", "0.99", "USD");
            events.next("OnCodashopPurchaseSimulated");
            monetisation.NativeSetHoustonEnv(Monetisation.HOUSTON_PROD);
            monetisation.NativeCodashopGetPendingTransactions("game-key", "alice");
            assertEquals("[]", events.next("OnCodashopTransactionsReceived").json);
            monetisation.NativeSetHoustonEnv(Monetisation.HOUSTON_DEV);
            monetisation.NativeCodashopGetPendingTransactions("game-key", "alice");
            assertFalse(events.next("OnCodashopTransactionsReceived").json.equals("[]"));
        } finally {
            // Stopped in finally so that a failed assertion does not leave the dev server running.
            dev.stop();
        }

        // An unknown environment number makes the request fail before any HTTP answer, which
        // HoustonRequest reports as -1 with empty JSON.
        monetisation.NativeSetHoustonEnv(7);
        monetisation.NativeGetActiveSubscriptions();
        RecordingEvents.Callback unknown = events.next("OnHoustonSubscriptionsReceived");
        assertEquals(-1, unknown.code);
        assertEquals("", unknown.json);
    }
}
