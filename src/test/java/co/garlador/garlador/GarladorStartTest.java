/*
 * Robolectric tests of library start-up against a local SdkBackend. They check that a second start
 * returns the same instance and that a session's start and end events share one sessionId. They
 * also check that starting from the Application still tracks an activity that is already running.
 * Finally, a malformed key must make start return null and write a log line.
 */
package co.garlador.garlador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import sdkbackend.SdkBackend;

@RunWith(RobolectricTestRunner.class)
public class GarladorStartTest {
    private static final String KEY = "app1:key1:secret1";

    @Test
    public void startSendsSessionStartedAndBackgroundSendsSessionEnded() throws Exception {
        SdkBackend backend = SdkBackend.start(KEY);
        System.setProperty("garlador.api.url", backend.url());
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();

        Garlador garlador = TestGarlador.start(controller.get(), KEY);
        assertNotNull(garlador);
        // A repeat start hands back the instance that is already running.
        assertSame(garlador, Garlador.start(controller.get(), KEY));
        assertTrue(backend.await(() -> backend.events("session-started").size() == 1, 5000));

        // Pausing and stopping the only activity counts as going to the background, which must
        // send session-ended.
        controller.pause().stop();
        assertTrue(backend.await(() -> backend.events("session-ended").size() == 1, 5000));
        assertEquals(backend.events("session-started").get(0).getAsJsonObject("eventData").get("sessionId"),
            backend.events("session-ended").get(0).getAsJsonObject("eventData").get("sessionId"));
        backend.stop();
    }

    @Test
    public void startedFromTheApplicationAnActivityAlreadyStartedStillCounts() throws Exception {
        SdkBackend backend = SdkBackend.start(KEY);
        System.setProperty("garlador.api.url", backend.url());
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        // The activity was resumed by setup() before start. Stopping it must still end a session,
        // and resuming it must start one.
        TestGarlador.start(controller.get().getApplication(), KEY);

        controller.pause().stop();
        assertTrue(backend.await(() -> backend.events("session-ended").size() == 1, 5000));
        controller.restart().resume();
        // flush sends the queued events now, so the await below does not depend on the queue's own
        // timing.
        Garlador.getInstance().eventQueue.flush();
        assertTrue(backend.await(() -> backend.events("session-started").size() == 1, 5000));
        backend.stop();
    }

    @Test
    public void malformedKeyIsLoggedAndStartReturnsNull() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // This key lacks the third colon-separated part that KEY has. start returns null and logs
        // the problem instead of throwing.
        assertNull(TestGarlador.start(activity, "app1:key1"));
        assertTrue(ShadowLog.getLogsForTag("Garlador").stream().anyMatch(log -> log.msg.contains("Malformed API key")));
    }
}
