/*
 * Stand-in for the Play Store's billing service, which no machine here has: ShadowBillingClientBuilder
 * hands it out in place of the real client of the Google Play Billing Library. A plain, unpaid
 * store: a billing flow ends with USER_CANCELED and no purchase. Its catalogue is catalogue.json
 * (stubs/data), which the Amazon stand-in reads too. It sits in the library's package to build
 * ProductDetails and to read BillingFlowParams, whose accessors the library leaves unnamed.
 */
package com.android.billingclient.api;

import android.app.Activity;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Keeps purchases only in this client's memory, so a new client starts with none. On the Play
 * Store, purchases belong to the user's account.
 */
public class PlayStoreBillingClient extends BillingClient {
    /**
     * The store is unpaid, so billing flows make no purchase; only a test sets this.
     */
    public static boolean paid;

    /**
     * The app's licence key pair: purchases are signed with its private key.
     */
    public static final KeyPair LICENSE_KEY;
    private static final Map<String, JSONObject> catalogue = new HashMap<>();

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Map<String, Purchase> purchases = new LinkedHashMap<>();
    private int connectionState = ConnectionState.DISCONNECTED;

    static {
        try (InputStream in = PlayStoreBillingClient.class.getResourceAsStream("/catalogue.json")) {
            JSONArray products = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            for (int i = 0; i < products.length(); i++) {
                catalogue.put(products.getJSONObject(i).getString("sku"), products.getJSONObject(i));
            }
            // A fresh key pair is made in each JVM, where an app on the Play Store has one fixed
            // licence key from the Play Console.
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            LICENSE_KEY = generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    PlayStoreBillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    private static BillingResult result(int responseCode, String debugMessage) {
        return BillingResult.newBuilder().setResponseCode(responseCode).setDebugMessage(debugMessage).build();
    }

    private static String productType(String sku) {
        return catalogue.get(sku).optString("type").equals("subscription") ? ProductType.SUBS : ProductType.INAPP;
    }

    /**
     * The Play Store's JSON of a catalogue product, with one offer token per offer of a
     * subscription.
     */
    private static ProductDetails productDetails(JSONObject product) throws Exception {
        JSONObject price = new JSONObject().put("formattedPrice", product.getString("price"))
                .put("priceAmountMicros", product.getLong("priceMicros")).put("priceCurrencyCode", product.getString("currency"));
        JSONObject details = new JSONObject().put("productId", product.getString("sku")).put("type", productType(product.getString("sku")))
                .put("title", product.getString("title")).put("name", product.getString("title")).put("description", product.getString("description"));
        if (ProductType.SUBS.equals(details.getString("type"))) {
            JSONArray offers = new JSONArray();
            JSONArray offerIds = product.getJSONArray("offers");
            for (int i = 0; i < offerIds.length(); i++) {
                offers.put(new JSONObject().put("basePlanId", offerIds.getString(i)).put("offerIdToken", product.getString("sku") + ":" + offerIds.getString(i))
                        .put("pricingPhases", new JSONArray().put(price.put("billingPeriod", "P1M").put("recurrenceMode", 1))).put("offerTags", new JSONArray()));
            }
            details.put("subscriptionOfferDetails", offers);
        } else {
            details.put("oneTimePurchaseOfferDetails", price.put("offerIdToken", product.getString("sku") + ":once"));
        }
        return new ProductDetails(details.toString());
    }

    /**
     * A purchase signed with the licence key.
     */
    private static Purchase signedPurchase(JSONObject json) throws Exception {
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(LICENSE_KEY.getPrivate());
        signature.update(json.toString().getBytes(StandardCharsets.UTF_8));
        return new Purchase(json.toString(), Base64.getEncoder().encodeToString(signature.sign()));
    }

    @Override
    public int getConnectionState() {
        return connectionState;
    }

    @Override
    public boolean isReady() {
        return connectionState == ConnectionState.CONNECTED;
    }

    /**
     * Connects at once and calls the listener before returning, where the library binds to the
     * Play Store service and answers later.
     */
    @Override
    public void startConnection(BillingClientStateListener listener) {
        connectionState = ConnectionState.CONNECTED;
        listener.onBillingSetupFinished(result(BillingResponseCode.OK, "Connected to the Play Store stand-in"));
    }

    @Override
    public void endConnection() {
        connectionState = ConnectionState.CLOSED;
    }

    /**
     * Answers OK for every feature once connected, where the library answers FEATURE_NOT_SUPPORTED
     * for features the installed Play Store lacks.
     */
    @Override
    public BillingResult isFeatureSupported(String feature) {
        return isReady() ? result(BillingResponseCode.OK, "") : result(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected");
    }

    @Override
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> found = new ArrayList<>();
        try {
            for (Object requested : params.zza()) {
                QueryProductDetailsParams.Product product = (QueryProductDetailsParams.Product) requested;
                if (catalogue.containsKey(product.zza()) && productType(product.zza()).equals(product.zzb())) {
                    found.add(productDetails(catalogue.get(product.zza())));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        listener.onProductDetailsResponse(result(BillingResponseCode.OK, ""), found);
    }

    /**
     * Paid, a flow buys its product for the account id; a subscription update replaces the old
     * purchase, which must be owned.
     */
    @Override
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String oldPurchaseToken = params.zze();
        if (oldPurchaseToken != null && !purchases.containsKey(oldPurchaseToken)) {
            return result(BillingResponseCode.ITEM_NOT_OWNED, "No purchase to update: " + oldPurchaseToken);
        }
        // No purchase screen appears: when unpaid, the listener gets USER_CANCELED at once, as the
        // library reports a user closing its purchase screen.
        if (!paid) {
            purchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "The store is unpaid"), null);
            return result(BillingResponseCode.OK, "");
        }
        String sku = ((BillingFlowParams.ProductDetailsParams) params.zzh().get(0)).zza().getProductId();
        Purchase purchase;
        try {
            purchase = signedPurchase(new JSONObject().put("orderId", "GPA." + UUID.randomUUID()).put("packageName", activity.getPackageName())
                    .put("productIds", new JSONArray().put(sku)).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                    .put("purchaseToken", UUID.randomUUID().toString()).put("obfuscatedAccountId", params.zzc())
                    .put("quantity", 1).put("acknowledged", false).put("autoRenewing", productType(sku).equals(ProductType.SUBS)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        purchases.remove(oldPurchaseToken);
        purchases.put(purchase.getPurchaseToken(), purchase);
        List<Purchase> bought = new ArrayList<>();
        bought.add(purchase);
        purchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.OK, ""), bought);
        return result(BillingResponseCode.OK, "");
    }

    @Override
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        List<Purchase> owned = new ArrayList<>();
        for (Purchase purchase : purchases.values()) {
            if (productType(purchase.getProducts().get(0)).equals(params.zza())) {
                owned.add(purchase);
            }
        }
        listener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), owned);
    }

