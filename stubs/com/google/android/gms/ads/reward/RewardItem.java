// Stand-in for Google Mobile Ads' RewardItem (play-services-ads before v20, not served here): the
// reward of a watched ad.
package com.google.android.gms.ads.reward;

public interface RewardItem {
    int getAmount();

    String getType();
}
