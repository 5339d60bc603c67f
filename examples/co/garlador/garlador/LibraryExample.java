/*
 * Four Robolectric tests that each start a local SdkBackend with startBackend, drive Garlador
 * through one flow on an activity, and print what reached the backend or the listeners instead of
 * asserting. Waits go through backend.await with a 5000 ms limit, through ShareTest.until, or
 * through CountDownLatch.await for 5 s. The latch results are ignored, so a listener that never
 * fires does not fail the test. Each test calls startBackend before starting Garlador, so the url
 * property is already set by then, and each test stops the backend at its end.
 */
package co.garlador.garlador;

import android.app.Activity;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import sdkbackend.SdkBackend;

/**
 * Starts the library on an activity against the SDK backend stand-in and prints what happened.
 * Run: mvn -q test -Dtest=LibraryExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryExample {
    /**
     * It has the <appId>:<keyId>:<keySecret> form that ApiKey.parse requires, and the same key
     * goes to SdkBackend.start and to the library.
     */
    static final String KEY = "example-app:example-key:example-secret";

    /** Start: the session reaches the backend; going to the background ends it and brings the user id. */
    @Test
    public void start() throws Exception {
        SdkBackend backend = startBackend();
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        Garlador garlador = TestGarlador.start(controller.get(), KEY);
        // The latch has a count of one and is released by the user id listener below.
        CountDownLatch userIdReceived = new CountDownLatch(1);
        // EventTracker clears the last reported id when a listener is set, so this listener still
        // hears an id that was reported before it was set, at the next sync that sends events.
        garlador.setOnUserIdReceivedListener(userId -> {
            System.out.println("user id received: " + userId);
            userIdReceived.countDown();
        });
        // This polls for up to 5000 ms until the backend has recorded a "session-started" event.
        backend.await(() -> !backend.events("session-started").isEmpty(), 5000);
        System.out.println("session started at the backend: " + backend.events("session-started"));
        // Pausing and stopping the activity sends the app to the background, which is the step the
        // session-ended wait below depends on.
        controller.pause().stop();
        backend.await(() -> !backend.events("session-ended").isEmpty(), 5000);
        System.out.println("session ended at the backend: " + backend.events("session-ended"));
        // A timeout only makes await return false, which is ignored here.
        userIdReceived.await(5, TimeUnit.SECONDS);
        backend.stop();
    }

    /** Deep link: a link to the app reaches the event listener with its url and referral code. */
    @Test
    public void linkClick() throws Exception {
        SdkBackend backend = startBackend();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TestGarlador.reset();
        Garlador.start(activity, KEY, new GarladorConfig().eventListener(new EventListener() {
            @Override
            public void linkClicked(LinkClickedEvent event) {
                System.out.println("link clicked: " + event);
            }
        }));
        Garlador.handleDeepLink(android.net.Uri.parse("https://share.marimo.example/s/example-app/level/3?_m=u0000001Ab12"));
        backend.stop();
    }

    /** Share: three recorded frames go out as a GIF; the chooser's outcome reaches the listener. */
    @Test
    public void share() throws Exception {
        SdkBackend backend = startBackend();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TestGarlador.reset();
        SharingManager.clearShareInProgress();
        CountDownLatch outcome = new CountDownLatch(1);
        Garlador garlador = Garlador.start(activity, KEY, new GarladorConfig().eventListener(new EventListener() {
            @Override
            public void shareCompleted() {
                System.out.println("outcome: share completed");
                outcome.countDown();
            }
        }));
        garlador.setCaptureMethod(Garlador.CaptureMethod.VIEW);
        // The share waits until EventTracker.onReferralCode has stored the
        // "garlador-referral-link" preference, which happens when the backend has sent the
        // referral code.
        ShareTest.until(() -> ServiceLocator.getInstance().getPreferences().contains("garlador-referral-link"));
        ShareTest.captureFrames(garlador, 3);
        garlador.share(activity);
        // This waits for exactly one media upload, the GIF made from the three frames.
        backend.await(() -> backend.media().size() == 1, 5000);
        System.out.println("share: " + backend.shares().get(0));
        javax.imageio.ImageReader gif = javax.imageio.ImageIO.getImageReadersByFormatName("gif").next();
        gif.setInput(javax.imageio.ImageIO.createImageInputStream(new java.io.ByteArrayInputStream(backend.media().get(0).bytes)));
        // getNumImages(true) scans the whole stream, so it counts every frame actually encoded,
        // which should be 3 here.
        System.out.println("GIF frames: " + gif.getNumImages(true));
        // The one-element array lets the lambda below store the intent, because a lambda can only
        // capture effectively final locals.
        android.content.Intent[] launch = new android.content.Intent[1];
        // This polls until the share has started an activity and keeps its intent for the chooser.
        ShareTest.until(() -> (launch[0] = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity()) != null);
        ShareActivity chooser = Robolectric.buildActivity(ShareActivity.class, launch[0]).setup().get();
        // RESULT_OK is delivered as the result of the activity the chooser started for result, and
        // the outcome latch then waits for shareCompleted.
        org.robolectric.Shadows.shadowOf(chooser).receiveResult(
            org.robolectric.Shadows.shadowOf(chooser).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        outcome.await(5, TimeUnit.SECONDS);
        backend.stop();
    }

    /** Recording: a view recorded at 10 fps for a few frames, then its frame count and preview. */
    @Test
    public void record() throws Exception {
        SdkBackend backend = startBackend();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Garlador garlador = TestGarlador.start(activity, KEY);
        garlador.setCaptureMethod(Garlador.CaptureMethod.VIEW);
        android.view.View view = new android.view.View(activity);
        // The view gets a 40 by 30 layout size so there is something non-empty to record.
        activity.setContentView(view, new android.view.ViewGroup.LayoutParams(40, 30));
        // This runs the main looper's queued tasks, such as the layout pass, before recording
        // starts.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        garlador.startRecording(view, new RecordingConfig().id("example").frameRate(10));
        // Each of the four ticks moves real time and the Robolectric main looper on by 100 ms, so
        // 400 ms at 10 fps covers about four frame intervals.
        for (int tick = 0; tick < 4; tick++) {
            Thread.sleep(100);
            org.robolectric.shadows.ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        Thread.sleep(100);
        garlador.stopRecording();
        // The id "example" matches the one given to RecordingConfig.
        PreviewData preview = garlador.getPreviewDataForRecording("example");
        System.out.println("frames: " + garlador.getNumberOfFrames("example") + " at " + garlador.getFrameRate("example") + " fps");
        for (PreviewFrame frame : preview.frames) {
            System.out.println("preview frame " + frame.path + ", shown " + frame.delayMs + " ms");
        }
        backend.stop();
    }

    /** Starts the SDK backend stand-in and points the library at it. */
    static SdkBackend startBackend() throws IOException {
        SdkBackend backend = SdkBackend.start(KEY);
        // The library reads its API address from this system property, set here to the local
        // backend.
        System.setProperty("garlador.api.url", backend.url());
        return backend;
    }
}
