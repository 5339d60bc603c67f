/*
 * Sends a prebuilt share request and, on success, parses the JSON body into a DataHolder that the
 * api client stores before announcing the share as created. Network failures and server errors
 * notify the sync scheduler when one is set, and the response is closed in every case.
 */
package co.garlador.garlador;

import com.google.gson.JsonSyntaxException;

import java.io.IOException;

import okhttp3.Request;
import okhttp3.Response;

class ShareUploadTask implements Runnable {
  final ApiClient apiClient;
  final long startNanos;
  final Request request;
  final Share share;

  ShareUploadTask(ApiClient apiClient, long startNanos, Request request, Share share) {
    this.apiClient = apiClient;
    this.startNanos = startNanos;
    this.request = request;
    this.share = share;
  }

  public void run() {
    GarladorLog.pushTag("http");
    Response response = null;
    try {
      GarladorLog.setSectionStart(startNanos);
      response = apiClient.httpClient.newCall(request).execute();

      if (response.isSuccessful()) {
        DataHolder data = null;
        try {
          // Malformed JSON is only logged and leaves data null, so neither handler runs and no
          // failure reaches the sync scheduler.
          data = apiClient.serializer.fromJson(response.body().string(), DataHolder.class);
        } catch (JsonSyntaxException e) {
          GarladorLog.exception(e);
        }
        if (data != null) {
          apiClient.handleShareUploaded(data);
          apiClient.notifyShareCreated(share);
        }
      } else {
        GarladorLog.info("Failed to upload share, got %d", response.code());
        // Server errors (5xx) schedule a retry of the pending shares; a client error would fail
        // the same way again, so the share waits, not uploaded, for the next start.
        if (response.code() >= 500) {
          if (apiClient.syncScheduler != null) apiClient.syncScheduler.onFailure();
        }
      }
    } catch (IOException e) {
      GarladorLog.exception(e);
      GarladorLog.warn("Failed to submit share: %s", e.getMessage());
      // A network failure is treated like a server error, unlike a 4xx response.
      if (apiClient.syncScheduler != null) apiClient.syncScheduler.onFailure();
    } finally {
      HandlerThreads.closeQuietly(response);
      GarladorLog.popTag();
    }
  }
}
