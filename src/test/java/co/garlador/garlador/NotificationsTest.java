/*
 * Robolectric tests of share notifications. One device shares, opens its own share link, and goes
 * to the background. After that, the records of the local backend drive both the sender and the
 * receiver events. Listener events land in the blocking queue got and are read back in arrival
 * order, with a five-second limit for each. Setup resets the library and clears any share left in
 * progress, so every test starts with none.
 */
package co.garlador.garlador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.net.Uri;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import sdkbackend.SdkBackend;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    /**
     * Filled from listener callbacks and drained by next() in arrival order.
     */
    private final BlockingQueue<Object> got = new LinkedBlockingQueue<>();
    private final ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
    private SdkBackend backend;

    @Before
    public void startBackend() throws Exception {
        backend = SdkBackend.start(DeepLinkTest.KEY);
        System.setProperty("garlador.api.url", backend.url());
        TestGarlador.reset();
        SharingManager.clearShareInProgress();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** Shares, opens the share's link on this device and goes to the background, which syncs. */
    private String shareAndOpenItsLink() throws Exception {
        Garlador.getInstance().share(controller.get());
        // The share must reach the backend before its recorded referral code can be read.
        assertTrue(backend.await(() -> backend.shares().size() == 1, 5000));
        JsonObject code = backend.shares().get(0).getAsJsonObject("referralCode");
        // The share id is the referral code's userId followed by its suffix; a userId of "u1" and
        // a suffix of "ab" give "u1ab".
        String shareId = code.get("userId").getAsString() + code.get("suffix").getAsString();
        // A link to the app's base with _m set to the share id is accepted once started, so
        // handleDeepLink returns true here.
        assertTrue(Garlador.handleDeepLink(Uri.parse("https://share.marimo.example/s/app1/?_m=" + shareId)));
        controller.pause().stop();
        return shareId;
    }

    private Object next() throws InterruptedException {
        // Returns null when nothing arrives within five seconds, so a missing event fails the cast
        // or the assertEquals after it.
        return got.poll(5, TimeUnit.SECONDS);
    }

    @Test
    public void openedShareReachesSenderAndReceiverAndTheUserIdIsTold() throws Exception {
        Garlador garlador = Garlador.start(controller.get(), DeepLinkTest.KEY, new GarladorConfig().eventListener(new EventListener() {
            @Override
            public void sentShareOpened(SentShareOpenedEvent event) {
                got.add(event);
            }

            @Override
            public void receivedShareOpened(ReceivedShareOpenedEvent event) {
                got.add(event);
            }
        }));
        BlockingQueue<String> userIds = new LinkedBlockingQueue<>();
        // The user id arrives through its own listener and must equal the single id the backend
        // registered.
        garlador.setOnUserIdReceivedListener(userIds::add);
        String shareId = shareAndOpenItsLink();

        String userId = userIds.poll(5, TimeUnit.SECONDS);
        assertEquals(backend.userIds().values().iterator().next(), userId);
        // The sent-side event comes first and then the received-side event. Both name this
        // device's own user id, because the same device shared and opened.
        SentShareOpenedEvent sent = (SentShareOpenedEvent) next();
        assertEquals(shareId, sent.getShare().getId());
        assertEquals(userId, sent.getReceiverUserId());
        ReceivedShareOpenedEvent received = (ReceivedShareOpenedEvent) next();
        assertEquals(shareId, received.getShare().getId());
        assertEquals(userId, received.getSenderUserId());
    }

    @Test
    public void deprecatedListenersGetEventsAndShareOutcomes() throws Exception {
        // got::addAll serves as the old-style listener, which receives a collection of events at a
        // time.
        Garlador garlador = Garlador.start(controller.get(), DeepLinkTest.KEY, got::addAll);
        String shareId = shareAndOpenItsLink();

        // The old-style listener gets these three types in this order, each with the share id as
        // its referral code.
        for (EventType type : new EventType[] {EventType.LINK_CLICKED, EventType.SENT_SHARE_OPENED, EventType.RECEIVED_SHARE_OPENED}) {
            Event event = (Event) next();
            assertEquals(type, event.type);
            assertEquals(shareId, event.getReferralCode().toString());
        }
        garlador.setShareListener(new Garlador.ShareListener() {
            @Override
            public void didPossiblyCompleteShare() {
                got.add("possibly completed");
            }

            @Override
            public void didCompleteShare() {
                got.add("completed");
            }

            @Override
            public void didDismissShare() {
                got.add("dismissed");
            }
        });
        // reportShare(true) must give "completed" and reportShare(false) on its own "dismissed".
        // reportShare(false) after a share channel was selected must give "possibly completed".
        ShareEventReporter reporter = ServiceLocator.getInstance().getListenerRegistry();
        reporter.reportShare(true, shareId);
        reporter.reportShare(false, shareId);
        garlador.sharingManager.onShareChannelSelected("com.example.chat", "com.example.chat.Send");
        reporter.reportShare(false, shareId);
        assertEquals("completed", next());
        assertEquals("dismissed", next());
        assertEquals("possibly completed", next());
    }
}
