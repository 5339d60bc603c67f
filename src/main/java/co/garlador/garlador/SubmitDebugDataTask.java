/*
 * Executes the request synchronously under the "http" log tag, with no retry. Whether the call
 * succeeds, fails or throws, the response is closed and the tag popped in finally.
 */
package co.garlador.garlador;

import java.io.IOException;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Posts debug data; a failure logs the data that could not be sent.
 */
class SubmitDebugDataTask implements Runnable {
    final ApiClient apiClient;
    final long startNanos;
    final Request request;
    final String debugJson;

    SubmitDebugDataTask(ApiClient apiClient, long startNanos, Request request, String debugJson) {
        this.apiClient = apiClient;
        this.startNanos = startNanos;
        this.request = request;
        this.debugJson = debugJson;
    }

    @Override
    public void run() {
        GarladorLog.pushTag("http");
        Response response = null;
        try {
            // Sets the log section's start to startNanos.
            GarladorLog.setSectionStart(startNanos);
            response = apiClient.httpClient.newCall(request).execute();
            if (response.isSuccessful()) {
                GarladorLog.info("Debug data submitted");
            } else {
                // Any status outside the success range logs the code together with the full debug
                // JSON.
                GarladorLog.warn("Failed to submit debug data, got %d: %s", response.code(), debugJson);
            }
        } catch (IOException e) {
            GarladorLog.exception(e);
            GarladorLog.warn("Failed to submit debug data: %s", debugJson);
        } finally {
            // The response is still null here when execute threw.
            HandlerThreads.closeQuietly(response);
            GarladorLog.popTag();
        }
    }
}
