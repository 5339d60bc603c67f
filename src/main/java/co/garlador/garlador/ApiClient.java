/*
 * Sends this library's network requests and routes their results. The constructor builds one
 * OkHttp client whose interceptors add Accept and User-Agent headers, sign requests and log them.
 * It also builds a second client copied from it, with a 2 MiB disk cache, used only to read cached
 * share behaviors. Each send or upload method serializes its payload to JSON, builds a Request and
 * posts a task object to the client's own handler; the task holds this client and a
 * System.nanoTime() stamp taken at enqueue time. The handle and notify methods forward outcomes to
 * whichever listeners and sync scheduler are set, and any of them may be null.
 */
package co.garlador.garlador;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

class ApiClient implements DebugDataSink {
    /**
     * Used both as the Accept header value and as the content type of every request body built
     * here.
     */
    private static final MediaType mediaType = MediaType.parse("application/vnd.snapwave.v2+json");
    /**
     * Both payload types describe a map from string keys to values of any class, matching the
     * HashMaps built in sendEvents and uploadShare.
     */
    private static final Type eventsPayloadType = new TypeToken<Map<String, Object>>() {}.getType();
    private static final Type sharePayloadType = new TypeToken<Map<String, Object>>() {}.getType();
    /**
     * May stay null; readCachedBehaviors then still parses the cache and reports staleness but
     * delivers nothing.
     */
    @Nullable
    ShareBehaviorsListener behaviorListener;
    final OkHttpClient httpClient;
    final OkHttpClient cacheClient;
    final String baseUrl;
    private final String appId;
    final Gson serializer = ServiceLocator.getInstance().getGson();
    /**
     * Every task passed to post() is queued on this one handler in the order it was posted.
     */
    private final Handler handler = HandlerThreads.createHandler("APIClient");
    private ReferralListener referralListener;
    private EventsSentListener eventsSentListener;
    /**
     * Wall-clock millis of the last accepted debug submission; starting at 0 lets the first call
     * through the 30 s throttle.
     */
    private long lastDebugSubmit;
    /**
     * volatile so a scheduler set through setSyncScheduler on one thread is seen by handle methods
     * called on another, without locking.
     */
    volatile CaptureController syncScheduler;
    private UploadListener uploadListener;
    private ShareUpdateListener shareUpdateListener;

