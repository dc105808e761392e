/*
 * Runs Google Play Billing Library requests for in-app products. Each BillingManager is registered
 * under an id, and its type picks what resume() runs: 1 queries one product's details, 2 reads
 * purchase history and then owned purchases, and 3 launches the purchase flow for the pending
 * details that queryAndPurchase stores. Each operation checks paused and network state, and calls
 * connect() when the shared client is not ready; connect() calls resume() once setup succeeds, so
 * the operation runs again with a live client. Asynchronous listeners record progress in status,
 * statusOs and result, and call reset() when result is 0. Callers read the outcome through
 * getReport(id).
 */
package it.velreto.icolib;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

class BillingManager {
    /**
     * Holds one instance per id; registering an id again replaces the earlier instance, so
     * getReport and setPaused reach the newest one.
     */
    private static HashMap<String, BillingManager> instances = new HashMap<>();
    /**
     * Selects the library API: 0 uses ProductDetails, 1 uses the older SkuDetails. connect() sets
     * it after building the client, and each constructor puts it back to 0, so it is shared by all
     * instances.
     */
    private static int clientMode;

    /**
     * Shared by every instance: connect() creates it and reset() nulls it, so a reset from any
     * instance drops the client the others were using.
     */
    private static BillingClient billingClient = null;
    /**
     * Details that launchPurchaseFlow sends in mode 1; queryAndPurchase clears them before
     * querying and sets them on a match. reset() leaves them in place, so they outlive the client.
     */
    private static SkuDetails pendingSkuDetails = null;
    /**
     * Mode 0 counterpart of pendingSkuDetails, kept under the same rules.
     */
    private static ProductDetails pendingProductDetails = null;
    /**
     * The listeners are created lazily and reused until reset() nulls them. Because they are inner
     * classes, each one reports to the instance that created it.
     */
    private static PurchaseUpdateListener purchaseUpdateListener = null;
    private static HistoryListener historyListener = null;
    private static PurchasesListener purchasesListener = null;
    /**
     * Set by acknowledgePurchase on first use and cleared by reset().
     */
    public static AcknowledgePurchaseResponseListener acknowledgeListener = null;

    private String id;
    private int type;
    private String productId = null;
    private SkuDetails skuDetails = null;
    private ProductDetails productDetails = null;
    private Purchase purchase = null;
    /**
     * Written as 0 on each terminal path in this class; the listeners call reset() when they read
     * 0 here.
     */
    private int result;
    /**
     * Numeric progress code that every operation and callback overwrites; the latest value is what
     * buildReport shows.
     */
    private int status;
    /**
     * Raw response code from the library, recorded only when a library call reports an error.
     */
    private int statusOs;
    /**
     * When true, every operation and callback stops with status 3 (46 in the acknowledge paths)
     * instead of doing its work.
     */
    private boolean paused;

    /**
     * register must run before setPaused, because setPaused looks the id up in the map and would
     * otherwise reach an earlier instance or none.
     */
    BillingManager(String _id, int _type) {
        id = _id;
        type = _type;
        clientMode = 0;
        register(_id, this);
        setPaused(_id, false);
    }

    static BillingManager getInstance(String _id) {
        return instances.get(_id);
    }

    public static boolean isReady() {
        // Requires a client, a network connection, and connection state 2, the library's CONNECTED
        // value. Losing the network therefore makes the next operation call connect() again.
        return (billingClient != null && NetworkUtil.isNetworkConnected(IcoApp.iMain_GetApplicationContext()) && billingClient.isReady() && (billingClient.getConnectionState() == 2));
    }

    /**
     * An unknown id is ignored.
     */
    static void setPaused(String _id, boolean _value) {
        BillingManager instance = getInstance(_id);
        if (instance != null) {
            instance.paused = _value;
        }
    }

    static ProductDetails getProductDetails(BillingManager _instance) {
        return _instance.productDetails;
    }

