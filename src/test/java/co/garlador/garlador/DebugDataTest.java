/*
 * Robolectric tests of the debug-data path against a local SdkBackend. Each test starts the
 * backend and points the library at it through the garlador.api.url system property. It then
 * starts the library on a single activity that has been through setup(). The tests cover debug log
 * lines showing up in submitted data, throttling of repeated submissions, and a new identity after
 * resetIdentity.
 */
package co.garlador.garlador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.util.Log;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import sdkbackend.SdkBackend;

@RunWith(RobolectricTestRunner.class)
public class DebugDataTest {
    private final ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
    private SdkBackend backend;

    @Before
    public void startBackend() throws Exception {
        backend = SdkBackend.start(DeepLinkTest.KEY);
        System.setProperty("garlador.api.url", backend.url());
    }

    @After
    public void stopBackend() {
        // Debug mode is switched off after every test so that it does not carry into the next one.
        Garlador.setDebug(false);
        backend.stop();
    }

    @Test
    public void debugModeLogsDebugLinesAndTheyArePostedAsDebugData() throws Exception {
        Garlador.setDebug(true);
        TestGarlador.start(controller.get(), DeepLinkTest.KEY);
        // Robolectric's ShadowLog keeps android.util.Log output, so the DEBUG "start took" line
        // can be checked without a device.
        assertTrue(ShadowLog.getLogsForTag("Garlador").stream().anyMatch(log -> log.type == Log.DEBUG && log.msg.startsWith("start took")));

        Garlador.submitDebugData("it broke");
        // backend.await polls the condition for up to 5000 ms. The single issue must carry the
        // submitted message and a log containing the earlier start line.
        assertTrue(backend.await(() -> backend.issues().size() == 1, 5000));
        JsonObject issue = backend.issues().get(0).getAsJsonObject();
        assertEquals("it broke", issue.get("message").getAsString());
        assertTrue(issue.get("log").toString().contains("start took"));
    }

    @Test
    public void debugDataIsPostedAtMostOnceIn30Seconds() throws Exception {
        TestGarlador.start(controller.get(), DeepLinkTest.KEY);
        Garlador.submitDebugData("first");
        Garlador.submitDebugData("second");
        // Requests go out one after another: the events sent on stop follow any debug data.
        controller.pause().stop();

        // Seeing session-ended shows that the requests queued before it, including both
        // submissions, have been handled. One issue therefore means the second submission was
        // dropped rather than still in flight.
        assertTrue(backend.await(() -> backend.events("session-ended").size() == 1, 5000));
        assertEquals(1, backend.issues().size());
    }

    @Test
    public void resetIdentityBeforeStartGivesANewIdentity() throws Exception {
        TestGarlador.start(controller.get(), DeepLinkTest.KEY);
        assertTrue(backend.await(() -> backend.userIds().size() == 1, 5000));

        // TestGarlador.reset clears the running instance so the plain Garlador.start below starts
        // again. The backend must then see a second user id.
        TestGarlador.reset();
        Garlador.resetIdentity();
        Garlador.start(controller.get(), DeepLinkTest.KEY);
        assertTrue(backend.await(() -> backend.userIds().size() == 2, 5000));
    }
}
