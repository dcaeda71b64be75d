/*
 * Adapts the Amazon in-app purchasing SDK to IBillingService and reports outcomes to a
 * MonetisationEvents object as a status ordinal, a status name and a JSON string. Store requests
 * return at once. initialise registers a listener and asks for user data, and each later answer
 * (user data, product data, purchase, purchase updates) arrives on that listener. The listener
 * fills two shared tables: products keyed by SKU and receipts keyed by receipt id. purchaseProduct
 * and the acknowledge, consume and complete calls then read these tables. Houston and Codashop
 * work is queued as task objects on one background thread, and each task reports through the same
 * MonetisationEvents.
 */
package com.calranor.orion.monetisationcore.billing;

import android.app.Activity;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;
import com.calranor.orion.monetisationcore.MonetisationEvents;
import com.calranor.orion.monetisationcore.Utils;
import com.calranor.orion.monetisationcore.codashop.HoustonCodashopConsume;
import com.calranor.orion.monetisationcore.codashop.HoustonCodashopSimulatePurchase;
import com.calranor.orion.monetisationcore.codashop.HoustonCodashopTransactions;
import com.calranor.orion.monetisationcore.houston.HoustonDynamicStore;
import com.calranor.orion.monetisationcore.houston.HoustonSubscription;
import com.calranor.orion.monetisationcore.houston.HoustonValidation;
import com.calranor.orion.monetisationcore.product.AmazonProduct;
import com.calranor.orion.monetisationcore.transaction.AmazonTransaction;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;

public class AmazonBillingService implements IBillingService {

    /**
     * Statuses for outcomes this class decides itself rather than the store. They are sent as
     * ordinal and name, so SUCCESSFUL arrives as 0 and FAILED as 1.
     */
    private enum AmazonRequestStatus {
        SUCCESSFUL,
        FAILED,
        NOT_SUPPORTED
    }

    /**
     * Chooses which listener the next purchase-updates answer goes to. queryPurchases and
     * queryPendingPurchases set it just before they send the request, and the value held when the
     * answer arrives decides the route.
     */
    private enum QueryPurchaseType {
        All,
        Pending
    }

    /**
     * Set to true by onUserDataResponse whatever the status, so true means the store has answered,
     * not that user data was received.
     */
    private boolean initialised; // Is the service initialised?
    private Activity mainActivity;
    private MonetisationEvents monetisationEvents;
    /**
     * Set only by a successful user-data answer and cleared by finalise. It is attached to the
     * transactions built in acknowledgePurchase, consumePurchase and completePurchase, so those
     * transactions can carry null.
     */
    private UserData userData;
    /**
     * Passed to the Houston validation and subscription tasks when they are created. It stays null
     * until setApplicationUsername is called.
     */
    private String applicationUsername; // Current user's identifier
    private QueryPurchaseType queryPurchaseType;
    /**
     * Products from the latest successful product-data answer. purchaseProduct refuses any SKU
     * that is not here, and validatePurchase reads prices from it.
     */
    private Hashtable<String, AmazonProduct> availableProducts = new Hashtable<>();
    /**
     * Receipts seen since the last finalise, keyed by receipt id. An entry is added on purchase
     * and purchase-update answers and removed once it is fulfilled.
     */
    private Hashtable<String, Receipt> availablePurchases = new Hashtable<>();
    private int houstonGameId;
    private String languageCode;
    /**
     * One worker thread, so the Houston tasks run one after another in the order they were
     * submitted and never on the caller's thread.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();


    /**
     * Keeps only the event target. No store contact happens until initialise.
     */
    public AmazonBillingService(MonetisationEvents monetisationEvents) {
        super();
        this.monetisationEvents = monetisationEvents;
    }


    /**
     * Puts each product's toJson result into one JSON array string. An empty list gives "[]".
     */
    private String ConvertProductsToJsonString(ArrayList<AmazonProduct> productList) {
        JSONArray result = new JSONArray();
        for (AmazonProduct product : productList) {
            result.put(product.toJson());
        }
        return result.toString();
    }

