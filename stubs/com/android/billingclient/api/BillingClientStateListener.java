// Stand-in for Google Play Billing's BillingClientStateListener: told when setup ends or the service goes away.
package com.android.billingclient.api;

public interface BillingClientStateListener {

    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
