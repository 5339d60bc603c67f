// Stand-in for Google Mobile Ads' MobileAds (play-services-ads before v20, not served here): the
// rewarded video ad. A load ends on the main thread: loaded for a non-empty ad unit id, else failed
// with ERROR_CODE_INVALID_REQUEST (1). Showing a loaded ad plays it through (opened, started,
// completed), gives the ad unit's reward (the stand-in's units all give 1 "coins") and closes it;
// the ad must then be loaded again.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

public class MobileAds {
    /**
     * Only logs, unlike Google Mobile Ads, which starts the SDK here.
     */
    public static void initialize(Context context, String applicationId) {
        Log.i("MobileAds", "initialize " + applicationId);
    }

    public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        return new RewardedVideoAd() {
            private RewardedVideoAdListener listener;
            private boolean loaded;

            @Override
            public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
                this.listener = listener;
            }

            @Override
            public void loadAd(final String adUnitId, AdRequest request) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    loaded = adUnitId != null && !adUnitId.isEmpty();
                    if (loaded) {
                        listener.onRewardedVideoAdLoaded();
                    } else {
                        listener.onRewardedVideoAdFailedToLoad(1);
                    }
                });
            }

            @Override
            public boolean isLoaded() {
                return loaded;
            }

            @Override
            public void show() {
                if (!loaded) {
                    return;
                }
                loaded = false;
                listener.onRewardedVideoAdOpened();
                listener.onRewardedVideoStarted();
                listener.onRewardedVideoCompleted();
                listener.onRewarded(new RewardItem() {
                    @Override
                    public int getAmount() {
                        return 1;
                    }

                    @Override
                    public String getType() {
                        return "coins";
                    }
                });
                listener.onRewardedVideoAdClosed();
            }

            @Override
            public void resume(Context context) {
            }
        };
    }
}
