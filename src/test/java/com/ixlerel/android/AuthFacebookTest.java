/*
 * Checks Facebook sign-in and token requests by answering the login screen that the plugin starts.
 * answer hands the screen's result back to the activity through its Robolectric shadow, as if the
 * user had chosen. signIn logs in with the access token "fb-token" and waits for OnSignIn;
 * StoreTest reuses it to get a signed-in player. Setup puts the plugin in test mode against a
 * local game server.
 */
package com.ixlerel.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.ixlerel.UnityMessages;
import com.ixlerel.android.auth.AuthFacebook;
import com.ixlerel.android.core.PlatformData;
import com.ixlerel.androidplugin.MainActivity;

import gameserver.GameServer;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AuthFacebookTest {
    private GameServer server;
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        server = GameServer.start("secret");
        PlatformData.setTestMode(true);
        PlatformData.setTestUrl(server.url());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLog.clear();
    }

    @After
    public void stop() {
        server.stop();
    }

    /** Answers the Facebook login screen the plugin started, as the user chose. */
    static void answer(Activity activity, int resultCode, Intent data) {
        ShadowActivity shadow = shadowOf(activity);
        // getNextStartedActivityForResult gives null when the plugin started no screen, so answer
        // must follow a call that opens one.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, resultCode, data);
    }

    static void signIn(Activity activity) throws InterruptedException {
        AuthFacebook.getInstance().login();
        // The result holds token "fb-token" for user "fb-user", which the plugin then signs in
        // with on the game server.
        answer(activity, Activity.RESULT_OK, LoginManager.resultData(new AccessToken("fb-token", "fb-app", "fb-user")));
        UnityMessages.await("OnSignIn");
    }

    @Test
    public void loginSignsInWithTheServersPlayerThenLogsEventsAndOut() throws Exception {
        signIn(activity);

        // The log was not cleared after signIn, so await reads the same OnSignIn; its id_token is
        // the Facebook token itself.
        assertEquals("fb-token", new JSONObject(UnityMessages.await("OnSignIn")).getString("id_token"));
        // The server created the player under the FACEBOOK platform, and the local player is the
        // server's record.
        assertEquals("FACEBOOK", server.player(PlatformData.getPid()).getString("platform"));
        assertEquals(server.player(PlatformData.getPid()).toString(), PlatformData.getPlayer());

        AuthFacebook.getInstance().logEvent("level", new Bundle());
        AuthFacebook.getInstance().logout();
        // Both tags are read without waiting, so logEvent and logout must log before they return.
        assertEquals("event level Bundle[{}]", ShadowLog.getLogsForTag("AppEvents").get(0).msg);
        assertEquals("logged out fb-user", ShadowLog.getLogsForTag("Facebook").get(0).msg);
    }

    @Test
    public void idTokenGivesTokenCancelOrError() {
        // Three token requests each open a login screen, answered in turn with a token, a cancel
        // and an error.
        AuthFacebook.getInstance().idToken();
        answer(activity, Activity.RESULT_OK, LoginManager.resultData(new AccessToken("fb-token", "fb-app", "fb-user")));
        AuthFacebook.getInstance().idToken();
        answer(activity, Activity.RESULT_CANCELED, null);
        AuthFacebook.getInstance().idToken();
        answer(activity, Activity.RESULT_OK, new Intent().putExtra(LoginManager.EXTRA_ERROR, "no network"));

        // Each answer gets its own Unity callback, in order, and nothing else is sent: a token
        // request never signs in with the server.
        assertEquals(Arrays.asList("LCP.OnSignInAuthToken({\"id_token\":\"fb-token\",\"platform\":\"FACEBOOK\"})",
                "LCP.OnCancelAuthToken()", "LCP.OnErrorAuthToken(no network)"), UnityMessages.all());
    }
}
