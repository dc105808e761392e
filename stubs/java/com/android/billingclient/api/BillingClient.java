/*
 * Stand-in for the Play Billing client, which is not served here: only the members that
 * BillingManager calls, playing a store that answers unpaid. The connection sets up, the store
 * owns no purchase, a product is known only once a test's own call adds it (addProduct), and a
 * purchase flow ends without a purchase. Answers reach their listeners on the main thread, as the
 * real client delivers them.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BillingClient {

    public static final class FeatureType {
        public static final String PRODUCT_DETAILS = "fff";
    }

    // productId -> {title, description, price}
    private static final Map<String, String[]> products = new ConcurrentHashMap<>();
    // Whether isFeatureSupported answers OK, which selects BillingManager's ProductDetails calls
    private static volatile boolean productDetailsSupported = true;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    // 0 disconnected, 1 connecting, 2 connected, 3 closed
    private volatile int connectionState = 0;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static void addProduct(String productId, String title, String description, String price) {
        products.put(productId, new String[] {title, description, price});
    }

    public static void setProductDetailsSupported(boolean supported) {
        productDetailsSupported = supported;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public boolean isReady() {
        return connectionState == 2;
    }

    public int getConnectionState() {
        return connectionState;
    }

    public void endConnection() {
        connectionState = 3;
    }

    public BillingResult isFeatureSupported(String feature) {
        // -2 is FEATURE_NOT_SUPPORTED
        return new BillingResult(productDetailsSupported ? 0 : -2);
    }

    public void startConnection(BillingClientStateListener listener) {
        connectionState = 1;
        mainHandler.post(() -> {
            connectionState = 2;
            listener.onBillingSetupFinished(new BillingResult(0));
        });
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // The flow opens, and the buyer leaves it without buying (1 is USER_CANCELED).
        mainHandler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(new BillingResult(1), null));
        return new BillingResult(0);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams request, AcknowledgePurchaseResponseListener listener) {
        // 8 is ITEM_NOT_OWNED: this store owns no purchase.
        mainHandler.post(() -> listener.onAcknowledgePurchaseResponse(new BillingResult(8)));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> list = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            String[] known = products.get(product.productId);
            if (known != null) list.add(new ProductDetails(product.productId, known[0], known[1], known[2]));
        }
        mainHandler.post(() -> listener.onProductDetailsResponse(new BillingResult(0), list));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<SkuDetails> list = new ArrayList<>();
        for (String sku : params.skusList) {
            String[] known = products.get(sku);
            if (known != null) list.add(new SkuDetails(sku, known[0], known[1], known[2]));
        }
        mainHandler.post(() -> listener.onSkuDetailsResponse(new BillingResult(0), list));
    }

    public void queryPurchaseHistoryAsync(String productType, PurchaseHistoryResponseListener listener) {
        mainHandler.post(() -> listener.onPurchaseHistoryResponse(new BillingResult(0), new ArrayList<>()));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        queryPurchasesAsync("inapp", listener);
    }

    public void queryPurchasesAsync(String productType, PurchasesResponseListener listener) {
        mainHandler.post(() -> listener.onQueryPurchasesResponse(new BillingResult(0), new ArrayList<>()));
    }
}
