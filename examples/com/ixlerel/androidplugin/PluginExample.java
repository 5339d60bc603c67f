package com.ixlerel.androidplugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.Base64;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;
import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.ixlerel.UnityMessages;
import com.ixlerel.android.ads.AdMob;
import com.ixlerel.android.auth.AuthFacebook;
import com.ixlerel.android.auth.AuthGoogle;
import com.ixlerel.android.auth.AuthGuest;
import com.ixlerel.android.core.PlatformData;

import gameserver.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the plugin as Unity does and prints its log (tag "LCP") and what it sent to Unity.
 * Run: mvn -q test -Dtest=PluginExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class PluginExample {
    @Test
    public void run() {
        // Builds MainActivity through its whole lifecycle, as it runs when started by Unity.
        Robolectric.buildActivity(MainActivity.class).setup();
        print();
    }

    /** Guest sign-in and an item change against the game server stand-in. */
    @Test
    public void guestSignInAndItem() throws Exception {
        GameServer server = GameServer.start("secret");
        PlatformData.setTestMode(true);
        PlatformData.setTestUrl(server.url());
        PlatformData.setAid(7);
        PlatformData.setDeviceUniqueIdentifier("example-device");
        Robolectric.buildActivity(MainActivity.class).setup();
        // Clears the log so print shows only what the sign-in and the item change log.
        ShadowLog.clear();
        AuthGuest.getInstance().login();
        // Blocks until the plugin has sent "OnSignIn" to Unity.
        UnityMessages.await("OnSignIn");
        PlatformData.itemAdd("gem", 5);
        UnityMessages.await("PlayerUpdateSuccessCallback");
        print();
        System.out.println("player: " + PlatformData.getPlayer());
        server.stop();
    }

    /** A Facebook sign-in, a rewarded ad watched to its reward and a purchase left unpaid. */
    @Test
    public void facebookAdAndUnpaidPurchase() throws Exception {
        GameServer server = GameServer.start("secret");
        PlatformData.setTestMode(true);
        PlatformData.setTestUrl(server.url());
        // Registers the product with the billing client. A price_amount_micros of 990000 is 0.99
        // in USD.
        BillingClient.addProduct(new SkuDetails("{\"productId\":\"gem100\",\"type\":\"inapp\",\"price\":\"$0.99\","
                + "\"price_amount_micros\":990000,\"price_currency_code\":\"USD\",\"title\":\"100 gems\"}"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLog.clear();
        // The login starts the Facebook login screen for a result, which the next lines answer.
        AuthFacebook.getInstance().login();
        // The user signs in on the Facebook login screen the plugin started.
        Intent loginScreen = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(loginScreen, Activity.RESULT_OK,
                LoginManager.resultData(new AccessToken("fb-token", "fb-app", "fb-user")));
        UnityMessages.await("OnSignIn");
        AdMob.getInstance().rewardedVideoAd();
        com.ixlerel.android.billing.Store.getInstance().buy("gem100");
        // The purchase is never paid, so the flow ends with "OnCancel" sent to Unity.
        UnityMessages.await("OnCancel");
        print();
        server.stop();
    }

    /** A Google sign-in as the user picks an account, then a saved game written and read back. */
    @Test
    public void googleSignInAndSavedGame() throws Exception {
        GameServer server = GameServer.start("secret");
        PlatformData.setTestMode(true);
        PlatformData.setTestUrl(server.url());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Robolectric's package manager knows the app's icon (the saved game's cover) only when told.
        shadowOf(activity.getPackageManager()).setApplicationIcon(activity.getPackageName(),
                new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888)));
        ShadowLog.clear();
        AuthGoogle.getInstance().googleLogin();
        // The user picks an account on the Google sign-in screen the plugin started.
        Intent signInScreen = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(signInScreen, Activity.RESULT_OK, GoogleSignIn.chooseAccount(activity, "google-id-token"));
        UnityMessages.await("OnSignIn");
        AuthGoogle.getInstance().saveSnapshot("slot1", "level 3, 120 gems".getBytes());
        AuthGoogle.getInstance().loadSnapshot("slot1");
        // The loaded game reaches Unity as Base64, which is decoded below.
        String saved = UnityMessages.await("OnLoadComplete");
        print();
        System.out.println("saved game: " + new String(Base64.decode(saved, Base64.DEFAULT)));
        server.stop();
    }

    /**
     * Prints only the "LCP" and "Unity" log lines, then clears the log so the next call prints
     * only newer lines.
     */
    private static void print() {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.tag.equals("LCP") || item.tag.equals("Unity")) {
                System.out.println(item.tag + ": " + item.msg);
            }
        }
        ShadowLog.clear();
    }
}
