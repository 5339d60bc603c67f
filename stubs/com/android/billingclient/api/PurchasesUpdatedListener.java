// Stand-in for Play Billing's PurchasesUpdatedListener (Play Billing Library 1.x, not served here):
// the outcome of a billing flow.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(int responseCode, List<Purchase> purchases);
}
