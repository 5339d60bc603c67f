/*
 * Implements the billing library's SKU details callback, but the handler leaves the response code
 * and list unused, so replies change nothing.
 */
package com.ixlerel.androidplugin;

import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.unity3d.player.UnityPlayerActivity;

import java.util.List;

public class Store extends UnityPlayerActivity implements SkuDetailsResponseListener {
    @Override
    public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
    }
}