    @Override
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        Purchase purchase = purchases.get(params.getPurchaseToken());
        if (purchase == null || purchase.isAcknowledged()) {
            listener.onAcknowledgePurchaseResponse(result(BillingResponseCode.ITEM_NOT_OWNED, "No purchase to acknowledge: " + params.getPurchaseToken()));
            return;
        }
        try {
            purchases.put(purchase.getPurchaseToken(), signedPurchase(new JSONObject(purchase.getOriginalJson()).put("acknowledged", true)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        listener.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK, ""));
    }

    @Override
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        if (purchases.remove(params.getPurchaseToken()) == null) {
            listener.onConsumeResponse(result(BillingResponseCode.ITEM_NOT_OWNED, "No purchase to consume: " + params.getPurchaseToken()), params.getPurchaseToken());
            return;
        }
        listener.onConsumeResponse(result(BillingResponseCode.OK, ""), params.getPurchaseToken());
    }

    /**
     * Paid, the user settles an owned subscription's payment in the message, which updates its
     * status; else there is nothing to show.
     */
    @Override
    public BillingResult showInAppMessages(Activity activity, InAppMessageParams params, InAppMessageResponseListener listener) {
        // No message appears on screen. When paid, the first owned subscription is reported as
        // updated at once.
        for (Purchase purchase : purchases.values()) {
            if (paid && productType(purchase.getProducts().get(0)).equals(ProductType.SUBS)) {
                listener.onInAppMessageResponse(new InAppMessageResult(InAppMessageResult.InAppMessageResponseCode.SUBSCRIPTION_STATUS_UPDATED, purchase.getPurchaseToken()));
                return result(BillingResponseCode.OK, "");
            }
        }
        listener.onInAppMessageResponse(new InAppMessageResult(InAppMessageResult.InAppMessageResponseCode.NO_ACTION_NEEDED, null));
        return result(BillingResponseCode.OK, "");
    }

    /**
     * This method and each one below throw UnsupportedOperationException, where the library
     * carries out the request.
     */
    @Override
    public BillingResult showAlternativeBillingOnlyInformationDialog(Activity activity, AlternativeBillingOnlyInformationDialogListener listener) {
        throw new UnsupportedOperationException();
    }

    @Override
    public BillingResult showExternalOfferInformationDialog(Activity activity, ExternalOfferInformationDialogListener listener) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void createAlternativeBillingOnlyReportingDetailsAsync(AlternativeBillingOnlyReportingDetailsListener listener) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void createExternalOfferReportingDetailsAsync(ExternalOfferReportingDetailsListener listener) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void getBillingConfigAsync(GetBillingConfigParams params, BillingConfigResponseListener listener) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void isAlternativeBillingOnlyAvailableAsync(AlternativeBillingOnlyAvailabilityListener listener) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void isExternalOfferAvailableAsync(ExternalOfferAvailabilityListener listener) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams params, PurchaseHistoryResponseListener listener) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener listener) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void queryPurchasesAsync(String skuType, PurchasesResponseListener listener) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        throw new UnsupportedOperationException();
    }
}
