package co.garlador.garlador;

/**
 * Task that finishes the initialization of Garlador.
 */
class DeferredInitTask implements Runnable {
    final Garlador garlador;

    /**
     * Create a new DeferredInitTask
     *
     * @param garlador the currently initialized Garlador
     */
    DeferredInitTask(Garlador garlador) {
        this.garlador = garlador;
    }

    @Override
    public void run() {
        // Initialization runs only when the capture manager is not yet set up, but the sharing
        // refresh below runs every time this task runs.
        if (!this.garlador.recordingManager.isInitialized()) {
            Utils.initScreenCaptureMethod(this.garlador.applicationContext.getApplicationContext());
        }

        Utils.refreshSharing(Utils.getSharingManager(this.garlador.applicationContext));
    }
}