    static SkuDetails getSkuDetails(BillingManager _instance) {
        return _instance.skuDetails;
    }

    static String getProductId(BillingManager _instance) {
        return _instance.productId;
    }

    static void setProductDetails(BillingManager _instance, ProductDetails _value) {
        _instance.productDetails = _value;
    }

    static void setSkuDetails(BillingManager _instance, SkuDetails _value) {
        _instance.skuDetails = _value;
    }

    static BillingClient getBillingClient() {
        return billingClient;
    }

    static int getClientMode() {
        return clientMode;
    }

    static PurchasesListener getPurchasesListener() {
        return purchasesListener;
    }

    static void setPendingProductDetails(ProductDetails _value) {
        pendingProductDetails = _value;
    }

    static void setPendingSkuDetails(SkuDetails _value) {
        pendingSkuDetails = _value;
    }

    static void setPurchasesListener(PurchasesListener _value) {
        purchasesListener = _value;
    }

    /**
     * endConnection is called only while isReady() holds; the client reference and listeners are
     * dropped either way, while pending details and clientMode stay.
     */
    public static void reset() {
        if (isReady()) {
            billingClient.endConnection();
        }

        purchaseUpdateListener = null;
        billingClient = null;
        historyListener = null;
        purchasesListener = null;
        acknowledgeListener = null;
    }

    /**
     * The newest instance for an id wins.
     */
    static void register(String _id , BillingManager _instance) {
        if ( getInstance(_id) != null ) {
            instances.remove(_id);
        }
        instances.put(_id, _instance);
    }

    /**
     * Returns an empty string for an unknown id.
     */
    static String getReport(String _id) {
        BillingManager instance = getInstance(_id);
        return (instance != null) ? instance.buildReport() : "";
    }

    boolean isPaused() {
        return paused;
    }

    int getType() {
        return type;
    }

    void setResult(int _value) {
        result = _value;
    }

    void setProductId(String _value) {
        productId = _value;
    }

    void setStatus(int _value) {
        status = _value;
    }

    void setStatusOs(int _value) {
        statusOs = _value;
    }

    /**
     * Purchase state 1 is the library's PURCHASED value. Only that state stores the purchase, so a
     * pending purchase (state 2, status 44) leaves purchase null and the report carries no
     * purchase fields.
     */
    public void handlePurchase(Purchase _purchase) {
        if ( isPaused() ) {
            setStatus(3);
        } else {
            if (_purchase.getPurchaseState() == 1) {
                purchase = _purchase;

                if (!_purchase.isAcknowledged()) {
                    setStatus(46);
                    acknowledgePurchase();
                    // Returns without setting result, because acknowledgePurchase and
                    // AcknowledgeListener finish the request.
                    return;
                } else {
                    setStatus(41);
                }
            } else if (_purchase.getPurchaseState() == 2) {
                setStatus(44);
            } else {
                setStatus(42);
            }
        }

        setResult(0);
    }

    /**
     * Needs the purchase stored by handlePurchase. If the client is not ready, connect() ends in
     * resume(), which reruns the type's operation rather than this method; for type 2 that reloads
     * and handles the purchase again.
     */
    public void acknowledgePurchase() {
        if ( isPaused() ) {
            setStatus(46);
            setResult(0);
        } else if (NetworkUtil.isNetworkConnected(IcoApp.iMain_GetApplicationContext())) {
            if (!isReady()) {
                connect();
            } else if (purchase != null) {
                if (acknowledgeListener == null) {
                    acknowledgeListener = new AcknowledgeListener();
                }

                AcknowledgePurchaseParams acknowledgeParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                // Asynchronous: on success AcknowledgeListener runs queryPurchases, so the stored
                // purchase is reloaded with its new acknowledged flag.
                billingClient.acknowledgePurchase(acknowledgeParams, acknowledgeListener);
                // Status 32 stands while the acknowledgement is in flight.
                setStatus(32);
            } else {
                setStatus(46);
                setResult(0);
            }
        } else {
            setStatus(46);
            setResult(0);
        }
    }

