/*
 * Checks that starting the activity records it as the current instance, sets up the Firebase,
 * Facebook, Google and AdMob modules, and that onActivityResult sends each request code to the
 * module that owns it. Facebook's callback manager is replaced with a lambda that records the
 * request codes it gets.
 */
package com.ixlerel.androidplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;

import com.facebook.login.LoginManager;
import com.ixlerel.UnityMessages;
import com.ixlerel.android.ads.AdMob;
import com.ixlerel.android.auth.AuthFacebook;
import com.ixlerel.android.auth.AuthGoogle;
import com.ixlerel.android.log.Firebase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startInitsModulesAndRoutesActivityResults() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The activity is kept both statically and in its own field, and AdMob holds the same
        // instance.
        assertSame(activity, MainActivity.mMainActivity);
        assertSame(activity, activity.activity);
        assertNotNull(Firebase.getInstance().mFirebaseAnalytics);
        assertNotNull(AuthFacebook.getInstance().callbackManager);
        assertNotNull(AuthGoogle.getInstance().mGoogleSignInClient);
        assertNotNull(AdMob.getInstance().ad);
        assertSame(activity, AdMob.getInstance().activity);

        ShadowLog.clear();
        List<Integer> facebook = new ArrayList<>();
        // Replacing the callback manager records what Facebook is handed without running its login
        // handling.
        AuthFacebook.getInstance().callbackManager = (requestCode, resultCode, data) -> facebook.add(requestCode);
        activity.onActivityResult(AuthGoogle.RC_GET_TOKEN, Activity.RESULT_CANCELED, null);
        activity.onActivityResult(AuthGoogle.LC_ACCOUNT_LINK, Activity.RESULT_CANCELED, null);
        activity.onActivityResult(LoginManager.REQUEST_CODE, Activity.RESULT_CANCELED, null);

        // A cancelled Google sign-in gives OnFailure(12501), and a cancelled account link gives
        // OnErrorAuthToken with the same code; the Facebook result reaches only its callback
        // manager.
        assertEquals(Arrays.asList("LCP.OnFailure(12501)", "LCP.OnErrorAuthToken(12501: )"),
                UnityMessages.all());
        assertEquals(Arrays.asList(LoginManager.REQUEST_CODE), facebook);
    }
}
