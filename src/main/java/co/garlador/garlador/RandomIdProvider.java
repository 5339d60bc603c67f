/*
 * Supplies a session id of 30 random characters; the constructor sets one, refresh swaps in a new
 * one, and the volatile field lets other threads read the latest.
 */
package co.garlador.garlador;

import android.support.annotation.NonNull;

class RandomIdProvider implements IdProvider {

    private volatile String sessionId;

    RandomIdProvider() {
        refresh();
    }

    @Override
    public void refresh() {
        this.sessionId = HandlerThreads.randomString(30);
    }

    @Override
    @NonNull
    public String getId() {
        return this.sessionId;
    }
}
