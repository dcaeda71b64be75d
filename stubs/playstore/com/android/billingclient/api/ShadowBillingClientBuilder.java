/*
 * Robolectric shadow of the Google Play Billing Library's BillingClient.Builder: build() hands out
 * the Play Store stand-in, as the real client binds to a Play Store app that no machine here has.
 */
package com.android.billingclient.api;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(value = BillingClient.Builder.class, isInAndroidSdk = false)
public class ShadowBillingClientBuilder {
    @RealObject
    private BillingClient.Builder builder;
    private PurchasesUpdatedListener purchasesUpdatedListener;

    @Implementation
    protected BillingClient.Builder setListener(PurchasesUpdatedListener listener) {
        purchasesUpdatedListener = listener;
        return builder;
    }

    @Implementation
    protected BillingClient build() {
        return new PlayStoreBillingClient(purchasesUpdatedListener);
    }
}
