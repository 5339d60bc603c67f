/*
 * Reports how a share ended: it builds an event for the current share id, clears that id, queues
 * the event and, when a listener is set, posts a notifier that informs the listener on its
 * handler.
 */
package co.garlador.garlador;

import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

class ShareEventReporter {

    private final EventQueue eventQueue;
    private final SharingManager sharingManager;
    private final IdProvider idProvider;
    volatile BaseEventListener listener;

    ShareEventReporter() {
        ServiceLocator locator = ServiceLocator.getInstance();
        eventQueue = locator.getEventQueue();
        sharingManager = locator.getSharingManager();
        idProvider = locator.getIdProvider();
    }

    @NonNull
    private EventPayload createShareEvent(boolean completed, String channel, String sessionId) {
        String id = sharingManager.getCurrentShareId();
        // Cleared at once, so a later report does not reuse this share's id.
        sharingManager.setCurrentShareId(null);
        if (completed) {
            return ShareCompletedEvent.create(sessionId, channel, id);
        }
        // Not completed: aborted only on API 22 or later with no share id; e.g. API 21 gives
        // unknown result, API 23 with id "s1" unknown result, API 23 with null aborted.
        boolean isAborted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1;
        isAborted &= id == null || id.isEmpty();
        return isAborted ? ShareAbortedEvent.create(sessionId, channel, id)
                : ShareCompletedUnknownResultEvent.create(sessionId, channel, id);
    }

    void reportShare(boolean completed, String channel) {
        EventPayload shareEvent = createShareEvent(completed, channel, idProvider.getId());
        eventQueue.add(shareEvent);
        if (listener == null) return;
        HandlerThreads.runOnHandler(listener, new ShareListenerNotifier(this, shareEvent));
    }

    void setListener(@Nullable BaseEventListener listener) {
        if (listener != null) {
            // A non-null listener gets a fresh ShareListener handler; clearing the listener leaves
            // that handler as it was.
            BaseEventListener.handler.set(HandlerThreads.createHandler("ShareListener"));
        }
        this.listener = listener;
    }
}
