/*
 * Uploads one media file to the API's gifs endpoint as a POST body whose content type comes from
 * the given share type. The share's id and media id travel in the query string. A server error or
 * an I/O failure hands the file and share to the api client's failure handler. The response is
 * closed and the log tag popped whatever happens.
 */
package co.garlador.garlador;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

class GifUploadTask implements Runnable {
  final ApiClient apiClient;
  final long startNanos;
  final Share share;
  final ShareType mediaType;
  final File uploadFile;

  GifUploadTask(ApiClient apiClient, long startNanos, Share share, ShareType mediaType, File uploadFile) {
    this.apiClient = apiClient;
    this.startNanos = startNanos;
    this.share = share;
    this.mediaType = mediaType;
    this.uploadFile = uploadFile;
  }

  public void run() {
    // The tag pushed here is popped in the finally block, so it never leaks past this upload even
    // when the call throws.
    GarladorLog.pushTag("http");
    Response response = null;
    try {
      GarladorLog.setSectionStart(startNanos);

      String path = "/gifs?shareId=" + share.getId() +
        "&mediaId=" + share.getMediaId();
      Request httpRequest = new Request.Builder()
        .url(apiClient.baseUrl + path)
        .post(RequestBody.create(MediaType.parse(mediaType.mimeType), uploadFile))
        .build();
      // execute() is synchronous and blocks this thread until a response arrives or an IOException
      // is thrown.
      response = apiClient.httpClient.newCall(httpRequest)
        .execute();

      // Only server errors (5xx) lead to handleGifUploadFailed; a 4xx response is logged nowhere and
      // dropped.
      if (!response.isSuccessful() && response.code() >= 500) {
        GarladorLog.info("Failed to upload media, got %d", response.code());
        apiClient.handleGifUploadFailed(uploadFile, share);
      }
    } catch (IOException e) {
      GarladorLog.exception(e);
      GarladorLog.warn("Failed to upload media: %s", e.getMessage());
      apiClient.handleGifUploadFailed(uploadFile, share);
    } finally {
      // The upload file is deleted whatever the outcome, so after a failure the data exists only
      // in whatever handleGifUploadFailed keeps.
      if (!uploadFile.delete()) {
        GarladorLog.info("Failed to delete upload file: %s", uploadFile.getAbsolutePath());
      }
      HandlerThreads.closeQuietly(response);
      GarladorLog.popTag();
    }
  }
}
