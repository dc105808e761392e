// Stand-in for a type of the Play Billing library, which is not served here: only the members
// that BillingManager calls.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
