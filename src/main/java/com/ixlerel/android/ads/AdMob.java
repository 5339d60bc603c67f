/*
 * Wraps one rewarded-video ad from the Google Mobile Ads SDK in a shared instance and forwards the
 * SDK's events to an AdCallback on the UI thread. init stores the ids, callback and activity. On
 * the UI thread it then initializes the SDK, registers the shared instance as listener and loads
 * the first ad. rewardedVideoAd shows a loaded ad or else asks for another, and closing an ad
 * starts the next load so one is usually ready. Each listener method logs the event, then posts it
 * to the UI thread and passes it to adCallback when that is not null.
 */
package com.ixlerel.android.ads;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import org.json.JSONObject;

public class AdMob implements RewardedVideoAdListener {
    /**
     * Shared instance; init registers it as the SDK listener, so its callback field receives every
     * event.
     */
    private static AdMob adMob;

    public static String TAG = "LCP";

    /**
     * Assigned inside init's UI-thread task, so it stays null until that task has run;
     * rewardedVideoAd relies on it being set.
     */
    public RewardedVideoAd ad;
    public String admobAppId;
    public String adUnitId;
    public AdCallback adCallback;

    public Activity activity = null;
    public Context context = null;
    public Resources resources = null;
    public String packageName = null;

    static public AdMob getInstance(){

        if( adMob == null ){
            adMob = new AdMob();
        }

        return adMob;
    }

    /**
     * Values are stored on this and on the shared instance, since the listener registered with the
     * SDK is always getInstance().
     */
    public void init(Activity activity, String admobAppId, String adUnitId, AdCallback adCallback){

        this.admobAppId = admobAppId;
        this.adUnitId = adUnitId;
        this.adCallback = adCallback;

        AdMob.getInstance().admobAppId = admobAppId;
        AdMob.getInstance().adUnitId = adUnitId;
        AdMob.getInstance().adCallback = adCallback;

        this.activity = activity;
        context = activity.getApplicationContext();
        resources = context.getResources();
        packageName = context.getPackageName();

        AdMob.getInstance().activity = activity;
        AdMob.getInstance().context = activity.getApplicationContext();
        AdMob.getInstance().resources = context.getResources();
        AdMob.getInstance().packageName = context.getPackageName();

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                Log.d(TAG, "MobileAds.initialize");

                // The SDK is started with the application context and the given app id before the
                // ad instance is fetched from it.
                MobileAds.initialize(AdMob.this.context, AdMob.this.admobAppId);
                ad = MobileAds.getRewardedVideoAdInstance(AdMob.this.context);
                ad.setRewardedVideoAdListener(AdMob.getInstance());
                // Each request adds the same two test device ids as the other load calls.
                ad.loadAd(AdMob.this.adUnitId,
                        new AdRequest.Builder().addTestDevice("CE9F6A0A7061FB4AABAE5A738B372F08")
                                .addTestDevice("C9E2CAB4B72F0749C4BA6AC0CE82D830").build());
            }
        });
    }

    /**
     * Shows the ad only when it is loaded; otherwise it starts a new load and returns without
     * showing, so the caller has to try again after onLoaded.
     */
    public void rewardedVideoAd(){

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

            if (ad.isLoaded()) {
                ad.show();
            } else {
                ad.loadAd(AdMob.this.adUnitId,
                        new AdRequest.Builder().addTestDevice("CE9F6A0A7061FB4AABAE5A738B372F08")
                            .addTestDevice("C9E2CAB4B72F0749C4BA6AC0CE82D830").build());
                Log.d(TAG, "onRewardedVideoAdFailedToLoad 9");
            }
            }
        });
    }

    public void resume(){
        try {
            if (ad != null) {
                // Forwards the lifecycle resume with the application context; a missing ad is
                // skipped and any exception is only logged.
                ad.resume(AdMob.getInstance().context);
            }
        } catch (Exception e) {
            Log.d(TAG, "AdMob resume " + e.getMessage());
        }
    }

    @Override
    public void onRewardedVideoAdLoaded() {
        Log.d(TAG, "onRewardedVideoAdLoaded");

        // SDK events are posted to the UI thread so AdCallback methods always run there.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if( adCallback != null ) {
                    adCallback.onLoaded();
                }
            }
        });
    }

    @Override
    public void onRewardedVideoAdOpened() {
        Log.d(TAG, "onRewardedVideoAdOpened");

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if( adCallback != null ) {
                    adCallback.onOpened();
                }
            }
        });
    }

    @Override
    public void onRewardedVideoStarted() {
        Log.d(TAG, "onRewardedVideoStarted");

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if( adCallback != null ) {
                    adCallback.onStarted();
                }
            }
        });
    }

    @Override
    public void onRewardedVideoAdClosed() {
        Log.d(TAG, "onRewardedVideoAdClosed");

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Preload the next ad right after the current one is closed
                ad.loadAd(AdMob.this.adUnitId,
                        new AdRequest.Builder().addTestDevice("CE9F6A0A7061FB4AABAE5A738B372F08")
                                .addTestDevice("C9E2CAB4B72F0749C4BA6AC0CE82D830").build());

                // The callback runs after the next load has been requested.
                if( adCallback != null ) {
                    adCallback.onClosed();
                }
            }
        });
    }

    @Override
    public void onRewarded(final RewardItem reward) {
        Log.d(TAG, "onRewarded " + reward.getAmount() + " " + reward.getType());

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // If either put throws, jRewS keeps the "{}" taken on the next line; otherwise a
                // reward of 10 "coins" becomes {"amount":10,"type":"coins"}.
                JSONObject jRew = new JSONObject();
                String jRewS = jRew.toString();

                try {

                    jRew.put("amount", reward.getAmount());
                    jRew.put("type",reward.getType());
                    jRewS = jRew.toString();
                }
                catch(Exception e){
                    Log.d(TAG, e.getMessage());
                }

                if( adCallback != null ) {
                    adCallback.onRewarded(jRewS);
                }
            }
        });
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {
        Log.d(TAG, "onRewardedVideoAdLeftApplication");

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if( adCallback != null ) {
                    adCallback.onLeftApplication();
                }
            }
        });
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(final int errorCode) {
        Log.d(TAG, "onRewardedVideoAdFailedToLoad " + errorCode);

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if( adCallback != null ) {
                    // The numeric error code is passed as decimal text, so code 3 arrives as "3".
                    adCallback.onFailedToLoad(String.valueOf(errorCode));
                }
            }
        });
    }

    @Override
    public void onRewardedVideoCompleted() {
        Log.d(TAG, "onRewardedVideoCompleted ");

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if( adCallback != null ) {
                    adCallback.onCompleted();
                }
            }
        });
    }
}
