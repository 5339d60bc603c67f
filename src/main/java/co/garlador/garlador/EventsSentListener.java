package co.garlador.garlador;

import java.util.List;

/**
 * Told which events a sync has sent.
 */
interface EventsSentListener {
    /**
     * Called with the batch a sync has just sent.
     */
    void onEventsSent(List<EventPayload> events);
}
