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
    final ApiClient garlador;
    final long timeoutMillis;
    final Request request;
    final List<EventPayload> events;

    SendEventsTask(ApiClient garlador, long timeoutMillis, Request request, List<EventPayload> events) {
        this.garlador = garlador;
        this.timeoutMillis = timeoutMillis;
        this.request = request;
        this.events = events;
    }

    @Override
    public void run() {
        GarladorLog.pushTag("http");
        Response response = null;
        boolean requeue = true;
        try {
            GarladorLog.setTimeout(timeoutMillis);
            response = garlador.httpClient.newCall(request).execute();
            if (response.isSuccessful()) {
                SyncResponse sync = garlador.serializer.fromJson(response.body().string(), SyncResponse.class);
                if (sync != null) {
                    garlador.handleShareResponse(sync);
                }
                garlador.handleEventsSent(events);
                return;
            }
            GarladorLog.info("Failed to send events, got %d", response.code());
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
        if (garlador.syncScheduler != null) {
            garlador.syncScheduler.scheduleSync(300000);
        }
    }
}
