/*
 * Runnable that tells the reporter's listener how a share ended: an aborted event calls
 * shareDismissed, a completed event shareCompleted, and any other event, such as an unknown
 * result, sharePossiblyCompleted.
 */
package co.garlador.garlador;

class ShareListenerNotifier implements Runnable {

    final ShareEventReporter reporter;
    final EventPayload event;

    ShareListenerNotifier(ShareEventReporter reporter, EventPayload event) {
        this.reporter = reporter;
        this.event = event;

    }

    @Override
    public void run() {
        // Reads the listener again when it runs; one cleared after posting is told nothing.
        BaseEventListener listener = reporter.listener;
        if (listener == null) {
            return;
        }
        if (event instanceof ShareAbortedEvent) {
            listener.shareDismissed();
        } else if (event instanceof ShareCompletedEvent) {
            listener.shareCompleted();
        } else {
            listener.sharePossiblyCompleted();
        }
    }
}
