package co.garlador.garlador;

import android.app.Activity;
import android.support.annotation.Nullable;
import android.view.View;

/**
 * Task that captures a screenshot and shows the share modal for it
 */
class ShareScreenshotTask implements Runnable {

    final Garlador garlador;
    final long startTime;
    final RecordingConfig recordingConfig;
    final View view;
    final ShareConfig shareConfig;
    final Activity activity;

    /**
     * Create a new sub-step Runnable to grab a screenshot
     *
     * @param garlador       the currently initialized Garlador;
     * @param startTime      the start time of the screenshot share process
     * @param recordingConfig the RecordingConfig
     * @param view           the view to capture a screenshot from
     * @param shareConfig    the {@link ShareConfig} to use
     * @param activity       the activity to show the share modal in
     */
    ShareScreenshotTask(Garlador garlador,
                        long startTime,
                        @Nullable RecordingConfig recordingConfig,
                        @Nullable View view,
                        @Nullable ShareConfig shareConfig,
                        Activity activity) {
        this.garlador = garlador;
        this.startTime = startTime;
        this.recordingConfig = recordingConfig;
        this.view = view;
        this.shareConfig = shareConfig;
        this.activity = activity;
    }

    @Override
    public void run() {
        GarladorLog.beginSection("shareScreenshot.async");
        try {
            GarladorLog.setSectionStart(startTime);
            // The defaults are copied to locals so the null checks never overwrite the fields.
            RecordingConfig recordingConfig = this.recordingConfig;
            if (recordingConfig == null) {
                recordingConfig = new RecordingConfig();
            }
            // A single frame under a fixed id makes the recording one still image; the same id
            // must be passed to the share config below.
            recordingConfig.maxFrames(1).id("co.garlador.garlador.ScreenshotRecordingId");
            // The recording has to be started before the share so the share finds a recording
            // under that id.
            this.garlador.recordingManager.captureWithConfig(this.view, recordingConfig, false);
            ShareConfig shareConfig = this.shareConfig;
            if (shareConfig == null) {
                shareConfig = new ShareConfig();
            }
            // Must match the recording id set above, or the share points at another recording.
            shareConfig.recordingId("co.garlador.garlador.ScreenshotRecordingId");

            // The default title is set only when neither the global share config nor this one has
            // a title.
            if (garlador.sharingManager.getShareConfig().modalTitle == null && shareConfig.modalTitle == null)
                shareConfig.modalTitle("Share screenshot");

            this.garlador.sharingManager.startShare(
                    this.activity,
                    shareConfig,
                    this.garlador.baseUri,
                    null,
                    null);
            // The callback is registered after the share call, and it is what later stops the
            // one-frame recording.
            this.garlador.sharingManager.setShareCallback(new ScreenshotShareCallback(this));
        } catch (RuntimeException e) {
            // Runtime failures are logged and swallowed so they do not reach the thread that runs
            // this task.
            GarladorLog.logException(e);
        } finally {
            GarladorLog.endSection();
        }
    }
}
