/*
 * Checks Google sign-in, account-link tokens, sign-out, and the Play Games achievements,
 * leaderboards and saved games. Setup starts a game server with its own password, builds the
 * activity and resets the singleton's account so that no sign-in survives from another test.
 * signIn calls googleLogin, checks that the chooser was opened for RC_GET_TOKEN, and answers it
 * with an account holding the given id token. started reads the next screen the plugin opened for
 * a result, or null if none.
 */
package com.ixlerel.android.auth;

import static com.ixlerel.UnityMessages.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.Base64;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.ixlerel.UnityMessages;
import com.ixlerel.android.core.PlatformData;
import com.ixlerel.androidplugin.MainActivity;

import gameserver.GameServer;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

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
public class AuthGoogleTest {
    private GameServer server;
    private MainActivity activity;
    private final AuthGoogle google = AuthGoogle.getInstance();

    @Before
    public void start() throws Exception {
        server = GameServer.start("password");
        PlatformData.setTestMode(true);
        PlatformData.setTestUrl(server.url());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        google.mGoogleSignInAccount = null; // the singleton outlives the previous test's activity
        ShadowLog.clear();
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Each opened screen is returned once, so a second call with no new screen gives null.
     */
    private ShadowActivity.IntentForResult started() {
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    private void signIn(String idToken) throws Exception {
        google.googleLogin();
        ShadowActivity.IntentForResult screen = started();
        assertEquals(AuthGoogle.RC_GET_TOKEN, screen.requestCode);
        // The chosen account carries idToken, which the plugin then sends to the server to sign
        // in.
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_OK, GoogleSignIn.chooseAccount(activity, idToken));
    }

    @Test
    public void googleLoginSignsInThenSignsInSilently() throws Exception {
        signIn("google-token-1");
        JSONObject sent = new JSONObject(await("OnSignIn"));
        assertEquals("google-token-1", sent.getString("id_token"));
        // The first sign-in creates player 1 on the server, and the plugin keeps its record.
        assertEquals(server.player(1).toString(), PlatformData.getPlayer());
        assertTrue(google.isAuthenticated());

        ShadowLog.clear();
        // With an account already kept, this login is silent: no chooser opens, tokeninfo is
        // called a second time, and no player 2 is created.
        google.googleLogin();
        await("OnSignIn");
        assertNull(started());
        assertEquals(2, server.received("/identity/tokeninfo").size());
        assertNull(server.player(2));
    }

    @Test
    public void googleIdTokenGivesTheTokenForAccountLink() throws Exception {
        // Account linking uses its own request code, and its result reaches Unity only as a token
        // with platform GOOGLE.
        google.googleIdToken();
        ShadowActivity.IntentForResult screen = started();
        assertEquals(AuthGoogle.LC_ACCOUNT_LINK, screen.requestCode);
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_OK, GoogleSignIn.chooseAccount(activity, "link-token"));
        assertEquals("{\"id_token\":\"link-token\",\"platform\":\"GOOGLE\"}", await("OnSignInAuthToken"));
    }

    @Test
    public void logoutAndRevokeAccessEndTheSignIn() throws Exception {
        signIn("google-token-1");
        await("OnSignIn");
        // Both calls report completion through the activity's callbacks, and afterwards the plugin
        // is no longer authenticated.
        google.revokeAccess(activity.revokeAccessCallback);
        await("OnRevokeAccessComplete");
        google.logout(activity.logoutCallback);
        await("OnLogoutComplete");
        assertFalse(google.isAuthenticated());

        google.googleLogin();
        // With the account gone, the next login must open the chooser again.
        assertEquals(AuthGoogle.RC_GET_TOKEN, started().requestCode);
    }

    @Test
    public void achievementsAndLeaderboardsActOnTheGamesService() throws Exception {
        signIn("google-token-1");
        await("OnSignIn");
        // steps gets 2, first is unlocked and best gets a score of 50; the screens opened next
        // show what the games service holds.
        google.achievementIncrease("steps", 2);
        google.achievementUnlock("first");
        google.leaderboardScore("best", 50);

        google.achievementShow();
        // Keys are kept as the games service stores them: a step count under "steps:steps" and a
        // flag under "unlocked:first".
        Map<?, ?> achievements = (Map<?, ?>) started().intent.getSerializableExtra("achievements");
        assertEquals(2, achievements.get("steps:steps"));
        assertEquals(true, achievements.get("unlocked:first"));
        google.leaderboardShow("best");
        // A single leaderboard carries its score as a long; the screen for all leaderboards
        // carries a map from name to score.
        assertEquals(50L, started().intent.getSerializableExtra("score"));
        google.leaderboardShowAll();
        assertEquals(50L, ((Map<?, ?>) started().intent.getSerializableExtra("scores")).get("best"));
    }

    @Test
    public void playGamesWithoutSignInAskForIt() throws Exception {
        // Without sign-in, each of the three calls reports OnNotAuthComplete(GOOGLE), and no
        // screen opens.
        google.achievementShow();
        google.leaderboardShow("best");
        google.leaderboardShowAll();
        assertEquals(Collections.nCopies(3, "LCP.OnNotAuthComplete(GOOGLE)"), UnityMessages.all());
        assertNull(started());
    }

    /** Robolectric's package manager knows an app's icon (the saved game's cover) only when told. */
    private void setAppIcon() {
        // A blank 48 by 48 ARGB bitmap is enough to serve as the icon.
        shadowOf(activity.getPackageManager()).setApplicationIcon(activity.getPackageName(),
                new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void savedGameLoadsBackTheSavedBytes() throws Exception {
        byte[] bytes = {1, 2, 3, 42};
        setAppIcon();
        signIn("google-token-1");
        await("OnSignIn");
        google.saveSnapshot("slot1", bytes);
        await("OnSaveComplete");
        google.loadSnapshot("slot1");
        // OnLoadComplete carries the loaded bytes as Base64, which must decode back to the saved
        // array.
        assertArrayEquals(bytes, Base64.decode(await("OnLoadComplete"), Base64.DEFAULT));

        // The picker opens with the given title and lists the one saved name.
        google.showSavedGamesUI("Saves");
        Intent picker = started().intent;
        assertEquals("Saves", picker.getStringExtra("title"));
        assertArrayEquals(new String[] {"slot1"}, picker.getStringArrayExtra("snapshots"));
    }

    @Test
    public void savedGamesThatCantBeOpenedReportOnlyTheFailure() throws Exception {
        setAppIcon();
        google.loadSnapshot("slot1"); // before sign-in: the games service refuses to open it
        google.saveSnapshot("slot1", new byte[] {1});
        // Each failure reports status 4 with an empty message, and no completion message follows.
        assertEquals(Arrays.asList("LCP.OnLoadFailed(4: )", "LCP.OnSaveFailed(4: )"), UnityMessages.all());
    }
}