    /**
     * Mode 0 sends pendingProductDetails with an offer token and mode 1 sends pendingSkuDetails.
     * Either one is null until queryAndPurchase finds a match.
     */
    public void launchPurchaseFlow() {
        if ( isPaused() ) {
            setStatus(3);
            setResult(0);
        } else if (NetworkUtil.isNetworkConnected(IcoApp.iMain_GetApplicationContext())) {
            if (!isReady()) {
                connect();
            } else {
                switch ( clientMode ) {
                    case 0:
                        try {
                            if ( pendingProductDetails == null ) {
                                setStatus(1);
                                setResult(0);
                                return;
                            }

                            // The earlier purchase is cleared so that the report of this run shows
                            // only the purchase returned by PurchaseUpdateListener.
                            purchase = null;
                            List<ProductDetails.SubscriptionOfferDetails> offerDetails = pendingProductDetails.getSubscriptionOfferDetails();
                            if ( offerDetails == null ) {
                                setStatus(1);
                                setResult(0);
                                return;
                            }

                            // Only the first offer is used. An empty offer list throws here and
                            // ends in the catch below with status 1.
                            String offerToken = offerDetails.get(0).getOfferToken();

                            List productDetailsParamsList = ListHelper.toList(
                                    BillingFlowParams.ProductDetailsParams.newBuilder()
                                            .setProductDetails(pendingProductDetails)
                                            .setOfferToken(offerToken)
                                            .build()
                            );

                            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                    .setProductDetailsParamsList(productDetailsParamsList)
                                    .build();

                            // launchBillingFlow returns at once; the outcome of the purchase
                            // arrives later in PurchaseUpdateListener, so status 30 marks the
                            // wait.
                            int responseCode = billingClient.launchBillingFlow(IcoApp.iMain_GetActivity(), billingFlowParams).getResponseCode();

                            if ( responseCode == 0 ) {
                                setStatus(30);
                            } else {
                                setStatus(12);
                                // The library's nonzero code is kept in statusOs while status is
                                // 12.
                                setStatusOs(responseCode);
                                setResult(0);
                            }
                        } catch ( Exception e ) {
                            setStatus(1);
                            setResult(0);
                        }
                        break;
                    case 1:
                        try {
                            if ( pendingSkuDetails == null ) {
                                setStatus(1);
                                setResult(0);
                                return;
                            }

                            purchase = null;

                            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                    .setSkuDetails(pendingSkuDetails)
                                    .build();

                            int responseCode = billingClient.launchBillingFlow(IcoApp.iMain_GetActivity(), billingFlowParams).getResponseCode();

                            if ( responseCode == 0 ) {
                                setStatus(30);
                            } else {
                                setStatus(12);
                                setStatusOs(responseCode);
                                setResult(0);
                            }
                        } catch ( Exception e ) {
                            setStatus(1);
                            setResult(0);
                        }
                        break;
                    default:
                        setStatus(1);
                        setResult(0);
                }
            }
        } else {
            setStatus(2);
            setResult(0);
        }
    }

