// Stand-in for a type of the Play Billing library, which is not served here: only the members
// that BillingManager calls.
package com.android.billingclient.api;

import java.util.List;

// This store owns no purchase, so none is ever made.
public class Purchase {

    private final String orderId;
    private final String packageName;
    private final List<String> products;
    private final long purchaseTime;
    private final int purchaseState;
    private final String purchaseToken;
    private final boolean acknowledged;

    Purchase(String orderId, String packageName, List<String> products, long purchaseTime,
             int purchaseState, String purchaseToken, boolean acknowledged) {
        this.orderId = orderId;
        this.packageName = packageName;
        this.products = products;
        this.purchaseTime = purchaseTime;
        this.purchaseState = purchaseState;
        this.purchaseToken = purchaseToken;
        this.acknowledged = acknowledged;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPackageName() {
        return packageName;
    }

    // The product ids of the purchase.
    public List<String> h() {
        return products;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }
}
