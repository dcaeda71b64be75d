/*
 * Drives the Google Play Billing Library for Monetisation and reports each outcome to the
 * MonetisationEvents given at construction. initialise must run first: it stores the activity,
 * game ID and language, then builds and connects the billing client that the store methods use. A
 * successful queryInventory fills the product cache, which purchases and validatePurchase read.
 * Billing-flow results and purchase queries fill the purchase cache, and acknowledging, consuming
 * or completing a purchase removes its entry. Houston requests for subscriptions, validation,
 * dynamic store and Codashop do not touch the store; they are queued on one background executor,
 * and each captures the user name, game ID and language when it is submitted.
 */
package com.calranor.orion.monetisationcore.billing;

import android.app.Activity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.InAppMessageParams;
import com.android.billingclient.api.InAppMessageResponseListener;
import com.android.billingclient.api.InAppMessageResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.calranor.orion.monetisationcore.MonetisationEvents;
import com.calranor.orion.monetisationcore.Utils;
import com.calranor.orion.monetisationcore.codashop.HoustonCodashopConsume;
import com.calranor.orion.monetisationcore.codashop.HoustonCodashopSimulatePurchase;
import com.calranor.orion.monetisationcore.codashop.HoustonCodashopTransactions;
import com.calranor.orion.monetisationcore.houston.HoustonDynamicStore;
import com.calranor.orion.monetisationcore.houston.HoustonSubscription;
import com.calranor.orion.monetisationcore.houston.HoustonValidation;
import com.calranor.orion.monetisationcore.product.GoogleProduct;
import com.calranor.orion.monetisationcore.transaction.GoogleTransaction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;

/**
 * Billing service for the Google Play Billing Library. Store requests are asynchronous, and their
 * results come back through the library's listeners. Purchases are cached by purchase token, the
 * ID that acknowledgePurchase, consumePurchase and completePurchase take, until one of them
 * finishes it.
 */
public class GoogleBillingService implements IBillingService {

    /**
     * Set by initialise and used to launch billing flows and show in-app messages. finalise sets
     * it back to null.
     */
    private Activity mainActivity;
    private MonetisationEvents monetisationEvents;
    /**
     * Built anew by each initialise; null before the first one, which isInitialised checks.
     */
    private BillingClient billingClient;
    private String applicationUsername; // Current user's identifier
    /**
     * Maps product ID to product and is rebuilt by each successful queryInventory.
     * launchBillingFlow refuses any SKU missing here, and validatePurchase takes its price from
     * here.
     */
    private Hashtable<String, GoogleProduct> availableProducts = new Hashtable<>();
    /**
     * Maps purchase token to purchase. It is filled by billing-flow results and successful
     * purchase queries, and finishPurchase removes one entry at a time. A token seen again
     * replaces its entry.
     */
    private Hashtable<String, Purchase> availablePurchases = new Hashtable<>();
    /**
     * Set by initialise and sent with Houston dynamic store and Codashop transaction requests; 0
     * until then.
     */
    private int houstonGameId;
    /**
     * Set by initialise; dynamic store requests made before that send null.
     */
    private String languageCode;
    /**
     * Each Houston request runs on this one background thread, one at a time, in the order it was
     * submitted, off the caller's thread.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();


    /**
     * The event target is fixed for the life of the service, but initialise must still run before
     * any store call.
     */
    public GoogleBillingService(MonetisationEvents monetisationEvents) {
        super();
        this.monetisationEvents = monetisationEvents;
    }


    /**
     * Serialises the products as a JSON array string. An empty list gives "[]", which differs from
     * the "" sent on failure.
     */
    private String ConvertProductsToJsonString(ArrayList<GoogleProduct> productList) {
        JSONArray result = new JSONArray();
        for (GoogleProduct product : productList) {
            result.put(product.toJson());
        }
        return result.toString();
    }

    /**
     * Wraps each purchase in a GoogleTransaction and returns the JSON array string, "[]" for an
     * empty list.
     */
    private String ConvertTransactionsToJsonString(List<Purchase> purchaseList) {
        JSONArray result = new JSONArray();
        for (Purchase purchase : purchaseList) {
            result.put(new GoogleTransaction(purchase).toJson());
        }
        return result.toString();
    }

