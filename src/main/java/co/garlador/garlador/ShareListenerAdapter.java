package co.garlador.garlador;

/**
 * Adapter that receives share outcome dispatches and forwards them to a Garlador.ShareListener
 */
final class ShareListenerAdapter extends EventListener {
    /**
     * Every dispatch calls it directly, so it must not be null.
     */
    final Garlador.ShareListener listener;

    ShareListenerAdapter(Garlador garlador, Garlador.ShareListener listener) {
        this.listener = listener;
    }

    @Override
    public void shareCompleted() {
        listener.didCompleteShare();
    }

    @Override
    public void sharePossiblyCompleted() {
        listener.didPossiblyCompleteShare();
    }

    @Override
    public void shareDismissed() {
        listener.didDismissShare();
    }
}
