/*
 * Moves the view's pending drawable into its current slot under drawableLock, clears pending,
 * counts down the latch, then shows that drawable.
 */
package co.garlador.garlador;

import java.util.concurrent.CountDownLatch;

/**
 * A task that takes care of displaying a preview frame when it's ready.
 */
class SetImageTask implements Runnable {

    final GifImageView view;
    final CountDownLatch latch;

    SetImageTask(GifImageView view, CountDownLatch latch) {
        this.view = view;
        this.latch = latch;
    }

    @Override
    public void run() {
        try {
            synchronized (view.drawableLock) {
                view.currentDrawable = view.pendingDrawable;
                view.pendingDrawable = null;
                // Counting down inside the lock means a thread waiting on the latch sees the swap
                // already done.
                latch.countDown();
            }
            view.setImageDrawable(view.currentDrawable);
        } catch (RuntimeException e) {
            GarladorLog.error(e);
        }
    }
}
