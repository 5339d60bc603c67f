/*
 * Fetches the share behaviors from the given URL on the calling thread, parses the JSON body and
 * hands the behaviors to the API client's listener when one is set. The work runs inside an "http"
 * log section. Non-success status codes, I/O failures and malformed JSON are only logged. The
 * response is closed and the section ended on every path.
 */
package co.garlador.garlador;

import com.google.gson.JsonSyntaxException;

import java.io.IOException;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Fetches the share behaviors through the caching client, so the next readCachedBehaviors finds
 * them.
 */
class FetchShareBehaviorsTask implements Runnable {
    final ApiClient apiClient;
    final long startNanos;
    final String url;

    FetchShareBehaviorsTask(ApiClient apiClient, long startNanos, String url) {
        this.apiClient = apiClient;
        this.startNanos = startNanos;
        this.url = url;
    }

    @Override
    public void run() {
        GarladorLog.pushTag("http");
        Response response = null;
        try {
            // Moves the start of the "http" section just pushed back to startNanos, so the
            // recorded time includes any wait before run began.
            GarladorLog.setSectionStart(startNanos);
            response = apiClient.cacheClient.newCall(new Request.Builder().url(url).build()).execute();
            if (!response.isSuccessful()) {
                GarladorLog.info("Failed to fetch share behaviors, got %d", response.code());
                return;
            }
            ShareBehaviorsResponse result = apiClient.serializer.fromJson(response.body().string(), ShareBehaviorsResponse.class);
            if (result != null && apiClient.behaviorListener != null) {
                apiClient.behaviorListener.onShareBehaviors(result.behaviors);
            }
        } catch (IOException | JsonSyntaxException e) {
            GarladorLog.exception(e);
        } finally {
            // Also runs after the early return on a failed status; closeQuietly skips the null
            // left when execute threw.
            HandlerThreads.closeQuietly(response);
            GarladorLog.popTag();
        }
    }
}
