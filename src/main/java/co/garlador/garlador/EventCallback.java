package co.garlador.garlador;

import android.os.Handler;

/**
 * Common super-interface of the callbacks given to Garlador.
 */
public interface EventCallback {
    /**
     * The handler the callbacks are run on, held per thread.
     */
    ThreadLocal<Handler> handler = new ThreadLocal<>();
}