    /**
     * The query is built on a new thread and the library answers in a callback; the calling thread
     * returns after setting status 20.
     */
    public void queryAndPurchase() {
        if ( isPaused() ) {
            setStatus(3);
            setResult(0);
        } else if (NetworkUtil.isNetworkConnected(IcoApp.iMain_GetApplicationContext())) {
            if (!isReady()) {
                connect();
            } else if (productId != null) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        switch (getClientMode()) {
                            case 0:
                                List productList = ListHelper.toList(
                                        QueryProductDetailsParams.Product.newBuilder()
                                                .setProductId(getProductId(BillingManager.this))
                                                .setProductType("inapp")
                                                .build()
                                );

                                QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                                        .setProductList(productList)
                                        .build();

                                // Both the instance and pending details are cleared before
                                // querying, so a failed or unmatched query leaves nothing stale
                                // for launchPurchaseFlow.
                                setProductDetails(BillingManager.this, null);
                                setPendingProductDetails(getProductDetails(BillingManager.this));

                                getBillingClient().queryProductDetailsAsync(
                                        params,
                                        new ProductDetailsResponseListener() {
                                            @Override
                                            public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> list) {
                                                int responseCode = billingResult.getResponseCode();

                                                if ( isPaused() ) {
                                                    setStatus(3);
                                                    setResult(0);
                                                } else if (responseCode != 0) {
                                                    setStatus(22);
                                                    setStatusOs(responseCode);
                                                    setResult(0);
                                                } else if (list.size() > 0) {
                                                    boolean foundProduct = false;

                                                    Iterator<ProductDetails> _iterator = list.iterator();

                                                    while (_iterator.hasNext()) {
                                                        ProductDetails _details = _iterator.next();

                                                        // Matches the exact product id; the first match wins
                                                        // and the rest of the list is skipped.
                                                        if (_details.getProductId().equals(getProductId(BillingManager.this))) {
                                                            setProductDetails(BillingManager.this, _details);
                                                            setPendingProductDetails(getProductDetails(BillingManager.this));

                                                            foundProduct = true;

                                                            break;
                                                        }
                                                    }

                                                    // a product missing from the reply leaves status and result untouched
                                                    if ( foundProduct ) {
                                                        setStatus(21);
                                                        setResult(0);
                                                    }
                                                } else {
                                                    setStatus(23);
                                                    setResult(0);
                                                }

                                                // reset() drops the client here, but the pending
                                                // details set above survive, so a later type-3
                                                // request can launch with them after reconnecting.
                                                if (getResult() == 0) {
                                                    reset();
                                                }
                                            }
                                        }
                                );
                                break;
                            case 1:
                                // Mode 1 path: the same query through SkuDetailsParams, matched on
                                // getSku().
                                List<String> skuList = new ArrayList<>();
                                skuList.add(getProductId(BillingManager.this));
                                SkuDetailsParams.Builder _params = SkuDetailsParams.newBuilder();
                                _params.setSkusList(skuList).setType("inapp");
                                setSkuDetails(BillingManager.this, null);
                                setPendingSkuDetails(getSkuDetails(BillingManager.this));

                                getBillingClient().querySkuDetailsAsync(_params.build(), new SkuDetailsResponseListener() {
                                    @Override
                                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
                                        int responseCode = billingResult.getResponseCode();

                                        if ( isPaused() ) {
                                            setStatus(3);
                                            setResult(0);
                                        } else if (responseCode != 0) {
                                            setStatus(22);
                                            setStatusOs(responseCode);
                                            setResult(0);
                                        } else if (list.size() > 0) {
                                            boolean foundProduct = false;

                                            Iterator<SkuDetails> _iterator = list.iterator();

                                            while (_iterator.hasNext()) {
                                                SkuDetails _details = _iterator.next();

                                                if (_details.getSku().equals(getProductId(BillingManager.this))) {
                                                    setSkuDetails(BillingManager.this, _details);
                                                    setPendingSkuDetails(getSkuDetails(BillingManager.this));

                                                    foundProduct = true;

                                                    break;
                                                }
                                            }

                                            // a product missing from the reply leaves status and result untouched
                                            if ( foundProduct ) {
                                                setStatus(21);
                                                setResult(0);
                                            }
                                        } else {
                                            setStatus(23);
                                            setResult(0);
                                        }

                                        if (getResult() == 0) {
                                            reset();
                                        }
                                    }
                                });
                                break;
                            // Any clientMode other than 0 or 1 ends with status 23 without a
                            // query.
                            default:
                                setStatus(23);
                                setResult(0);
                        }
                    }
                }).start();

                // Status 20 marks the query as in flight.
                setStatus(20);
            } else {
                // Without a product id nothing can be queried, so the request ends with status 1.
                setStatus(1);
                setResult(0);
            }
        } else {
            setStatus(2);
            setResult(0);
        }
    }

    /**
     * Works in two steps: HistoryListener receives the purchase history and then asks for owned
     * purchases, which PurchasesListener hands to handlePurchase.
     */
    public void queryPurchases() {
        if ( isPaused() ) {
            setStatus(3);
            setResult(0);
        } else if (NetworkUtil.isNetworkConnected(IcoApp.iMain_GetApplicationContext())) {
            if (!isReady()) {
                connect();
            } else {
                // Cleared so the report reflects only the purchase this run finds.
                purchase = null;

                if (historyListener == null) {
                    historyListener = new HistoryListener();
                }

                billingClient.queryPurchaseHistoryAsync("inapp", historyListener);
                // Status 31 stands until the history callback arrives.
                setStatus(31);
            }
        } else {
            setStatus(2);
            setResult(0);
        }
    }

    /**
     * Status 10 is written first and is overwritten by each branch below.
     */
    public void connect() {
        setStatus(10);

        if ( isPaused() ) {
            setStatus(3);
            setResult(0);
        } else if (NetworkUtil.isNetworkConnected(IcoApp.iMain_GetApplicationContext())) {
            if (!isReady()) {
                if (purchaseUpdateListener == null) {
                    purchaseUpdateListener = new PurchaseUpdateListener();
                }

                // A new client replaces the static one each time isReady() fails.
                // enablePendingPurchases lets the library deliver purchases in the pending state,
                // which handlePurchase maps to status 44.
                billingClient = BillingClient
                        .newBuilder(IcoApp.iMain_GetActivity())
                        .setListener(purchaseUpdateListener)
                        .enablePendingPurchases()
                        .build();

                // Starts at 1 and switches to 0 only when the PRODUCT_DETAILS feature check
                // returns 0, the library's OK code.
                clientMode = 1;

                if ( billingClient.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS).getResponseCode() == 0) {
                    clientMode = 0;
                }

                billingClient.startConnection(
                        new BillingClientStateListener() {
                            @Override
                            public void onBillingSetupFinished(BillingResult billingResult) {
                                int responseCode = billingResult.getResponseCode();

                                // On success, resume() reruns the request with a ready client;
                                // this is how every operation continues after calling connect().
                                if ( responseCode == 0 ) {
                                    setStatus(11);
                                    resume();
                                } else {
                                    setStatus(12);
                                    setStatusOs(responseCode);
                                    setResult(0);
                                }
                            }

                            @Override
                            public void onBillingServiceDisconnected() {
                                setStatus(12);
                                setResult(0);
                            }
                        }
                );
            } else {
                setStatus(11);
                resume();
            }
        } else {
            setStatus(2);
            setResult(0);
        }
    }

    /**
     * Types other than 1, 2 and 3 do nothing, and status and result keep their values.
     */
    public void resume() {
        if ( isPaused() ) {
            setStatus(3);
            setResult(0);
        } else if (type == 1) {
            queryAndPurchase();
        } else if (type == 2) {
            queryPurchases();
        } else if (type == 3) {
            launchPurchaseFlow();
        }
    }

    String getId() {
        return id;
    }

    int getStatus() {
        return status;
    }

    int getStatusOs() {
        return statusOs;
    }

    int getResult() {
        return result;
    }

    /**
     * Builds "$key=value|||" pairs. For example, id "a", type 2, status 31, statusOs 0 and result
     * 0 give "$Id=a|||$Type=2|||$Status=31|||$StatusOS=0|||$Esito=0|||".
     */
    String buildReport() {
        String _report = "$Id=" + getId();
        _report += "|||";
        _report += "$Type=" + getType();
        _report += "|||";
        _report += "$Status=" + getStatus();
        _report += "|||";
        _report += "$StatusOS=" + getStatusOs();
        _report += "|||";
        _report += "$Esito=" + getResult();
        _report += "|||";

        // Product fields are added only when result is 0 and the details field for the current
        // mode is set. Newlines are stripped so the report stays on one line.
        if ( type == 1 ) {
            if ( getResult() != 0 ) {
                return _report;
            }

            switch ( clientMode ) {
                case 0:
                    if ( productDetails == null ) {
                        return _report;
                    }
                    _report += "$productId=" + productDetails.getProductId();
                    _report += "|||";
                    _report += "$description=" + productDetails.getDescription().replace("\n", "");
                    _report += "|||";
                    _report += "$title=" + productDetails.getTitle().replace("\n", "");
                    _report += "|||";
                    ProductDetails.OneTimePurchaseOfferDetails productDetailsOfferDetails = productDetails.getOneTimePurchaseOfferDetails();
                    if ( productDetailsOfferDetails != null ) {
                        _report += "$price="+ productDetailsOfferDetails.getFormattedPrice().replace("\n", "");
                    } else {
                        // Details without a one-time offer report the price as "??.??".
                        _report += "$price=??.??";
                    }
                    break;
                case 1:
                    if ( skuDetails == null ) {
                        return _report;
                    }
                    _report += "$productId=" + skuDetails.getSku();
                    _report += "|||";
                    _report += "$description=" + skuDetails.getDescription().replace("\n", "");
                    _report += "|||";
                    _report += "$title=" + skuDetails.getTitle().replace("\n", "");
                    _report += "|||";
                    _report += "$price=" + skuDetails.getPrice().replace("\n", "");
                    break;
                // Any other mode emits the four keys with empty values.
                default:
                    _report += "$productId=";
                    _report += "|||";
                    _report += "$description=";
                    _report += "|||";
                    _report += "$title=";
                    _report += "|||";
                    _report += "$price=";
            }

            _report += "|||";
        } else if ( type == 2 || type == 3 ) {
            // Purchase fields need the purchase stored by handlePurchase, which happens only for
            // state 1.
            if ( getResult() != 0 || purchase == null ) {
                return _report;
            }

            _report += "$orderId=" + purchase.getOrderId();
            _report += "|||";
            _report += "$packageName=" + purchase.getPackageName();
            _report += "|||";
            // Only the first product of the purchase is reported.
            _report += "$productId=" + purchase.getProducts().get(0);
            _report += "|||";
            _report += "$purchaseTime=" + purchase.getPurchaseTime();
            _report += "|||";

            // Purchase state 1 is written as 43, state 2 as 44, and any other state as 45.
            if (purchase.getPurchaseState() == 1) {
                _report += "$purchaseState=43";
            } else if (purchase.getPurchaseState() == 2) {
                _report += "$purchaseState=44";
            } else {
                _report += "$purchaseState=45";
            }

            _report += "|||";
            _report += "$purchaseToken=" + purchase.getPurchaseToken();
            _report += "|||";
            _report += "$acknowledged=" + (purchase.isAcknowledged() ? "1" : "0");
            _report += "|||";
        }

        return _report;
    }

    /**
     * On success, it reloads purchases through queryPurchases. When paused or on an error, it ends
     * with status 46, and an error code also goes into statusOs.
     */
    private class AcknowledgeListener implements AcknowledgePurchaseResponseListener {
        @Override
        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
            int responseCode = billingResult.getResponseCode();

            if ( isPaused() ) {
                setStatus(46);
                setResult(0);
            } else if (responseCode == 0) {
                queryPurchases();
            } else {
                setStatus(46);
                setStatusOs(responseCode);
                setResult(0);
            }

            if (getResult() == 0) {
                reset();
            }
        }
    }

    /**
     * Handles only the first purchase whose first product id starts with the app's package name.
     */
    class PurchasesListener implements PurchasesResponseListener {
        @Override
        public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
            int responseCode = billingResult.getResponseCode();

            if ( isPaused() ) {
                setStatus(3);
                setResult(0);
            } else if (list.isEmpty()) {
                setStatus(47);
                setResult(0);
            } else if (responseCode == 0) {
                boolean purchaseFound = false;

                Iterator<Purchase> _iterator = list.iterator();

                while (_iterator.hasNext()) {
                    Purchase _purchase = _iterator.next();

                    // Matches the prefix of the first product id: with package "a.b", the id
                    // "a.b.gold" matches and "c.d.gold" does not.
                    if (_purchase.getProducts().get(0).startsWith(IcoApp.iMain_GetApplicationContext().getPackageName())) {
                        handlePurchase(_purchase);
                        purchaseFound = true;

                        break;
                    }
                }

                // Status 47 covers a non-empty list with no product under the package prefix.
                if ( !purchaseFound ) {
                    setStatus(47);
                    setResult(0);
                }
            } else {
                setStatus(42);
                setStatusOs(responseCode);
                setResult(0);
            }

            if (getResult() == 0) {
                reset();
            }
        }
    }

    /**
     * The history records themselves are not read; a successful history response only triggers the
     * owned-purchases query.
     */
    class HistoryListener implements PurchaseHistoryResponseListener {
        @Override
        public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> list) {
            int responseCode = billingResult.getResponseCode();

            if ( isPaused() ) {
                setStatus(3);
                setResult(0);
            } else if (responseCode == 0) {
                switch ( getClientMode() ) {
                    case 0:
                        if (getPurchasesListener() == null) {
                            setPurchasesListener(new PurchasesListener());
                        }

                        // Mode 0 uses the QueryPurchasesParams overload and mode 1 the older
                        // string overload. Both deliver the results to the shared
                        // PurchasesListener.
                        getBillingClient().queryPurchasesAsync(
                                QueryPurchasesParams.newBuilder().setProductType("inapp").build(),
                                getPurchasesListener()
                        );
                        break;
                    case 1:
                        if (getPurchasesListener() == null) {
                            setPurchasesListener(new PurchasesListener());
                        }

                        getBillingClient().queryPurchasesAsync(
                                "inapp",
                                getPurchasesListener()
                        );
                        break;
                    default:
                        setStatus(42);
                        setResult(0);
                }
            } else {
                // A failed history query ends with status 42 and keeps the library code in
                // statusOs.
                setStatus(42);
                setStatusOs(responseCode);
                setResult(0);
            }

            if (getResult() == 0) {
                reset();
            }
        }
    }

    /**
     * Receives the outcome of launchBillingFlow through the client built in connect(), and filters
     * purchases the same way PurchasesListener does.
     */
    class PurchaseUpdateListener implements PurchasesUpdatedListener {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
            int responseCode = billingResult.getResponseCode();

            if ( isPaused() ) {
                setStatus(3);
                setResult(0);
            } else if (responseCode == 0 && (list == null || list.isEmpty())) {
                setStatus(47);
                setResult(0);
            } else if (responseCode == 0) {
                boolean purchaseFound = false;

                Iterator<Purchase> _iterator = list.iterator();

                while (_iterator.hasNext()) {
                    Purchase _purchase = _iterator.next();

                    if (_purchase.getProducts().get(0).startsWith(IcoApp.iMain_GetApplicationContext().getPackageName())) {
                        handlePurchase(_purchase);
                        purchaseFound = true;

                        break;
                    }
                }

                if ( !purchaseFound ) {
                    setStatus(47);
                    setResult(0);
                }
            } else {
                // Response code 1, the library's USER_CANCELED value, gives status 48; any other
                // error gives 42.
                if (responseCode == 1) {
                    setStatus(48);
                } else {
                    setStatus(42);
                }

                setStatusOs(responseCode);
                setResult(0);
            }

            if (getResult() == 0) {
                reset();
            }
        }
    }
}
