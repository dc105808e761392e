// Stand-in for a type of the Play Billing library, which is not served here: only the members
// that BillingManager calls.
package billing;

import com.android.billingclient.api.BillingResult;

public interface ConnectionStateListener {
    void onSetupFinished(BillingResult billingResult);

    void onDisconnected();
}
