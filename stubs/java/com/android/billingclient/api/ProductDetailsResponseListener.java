// Stand-in for a type of the Play Billing library, which is not served here: only the members
// that BillingManager calls.
package com.android.billingclient.api;

import java.util.List;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> list);
}
