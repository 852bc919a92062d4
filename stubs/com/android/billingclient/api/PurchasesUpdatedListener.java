// Stand-in for Google Play Billing's PurchasesUpdatedListener: receives purchase updates and billing-flow results.
package com.android.billingclient.api;

import androidx.annotation.Nullable;

import java.util.List;

public interface PurchasesUpdatedListener {

    /** purchases is null when the result is not OK. */
    void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases);
}
