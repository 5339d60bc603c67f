/*
 * These tests check sharing end to end under Robolectric. Before each test, a backend is started
 * with KEY and the garlador.api.url property is pointed at it. Share behaviors are set and two
 * ACTION_SEND targets are registered with the package manager. Then Garlador is started with a
 * listener that puts each share outcome into the outcomes queue. A share is followed by finding
 * the started ShareActivity, building it as Android would, and reading the chooser it starts for a
 * result. finish() then plays the user's pick and the chooser's result code, and returns what the
 * listener heard. The state lives in static fields so SharesListTest can reuse this setup, and
 * startGarlador() can run again mid-test to act like a fresh launch.
 */
package co.garlador.garlador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import sdkbackend.SdkBackend;

/** Sharing through Garlador.start, with two share targets on the device: a mail app and a chat app. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    /**
     * The same key goes to both the backend and Garlador;
     * aShareTheBackendRefusesIsNotUploadedAgainAtOnce starts the backend with a different secret
     * to get a 401.
     */
    static final String KEY = "app1:key1:secret1";
    static final ComponentName MAIL = new ComponentName("com.example.mail", "com.example.mail.Send");
    static final ComponentName CHAT = new ComponentName("com.example.chat", "com.example.chat.Share");
    static SdkBackend backend;
    static Activity activity;
    static Garlador garlador;
    /**
     * The listener adds "completed", "possibly" or "dismissed"; finish() takes one, and
     * startGarlador() clears the queue so outcomes from an earlier start are not read.
     */
    static final BlockingQueue<String> outcomes = new LinkedBlockingQueue<>();
    /**
     * Set by chooser() and used by finish() to deliver the chooser's result back to this activity.
     */
    private ShareActivity shareActivity;

    @Before
    public void start() throws Exception {
        backend = SdkBackend.start(KEY);
        System.setProperty("garlador.api.url", backend.url());
        // Under the media strategy, and for links to an mp4 (which Robolectric can't encode), the
        // backend's behaviors leave the chat app out.
        backend.setShareBehaviors("[{\"strategy\":\"media-image\",\"behaviors\":{\"" + CHAT.flattenToString() + "\":0}},"
            + "{\"strategy\":\"link-gif\",\"behaviors\":{\"" + CHAT.flattenToString() + "\":0}}]", 0);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Both targets accept image/gif and text/plain, so both resolve for GIF shares and for
        // text-only shares.
        for (ComponentName target : new ComponentName[] {MAIL, CHAT}) {
            shadowOf(activity.getPackageManager()).addActivityIfNotPresent(target);
            IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
            filter.addDataType("image/gif");
            filter.addDataType("text/plain");
            shadowOf(activity.getPackageManager()).addIntentFilterForActivity(target, filter);
        }
        startGarlador();
    }

    /** Starts Garlador (again, after a first start: as the app does when it is launched anew). */
    static void startGarlador() throws InterruptedException {
        // Clearing the share-in-progress flag keeps a share from before a restart from causing the
        // next one to be refused.
        TestGarlador.reset();
        SharingManager.clearShareInProgress();
        outcomes.clear();
        garlador = Garlador.start(activity, KEY, new GarladorConfig().eventListener(new EventListener() {
            @Override public void shareCompleted() { outcomes.add("completed"); }
            @Override public void sharePossiblyCompleted() { outcomes.add("possibly"); }
            @Override public void shareDismissed() { outcomes.add("dismissed"); }
        }));
        garlador.setCaptureMethod(Garlador.CaptureMethod.VIEW);
        // The first sync gives the user id that the referral codes of shares start with.
        until(() -> ServiceLocator.getInstance().getPreferences().contains("garlador-referral-link"));
    }

    @After
    public void stop() {
        GifEncoder.defaultColorTable = GifColorTable.DYNAMIC;
        backend.stop();
    }

    /** Captures frames of a view and waits until the recording handler has finished with them. */
    static void captureFrames(Garlador garlador, int count) throws InterruptedException {
        // Laying out at 40x30 gives the unattached view a size to capture; captureFrame(view) uses
        // the default recording config.
        View view = new View(garlador.applicationContext);
        view.layout(0, 0, 40, 30);
        for (int frame = 0; frame < count; frame++) {
            garlador.captureFrame(view);
        }
        // The latch is posted after the captures, so its countdown means the recording handler has
        // already run them; it waits at most 5 s.
        java.util.concurrent.CountDownLatch captured = new java.util.concurrent.CountDownLatch(1);
        garlador.recordingManager.postToHandler(captured::countDown);
        assertTrue(captured.await(5, TimeUnit.SECONDS));
        // A null id refers to the current recording.
        assertEquals(count, garlador.getNumberOfFrames(null));
    }

    /**
     * This polls for at most 10 s. Each pass idles the main looper and sleeps 5 ms so background
     * threads can make progress, and the test fails with "timed out" at the deadline.
     */
    static void until(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /** The next ShareActivity started, skipping the choosers (Robolectric lists both), or null. */
    private static Intent nextShareActivity() {
        Intent started;
        // The loop has an empty body: it drops intents with no component (the choosers) until one
        // with a component, or none, is left.
        while ((started = shadowOf(activity).getNextStartedActivity()) != null && started.getComponent() == null) { }
        return started;
    }

    /** Waits for the share's ShareActivity, opens it as Android would, and returns its chooser. */
    private Intent chooser() throws InterruptedException {
        // A one-element array lets the lambda store the intent it found.
        Intent[] launch = new Intent[1];
        until(() -> (launch[0] = nextShareActivity()) != null);
        shareActivity = Robolectric.buildActivity(ShareActivity.class, launch[0]).setup().get();
        // Setting up ShareActivity starts the chooser for a result; that chooser is what is
        // returned.
        return shadowOf(shareActivity).getNextStartedActivityForResult().intent;
    }

    /** The chooser's targets, first ranked first. */
    static List<Intent> targets(Intent chooser) {
        List<Intent> targets = new ArrayList<>();
        // Ranking order is the initial intents in order, then EXTRA_INTENT last.
        for (Parcelable initial : chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)) {
            targets.add((Intent) initial);
        }
        targets.add(chooser.getParcelableExtra(Intent.EXTRA_INTENT));
        return targets;
    }

    static List<String> packages(Intent chooser) {
        List<String> packages = new ArrayList<>();
        for (Intent target : targets(chooser)) {
            packages.add(target.getComponent().getPackageName());
        }
        return packages;
    }

    /** The user picks a target (or none), the chooser returns resultCode; gives what the listener heard. */
    private String finish(Intent chooser, ComponentName picked, int resultCode) throws Exception {
        // A null pick means the chooser closed with nothing chosen, so only the result code is
        // delivered.
        if (picked != null) {
            // Where API 35 keeps the IntentSender given to Intent.createChooser.
            android.content.IntentSender sender = chooser.getParcelableExtra("android.intent.extra.CHOOSER_RESULT_INTENT_SENDER");
            // Sending EXTRA_CHOSEN_COMPONENT through the chooser's IntentSender plays the system
            // reporting the pick; idling runs its receiver before the result arrives.
            sender.sendIntent(activity, 0, new Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT, picked), null, null);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(shareActivity).receiveResult(chooser, resultCode, null);
        return outcomes.poll(5, TimeUnit.SECONDS);
    }

    private void awaitEvent(String name) throws Exception {
        // Flushing sends queued events now; the event must then reach the backend exactly once
        // within 5000 ms.
        garlador.eventQueue.flush();
        assertTrue(name, backend.await(() -> backend.events(name).size() == 1, 5000));
    }

    private static IIOMetadataNode tree(javax.imageio.metadata.IIOMetadata metadata, String format) {
        return (IIOMetadataNode) metadata.getAsTree(format);
    }

    @Test
    public void sharesTheRecordingAsAGifAndReportsTheOutcome() throws Exception {
        // The colour table is static, so stop() sets it back to DYNAMIC for later tests.
        garlador.setGifColorTable(GifColorTable.FIXED);
        garlador.setDefaultShareConfig(new ShareConfig().modalTitle("Share the run"));
        assertEquals("Share the run", garlador.getDefaultShareConfig().getModalTitle());
        captureFrames(garlador, 3);
        garlador.share(activity);
        Intent chooser = chooser();
        assertTrue(backend.await(() -> backend.media().size() == 1, 5000));
        // The share id is the referral code's userId followed by its suffix; its first 8
        // characters must be the user id the backend gave out.
        String shareId = backend.shares().get(0).getAsJsonObject("referralCode").get("userId").getAsString()
            + backend.shares().get(0).getAsJsonObject("referralCode").get("suffix").getAsString();
        assertEquals(backend.userIds().values().iterator().next(), shareId.substring(0, 8));
        SdkBackend.Media gif = backend.media().get(0);
        assertEquals(shareId + " image/gif", gif.shareId + " " + gif.type);
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        reader.setInput(ImageIO.createImageInputStream(new ByteArrayInputStream(gif.bytes)));
        // Three images, one for each captured frame.
        assertEquals(3, reader.getNumImages(true));
        // The fixed table, in the GIF's global colour table: 6 levels of blue come first.
        IIOMetadataNode entry = (IIOMetadataNode) tree(reader.getStreamMetadata(), "javax_imageio_gif_stream_1.0")
            .getElementsByTagName("ColorTableEntry").item(1);
        assertEquals("51", entry.getAttribute("blue"));
        // The fixed table is only global, so frame 0 has no local table.
        assertEquals(0, tree(reader.getImageMetadata(0), "javax_imageio_gif_image_1.0").getElementsByTagName("LocalColorTable").getLength());

        assertEquals("Share the run", chooser.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals(2, targets(chooser).size());
        Intent target = targets(chooser).get(0);
        // The stream offered to the target must return the very bytes that were uploaded.
        Uri media = target.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("image/gif", activity.getContentResolver().getType(media));
        try (java.io.InputStream shared = activity.getContentResolver().openInputStream(media)) {
            assertTrue(java.util.Arrays.equals(gif.bytes, shared.readAllBytes()));
        }
        assertTrue(target.getStringExtra(Intent.EXTRA_TEXT).endsWith("?_m=" + shareId));
        // A picked target followed by RESULT_CANCELED is heard as "possibly".
        assertEquals("possibly", finish(chooser, MAIL, Activity.RESULT_CANCELED));
        awaitEvent("share-completed-unknown-result");
        // The pick of the mail app is stored as a frecency score of 1.
        until(() -> ServiceLocator.getInstance().getPreferences().getString("PREF_GARLADOR_FRECENCY_SCORES", "")
            .equals("{\"" + MAIL.flattenToString() + "\":1}"));

        // The restart shows the score is read back from preferences and used for ranking.
        startGarlador();
        garlador.share(activity);
        chooser = chooser();
        assertEquals("com.example.mail", packages(chooser).get(0)); // picked before, so ranked first
        // The pick callback's PendingIntent carries the same EXTRA_SHARE_ID as the ShareActivity,
        // tying the pick to this share.
        android.app.PendingIntent selected = ((org.robolectric.fakes.RoboIntentSender)
            chooser.getParcelableExtra("android.intent.extra.CHOOSER_RESULT_INTENT_SENDER")).getPendingIntent();
        assertEquals(shareActivity.getIntent().getStringExtra("EXTRA_SHARE_ID"),
            shadowOf(selected).getSavedIntent().getStringExtra("EXTRA_SHARE_ID"));
        // RESULT_OK with no reported pick is heard as "completed".
        assertEquals("completed", finish(chooser, null, Activity.RESULT_OK));
        awaitEvent("share-completed");

        ShareConfig mediaStrategy = new ShareConfig();
        mediaStrategy.strategy = SharingStrategy.MEDIA;
        garlador.share(activity, mediaStrategy);
        chooser = chooser();
        // The chat app's 0 under media-image drops it from the list, so only the mail app is left.
        assertEquals(List.of("com.example.mail"), packages(chooser));
        assertEquals("dismissed", finish(chooser, null, Activity.RESULT_CANCELED));
        awaitEvent("share-aborted");

        garlador.share(activity); // a link, with no mp4 to link to: the link-image behaviors
        assertEquals(2, targets(chooser()).size());
    }

    @Test
    public void screenshotIsSharedAsAPng() throws Exception {
        View view = new View(activity);
        view.layout(0, 0, 40, 30);
        garlador.shareScreenshot(activity, view);
        Intent chooser = chooser();
        // A screenshot share uses its own chooser title, not the default share config's.
        assertEquals("Share screenshot", chooser.getStringExtra(Intent.EXTRA_TITLE));
        assertTrue(backend.await(() -> backend.media().size() == 1, 5000));
        assertEquals("image/png", backend.media().get(0).type);
        // The PNG keeps the view's 40-pixel width.
        assertEquals(40, ImageIO.read(new ByteArrayInputStream(backend.media().get(0).bytes)).getWidth());
        Uri media = targets(chooser).get(0).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("image/png", activity.getContentResolver().getType(media));
        assertEquals("dismissed", finish(chooser, null, Activity.RESULT_CANCELED));

        // The screenshot's recording has ended: one with nothing captured shares no image.
        garlador.shareScreenshot(activity, null);
        // A null view shares no stream, and no second upload is made.
        assertNull(targets(chooser()).get(0).getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(1, backend.media().size());
    }

    @Test
    public void withoutARecordingTheFallbackImageOrTextIsShared() throws Exception {
        ShareConfig withImage = new ShareConfig();
        withImage.fallbackImage = android.R.drawable.ic_menu_share;
        garlador.share(activity, withImage);
        Intent chooser = chooser();
        Uri image = targets(chooser).get(0).getParcelableExtra(Intent.EXTRA_STREAM);
        // The fallback drawable is written under the cache dir and offered as a PNG.
        assertTrue(image.getPath().startsWith("/cache/garlador-fallback/"));
        assertEquals("image/png", activity.getContentResolver().getType(image));
        finish(chooser, null, Activity.RESULT_CANCELED);

        garlador.shareToMail(activity);
        chooser = chooser();
        // Mail-only sharing offers just the mail package, as plain text with no stream.
        assertEquals(List.of("com.example.mail"), packages(chooser));
        Intent text = targets(chooser).get(0);
        assertEquals("text/plain", text.getType());
        assertNull(text.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(text.getStringExtra(Intent.EXTRA_TEXT).startsWith("Check out this game I'm playing!\nhttps://"));
        finish(chooser, null, Activity.RESULT_CANCELED);
        // Both shares reach the backend, and neither uploads any media.
        assertTrue(backend.await(() -> backend.shares().size() == 2, 5000));
        assertEquals(0, backend.media().size());
    }

    @Test
    public void aSecondShareWithinTwoSecondsIsRefused() throws Exception {
        garlador.share(activity);
        garlador.share(activity);
        // The second call falls inside the 2-second window and is refused, which is logged.
        assertTrue(ShadowLog.getLogsForTag("Garlador").stream().anyMatch(log -> log.msg.equals("Share already in progress, aborting")));
        // Advancing the main looper 2 s ends the window, so the third share goes ahead.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        garlador.share(activity);
        // Two ShareActivities start, one for the first share and one for the third; after idling
        // the sharing handler, none is left for the refused one.
        chooser();
        chooser();
        shadowOf(garlador.sharingManager.handler.getLooper()).idle();
        assertNull(nextShareActivity());
        assertTrue(backend.await(() -> backend.shares().size() == 2, 5000));
    }

    @Test
    public void anOutcomeAfterTheListenerIsClearedGoesOnlyToTheBackend() throws Exception {
        garlador.share(activity);
        Intent chooser = chooser();
        // Pausing the "ShareListener" loopers holds the outcome until the listener has been
        // cleared.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals("ShareListener") && looper.getThread().isAlive()) {
                shadowOf(looper).pause();
            }
        }
        shadowOf(shareActivity).receiveResult(chooser, Activity.RESULT_OK, null);
        garlador.setShareListener(null);
        RecordingTest.idle("ShareListener");
        awaitEvent("share-completed");
        // The backend still gets share-completed, but nothing reaches the cleared listener.
        assertNull(outcomes.poll());
    }

    @Test
    public void aShareTheBackendRefusesIsNotUploadedAgainAtOnce() throws Exception {
        // The new backend has a different secret, while Garlador keeps signing with KEY, so the
        // upload gets a 401.
        backend.stop();
        backend = SdkBackend.start("app1:key1:another-secret");
        System.setProperty("garlador.api.url", backend.url());
        startGarlador();
        garlador.share(activity);
        chooser();
        String refused = "Failed to upload share, got 401";
        until(() -> ShadowLog.getLogsForTag("Garlador").stream().anyMatch(log -> log.msg.equals(refused)));
        // After 300 ms more, the refusal must still be logged only once, showing no immediate
        // re-upload.
        Thread.sleep(300);
        assertEquals(1, ShadowLog.getLogsForTag("Garlador").stream().filter(log -> log.msg.equals(refused)).count());
    }
}
