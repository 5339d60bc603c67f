/*
 * Accepts the first 25 shares it is asked about and rejects every later one; count grows on each
 * call and is never reset.
 */
package co.garlador.garlador;

import android.support.annotation.NonNull;

class ShareLimitFilter implements Garlador.ShareFilter {

    final SharingManager manager;
    int count;

    ShareLimitFilter(SharingManager manager) {
        this.manager = manager;
        count = 0;
    }

    @Override
    public boolean accept(@NonNull Share share) {
        boolean accept = count < 25;
        ++count;
        return accept;
    }
}