    /**
     * Any code other than OK counts as failure, including a cancelled flow.
     */
    private static boolean isOk(BillingResult billingResult) {
        return billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
    }


    /**
     * Purchases made in a billing flow are cached, then sent to OnProductPurchasedListener.
     */
    private PurchasesUpdatedListener getPurchasesUpdatedListener() {

        // Returns a new listener on each call. initialise installs one for each billing client it
        // builds, so purchases from updateSubscription flows arrive here too.
        return new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                Utils.Log("[onPurchasesUpdated] responseCode: " + billingResult.getResponseCode());

                // Stays empty when the result is not OK or the list is null, so a cancelled flow
                // reports its code with "".
                String jsonResult = "";

                if (isOk(billingResult) && purchases != null) {
                    for (Purchase purchase : purchases) {
                        // Cached by token so that a later acknowledgePurchase, consumePurchase or
                        // completePurchase can return this purchase's JSON.
                        availablePurchases.put(purchase.getPurchaseToken(), purchase);
                    }
                    jsonResult = ConvertTransactionsToJsonString(purchases);
                }

                // Sent on every update, success or failure, after caching.
                monetisationEvents.OnProductPurchasedListener(billingResult.getResponseCode(), billingResult.getDebugMessage(), jsonResult);
            }
        };
    }


    /**
     * Queries the in-app purchases, then the subscriptions, caches them and hands on all of them.
     * A failed query is handed on at once.
     */
    private void queryAllPurchases(final PurchasesResponseListener listener) {
        // Shared by both nested callbacks, so the SUBS results are appended to the INAPP ones.
        final List<Purchase> allPurchases = new ArrayList<>();
        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(), new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                // When the INAPP query fails, the SUBS query is skipped and the listener gets the
                // still-empty list with the failure code.
                if (!isOk(billingResult)) {
                    listener.onQueryPurchasesResponse(billingResult, allPurchases);
                    return;
                }
                allPurchases.addAll(purchases);
                // Started only from inside the INAPP callback, so the two queries run one after
                // the other, never together.
                billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(), new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                        // The cache is filled only when both queries succeed. If SUBS fails, the
                        // listener still receives the INAPP purchases with the SUBS failure code,
                        // but none of them are cached.
                        if (isOk(billingResult)) {
                            allPurchases.addAll(purchases);
                            for (Purchase purchase : allPurchases) {
                                availablePurchases.put(purchase.getPurchaseToken(), purchase);
                            }
                        }
                        // Called once per queryAllPurchases, whatever the outcome of the SUBS
                        // query.
                        listener.onQueryPurchasesResponse(billingResult, allPurchases);
                    }
                });
            }
        });
    }


    /**
     * The JSON of a finished purchase, which leaves the cache; "" when it failed or the purchase
     * was not cached.
     */
    private String finishPurchase(BillingResult billingResult, String purchaseToken) {
        // Removes the entry only on success, so a failed acknowledge or consume can be retried
        // with the same token. Example: consuming token A succeeds, A leaves the cache and its
        // JSON is returned; a second success for A finds nothing and returns "".
        Purchase purchase = isOk(billingResult) ? availablePurchases.remove(purchaseToken) : null;
        return (purchase != null) ? new GoogleTransaction(purchase).toJson().toString() : "";
    }

    /*********************************************************************************************
     * Licensing
     *********************************************************************************************/

    @Override
    public void checkProductOwnership(final String productId) {
        // Both product types are checked, since the ID may be an in-app product or a subscription.
        queryAllPurchases(new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                // On a failed query the list is empty or holds only the INAPP purchases, so a
                // failure reads as not owned unless an INAPP purchase matches.
                boolean hasPurchased = false;
                for (Purchase purchase : purchases) {
                    // A purchase counts only in the PURCHASED state, so a pending payment for the
                    // product gives false. Any single match makes the result true.
                    hasPurchased |= purchase.getProducts().contains(productId) && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED;
                }
                monetisationEvents.OnProductOwnershipCheckedListener(productId, hasPurchased);
            }
        });
    }

    /*********************************************************************************************
     * Service
     *********************************************************************************************/

    /**
     * Connect to the billing client / store. When requestDynamicStoreProducts is true, the
     * dynamic store's packs from Houston go with OnInitialisedListener.
     */
    @Override
    public void initialise(
            final Activity mainActivity,
            final int houstonGameId,
            final String languageCode,
            final boolean requestDynamicStoreProducts
    ) {
        // Stored before connecting so that later Houston requests and billing flows use them.
        this.mainActivity = mainActivity;
        this.houstonGameId = houstonGameId;
        this.languageCode = languageCode;

        // The purchases listener is set here, once per client. Pending purchases are enabled for
        // one-time products, so purchases whose payment is delayed can be reported in the PENDING
        // state.
        billingClient = BillingClient.newBuilder(mainActivity.getApplicationContext())
                .setListener(getPurchasesUpdatedListener())
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .build();

        // The connection is asynchronous; isInitialised stays false until setup succeeds.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(final BillingResult billingResult) {
                Utils.Log("[onBillingSetupFinished] responseCode: " + billingResult.getResponseCode());

                // Houston is asked for the packs only when the store connected; otherwise
                // OnInitialisedListener is sent at once.
                if (isOk(billingResult) && requestDynamicStoreProducts) {
                    // The override routes the Houston result to OnInitialisedListener, so
                    // initialisation is reported only after the packs request has finished.
                    executor.execute(new HoustonDynamicStore(houstonGameId, "Google", languageCode, monetisationEvents, HoustonDynamicStore.RequestType.Packs) {
                        @Override
                        protected void onResult(int responseCode, String debugMessage, String json) {
                            // The code and message are the store's setup result, not Houston's. A
                            // failed Houston request therefore still reports OK here, with
                            // whatever JSON it produced.
                            monetisationEvents.OnInitialisedListener(billingResult.getResponseCode(), billingResult.getDebugMessage(), json);
                        }
                    });
                } else {
                    // No packs JSON: either setup failed or requestDynamicStoreProducts was false.
                    monetisationEvents.OnInitialisedListener(billingResult.getResponseCode(), billingResult.getDebugMessage(), "");
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Only logs. Nothing here reconnects, so the store stays unavailable until
                // initialise is called again.
                Utils.LogWarning("[onBillingServiceDisconnected] The billing service is disconnected");
            }
        });
    }


    /**
     * Finalise the service
     */
    @Override
    public void finalise() {
        // After this, isInitialised returns false and the caches are emptied. The event target
        // stays, so a late store response and a new initialise on this instance still report to it.
        Utils.Log("[finalise] Ending the connection with the billing client API");

        // Guards a finalise that runs before any initialise.
        if (billingClient != null) {
            billingClient.endConnection();
        }

        mainActivity = null;
        // With both caches emptied, a new session must call queryInventory again before any
        // purchase, and must re-query purchases before acknowledging returns their JSON.
        availableProducts.clear();
        availablePurchases.clear();
    }


    /**
     * Is the service initialised?
     */
    @Override
    public boolean isInitialised() {
        // The null check covers calls before the first initialise. isReady covers a connection
        // that is still opening, failed or ended.
        return billingClient != null && billingClient.isReady();
    }


    /**
     * Is the store available?
     */
    @Override
    public boolean isStoreAvailable() {
        // There is no separate store check; the store counts as available whenever the client is
        // connected.
        return isInitialised();
    }

    @Override
    public boolean isSubscriptionSupported() {
        // Checked only once connected, so before initialise it returns false instead of touching a
        // null client.
        return isInitialised() && isOk(billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS));
    }

    @Override
    public void setApplicationUsername(String appUserId) {
        // Only requests made after this call use the new value. Houston requests already queued
        // captured the old value when they were built.
        this.applicationUsername = appUserId;

        Utils.Log("setApplicationUsername = " + applicationUsername);
    }

    /**
     * OnInAppMessageReceivedListener gets true when the user updated the subscription's status.
     */
    @Override
    public void showSubscriptionInAppMessage() {
        // Only the transactional message category is requested.
        InAppMessageParams params = InAppMessageParams.newBuilder()
                .addInAppMessageCategoryToShow(InAppMessageParams.InAppMessageCategoryId.TRANSACTIONAL)
                .build();

        // Needs initialise first, for both the client and the activity.
        billingClient.showInAppMessages(mainActivity, params, new InAppMessageResponseListener() {
            @Override
            public void onInAppMessageResponse(InAppMessageResult inAppMessageResult) {
                // Any other response code, including no action from the user, gives false.
                monetisationEvents.OnInAppMessageReceivedListener(inAppMessageResult.getResponseCode() == InAppMessageResult.InAppMessageResponseCode.SUBSCRIPTION_STATUS_UPDATED);
            }
        });
    }

    @Override
    public void updateSubscription(String sku, String offerToken, String oldPurchaseToken, int replacementMode) {
        // The new subscription goes through the normal billing flow, so its SKU must be in the
        // inventory and its result arrives at OnProductPurchasedListener. A null offerToken takes
        // the product's first offer.
        launchBillingFlow(sku, offerToken, BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                .setOldPurchaseToken(oldPurchaseToken)
                .setSubscriptionReplacementMode(replacementMode)
                .build());
    }


    /*********************************************************************************************
     * Available
     *********************************************************************************************/

    /**
     * Queries the in-app products, then the subscriptions, as one query cannot hold both.
     */
    @Override
    public void queryInventory(final List<String> skuList) {
        // Starts the two-step chain with INAPP and an empty accumulator that both steps share.
        queryProductDetails(skuList, BillingClient.ProductType.INAPP, new ArrayList<ProductDetails>());
    }

    /**
     * Runs once per product type, recursing from the INAPP response into the SUBS query. Only the
     * SUBS step, or a failed INAPP step, reports to OnInventoryReceivedListener, so each
     * queryInventory yields one event.
     */
    private void queryProductDetails(final List<String> skuList, final String productType, final List<ProductDetails> foundProducts) {
        // The set drops duplicate SKUs from the list.
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        // Example: ["gold", "gold", "vip"] becomes two products, and the same set is queried as
        // INAPP and again as SUBS.
        for (String sku : new HashSet<String>(skuList)) {
            productList.add(QueryProductDetailsParams.Product.newBuilder().setProductId(sku).setProductType(productType).build());
        }

        billingClient.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(productList).build(), new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                Utils.Log("[onProductDetailsResponse] " + productType + " responseCode: " + billingResult.getResponseCode());

                // A failed INAPP query skips SUBS and falls through to report its failure with "".
                if (isOk(billingResult) && productType.equals(BillingClient.ProductType.INAPP)) {
                    foundProducts.addAll(productDetailsList);
                    queryProductDetails(skuList, BillingClient.ProductType.SUBS, foundProducts);
                    return;
                }

                String jsonResult = "";

                if (isOk(billingResult)) {
                    // Cleared only on success, so a failed request leaves the previous inventory
                    // in place.
                    foundProducts.addAll(productDetailsList);
                    availableProducts.clear();
                    // Keyed by product ID, so an ID returned by both queries keeps the SUBS
                    // details, which are added last.
                    for (ProductDetails productDetails : foundProducts) {
                        availableProducts.put(productDetails.getProductId(), new GoogleProduct(productDetails));
                    }

                    // Built from the cache, so the order follows the Hashtable, not the requested
                    // SKU list. SKUs the store did not return are simply absent.
                    jsonResult = ConvertProductsToJsonString(new ArrayList<>(availableProducts.values()));
                }

                // The code and message come from whichever step ended the chain: the failed INAPP
                // query or the SUBS query.
                monetisationEvents.OnInventoryReceivedListener(billingResult.getResponseCode(), billingResult.getDebugMessage(), jsonResult);
            }
        });
    }


    /*********************************************************************************************
     * Owned or unfinished
     *********************************************************************************************/

    /**
     * Get a list of all purchases previously made.
     */
    @Override
    public void queryPurchases() {
        // Reports both product types together. The cache is refreshed as a side effect when both
        // queries succeed.
        queryAllPurchases(new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                // On a SUBS failure, the INAPP purchases already fetched are dropped and "" is
                // sent.
                String jsonResult = isOk(billingResult) ? ConvertTransactionsToJsonString(purchases) : "";
                monetisationEvents.OnPurchasesListener(billingResult.getResponseCode(), billingResult.getDebugMessage(), jsonResult);
            }
        });
    }


    /**
     * Get the list of previous pending purchases (unfinished): those not yet acknowledged or
     * consumed.
     */
    @Override
    public void queryPendingPurchases() {
        queryAllPurchases(new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                // Filtered on the acknowledgement flag only, so purchases still awaiting payment
                // and paid ones not yet acknowledged both count.
                List<Purchase> pendingPurchases = new ArrayList<>();
                for (Purchase purchase : purchases) {
                    if (!purchase.isAcknowledged()) {
                        pendingPurchases.add(purchase);
                    }
                }
                // Whatever the list holds, "" goes out when the query failed.
                String jsonResult = isOk(billingResult) ? ConvertTransactionsToJsonString(pendingPurchases) : "";
                monetisationEvents.OnPendingPurchasesListener(billingResult.getResponseCode(), billingResult.getDebugMessage(), jsonResult);
            }
        });
    }


    /*********************************************************************************************
     * Transactions
     *********************************************************************************************/

    /**
     * Get a list of all currently active subscriptions
     * and send it to the calling script
     */
    @Override
    public void getActiveSubscriptions() {
        // The user name and game ID are read now, at submit time, and the request is given the
        // events object to report through.
        executor.execute(new HoustonSubscription(applicationUsername, houstonGameId, "google", monetisationEvents));
    }

    /**
     * Acknowledge successful purchase of a product
     */
    @Override
    public void acknowledgePurchase(final String transactionId) {
        // transactionId is the purchase token. No cache lookup happens before the call, so an
        // uncached token is still acknowledged with the store.
        billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(transactionId).build(), new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                // The JSON is "" when the token was not cached, for example a purchase from an
                // earlier session that has not been re-queried since initialise.
                monetisationEvents.OnTransactionFinishedListener(billingResult.getResponseCode(), billingResult.getDebugMessage(), finishPurchase(billingResult, transactionId));
            }
        });
    }

    /**
     * Consume an item purchase
     *
     * @param transactionId  Purchase token of the purchase
     */
    @Override
    public void consumePurchase(final String transactionId) {
        // Same token rules as acknowledgePurchase.
        billingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(transactionId).build(), new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                // The library's echoed token is passed on beside the cached purchase's JSON.
                monetisationEvents.OnProductConsumedListener(billingResult.getResponseCode(), billingResult.getDebugMessage(), purchaseToken, finishPurchase(billingResult, transactionId));
            }
        });
    }

    /**
     * Signal that the user is in the process of purchasing a product.
     *
     * @param sku Id of the product to be purchased.
     */
    @Override
    public void purchaseProduct(String sku) {
        // With no offer token, launchBillingFlow falls back to the product's first offer.
        launchBillingFlow(sku, null, null);
    }

    @Override
    public void purchaseProductWithOffer(String sku, String offerToken) {
        launchBillingFlow(sku, offerToken, null);
    }

    /**
     * Only SKUs returned by the last successful queryInventory can be bought. A subscription
     * bought without an offer token takes its first offer's. The purchase itself arrives at the
     * PurchasesUpdatedListener.
     */
    private void launchBillingFlow(String sku, String offerToken, BillingFlowParams.SubscriptionUpdateParams subscriptionUpdateParams) {
        // An unknown SKU is reported as ITEM_UNAVAILABLE with an empty JSON, without any store
        // call.
        GoogleProduct product = availableProducts.get(sku);
        if (product == null) {
            Utils.LogWarning("Product not found for productId/Sku: " + sku + ". Make sure you call QueryInventory() first.");
            monetisationEvents.OnProductPurchasedListener(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, "Product not found: " + sku, "");
            return;
        }

        BillingFlowParams.ProductDetailsParams.Builder productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(product.productDetails);
        // An explicit token wins; otherwise the product's first one is tried, and when that is
        // also null no offer is set.
        if (offerToken == null) {
            offerToken = product.getFirstOfferToken();
        }
        if (offerToken != null) {
            productDetailsParams.setOfferToken(offerToken);
        }

        BillingFlowParams.Builder billingFlowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(Collections.singletonList(productDetailsParams.build()));
        // Attached only when setApplicationUsername gave a value.
        if (applicationUsername != null) {
            billingFlowParams.setObfuscatedAccountId(applicationUsername);
        }
        if (subscriptionUpdateParams != null) {
            billingFlowParams.setSubscriptionUpdateParams(subscriptionUpdateParams);
        }

        // Returns at once. OK only means the purchase screen opened; the purchase itself arrives
        // later at the updates listener.
        BillingResult billingResult = billingClient.launchBillingFlow(mainActivity, billingFlowParams.build());
        if (!isOk(billingResult)) {
            // A flow that could not start is reported through the same event as a finished flow,
            // with "".
            monetisationEvents.OnProductPurchasedListener(billingResult.getResponseCode(), billingResult.getDebugMessage(), "");
        }
    }

    /**
     * Notify that the user bought a product: consume it when consumable, else acknowledge it.
     *
     * @param transactionId Purchase token of the purchase.
     */
    @Override
    public void completePurchase(final String transactionId, boolean isConsumable) {
        // Makes the same store calls as consumePurchase and acknowledgePurchase, with the same
        // cache rules, but reports through OnPurchaseCompletedListener.
        if (isConsumable) {
            billingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(transactionId).build(), new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                    monetisationEvents.OnPurchaseCompletedListener(billingResult.getResponseCode(), billingResult.getDebugMessage(), finishPurchase(billingResult, transactionId));
                }
            });
        } else {
            billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(transactionId).build(), new AcknowledgePurchaseResponseListener() {
                @Override
                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                    monetisationEvents.OnPurchaseCompletedListener(billingResult.getResponseCode(), billingResult.getDebugMessage(), finishPurchase(billingResult, transactionId));
                }
            });
        }
    }


    @Override
    public void validatePurchaseV2(
            final String sku,
            final String receipt,
            final String publicKey,
            final String signature,
            final String forwardedFor,
            final String metadata
    ) {
        // Unlike validatePurchase, the SKU is sent and no inventory lookup is made. The user name
        // is read at submit time.
        executor.execute(new HoustonValidation(sku, receipt, publicKey, signature, forwardedFor, metadata, applicationUsername, monetisationEvents, "google"));
    }

    /**
     * Validate purchase on houston.
     */
    @Override
    public void validatePurchase(String sku, String signature, String originalJson, String publicKey) {
        final GoogleProduct googleProduct = availableProducts.get(sku);
        // A SKU not in the current inventory is validated with an empty price.
        final String price = (googleProduct != null) ? googleProduct.price : "";
        // The SKU itself is not passed to Houston here; it only selects the price.
        executor.execute(
                new HoustonValidation(
                        signature,
                        originalJson,
                        price,
                        applicationUsername,
                        publicKey,
                        monetisationEvents,
                        "google"
                )
        );
    }

    /**
     * Get the current feed dynamic store from houston
     * and send it to the calling script
     */
    @Override
    public void getFeedDynamicStore() {
        // Same request as getProductsDynamicStore but of the Feed type. Before initialise it would
        // send game ID 0 and a null language.
        executor.execute(new HoustonDynamicStore(houstonGameId, "Google", this.languageCode, monetisationEvents, HoustonDynamicStore.RequestType.Feed));
    }

    /**
     * Get the current products dynamic store from houston
     * and send it to the calling script
     */
    @Override
    public void getProductsDynamicStore() {
        // Initialise sends this request only when requestDynamicStoreProducts is set; this call
        // can ask for the packs at any time.
        executor.execute(new HoustonDynamicStore(houstonGameId, "Google", this.languageCode, monetisationEvents, HoustonDynamicStore.RequestType.Packs));
    }

    /**
     * Consume an item purchase on Houston.
     */
    @Override
    public void codashopConsumeTransaction(String gameKey, String userId, String orderId) {
        // Unlike the other Codashop calls, it sends no game ID, only the key, user and order.
        executor.execute(new HoustonCodashopConsume(gameKey, userId, orderId, monetisationEvents));
    }

    /**
     * Get a list of previous transactions pending for an user
     * on Houston for the current platform.
     */
    @Override
    public void codashopGetPendingTransactions(String gameKey, String userId) {
        // The only Codashop request that also carries the Houston game ID from initialise.
        executor.execute(new HoustonCodashopTransactions(gameKey, userId, houstonGameId, monetisationEvents));
    }

    /**
     * Add a simulated transaction to the
     * pending (reward) transactions on Houston.
     */
    @Override
    public void codashopSimulatePurchase(String gameKey, String userId, String sku, String price, String currency) {
        // Price and currency are passed as the given strings, with no check against the inventory.
        executor.execute(new HoustonCodashopSimulatePurchase(gameKey, userId, sku, price, currency, monetisationEvents));
    }
}
