/*
 * Checks that the singleton queue keeps events only while it has a password, sends them to the
 * game server on push, and holds them while there is no network. Each test starts a local game
 * server with the password "secret" and points the plugin at it in test mode. It then builds the
 * activity and hands that activity and the same password to the queue. After each test the queue's
 * list is emptied and the server stopped.
 */
package com.ixlerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.ixlerel.android.ConnectivityService;
import com.ixlerel.android.core.PlatformData;
import com.ixlerel.androidplugin.MainActivity;

import gameserver.GameServer;

import io.jsonwebtoken.Claims;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectivityServiceTest {
    private GameServer server;
    private MainActivity activity;
    /**
     * The instance is shared by every test, so stop must clear its list or events left by one test
     * would be counted in the next.
     */
    private final ConnectivityService queue = ConnectivityService.getInstance();

    @Before
    public void start() throws Exception {
        server = GameServer.start("secret");
        PlatformData.setTestMode(true);
        PlatformData.setTestUrl(server.url());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        queue.init(activity, "secret");
    }

    @After
    public void stop() {
        queue.list.clear();
        server.stop();
    }

    @Test
    public void eventIsSignedQueuedAndPushed() throws Exception {
        long before = System.currentTimeMillis();
        queue.enqueue("player-1", "{\"level\":3,\"mode\":\"hard\"}");
        assertEquals(1, queue.list.size());

        queue.push();
        // push completes asynchronously, so until idles the main looper every 10 ms, for at most 5
        // s, until the server has exactly one event.
        UnityMessages.until(() -> server.events().size() == 1);

        Claims claims = server.events().get(0);
        // The player id becomes the subject and the JSON fields become claims: "player-1" with
        // level 3 and mode "hard" read back as "player-1 3 hard".
        assertEquals("player-1 3 hard", claims.getSubject() + " " + claims.get("level") + " " + claims.get("mode"));
        // The time claim must not be earlier than the clock read just before enqueue.
        assertTrue(claims.get("time", Long.class) >= before);
        // Once pushed, the event has left the list.
        assertEquals(0, queue.list.size());
    }

    @Test
    public void nothingIsQueuedWithoutAPasswordNorPushedWithoutANetwork() throws Exception {
        // With an empty password, enqueue adds nothing.
        queue.setPassword("");
        queue.enqueue("player-1", "{\"level\":3}");
        assertEquals(0, queue.list.size());

        queue.setPassword("secret");
        queue.enqueue("player-1", "{\"level\":3}");
        // Setting the active network to null makes push see no network, so the event queued with a
        // valid password stays in the list.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        queue.push();
        assertEquals(1, queue.list.size());
    }
}
