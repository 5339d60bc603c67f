// Stand-in for Play Billing's SkuDetailsResponseListener (Play Billing Library 1.x, not served
// here): the outcome of a product query.
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList);
}
