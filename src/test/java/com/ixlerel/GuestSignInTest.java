/*
 * Exercises guest sign-in against a local game server. Login asks /v2/create_token for a token for
 * the device id, has the server check it, and reports the outcome to Unity as OnSignIn or as
 * OnFailure with a code. Setup puts the plugin in test mode aimed at the server and sets
 * application id 7 and device "device-1". It then builds the activity and clears the log so that
 * only this test's messages are read.
 */
package com.ixlerel;

import static org.junit.Assert.assertEquals;

import com.ixlerel.android.auth.AuthGuest;
import com.ixlerel.android.core.PlatformData;
import com.ixlerel.androidplugin.MainActivity;

import gameserver.GameServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GuestSignInTest {
    private GameServer server;

    @Before
    public void start() throws Exception {
        server = GameServer.start("secret");
        PlatformData.setTestMode(true);
        PlatformData.setTestUrl(server.url());
        PlatformData.setAid(7);
        PlatformData.setDeviceUniqueIdentifier("device-1");
        Robolectric.buildActivity(MainActivity.class).setup();
        // await returns the first message with a given prefix, so anything logged while the
        // activity started must be dropped here.
        ShadowLog.clear();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void guestSignsInWithTheServersPlayer() throws Exception {
        AuthGuest.getInstance().login();

        JSONObject auth = new JSONObject(UnityMessages.await("OnSignIn"));
        // OnSignIn carries the same token and state that PlatformData keeps afterwards.
        assertEquals(PlatformData.getAuthToken(), auth.getString("id_token"));
        assertEquals(PlatformData.getState(), auth.getString("state"));
        // The server stored the device id that was sent, and the plugin's player string equals the
        // server's record for that pid.
        assertEquals("device-1", server.player(PlatformData.getPid()).getString("device_unique_identifier"));
        assertEquals(server.player(PlatformData.getPid()).toString(), PlatformData.getPlayer());
    }

    @Test
    public void createTokenRefusedGivesItsStatusCode() throws Exception {
        // With an empty device id the server refuses create_token, and its HTTP status 400 is what
        // OnFailure carries.
        PlatformData.setDeviceUniqueIdentifier("");
        AuthGuest.getInstance().login();

        assertEquals("400", UnityMessages.await("OnFailure"));
    }

    @Test
    public void tokeninfoRefusedGivesItsStatusCode() throws Exception {
        AuthGuest.getInstance().login();
        // The token is issued to device-1; the state sent with it names another device.
        while (server.received("/v2/create_token").isEmpty()) {
            Thread.sleep(10);
        }
        PlatformData.setDeviceUniqueIdentifier("device-2");

        assertEquals("401", UnityMessages.await("OnFailure"));
    }

    @Test
    public void tokeninfoWithoutUserIdGivesMinus999() throws Exception {
        AuthGuest.getInstance().login();
        UnityMessages.await("OnSignIn");
        // Dropping user_id from the stored player makes the next sign-in's check come back without
        // it, which the plugin reports as -999.
        server.player(PlatformData.getPid()).remove("user_id");
        // Clears the first login's OnSignIn so that await sees only what the second login sends.
        ShadowLog.clear();

        AuthGuest.getInstance().login();

        assertEquals("-999", UnityMessages.await("OnFailure"));
    }
}
