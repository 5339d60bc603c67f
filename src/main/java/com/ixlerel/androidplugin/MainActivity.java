/*
 * Bridges the native sign-in, saved-game, store and ad modules to a Unity game. onCreate reads
 * feature switches from string resources and initializes each enabled module with this activity as
 * its listener. onActivityResult routes activity results to the module whose request code matches,
 * and onResume resumes ads and, when enabled, Firebase. Every callback ends in one
 * UnitySendMessage call, which Unity resolves by method name on the target GameObject. Renaming a
 * message string therefore also needs the Unity-side method renamed.
 */
package com.ixlerel.androidplugin;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Base64;

import com.ixlerel.android.ads.AdCallback;
import com.ixlerel.android.ads.AdMob;
import com.ixlerel.android.auth.AuthFacebook;
import com.ixlerel.android.auth.AuthGoogle;
import com.ixlerel.android.auth.AuthGuest;
import com.ixlerel.android.auth.AuthTokenCallback;
import com.ixlerel.android.auth.LoginCallback;
import com.ixlerel.android.auth.LogoutCallback;
import com.ixlerel.android.auth.NotAuthCallback;
import com.ixlerel.android.auth.RevokeAccessCallback;
import com.ixlerel.android.auth.SnapshotCallback;
import com.ixlerel.android.billing.BuyCallback;
import com.ixlerel.android.billing.QueryProductCallback;
import com.ixlerel.android.log.Firebase;
import com.ixlerel.marimo.resources.R;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

/**
 * The activity Unity starts. It inits the modules switched on in strings.xml and forwards every
 * callback to the Unity GameObject "LCP", under the callback's name with a capital first letter;
 * NotAuthCallback's onComplete goes to OnNotAuthComplete. The three callbacks whose only method
 * is onComplete() are fields, named after their interface.
 */
