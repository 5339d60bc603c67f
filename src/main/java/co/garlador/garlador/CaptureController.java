package co.garlador.garlador;

import android.content.Context;
import android.os.Handler;

/**
 * Schedules the syncs with the backend: each sync flushes the event queue through
 * ApiClient.sendEvents, whose answer schedules the next one. A failed share upload schedules a
 * retry of the shares not yet uploaded.
 */
class CaptureController implements Runnable {
    /**
     * 300000 ms is five minutes.
     */
    private static final long RETRY_DELAY_MILLIS = 300000;
    private final Handler handler = HandlerThreads.createHandler("SyncScheduler");
    private final GarladorHandle handle;
    private final Runnable retryShares = new Runnable() {
        @Override
        public void run() {
            handle.garlador.sharingManager.sendPendingShares();
        }
    };

    CaptureController(Context context, GarladorHandle handle) {
        this.handle = handle;
    }

    void start() {
        syncNow();
    }

    void scheduleSync(long delayMillis) {
        // Only one sync is ever pending, and a new schedule replaces the earlier one even if the
        // earlier one was sooner.
        handler.removeCallbacks(this);
        handler.postDelayed(this, delayMillis);
    }

    void syncNow() {
        scheduleSync(0);
    }

    void onFailure() {
        // Repeated failures keep a single retry, pushed back to five minutes after the latest
        // failure.
        handler.removeCallbacks(retryShares);
        handler.postDelayed(retryShares, RETRY_DELAY_MILLIS);
    }

    @Override
    public void run() {
        // Runtime exceptions are logged so the scheduler's handler thread keeps running.
        try {
            handle.garlador.eventQueue.flush();
        } catch (RuntimeException e) {
            GarladorLog.logException(e);
        }
    }
}
