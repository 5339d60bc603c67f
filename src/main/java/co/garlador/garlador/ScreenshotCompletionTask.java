package co.garlador.garlador;

/**
 * Sub-step task to complete the screenshot capture
 */
class ScreenshotCompletionTask implements Runnable {
    final ScreenshotShareCallback parentStep;

    /**
     * Create a new screenshot completion sub-step
     *
     * @param parentStep the parent step triggering this callback
     */
    ScreenshotCompletionTask(ScreenshotShareCallback parentStep) {
        this.parentStep = parentStep;
    }

    @Override
    public void run() {
        // Ends the one-frame screenshot recording started by the parent share task, as
        // Garlador.stopRecording ends a recording; this runs on the recording handler.
        this.parentStep.shareTask.garlador.recordingManager.finishRecording();
    }
}
