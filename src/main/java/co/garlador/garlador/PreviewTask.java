package co.garlador.garlador;

/**
 * A runnable that switches the preview to show the first decoded frame on a view,
 * records the time it took, and schedules the next frame.
 */
class PreviewTask implements Runnable {

    final GifImageView view;

    PreviewTask(GifImageView view) {
        this.view = view;
    }

    @Override
    public void run() {
        // getAndSet(-1) makes the timing one-shot. Only a run that finds a positive start time
        // records the section.
        long measured = view.startTime.getAndSet(-1);
        try {
            if (measured > 0) {
                GarladorLog.beginSection("preview-first-frame");
                GarladorLog.setSectionStart(measured);
            }
            synchronized (view.drawableLock) {
                view.currentDrawable = view.pendingDrawable;
                view.pendingDrawable = null;
            }
            view.scheduleNextFrame();
        } catch (RuntimeException e) {
            GarladorLog.error(e);
        } finally {
            // The section is ended only if it was begun, which keeps sections balanced.
            if (measured > 0) {
                GarladorLog.endSection();
            }
        }
        }
}
