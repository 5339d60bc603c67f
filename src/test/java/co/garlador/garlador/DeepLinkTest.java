/*
 * Robolectric tests of deep-link handling. Links are passed to Garlador.handleDeepLink or put in
 * the started activity's intent. The tests check the LinkClickedEvent objects that the listener
 * collects into clicks, and the session-started events the local backend records. KEY and LINK are
 * also used by other test classes in this package.
 */
package co.garlador.garlador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import sdkbackend.SdkBackend;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {
    static final String KEY = "app1:key1:secret1";
    /**
     * As the first test asserts, the path after /s/app1 becomes the event's url, and the _m
     * parameter becomes its referral code.
     */
    static final Uri LINK = Uri.parse("https://share.marimo.example/s/app1/level/3?_m=abcdefghXY12");
    private final List<LinkClickedEvent> clicks = new ArrayList<>();
    private SdkBackend backend;

    @Before
    public void startBackend() throws Exception {
        backend = SdkBackend.start(KEY);
        System.setProperty("garlador.api.url", backend.url());
        // Clears any instance left by an earlier test, so that each start below is a real start.
        TestGarlador.reset();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /**
     * Starts the library with a listener that records every linkClicked. A null intent gives a
     * plain launch with no link in it.
     */
    private ActivityController<Activity> start(Intent intent) {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class, intent).setup();
        Garlador.start(controller.get(), KEY, new GarladorConfig().eventListener(new EventListener() {
            @Override
            public void linkClicked(LinkClickedEvent event) {
                clicks.add(event);
            }
        }));
        return controller;
    }

    @Test
    public void linkBeforeStartIsReplayedToTheListenerAndStartsASession() throws Exception {
        // Before start, handleDeepLink returns false, yet the click still reaches the listener
        // once start runs.
        assertFalse(Garlador.handleDeepLink(LINK));
        start(null).pause().stop();

        assertEquals(1, clicks.size());
        assertEquals("/level/3", clicks.get(0).getUrl().toString());
        assertEquals("abcdefghXY12", clicks.get(0).getReferralCode().toString());
        // Two session-started events are expected. The one at index 1 carries the link's full uri
        // and referral code.
        assertTrue(backend.await(() -> backend.events("session-started").size() == 2, 5000));
        JsonObject session = backend.events("session-started").get(1).getAsJsonObject("eventData");
        assertEquals(LINK.toString(), session.get("uri").getAsString());
        assertEquals("abcdefghXY12", session.get("referralCode").getAsString());
    }

    @Test
    public void linkInTheStartedActivitysIntentIsHandledOnce() {
        ActivityController<Activity> controller = start(new Intent(Intent.ACTION_VIEW, LINK));
        // Going through stop, restart and resume keeps the same intent. The extra set on it must
        // keep the click count at one.
        controller.pause().stop().restart().resume();

        assertEquals(1, clicks.size());
        assertTrue(controller.get().getIntent().getBooleanExtra("EXTRA_GARLADOR_INTENT_HANDLED", false));
    }

    @Test
    public void uriOutsideTheAppsBaseIsIgnored() throws Exception {
        ActivityController<Activity> controller = start(null);

        // Both a different host and an app segment of app12 instead of app1 are refused, so
        // matching on a prefix alone is not enough.
        assertFalse(Garlador.handleDeepLink(Uri.parse("https://elsewhere.example/s/app1/level/3?_m=abcdefghXY12")));
        assertFalse(Garlador.handleDeepLink(Uri.parse("https://share.marimo.example/s/app12/level/3?_m=abcdefghXY12")));
        controller.pause().stop();
        // Waiting for session-ended lets the queued events reach the backend before checking that
        // no extra session started.
        assertTrue(backend.await(() -> backend.events("session-ended").size() == 1, 5000));
        assertTrue(clicks.isEmpty());
        assertEquals(1, backend.events("session-started").size());
    }
}
