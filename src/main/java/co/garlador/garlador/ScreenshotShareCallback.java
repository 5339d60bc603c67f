package co.garlador.garlador;

/**
 * Sub-step callback to complete the screenshot capture
 */
class ScreenshotShareCallback implements Runnable {
    final ShareScreenshotTask shareTask;

    /**
     * Create a new screenshot share callback sub-step
     *
     * @param shareTask the parent task triggering this callback
     */
    ScreenshotShareCallback(ShareScreenshotTask shareTask) {
        this.shareTask = shareTask;
    }

    @Override
    public void run() {
        // Stopping is posted to the capture manager rather than run here, so it runs wherever that
        // manager runs its posted work.
        this.shareTask.garlador.recordingManager.postToHandler(new ScreenshotCompletionTask(this));
    }
}
