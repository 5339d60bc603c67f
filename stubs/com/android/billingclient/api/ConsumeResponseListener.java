// Stand-in for Play Billing's ConsumeResponseListener (Play Billing Library 1.x, not served here):
// the outcome of a consume.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(int responseCode, String purchaseToken);
}
