package com.android.billingclient.api;

// Stand-in for a type of the Play Billing library, which is not served here: only the members
// that BillingManager calls.
public class PurchaseHistoryRecord {
}