    public ApiClient(@NonNull ApiKey apiKey, IdentityManager identityManager, String baseUrl, @NonNull String appName, @NonNull String appVer, @Nullable String libName, @Nullable String libVer, @NonNull File cacheDir) {
        this.appId = apiKey.getAppId();
        AuthBuilder auth = new AuthBuilder(apiKey.getKeyId(), apiKey.getKeySecret()).withIdentity(identityManager.getIdentity());
        // Registers the MIME type of every ShareType with the signer, so the list follows the
        // enum.
        for (ShareType shareType : ShareType.values()) {
            auth.addMimeType(shareType.mimeType);
        }
        // User-Agent is a fixed product token, then app name/version, SDK level and device model,
        // then the optional library. Example: "Demo", "1.2", SDK 28, model "Pixel", libName "rn",
        // libVer null gives "... Demo/1.2 Android/28 (Pixel) rn".
        StringBuilder builder = new StringBuilder();
        builder.append("Snapwave/");
        builder.append("4.3.0");
        builder.append(" ");
        builder.append(appName);
        builder.append("/");
        builder.append(appVer);
        builder.append(" Android/");
        builder.append(android.os.Build.VERSION.SDK_INT);
        builder.append(" (");
        builder.append(android.os.Build.MODEL);
        builder.append(")");
        if (libName != null) {
            builder.append(" ");
            builder.append(libName);
            // A library version is appended only when a library name is present; libVer on its own
            // is dropped.
            if (libVer != null) {
                builder.append("/");
                builder.append(libVer);
            }
        }
        final String userAgent = builder.toString();
        // Default headers first, then the signature over the request, then the log of what is sent.
        this.httpClient = new OkHttpClient.Builder().addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                return chain.proceed(chain.request().newBuilder().header("Accept", mediaType.toString()).header("User-Agent", userAgent).build());
            }
        }).addInterceptor(auth.build()).addInterceptor(new RequestLogger()).build();
        // 2097152 bytes is 2 MiB (2 × 1024 × 1024) of response cache stored in cacheDir.
        Cache cache = new Cache(cacheDir, 2097152);
        // newBuilder keeps the interceptors above, so reads served from the cache still pass
        // through the same header, signing and logging steps.
        cacheClient = httpClient.newBuilder().cache(cache).build();
        this.baseUrl = baseUrl;
    }

    void setSyncScheduler(CaptureController syncScheduler) {
        this.syncScheduler = syncScheduler;
    }

    void sendEvents(List<EventPayload> events, boolean includeNotifications) {
        // Body is {"data": events}, plus a "metrics" entry only when the log has metrics to
        // report.
        Map<String, Object> payload = new HashMap<>();
        payload.put("data", events);
        Map<String, Object> metrics = GarladorLog.getMetrics();
        if (metrics != null) {
            payload.put("metrics", metrics);
        }
        String requestAsJson = this.serializer.toJson(payload, ApiClient.eventsPayloadType);
        // The path is set on a builder parsed from baseUrl, which replaces any path baseUrl
        // carries, unlike the other requests that append to baseUrl as a string.
        Uri.Builder uriBuilder = Uri.parse(this.baseUrl).buildUpon();
        uriBuilder.path("events");
        // The flag is sent only to turn notifications off; when true the parameter is left out
        // entirely.
        if (!includeNotifications) {
            uriBuilder.appendQueryParameter("includeNotifications", "false");
        }
        Request request = new Request.Builder().url(uriBuilder.toString()).post(RequestBody.create(ApiClient.mediaType, requestAsJson)).build();
        post(new SendEventsTask(this, System.nanoTime(), request, events));
    }

    /**
     * Reads the cached copy synchronously on the calling thread and delivers it first, then queues
     * a network fetch only when that copy is missing or stale; the log section brackets both
     * steps.
     */
    void fetchShareBehaviors() {
        GarladorLog.beginSection("get-share-behaviors");
        try {
            String url = this.baseUrl + "/apps/" + this.appId + "/share-behaviors/android";
            if (readCachedBehaviors(url)) {
                post(new FetchShareBehaviorsTask(this, System.nanoTime(), url));
            }
        } finally {
            GarladorLog.endSection();
        }
    }

    // Returns true when the cached behaviors are missing or stale and should be fetched again.
    boolean readCachedBehaviors(String url) {
        // FORCE_CACHE makes OkHttp answer only from the cache, returning an unsuccessful response
        // when nothing is stored, so this call never reaches the network.
        Request request = new Request.Builder().cacheControl(CacheControl.FORCE_CACHE).url(url).build();
        Response response = null;
        boolean stale = true;
        try {
            response = this.cacheClient.newCall(request).execute();
            if (!response.isSuccessful()) {
                GarladorLog.debug("cached", "none");
                return true;
            }
            // maxAgeSeconds() is -1 when the response has no max-age, giving -1000 ms and so
            // always stale; with max-age=3600 a response received at T stays fresh until T +
            // 3,600,000 ms.
            long maxAge = response.cacheControl().maxAgeSeconds() * 1000L;
            long now = System.currentTimeMillis();
            GarladorLog.debug("maxAge", maxAge / 1000);
            GarladorLog.debug("age", (now - response.receivedResponseAtMillis()) / 1000);
            if (now > response.receivedResponseAtMillis() + maxAge) {
                stale = true;
            } else {
                stale = false;
            }
            ResponseBody body = response.body();
            ShareBehaviorsResponse result = null;
            try {
                result = this.serializer.fromJson(body.string(), ShareBehaviorsResponse.class);
            } catch (JsonSyntaxException e) {
                stale = true;
                GarladorLog.exception(e);
            }
            // Cached behaviors are delivered even when stale; staleness only decides whether
            // fetchShareBehaviors queues a fetch.
            if (!(result == null || this.behaviorListener == null)) {
                GarladorLog.debug("cached", stale ? "stale" : "fresh");
                this.behaviorListener.onShareBehaviors(result.behaviors);
            }
        } catch (IOException e) {
            GarladorLog.exception(e);
            stale = true;
        } finally {
            // Closes the response on every path, including the early return when the URL is not
            // cached.
            HandlerThreads.closeQuietly(response);
        }
        return stale;
    }

    void updateShares(@NonNull List<Share> shares, @NonNull Garlador.ShareCallback cb) {
        if (shares.isEmpty()) {
            GarladorLog.debug("No shares given for update, ignoring");
            return;
        }
        // Only referral codes that carry a user id are sent, as strings; other shares are left out
        // of the request.
        Queue<String> filteredShares = new ArrayDeque<>();
        for (Share share : shares) {
            if (share.getReferralCode().hasUserId()) {
                filteredShares.add(share.getReferralCode().toString());
            }
            // Every given share is marked unchanged, including those whose code has no user id and
            // are not sent.
            share.setChanged(false);
        }
        if (filteredShares.isEmpty()) {
            GarladorLog.debug("No shares with userId known, skipping update");
            return;
        }
        Garlador.ShareCallback.handler.set(HandlerThreads.createHandler("share"));
        post(new UpdateSharesTask(this, System.nanoTime(), filteredShares, cb));
    }

    void uploadGif(Context context, ShareType type, File gif, Share share) {
        if (gif == null || share == null) {
            GarladorLog.error("Error: Attempted GIF upload, but file or share object was null");
            return;
        }
        // The task receives the copy, not the original file; a failed copy (null) ends the upload
        // with nothing queued.
        gif = HandlerThreads.copyForUpload(context, gif);
        if (gif == null) {
            GarladorLog.debug("Failed to copy media for upload, aborting");
            return;
        }
        post(new GifUploadTask(this, System.nanoTime(), share, type, gif));
    }

    void uploadShare(Share share) {
        if (share == null) {
            GarladorLog.error("Error: Attempted to upload share, but was null");
            return;
        }
        Map<String, Object> payload = new HashMap<>();
        // Wrapped under "data" like the events payload; the URL appends to baseUrl as a string, so
        // any base path is kept.
        payload.put("data", share);
        Request request = new Request.Builder().url(this.baseUrl + "/shares").post(RequestBody.create(ApiClient.mediaType, this.serializer.toJson(payload, ApiClient.sharePayloadType))).build();
        post(new ShareUploadTask(this, System.nanoTime(), request, share));
    }

    @Override
    public void submitDebugData(Map<String, Object> debugData) {
        if (debugData == null) {
            GarladorLog.debug("Ignoring null debug data");
            return;
        }
        long now = System.currentTimeMillis();
        // Submissions closer together than 30,000 ms are dropped. After a submit at 100,000, a
        // call at 120,000 is dropped (20,000 < 30,000) and one at 131,000 goes through.
        if (now - this.lastDebugSubmit < 30000) {
            GarladorLog.debug("Not submitting debug data since it was recently submitted");
            return;
        }
        // The time is recorded before the request is sent, so a request that later fails still
        // blocks submissions for the next 30 s.
        this.lastDebugSubmit = now;
        // Serialized without an explicit type, so Gson works from the map's runtime class.
        String debugJson = this.serializer.toJson(debugData);
        Request request = new Request.Builder().url(this.baseUrl + "/issues").post(RequestBody.create(ApiClient.mediaType, debugJson)).build();
        post(new SubmitDebugDataTask(this, System.nanoTime(), request, debugJson));
    }

    void setBehaviorListener(ShareBehaviorsListener behaviorListener) {
        this.behaviorListener = behaviorListener;
    }

    void setReferralListener(ReferralListener referralListener) {
        this.referralListener = referralListener;
    }

    void setEventsSentListener(EventsSentListener eventsSentListener) {
        this.eventsSentListener = eventsSentListener;
    }

    public void setUploadListener(UploadListener uploadListener) {
        this.uploadListener = uploadListener;
    }

    public void setShareUpdateListener(ShareUpdateListener shareUpdateListener) {
        this.shareUpdateListener = shareUpdateListener;
    }

    void handleShareUploaded(DataHolder shareDataHolder) {
        if (shareDataHolder.getDataId() != null && referralListener != null) {
            // The referral code is the first 8 characters of the data id while the full id is
            // logged; an id shorter than 8 characters makes substring throw.
            referralListener.onReferralCode(shareDataHolder.getDataId().substring(0, 8));
            GarladorLog.debug("Got referral code through share upload: " + shareDataHolder.getDataId());
        }
    }

    void handleEventsSent(List<EventPayload> events) {
        if (eventsSentListener != null) {
            eventsSentListener.onEventsSent(events);
        }
        if (syncScheduler != null) {
            // Sync again sooner when any sent event carries a referral code
            long syncDelay = 300000;
            // Starting from 300,000 ms (5 minutes), one event with a referral code drops the delay
            // to 10,000 ms (10 s) and ends the scan.
            for (EventPayload event : events) {
                if (event.eventData.referralCode != null) {
                    syncDelay = 10000;
                    break;
                }
            }
            syncScheduler.scheduleSync(syncDelay);
        }
    }

    /**
     * A failed GIF upload asks for an immediate sync instead of a delayed one like
     * handleEventsSent.
     */
    void handleGifUploadFailed(File file, Share share) {
        if (uploadListener != null) {
            uploadListener.onUploadFailed(file, share);
        }
        if (syncScheduler != null) {
            syncScheduler.syncNow();
        }
    }

    void notifySharesUpdated(List<Share> shares) {
        if (shareUpdateListener != null) {
            shareUpdateListener.onSharesUpdated(shares);
        }
    }

    void notifyShareCreated(Share share) {
        if (shareUpdateListener != null) {
            shareUpdateListener.onSharesCreated(Collections.singletonList(share));
        }
    }

    void handleSyncResponse(SyncResponse response) {
        // All three steps, including applying the logging config, run only when a referral
        // listener is set; without one the whole response is ignored.
        if (referralListener != null) {
            dispatchNotificationEvents(response.notificationEvents);

            if (response.referralCode != null) {
                referralListener.onReferralCode(response.referralCode);
            }

            GarladorLog.applyConfig(response.config);
        }
    }

    /**
     * Relies on referralListener being non-null, which handleSyncResponse checks before calling;
     * notification events other than the two share-opened kinds are skipped.
     */
    final void dispatchNotificationEvents(@Nullable List<NotificationEvent> notificationEvents) {
        if (notificationEvents != null && !notificationEvents.isEmpty()) {
            for (NotificationEvent notificationEvent : notificationEvents) {
                if (notificationEvent instanceof SentShareOpenedEvent) {
                    referralListener.onSentShareOpened((SentShareOpenedEvent) notificationEvent);
                } else if (notificationEvent instanceof ReceivedShareOpenedEvent) {
                    referralListener.onReceivedShareOpened((ReceivedShareOpenedEvent) notificationEvent);
                }
            }
        }
    }

    void post(Runnable runnable) {
        this.handler.post(runnable);
    }
}
