/*
 * Holds the inputs captured when a share is requested. When run, it first runs a FrecencyRefresher
 * given this task, then builds the share intent and starts it from the captured activity. The log
 * section opened at the start is closed in finally on every path.
 */
package co.garlador.garlador;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

/**
 * Runs on the share thread: builds the share and its chooser, then opens ShareActivity with it.
 */
class ShareStartTask implements Runnable {

    final SharingManager sharingManager;
    final long startTime;
    final ImmutableShareConfig shareConfig;
    final Uri baseUrl;
    final String[] packages;
    final Bundle extras;
    final Activity activity;

    ShareStartTask(SharingManager sharingManager, long startTime, ImmutableShareConfig shareConfig,
                   Uri baseUrl, String[] packages, Bundle extras, Activity activity) {
        this.sharingManager = sharingManager;
        this.startTime = startTime;
        this.shareConfig = shareConfig;
        this.baseUrl = baseUrl;
        this.packages = packages;
        this.extras = extras;
        this.activity = activity;
    }

    @Override
    public void run() {
        GarladorLog.beginSection("share.async");
        try {
            // Runs synchronously, so it finishes before the intent is built.
            new FrecencyRefresher(this).run();
            activity.startActivity(sharingManager.buildShareIntent(shareConfig, baseUrl, packages, extras));
            // Measures from the request time until the activity has been started.
            GarladorLog.logTiming("share", startTime);
        } catch (RuntimeException e) {
            // No ShareActivity will end this share, so it is ended here.
            SharingManager.clearShareInProgress();
            // The exception is logged but not rethrown, so nothing outside this task learns that
            // the share failed.
            GarladorLog.logException(e);
        } finally {
            GarladorLog.endSection();
        }
    }
}
