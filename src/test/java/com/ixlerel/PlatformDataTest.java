/*
 * Checks the player data the plugin keeps after a guest sign-in. Changes to user id and items go
 * to the server, and the server's record comes back as the local player. Device info is sent only
 * when a device id is given. The encoded state and setPlayer follow fixed rules. Setup signs a
 * guest in on a local game server with application id 7 and device "device-1", waits for OnSignIn,
 * then clears the log.
 */
package com.ixlerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.util.Base64;

import com.ixlerel.android.auth.AuthGuest;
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
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PlatformDataTest {
    private GameServer server;

    @Before
    public void signIn() throws Exception {
        server = GameServer.start("secret");
        PlatformData.setTestMode(true);
        PlatformData.setTestUrl(server.url());
        PlatformData.setAid(7);
        PlatformData.setDeviceUniqueIdentifier("device-1");
        Robolectric.buildActivity(MainActivity.class).setup();
        AuthGuest.getInstance().login();
        UnityMessages.await("OnSignIn");
        ShadowLog.clear();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void userIdAndItemsGoThroughTheServer() throws Exception {
        // kept is the server's record for this player, so later checks see the server's updates on
        // it directly.
        JSONObject kept = server.player(PlatformData.getPid());
        PlatformData.setUserId(42);
        // The local player reflects the new user id at once; the server's copy is updated
        // asynchronously, which until waits for.
        assertEquals(42, new JSONObject(PlatformData.getPlayer()).getLong("user_id"));
        UnityMessages.until(() -> kept.optLong("user_id") == 42);

        PlatformData.itemAdd("gem", 5);
        // Waiting for the add's callback before sending the use keeps the two updates in order, so
        // Unity gets ITEM_ADD and then ITEM_USE.
        UnityMessages.await("PlayerUpdateSuccessCallback");
        PlatformData.itemUse("gem", 2);
        UnityMessages.until(() -> UnityMessages.all().size() == 2);

        assertEquals(Arrays.asList("LCP.PlayerUpdateSuccessCallback(ITEM_ADD)", "LCP.PlayerUpdateSuccessCallback(ITEM_USE)"), UnityMessages.all());
        // Adding 5 gems and using 2 leaves 3 on the server, and the local player must equal the
        // server's record.
        assertEquals(3, kept.getJSONObject("items").getLong("gem"));
        assertEquals(kept.toString(), PlatformData.getPlayer());
    }

    @Test
    public void deviceInfoIsSentOnlyWithADeviceId() throws Exception {
        // The first call has an empty device id and must send nothing; only the second call
        // reaches /v1/ReportDeviceInfo.
        PlatformData.reportDeviceInfo("", "Marimo", "Android", "com.ixlerel.marimo", "10.0.0.2", "Pixel", "Handheld", "Android 15");
        PlatformData.reportDeviceInfo("device-1", "Marimo", "Android", "com.ixlerel.marimo", "10.0.0.2", "Pixel", "Handheld", "Android 15");
        UnityMessages.until(() -> !server.received("/v1/ReportDeviceInfo").isEmpty());
        // The extra 200 ms gives any request from the first call time to arrive, so a count of 1
        // shows it was never sent.
        Thread.sleep(200);

        assertEquals(1, server.received("/v1/ReportDeviceInfo").size());
        JSONObject sent = new JSONObject(server.received("/v1/ReportDeviceInfo").get(0));
        assertEquals(PlatformData.getPid(), sent.getLong("pid"));
        assertEquals("device-1|Marimo|Android|com.ixlerel.marimo|10.0.0.2|Pixel|Handheld|Android 15", String.join("|",
                sent.getString("device_unique_identifier"), sent.getString("product_name"), sent.getString("platform"), sent.getString("bundle_identifier"),
                sent.getString("ip_address"), sent.getString("device_name"), sent.getString("device_type"), sent.getString("operating_system")));
    }

    @Test
    public void stateAndPlayerRules() throws Exception {
        // The state is Base64 of a JSON object; for a guest on application 7 and device-1 its
        // fields read "GUEST Android 7 device-1".
        JSONObject state = new JSONObject(new String(Base64.decode(PlatformData.getState(), Base64.DEFAULT)));
        assertEquals("GUEST Android 7 device-1", state.getString("platform") + " " + state.getString("environment") + " "
                + state.getString("application_id") + " " + state.getString("device_unique_identifier"));

        String player = PlatformData.getPlayer();
        // Each of these strings holds only one of pid and user_id; setPlayer returns false for
        // both, and the stored player stays as it was.
        assertFalse(PlatformData.setPlayer("{\"pid\":5}"));
        assertFalse(PlatformData.setPlayer("{\"user_id\":5}"));
        assertEquals(player, PlatformData.getPlayer());
    }
}
