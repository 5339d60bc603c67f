package co.garlador.garlador;

import android.content.Context;

import java.util.Date;

/**
 * The deferred part of start-up, and the local timestamp of events.
 */
class Utils {
    /**
     * Sets up the default screen capture method unless the app chose one.
     */
    static void initScreenCaptureMethod(Context context) {
        // Called only for its side effect; the returned method is dropped.
        RecordingManager.getScreenCaptureMethod();
    }

    static SharingManager getSharingManager(Context context) {
        return ServiceLocator.getInstance().getSharingManager();
    }

    /**
     * Fetches the share behaviors and retries the shares and media whose upload did not finish.
     */
    static void refreshSharing(SharingManager sharingManager) {
        sharingManager.apiClient.fetchShareBehaviors();
        sharingManager.sendPendingShares();
        sharingManager.retryMediaUploads();
    }

    static String localTimestamp() {
        // A new formatter on every call, dated from the device clock.
        return new IsoDateFormat().format(new Date());
    }
}
