// Stand-in for a type of the Play Billing library, which is not served here: only the members
// that BillingManager calls.
package com.android.billingclient.api;

import java.util.List;

// This store owns no purchase, so none is ever made.
public abstract class Purchase {

    public abstract String getOrderId();

    public abstract String getPackageName();

    // The product ids of the purchase.
    public abstract List<String> getProducts();

    public abstract long getPurchaseTime();

    public abstract int getPurchaseState();

    public abstract String getPurchaseToken();

    public abstract boolean isAcknowledged();
}
