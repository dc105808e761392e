// Stand-in for a type of the Play Billing library, which is not served here: only the members
// that BillingManager calls.
package com.android.billingclient.api;

import java.util.List;

public class ProductDetails {

    private final String productId;
    private final String title;
    private final String description;
    private final String formattedPrice;

    ProductDetails(String productId, String title, String description, String formattedPrice) {
        this.productId = productId;
        this.title = title;
        this.description = description;
        this.formattedPrice = formattedPrice;
    }

    public String getProductId() {
        return productId;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    // The store sells one-time products only, which have no subscription offers.
    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return null;
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return new OneTimePurchaseOfferDetails(formattedPrice);
    }

    public abstract static class SubscriptionOfferDetails {

        public abstract String getOfferToken();
    }

    public static class OneTimePurchaseOfferDetails {

        private final String formattedPrice;

        OneTimePurchaseOfferDetails(String formattedPrice) {
            this.formattedPrice = formattedPrice;
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }
    }
}
