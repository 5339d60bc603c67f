/*
 * Executes the prepared request synchronously under the "http" log tag. A successful body is
 * parsed as a SyncResponse and given to the ApiClient together with the sent events. The log tag
 * is popped and the response closed on every path, including the early return.
 */
package co.garlador.garlador;

import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.util.List;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Sends a batch of events and hands the sync response on. On a server or network error the
 * events go back to the queue; after any failure the next sync is scheduled as usual.
 */
class SendEventsTask implements Runnable {
    final ApiClient apiClient;
    final long startNanos;
    final Request request;
    final List<EventPayload> events;

    SendEventsTask(ApiClient apiClient, long startNanos, Request request, List<EventPayload> events) {
        this.apiClient = apiClient;
        this.startNanos = startNanos;
        this.request = request;
        this.events = events;
    }

    @Override
    public void run() {
        GarladorLog.pushTag("http");
        Response response = null;
        // Starts true, so an IOException or a malformed body also requeues the events; only an
        // HTTP error response below 500 clears it.
        boolean requeue = true;
        try {
            GarladorLog.setSectionStart(startNanos);
            response = apiClient.httpClient.newCall(request).execute();
            if (response.isSuccessful()) {
                // The body is read once as a string; a null parse result skips the sync handling
                // but still marks the events as sent.
                SyncResponse sync = apiClient.serializer.fromJson(response.body().string(), SyncResponse.class);
                if (sync != null) {
                    apiClient.handleSyncResponse(sync);
                }
                apiClient.handleEventsSent(events);
                // This return skips both the requeue and the five-minute reschedule below; the
                // finally block still runs.
                return;
            }
            GarladorLog.info("Failed to send events, got %d", response.code());
            // For example, 503 puts the events back on the queue, while 400 or 404 drops them.
            requeue = response.code() >= 500;
        } catch (IOException | JsonSyntaxException e) {
            GarladorLog.exception(e);
        } finally {
            HandlerThreads.closeQuietly(response);
            GarladorLog.popTag();
        }
        if (requeue) {
            EventQueue queue = ServiceLocator.getInstance().getEventQueue();
            for (EventPayload event : events) {
                queue.add(event);
            }
        }
        if (apiClient.syncScheduler != null) {
            // 300000 ms is five minutes; nothing is scheduled while the ApiClient has no sync
            // scheduler.
            apiClient.syncScheduler.scheduleSync(300000);
        }
    }
}
