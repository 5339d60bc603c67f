package co.garlador.garlador;

import java.util.ArrayList;
import java.util.List;

/**
 * Events waiting to be sent; flush() sends them all through the ApiClient.
 */
class EventQueue {
    private final List<EventPayload> events = new ArrayList<>();

    synchronized void add(EventPayload event) {
        events.add(event);
    }

    /**
     * Sends the queued events, or none, which still syncs notifications. Keeps them while there is
     * no ApiClient yet.
     */
    void flush() {
        ApiClient apiClient = ServiceLocator.getInstance().getApiClient();
        // Returns before taking the lock, so the events stay queued until an ApiClient exists.
        if (apiClient == null) {
            return;
        }
        // Sent under the lock, so batches taken on different threads go out in queue order.
        synchronized (this) {
            // A copy is sent because the list is cleared right after. An empty queue still sends
            // an empty batch.
            apiClient.sendEvents(new ArrayList<>(events), true);
            events.clear();
        }
    }
}
