/*
 * Runnable that, when run, passes its stored raw list of shares to the callback, suppressing the
 * unchecked conversion to List<Share>.
 */
package co.garlador.garlador;

import java.util.List;

class ShareCallbackNotifier implements Runnable {

    final SharingManager manager;
    final Garlador.ShareCallback callback;
    final List shares;

    ShareCallbackNotifier(SharingManager manager, Garlador.ShareCallback callback, List shares) {
        this.manager = manager;
        this.callback = callback;
        this.shares = shares;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void run() {
        callback.shares(shares);
    }
}
