/*
 * Runs one scripted Monetisation session for the console. It starts the local HoustonServer and
 * builds a Robolectric activity, then makes the Native calls in a fixed order. After each
 * asynchronous call it prints whatever RecordingEvents holds next; synchronous queries are printed
 * directly, with no wait. One RecordingEvents instance is both the listener given to Monetisation
 * and the queue that print drains, so results are matched to calls only by their order.
 */
package com.calranor.orion.monetisationcore;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import houston.HoustonServer;

/**
 * The game's part: creates Monetisation on the store that -Dstore=amazon or -Dstore=google picks,
 * calls each Native method once and prints what comes back. The stores stay unpaid. It asserts
 * nothing, and the default mvn test does not run it:
 * mvn -B test -Dtest=MonetisationExample -Dstore=amazon
 */
@RunWith(RobolectricTestRunner.class)
public class MonetisationExample {
    /**
     * Shared by Monetisation, which fills it with callbacks, and print, which takes them off.
     */
    private final RecordingEvents events = new RecordingEvents();

    /**
     * Prints the call's result: the callback that comes within two seconds, or none.
     */
    private void print(String call) throws InterruptedException {
        // Takes the oldest queued callback whatever its name. A callback that comes after the two
        // seconds is printed under the next call, and a call that gives two callbacks shifts every
        // later line.
        RecordingEvents.Callback callback = events.poll(2);
        System.out.println(call + " -> " + (callback == null ? "no callback within 2 s" : callback));
    }

    @Test
    public void run() throws Exception {
        // Any value but amazon, or no -Dstore at all, selects Google Play.
        boolean isAmazon = "amazon".equals(System.getProperty("store", "google"));
        // Sends Robolectric's android.util.Log output to standard out, so the library's log lines
        // appear among the printed results.
        ShadowLog.stream = System.out;
        // Listens on the port that houston.properties gives HOUSTON_PROD, the environment selected
        // again below with NativeSetHoustonEnv.
        HoustonServer houston = HoustonServer.start(Monetisation.HOUSTON_PROD);
        // setup() takes the activity through create, start and resume, so NativeInitialise gets a
        // resumed activity.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Monetisation monetisation = new Monetisation(events, isAmazon);
        System.out.println("Store: " + (isAmazon ? "Amazon" : "Google Play"));

        monetisation.NativeEnableDebug(true);
        monetisation.NativeSetHoustonEnv(Monetisation.HOUSTON_PROD);
        monetisation.NativeSetApplicationUsername("player-1");
        monetisation.NativeInitialise(activity, 688, "en", true);
        print("NativeInitialise");
        System.out.println("NativeIsInitialised -> " + monetisation.NativeIsInitialised());
        System.out.println("NativeIsStoreAvailable -> " + monetisation.NativeIsStoreAvailable());
        System.out.println("NativeIsSubscriptionSupported -> " + monetisation.NativeIsSubscriptionSupported());

        monetisation.NativeQueryInventory(new String[] {"gems_100", "remove_ads", "vip_monthly", "vip_yearly"});
        print("NativeQueryInventory");
        monetisation.NativePurchaseProduct("gems_100");
        print("NativePurchaseProduct");
        monetisation.NativePurchaseProductWithOffer("vip_monthly", "vip_monthly:monthly");
        print("NativePurchaseProductWithOffer");
        monetisation.NativeQueryPurchases();
        print("NativeQueryPurchases");
        monetisation.NativeQueryPendingPurchases();
        print("NativeQueryPendingPurchases");
        monetisation.NativeCheckProductOwnership("remove_ads");
        print("NativeCheckProductOwnership");
        monetisation.NativeCompletePurchase("unpaid-purchase", true);
        print("NativeCompletePurchase");
        monetisation.NativeAcknowledgePurchase("unpaid-purchase");
        print("NativeAcknowledgePurchase");
        monetisation.NativeConsumePurchase("unpaid-purchase");
        print("NativeConsumePurchase");
        monetisation.NativeUpdateSubscription("vip_yearly", "vip_yearly:yearly", "unpaid-purchase", 1);
        print("NativeUpdateSubscription");
        monetisation.NativeShowSubscriptionInAppMessage();
        print("NativeShowSubscriptionInAppMessage");

        monetisation.NativeValidatePurchase("vip_monthly", "", "{\"orderId\":\"example-order\"}", "");
        print("NativeValidatePurchase");
        monetisation.NativeValidatePurchaseV2("vip_monthly", "{\"orderId\":\"example-order-2\"}", "", "", "", "player-1");
        print("NativeValidatePurchaseV2");
        monetisation.NativeGetActiveSubscriptions();
        print("NativeGetActiveSubscriptions");
        monetisation.NativeGetFeedDynamicStore();
        print("NativeGetFeedDynamicStore");
        monetisation.NativeGetProductsDynamicStore();
        print("NativeGetProductsDynamicStore");
        // HoustonServer names simulated orders CODA-1, CODA-2 and so on from a counter that starts
        // at zero. When this simulation reaches that server, CODA-1 in the consume call below is
        // the order it makes.
        monetisation.NativeCodashopSimulatePurchase("example-game", "player-1", "gems_100", "0.99", "USD");
        print("NativeCodashopSimulatePurchase");
        monetisation.NativeCodashopGetPendingTransactions("example-game", "player-1");
        print("NativeCodashopGetPendingTransactions");
        monetisation.NativeCodashopConsumeTransaction("example-game", "player-1", "CODA-1");
        print("NativeCodashopConsumeTransaction");

        monetisation.NativeFinalise();
        System.out.println("NativeFinalise, then NativeIsInitialised -> " + monetisation.NativeIsInitialised());
        // stop(0) stops the server at once and frees its port for a later run.
        houston.stop();
    }
}
