package co.garlador.garlador;

/**
 * Calls the listener method that matches the event type.
 */
class ShareListenerNotifier implements Runnable {

    final ShareEventReporter reporter;
    final EventPayload event;

    ShareListenerNotifier(ShareEventReporter reporter, EventPayload event) {
        this.reporter = reporter;
        this.event = event;

    }

    @Override
    public void run() {
        if (event instanceof ShareAbortedEvent) {
            // Reads the listener again when it runs, so clearing it after posting can make this
            // fail.
            reporter.listener.shareDismissed();
        } else if (event instanceof ShareCompletedEvent) {
            reporter.listener.shareCompleted();
        } else {
            reporter.listener.sharePossiblyCompleted();
        }
    }
}
