/*
 * ShareCallback that sends delivered shares to SharingManager.processShares together with the
 * wrapped callback, instead of calling that callback directly.
 */
package co.garlador.garlador;

import android.support.annotation.NonNull;

import java.util.List;

class ShareCallbackForwarder implements Garlador.ShareCallback {

    final SharingManager manager;
    final Garlador.ShareCallback callback;

    ShareCallbackForwarder(SharingManager manager, Garlador.ShareCallback callback) {
        this.manager = manager;
        this.callback = callback;
    }

    @Override
    public void shares(@NonNull List<Share> shares) {
        manager.processShares(shares, callback);
    }
}
