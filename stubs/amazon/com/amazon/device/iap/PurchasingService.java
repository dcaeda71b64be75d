/*
 * Stand-in for the Amazon Appstore SDK (served by no registry here): a plain, unpaid sandbox
 * store with one user. It answers each request at once through the registered listener. Its
 * catalogue is catalogue.json (stubs/data), which the Play Store stand-in reads too.
 */
package com.amazon.device.iap;

import android.content.Context;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * These methods answer synchronously and return nothing, where the SDK's return a RequestId and
 * answer later through the listener.
 */
public final class PurchasingService {
    public static final boolean IS_SANDBOX_MODE = true;

    /**
     * The store is unpaid, so purchases fail; only a test sets this.
     */
    public static boolean paid;

    private static final UserData USER = new UserData("sandbox-user", "US");
    private static final Map<String, Product> catalogue = new HashMap<>();
    private static final Map<String, Receipt> unfulfilled = new LinkedHashMap<>();
    private static final Set<String> reported = new HashSet<>();
    private static PurchasingListener listener;

    static {
        try (InputStream in = PurchasingService.class.getResourceAsStream("/catalogue.json")) {
            JSONArray products = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            for (int i = 0; i < products.length(); i++) {
                JSONObject product = products.getJSONObject(i);
                catalogue.put(product.getString("sku"), new Product(product.getString("sku"),
                        ProductType.valueOf(product.getString("type").toUpperCase()), product.getString("title"),
                        product.getString("description"), product.getString("price")));
            }
        } catch (Exception e) {
            throw new IllegalStateException("catalogue.json cannot be read", e);
        }
    }

    private PurchasingService() {
    }

    /**
     * The context is ignored in this stub.
     */
    public static void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    public static void getUserData() {
        listener.onUserDataResponse(new UserDataResponse(UserDataResponse.RequestStatus.SUCCESSFUL, USER));
    }

    /**
     * Unknown SKUs are dropped, where the SDK's response lists them as unavailable.
     */
    public static void getProductData(Set<String> skus) {
        Map<String, Product> products = new HashMap<>();
        for (String sku : skus) {
            if (catalogue.containsKey(sku)) {
                products.put(sku, catalogue.get(sku));
            }
        }
        listener.onProductDataResponse(new ProductDataResponse(ProductDataResponse.RequestStatus.SUCCESSFUL, products));
    }

    /**
     * When unpaid, this fails at once, with no SDK purchase screen.
     */
    public static void purchase(String sku) {
        Product product = catalogue.get(sku);
        if (!paid || product == null) {
            listener.onPurchaseResponse(new PurchaseResponse(PurchaseResponse.RequestStatus.FAILED, null, USER));
            return;
        }
        Receipt receipt = new Receipt(UUID.randomUUID().toString(), sku, product.getProductType(), new Date());
        unfulfilled.put(receipt.getReceiptId(), receipt);
        listener.onPurchaseResponse(new PurchaseResponse(PurchaseResponse.RequestStatus.SUCCESSFUL, receipt, USER));
    }

    /**
     * The receipts not yet fulfilled: all of them when reset is true, else those that no earlier
     * call returned.
     */
    public static void getPurchaseUpdates(boolean reset) {
        List<Receipt> receipts = new ArrayList<>();
        for (Receipt receipt : unfulfilled.values()) {
            if (reported.add(receipt.getReceiptId()) || reset) {
                receipts.add(receipt);
            }
        }
        listener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, receipts, USER));
    }

    public static void notifyFulfillment(String receiptId, FulfillmentResult fulfillmentResult) {
        if (fulfillmentResult == FulfillmentResult.FULFILLED) {
            unfulfilled.remove(receiptId);
        }
    }
}
