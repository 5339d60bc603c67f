/*
 * Sends one GET to the backend's /shares endpoint with each queued referral code as a repeated
 * referralCode parameter. It parses the JSON reply's "data" list of Share objects, passes it to
 * the ApiClient's notifySharesUpdated, and then passes it to the callback. The task runs on a
 * worker thread, while the handler it needs for the callback is read on the thread that constructs
 * it.
 */
package co.garlador.garlador;

import android.net.Uri;
import android.os.Handler;

import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Asks the backend for the current state of the shares with the given referral codes and hands
 * the updated shares to the listener and the callback.
 */
class UpdateSharesTask implements Runnable {
    final ApiClient apiClient;
    final long startNanos;
    final Queue<String> referralCodes;
    final Garlador.ShareCallback callback;
    // The callback handler is set on the thread that asks for the update; the task runs on another.
    final Handler callbackHandler = EventCallback.handler.get();

    UpdateSharesTask(ApiClient apiClient, long startNanos, Queue<String> referralCodes, Garlador.ShareCallback callback) {
        this.apiClient = apiClient;
        this.startNanos = startNanos;
        this.referralCodes = referralCodes;
        this.callback = callback;
    }

    @Override
    public void run() {
        GarladorLog.pushTag("http");
        Response response = null;
        try {
            GarladorLog.setSectionStart(startNanos);
            Uri.Builder url = Uri.parse(apiClient.baseUrl + "/shares").buildUpon();
            String referralCode;
            // Drains the queue, so codes polled here are gone from it. An empty queue sends
            // /shares with no parameters. Codes "a" and "b" give
            // /shares?referralCode=a&referralCode=b.
            while ((referralCode = referralCodes.poll()) != null) {
                url.appendQueryParameter("referralCode", referralCode);
            }
            response = apiClient.httpClient.newCall(new Request.Builder().url(url.toString()).build()).execute();
            // A non-2xx reply is only logged, and neither the listener nor the callback hears of
            // it.
            if (!response.isSuccessful()) {
                GarladorLog.info("Failed to update shares, got %d", response.code());
                return;
            }
            Map<String, List<Share>> result = apiClient.serializer.fromJson(response.body().string(), new TypeToken<Map<String, List<Share>>>() {}.getType());
            List<Share> shares = result == null ? null : result.get("data");
            // A null parse result or a reply without "data" also ends here without notifying
            // anyone.
            if (shares != null) {
                apiClient.notifySharesUpdated(shares);
                // Installs the captured handler on this worker thread only after the listener was
                // told and just before the callback runs.
                EventCallback.handler.set(callbackHandler);
                callback.shares(shares);
            }
        } catch (IOException | JsonSyntaxException e) {
            GarladorLog.exception(e);
        } finally {
            // The response is still null if execute threw. The popTag pairs with the pushTag done
            // before the try, so it runs on every path.
            HandlerThreads.closeQuietly(response);
            GarladorLog.popTag();
        }
    }
}
