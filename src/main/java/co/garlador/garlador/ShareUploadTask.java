package co.garlador.garlador;

import com.google.gson.JsonSyntaxException;

import java.io.IOException;

import okhttp3.Request;
import okhttp3.Response;

class ShareUploadTask implements Runnable {
  final ApiClient garlador;
  final long timeoutMillis;
  final Request request;
  final Share share;

  ShareUploadTask(ApiClient garlador, long timeoutMillis, Request request, Share share) {
    this.garlador = garlador;
    this.timeoutMillis = timeoutMillis;
    this.request = request;
    this.share = share;
  }

  public void run() {
    GarladorLog.pushTag("http");
    Response response = null;
    try {
      GarladorLog.setTimeout(timeoutMillis);
      response = garlador.httpClient.newCall(request).execute();

      if (response.isSuccessful()) {
        DataHolder data = null;
        try {
          // Malformed JSON leaves data null, so the share is neither reported as uploaded nor
          // marked as sent.
          data = garlador.serializer.fromJson(response.body().string(), DataHolder.class);
        } catch (JsonSyntaxException e) {
          GarladorLog.exception(e);
        }
        if (data != null) {
          garlador.handleShareUploaded(data);
          garlador.notifyShareUpdated(share);
        }
      } else {
        GarladorLog.info("Failed to upload share, got %d", response.code());
        // Server errors (5xx) schedule a retry of the pending shares; a client error would fail
        // the same way again, so the share waits, not uploaded, for the next start.
        if (response.code() >= 500) {
          if (garlador.syncScheduler != null) garlador.syncScheduler.onFailure();
        }
      }
    } catch (IOException e) {
      GarladorLog.exception(e);
      GarladorLog.warn("Failed to submit share: %s", new Object[]{e.getMessage()});
      if (garlador.syncScheduler != null) garlador.syncScheduler.onFailure();
    } finally {
      HandlerThreads.closeQuietly(response);
      GarladorLog.popTag();
    }
  }
}