public class MainActivity extends UnityPlayerActivity implements LoginCallback, AuthTokenCallback, NotAuthCallback,
        SnapshotCallback, BuyCallback, AdCallback {
    /**
     * A static handle to the instance last created, set in onCreate. It is null until the first
     * onCreate has run.
     */
    public static MainActivity mMainActivity;

    /**
     * The same object as this, set in onCreate and passed to the module inits.
     */
    public Activity activity;

    /**
     * Kept from onCreate so that onResume and onActivityResult skip the modules that onCreate
     * never initialized.
     */
    private boolean firebase;
    private boolean facebook;

    public LogoutCallback logoutCallback = new LogoutCallback() {
        @Override
        public void onComplete() {
            UnityPlayer.UnitySendMessage("LCP", "OnLogoutComplete", "");
        }
    };

    public RevokeAccessCallback revokeAccessCallback = new RevokeAccessCallback() {
        @Override
        public void onComplete() {
            UnityPlayer.UnitySendMessage("LCP", "OnRevokeAccessComplete", "");
        }
    };

    public QueryProductCallback queryProductCallback = new QueryProductCallback() {
        @Override
        public void onComplete() {
            UnityPlayer.UnitySendMessage("LCP", "OnQueryProductComplete", "");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMainActivity = this;
        activity = this;

        Resources resources = getResources();

        // A switch is on only when the resource text is exactly "true". Any other value, such as
        // "True" or "1", leaves the module off.
        firebase = "true".equals(resources.getString(R.string.firebase));
        facebook = "true".equals(resources.getString(R.string.facebook));
        if (firebase) {
            Firebase.getInstance().init(activity);
        }
        if (facebook) {
            AuthFacebook.getInstance().init(activity);
        }
        if ("true".equals(resources.getString(R.string.gpgs))) {
            // The server client id and the saved-games flag come from resources, and this activity
            // is passed as each of the four listeners that AuthGoogle's init takes.
            AuthGoogle.getInstance().init(resources.getString(R.string.server_client_id),
                    "true".equals(resources.getString(R.string.savedgames)), activity, this, this, this, this);
        }
        // Guest sign-in and the store are initialized on every launch, with no resource switch.
        AuthGuest.getInstance().init(activity, getApplicationContext(), this);
        com.ixlerel.android.billing.Store.getInstance().init(activity, this);
        if ("true".equals(resources.getString(R.string.admob))) {
            AdMob.getInstance().init(activity, resources.getString(R.string.admob_app_id),
                    resources.getString(R.string.admob_ad_unit_id), this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The two Google request codes are checked first. Any other code goes to Facebook only
        // when Facebook was switched on; otherwise nothing beyond the superclass call handles it.
        if (requestCode == AuthGoogle.RC_GET_TOKEN) {
            AuthGoogle.getInstance().onActivityResultGetToken(data);
        } else if (requestCode == AuthGoogle.LC_ACCOUNT_LINK) {
            AuthGoogle.getInstance().onActivityResultAccountLink(data);
        } else if (facebook) {
            AuthFacebook.getInstance().activityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AdMob.getInstance().resume();
        if (firebase) {
            Firebase.getInstance().resume(activity);
        }
    }

    @Override
    public void onSignIn(String authData) {
        UnityPlayer.UnitySendMessage("LCP", "OnSignIn", authData);
    }

    @Override
    public void onFailure(String errorcode) {
        UnityPlayer.UnitySendMessage("LCP", "OnFailure", errorcode);
    }

    @Override
    public void onError(String message) {
        UnityPlayer.UnitySendMessage("LCP", "OnError", message);
    }

    @Override
    public void onSignInAuthToken(String tokenData) {
        UnityPlayer.UnitySendMessage("LCP", "OnSignInAuthToken", tokenData);
    }

    @Override
    public void onErrorAuthToken(String message) {
        UnityPlayer.UnitySendMessage("LCP", "OnErrorAuthToken", message);
    }

    @Override
    public void onComplete(String platform) {
        UnityPlayer.UnitySendMessage("LCP", "OnNotAuthComplete", platform);
    }

    /**
     * The saved game's bytes go to Unity as Base64 text; a load that read nothing sends "".
     */
    @Override
    public void onLoadComplete(byte[] data) {
        // NO_WRAP keeps the text on one line. For example, the bytes {1, 2, 3} arrive in Unity as
        // "AQID".
        UnityPlayer.UnitySendMessage("LCP", "OnLoadComplete", data == null ? "" : Base64.encodeToString(data, Base64.NO_WRAP));
    }

    @Override
    public void onLoadFailed(String errorcode) {
        UnityPlayer.UnitySendMessage("LCP", "OnLoadFailed", errorcode);
    }

    @Override
    public void onLoadError(String message) {
        UnityPlayer.UnitySendMessage("LCP", "OnLoadError", message);
    }

    @Override
    public void onSaveComplete() {
        // Events that carry no data still send "" as the message argument, since UnitySendMessage
        // always takes a string.
        UnityPlayer.UnitySendMessage("LCP", "OnSaveComplete", "");
    }

    @Override
    public void onSaveFailed(String errorcode) {
        UnityPlayer.UnitySendMessage("LCP", "OnSaveFailed", errorcode);
    }

    @Override
    public void onSaveError(String message) {
        UnityPlayer.UnitySendMessage("LCP", "OnSaveError", message);
    }

    @Override
    public void onFailed(String error) {
        // Each of these passes its single string argument through unchanged as the message
        // payload.
        UnityPlayer.UnitySendMessage("LCP", "OnFailed", error);
    }

    @Override
    public void onSuccess(String invoice) {
        UnityPlayer.UnitySendMessage("LCP", "OnSuccess", invoice);
    }

    @Override
    public void onCancel(String cancelledSku) {
        UnityPlayer.UnitySendMessage("LCP", "OnCancel", cancelledSku);
    }

    @Override
    public void onLoaded() {
        // Ad lifecycle notices without data send "" as their payload, like the save and query
        // notices above.
        UnityPlayer.UnitySendMessage("LCP", "OnLoaded", "");
    }

    @Override
    public void onOpened() {
        UnityPlayer.UnitySendMessage("LCP", "OnOpened", "");
    }

    @Override
    public void onStarted() {
        UnityPlayer.UnitySendMessage("LCP", "OnStarted", "");
    }

    @Override
    public void onClosed() {
        UnityPlayer.UnitySendMessage("LCP", "OnClosed", "");
    }

    @Override
    public void onRewarded(String payload) {
        // The reward payload is passed on as given, with no parsing here.
        UnityPlayer.UnitySendMessage("LCP", "OnRewarded", payload);
    }

    @Override
    public void onLeftApplication() {
        UnityPlayer.UnitySendMessage("LCP", "OnLeftApplication", "");
    }

    @Override
    public void onFailedToLoad(String error) {
        // The error text of a failed load goes to Unity unchanged.
        UnityPlayer.UnitySendMessage("LCP", "OnFailedToLoad", error);
    }

    @Override
    public void onCompleted() {
        UnityPlayer.UnitySendMessage("LCP", "OnCompleted", "");
    }
}
