// Stand-in for Play Billing's BillingClientStateListener (Play Billing Library 1.x, not served
// here): the connection's state.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(int responseCode);

    void onBillingServiceDisconnected();
}
