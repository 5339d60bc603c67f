package co.garlador.garlador;

import java.io.IOException;
import java.util.Collections;

class ShareUploadTask implements Runnable {
  final ApiClient garlador;
  final long timeoutMillis;
  final HttpRequest request;
  final Share share;

  ShareUploadTask(ApiClient garlador, long timeoutMillis, HttpRequest request, Share share) {
    this.garlador = garlador;
    this.timeoutMillis = timeoutMillis;
    this.request = request;
    this.share = share;
  }

  public void run() {
    GarladorLog.pushTag("http");
    HttpResponse response = null;
    try {
      GarladorLog.setTimeout(timeoutMillis);
      response = garlador.httpClient.newCall(request).execute();

      if (response.isSuccessful()) {
        DataHolder data = null;
        try {
          // Malformed JSON leaves data null, so the share is neither reported as uploaded nor
          // marked as sent.
          data = garlador.serializer.fromJson(response.body().string(), DataHolder.class);
        } catch (MalformedJsonException e) {
          GarladorLog.exception(e);
        }
        if (data != null) {
          garlador.handleShareUploaded(data);
          garlador.handleEventsSent(Collections.singletonList(share));
        }
      } else {
        GarladorLog.info("Failed to upload share, got %d", response.code());
        // Server errors (5xx) go to the failure listener; any other non-success code re-uploads
        // the same share right away, with no retry limit.
        if (response.code() >= 500) {
          if (garlador.failureListener != null) garlador.failureListener.onFailure();
        } else {
          garlador.uploadShare(share);
        }
      }
    } catch (IOException e) {
      GarladorLog.exception(e);
      GarladorLog.warn("Failed to submit share: %s", new Object[]{e.getMessage()});
      if (garlador.failureListener != null) garlador.failureListener.onFailure();
    } finally {
      FileUtils.closeQuietly(response);
      GarladorLog.popTag();
    }
  }
}