    /**
     * Same as the product version but for transactions. The listener callers pass either one
     * receipt or every receipt in an update.
     */
    private String ConvertTransactionsToJsonString(ArrayList<AmazonTransaction> transactionList) {
        JSONArray result = new JSONArray();
        for (AmazonTransaction purchase : transactionList) {
            result.put(purchase.toJson());
        }
        return result.toString();
    }


    /**
     * Returns a copy, so the caller's list does not change when a later product answer rewrites
     * the table. The order is the Hashtable's order, not the order of the query.
     */
    private ArrayList<AmazonProduct> getAvailableProducts() {
        return new ArrayList<>(availableProducts.values());
    }


    /**
     * Returns null for an unknown SKU. validatePurchase relies on this to fall back to an empty
     * price.
     */
    private AmazonProduct getProductBySku(final String productId) {
        if (this.availableProducts.containsKey(productId)) {
            return this.availableProducts.get(productId);
        }
        return null;
    }


    /**
     * A new listener object is made on each call, but all of its callbacks write to this
     * instance's shared fields.
     */
    private PurchasingListener getPurchaseListener() {

        return new PurchasingListener() {
            @Override
            public void onUserDataResponse(UserDataResponse response) {
                Utils.Log("[onUserDataResponse] requestStatus: " + response.getRequestStatus());

                // On any other status, userData keeps its earlier value, which is null after
                // finalise or on a first start.
                if (response.getRequestStatus() == UserDataResponse.RequestStatus.SUCCESSFUL) {
                    userData = response.getUserData();
                }

                initialised = true;
                // The code sent is the position in the SDK's own status enum, not in
                // AmazonRequestStatus. The same number can therefore mean different outcomes for
                // different events.
                monetisationEvents.OnInitialisedListener(response.getRequestStatus().ordinal(), response.getRequestStatus().name(), "");
            }

            @Override
            public void onProductDataResponse(ProductDataResponse response) {
                Utils.Log("[onProductDataResponse] requestStatus: " + response.getRequestStatus());

                // Listeners receive this empty string whenever the request did not succeed.
                String jsonResult = "";

                if (response.getRequestStatus() == ProductDataResponse.RequestStatus.SUCCESSFUL) {
                    // The cache is cleared only on success, so a failed query keeps the old
                    // products. A SKU left out of the newest successful query can no longer be
                    // bought.
                    availableProducts.clear();
                    final Map<String, Product> products = response.getProductData();
                    for (Map.Entry<String, Product> entry : products.entrySet()) {
                        Utils.Log("[Product] JSON: " + entry.getKey());

                        if (!availableProducts.containsKey(entry.getKey())) {
                            availableProducts.put(entry.getKey(), new AmazonProduct(entry.getValue()));
                        }
                    }

                    jsonResult = ConvertProductsToJsonString(getAvailableProducts());
                }

                monetisationEvents.OnInventoryReceivedListener(response.getRequestStatus().ordinal(), response.getRequestStatus().name(), jsonResult);
            }

            @Override
            public void onPurchaseResponse(PurchaseResponse response) {
                Utils.Log("[onPurchaseResponse] requestStatus: " + response.getRequestStatus());

                String jsonResult = "";

                if (response.getRequestStatus() == PurchaseResponse.RequestStatus.SUCCESSFUL) {
                    // Stored under the receipt id so a later acknowledge, consume or complete call
                    // can find it. The event carries a one-element array built with the response's
                    // own user data.
                    availablePurchases.put(response.getReceipt().getReceiptId(), response.getReceipt());
                    ArrayList<AmazonTransaction> transactionList = new ArrayList<AmazonTransaction>();
                    transactionList.add(new AmazonTransaction(response.getReceipt(), response.getUserData()));

                    jsonResult = ConvertTransactionsToJsonString(transactionList);
                }

                monetisationEvents.OnProductPurchasedListener(response.getRequestStatus().ordinal(), response.getRequestStatus().name(), jsonResult);
            }

            @Override
            public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
                Utils.Log("[onPurchaseUpdatesResponse] requestStatus: " + response.getRequestStatus());

                String jsonResult = "";

                if (response.getRequestStatus() == PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL) {
                    ArrayList<AmazonTransaction> transactionList = new ArrayList<AmazonTransaction>();
                    // Every returned receipt is reported, including ones already in the table. An
                    // entry that is already stored keeps its earlier Receipt object.
                    for (Receipt receipt : response.getReceipts()) {
                        if (!availablePurchases.containsKey(receipt.getReceiptId())) {
                            availablePurchases.put(receipt.getReceiptId(), receipt);
                        }
                        transactionList.add(new AmazonTransaction(receipt, response.getUserData()));
                    }

                    jsonResult = ConvertTransactionsToJsonString(transactionList);
                }

                // The response does not show which request it answers, so the route comes only
                // from the field set by the last query call.
                switch (queryPurchaseType) {
                    case All:
                        monetisationEvents.OnPurchasesListener(response.getRequestStatus().ordinal(), response.getRequestStatus().name(), jsonResult);
                        break;

                    case Pending:
                        monetisationEvents.OnPendingPurchasesListener(response.getRequestStatus().ordinal(), response.getRequestStatus().name(), jsonResult);
                        break;
                }

            }
        };
    }

    /*********************************************************************************************
     * Licensing
     *********************************************************************************************/

    @Override
    public void checkProductOwnership(String productId) {
        // No Implementation Needed
    }

    /*********************************************************************************************
     * Service
     *********************************************************************************************/

    /**
     * Connect to the billing client / store
     */
    @Override
    public void initialise(
            final Activity mainActivity,
            final int houstonGameId,
            final String languageCode,
            final boolean requestDynamicStoreProducts
    ) {
        Utils.Log("[initialise] IS_SANDBOX_MODE: " + PurchasingService.IS_SANDBOX_MODE);

        this.mainActivity = mainActivity;
        this.houstonGameId = houstonGameId;
        this.languageCode = languageCode;

        // The listener must be registered before any request, because every store answer is
        // delivered only through it. Each call to initialise registers a fresh listener.
        PurchasingService.registerListener(mainActivity.getApplicationContext(), getPurchaseListener());

        // Reset before the request so isInitialised reports false until onUserDataResponse runs.
        initialised = false;

        // The answer arrives later on the listener and raises OnInitialisedListener.
        PurchasingService.getUserData();
    }


    /**
     * Finalise the service
     */
    @Override
    public void finalise() {
        // After this, isInitialised returns false and the caches are emptied. The event target
        // stays, so a late store response and a new initialise on this instance still report to it.
        Utils.Log("[finalise] Ending the connection with the billing client API");

        mainActivity = null;
        userData = null;
        availableProducts.clear();
        availablePurchases.clear();

        initialised = false;
    }


    /**
     * Is the service initialised?
     */
    @Override
    public boolean isInitialised() {
        return initialised;
    }


    /**
     * Is the store available?
     */
    @Override
    public boolean isStoreAvailable() {
        // Reports true in every case; nothing is checked.
        return true;
    }

    @Override
    public boolean isSubscriptionSupported() {
        // Amazon Subscription
        // No Implementation Needed
        return true;
    }

    @Override
    public void setApplicationUsername(String appUserId) {
        // Houston tasks read this value when they are created, so set it before calling
        // getActiveSubscriptions or validatePurchase.
        this.applicationUsername = appUserId;

        Utils.Log("setApplicationUsername = " + applicationUsername);
    }

    @Override
    public void showSubscriptionInAppMessage() {
        // No Implementation Needed
    }

    @Override
    public void updateSubscription(String sku, String offerToken, String oldPurchaseToken, int replacementMode) {
        // No Implementation Needed
    }


    /*********************************************************************************************
     * Available
     *********************************************************************************************/

    @Override
    public void queryInventory(final List<String> skuList) {
        // The set drops duplicate SKUs. A null list throws NullPointerException from the HashSet
        // constructor.
        final Set<String> productSkus = new HashSet<String>(skuList);

        PurchasingService.getProductData(productSkus);
    }


    /*********************************************************************************************
     * Owned or unfinished
     *********************************************************************************************/

    /**
     * Get a list of all purchases previously made.
     */
    @Override
    public void queryPurchases() {
        queryPurchaseType = QueryPurchaseType.All;
        // With true, the SDK returns purchase history from the start instead of only the updates
        // since the previous call.
        PurchasingService.getPurchaseUpdates(true);
    }


    /**
     * Get the list of previous pending purchases (unfinished).
     */
    @Override
    public void queryPendingPurchases() {
        queryPurchaseType = QueryPurchaseType.Pending;
        // With false, the SDK returns only updates since the previous purchase-updates call. The
        // answer is routed to OnPendingPurchasesListener.
        PurchasingService.getPurchaseUpdates(false);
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
        // The task takes the current username and game id. Its result reaches monetisationEvents
        // from the worker thread.
        executor.execute(new HoustonSubscription(applicationUsername, houstonGameId, "amazon", monetisationEvents));
    }

    /**
     * Acknowledge successful purchase of a product
     */
    @Override
    public void acknowledgePurchase(String transactionId) {
        // Only receipts delivered since the last finalise can be found. A receipt from an earlier
        // session needs queryPurchases or queryPendingPurchases first.
        if (availablePurchases.containsKey(transactionId)) {
            Receipt receipt = availablePurchases.get(transactionId);
            // The transaction is built before the entry is removed, so the event can still carry
            // its JSON.
            AmazonTransaction transaction = new AmazonTransaction(receipt, userData);

            availablePurchases.remove(transactionId);
            // acknowledgePurchase, consumePurchase and completePurchase all fulfil and remove the
            // receipt in the same way and differ only in the event they raise. For example,
            // acknowledging "r1" and then consuming "r1" makes the consume fail, because the entry
            // is already gone.
            PurchasingService.notifyFulfillment(transactionId, FulfillmentResult.FULFILLED);

            monetisationEvents.OnTransactionFinishedListener(AmazonRequestStatus.SUCCESSFUL.ordinal(), AmazonRequestStatus.SUCCESSFUL.name(), transaction.toJson().toString());
        } else {
            Utils.LogWarning("Purchase not found to be acknowledge for transactionId: " + transactionId);
            // Sends status 1 with an empty JSON string.
            monetisationEvents.OnTransactionFinishedListener(AmazonRequestStatus.FAILED.ordinal(), AmazonRequestStatus.FAILED.name(), "");
        }
    }

    /**
     * Consume an item purchase
     *
     * @param transactionId  Id of the receipt of the purchase
     */
    @Override
    public void consumePurchase(String transactionId) {

        if (availablePurchases.containsKey(transactionId)) {
            Receipt receipt = availablePurchases.get(transactionId);
            AmazonTransaction transaction = new AmazonTransaction(receipt, userData);

            availablePurchases.remove(transactionId);
            PurchasingService.notifyFulfillment(transactionId, FulfillmentResult.FULFILLED);

            // On success the transaction id is sent next to the JSON. On failure both strings are
            // empty.
            monetisationEvents.OnProductConsumedListener(AmazonRequestStatus.SUCCESSFUL.ordinal(), AmazonRequestStatus.SUCCESSFUL.name(), transactionId, transaction.toJson().toString());
        } else {
            Utils.LogWarning("Purchase not found to be consumed for transactionId: " + transactionId);
            monetisationEvents.OnProductConsumedListener(AmazonRequestStatus.FAILED.ordinal(), AmazonRequestStatus.FAILED.name(), "", "");
        }
    }

    /**
     * Signal that the user is in the process of purchasing a product.
     *
     * @param sku Id of the product to be purchased.
     */
    @Override
    public void purchaseProduct(String sku) {
        // If queryInventory has not returned this SKU yet, the call fails at once with FAILED and
        // no store request is made.
        if (this.availableProducts.containsKey(sku)) {
            // The result arrives later through onPurchaseResponse, which raises
            // OnProductPurchasedListener.
            PurchasingService.purchase(sku);
        } else {
            Utils.LogWarning("Product not found for productId/Sku: " + sku + ". Make sure you call QueryInventory() first.");
            monetisationEvents.OnProductPurchasedListener(AmazonRequestStatus.FAILED.ordinal(), AmazonRequestStatus.FAILED.name(), "");
        }
    }

    @Override
    public void purchaseProductWithOffer(String sku, String offerToken) {
        // No Implementation Needed
    }

    /**
     * Notify that the user bought a product.
     *
     * @param transactionId Id of the receipt of the purchase.
     */
    @Override
    public void completePurchase(String transactionId, boolean isConsumable) {
        // Takes the same path whatever isConsumable is.
        if (availablePurchases.containsKey(transactionId)) {
            Receipt receipt = availablePurchases.get(transactionId);
            AmazonTransaction transaction = new AmazonTransaction(receipt, userData);

            availablePurchases.remove(transactionId);
            PurchasingService.notifyFulfillment(transactionId, FulfillmentResult.FULFILLED);

            monetisationEvents.OnPurchaseCompletedListener(AmazonRequestStatus.SUCCESSFUL.ordinal(), AmazonRequestStatus.SUCCESSFUL.name(), transaction.toJson().toString());
        } else {
            Utils.LogWarning("Purchase not found to be completed for transactionId: " + transactionId);
            monetisationEvents.OnPurchaseCompletedListener(AmazonRequestStatus.FAILED.ordinal(), AmazonRequestStatus.FAILED.name(), "");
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
        // No Implementation Needed
    }

    /**
     * Validate purchase on houston.
     */
    @Override
    public void validatePurchase(String sku, String signature, String originalJson, String publicKey) {
        // Only the cached price is passed on, and it is empty when the SKU is not in the product
        // table. The SKU itself is not given to the task.
        final AmazonProduct amazonSkuDetails = getProductBySku(sku);
        final String price = (amazonSkuDetails != null) ? amazonSkuDetails.price : "";
        executor.execute(
                new HoustonValidation(
                        signature,
                        originalJson,
                        price,
                        applicationUsername,
                        publicKey,
                        monetisationEvents,
                        "amazon"
                )
        );
    }

    /**
     * Get the current feed dynamic store from houston
     * and send it to the calling script
     */
    @Override
    public void getFeedDynamicStore() {
        // Uses the game id and language from initialise. Before initialise, the game id is 0 and
        // the language is null.
        executor.execute(new HoustonDynamicStore(houstonGameId, "Amazon", this.languageCode, monetisationEvents, HoustonDynamicStore.RequestType.Feed));
    }

    /**
     * Get the current products dynamic store from houston
     * and send it to the calling script
     */
    @Override
    public void getProductsDynamicStore() {
        // Same request as the feed version except for the Packs request type.
        executor.execute(new HoustonDynamicStore(houstonGameId, "Amazon", this.languageCode, monetisationEvents, HoustonDynamicStore.RequestType.Packs));
    }

    /**
     * Consume an item purchase on Houston.
     */
    @Override
    public void codashopConsumeTransaction(String gameKey, String userId, String orderId) {
        // Runs on the worker thread after any tasks queued earlier. The result goes to
        // monetisationEvents.
        executor.execute(new HoustonCodashopConsume(gameKey, userId, orderId, monetisationEvents));
    }

    /**
     * Get a list of previous transactions pending for an user
     * on Houston for the current platform.
     */
    @Override
    public void codashopGetPendingTransactions(String gameKey, String userId) {
        // Adds the game id stored at initialise to the caller's key and user id.
        executor.execute(new HoustonCodashopTransactions(gameKey, userId, houstonGameId, monetisationEvents));
    }

    /**
     * Add a simulated transaction to the
     * pending (reward) transactions on Houston.
     */
    @Override
    public void codashopSimulatePurchase(String gameKey, String userId, String sku, String price, String currency) {
        // The price and currency strings are passed through unchanged. They do not come from the
        // product table.
        executor.execute(new HoustonCodashopSimulatePurchase(gameKey, userId, sku, price, currency, monetisationEvents));
    }
}
