/*
 * Public entry point of a library that records app views into GIF recordings, shares them and
 * tracks referral deep links. The static start methods build one process-wide instance under a
 * class lock. The constructor takes its services from ServiceLocator and registers activity
 * lifecycle callbacks, and setUpAfterStart then starts capture and attaches the referral and
 * deferred-share handlers. A deep link or identity reset requested before start is held in a
 * static field and applied during start or construction. Most public methods forward to
 * RecordingManager or SharingManager inside a try block that logs a RuntimeException instead of
 * throwing it, and they time the call.
 */
package co.garlador.garlador;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class Garlador
{
    /**
     * Volatile so that the unsynchronized null checks in start and getInstance see a fully
     * constructed instance published by another thread.
     */
    private static volatile Garlador instance;
    /**
     * Holds a link that handleDeepLink received while no instance existed. start replays it and
     * then clears it. A later pre-start link overwrites an earlier one, so only the last is kept.
     */
    private static Uri pendingDeepLink;
    /**
     * Set by resetIdentity and read only in the constructor, which resets the IdentityManager and
     * clears the flag. The reset therefore affects only an instance constructed after the call,
     * and start never builds a second one.
     */
    private static boolean resetIdentityPending;
    private final ApiClient apiClient;
    final Context applicationContext;
    final RecordingManager recordingManager;
    final SharingManager sharingManager;
    final EventQueue eventQueue;
    /**
     * Base for recognizing this app's deep links in handleDeepLink, and passed to every share
     * call. It comes from the config when one is set, otherwise it is built from the API key's app
     * id.
     */
    @NonNull
    final Uri baseUri;
    private final CaptureController captureController;
    private final ReferralCodeHolder referralCodeHolder;
    private final SessionTracker sessionTracker;
    private final Object lock = new Object();
    final EventTracker eventTracker;
    /**
     * Referral code of the most recently handled deep link, assigned in handleDeepLink before the
     * session starts and the click event is reported.
     */
    ReferralCode referralCode;
    
    Garlador(@NonNull final Context context, @NonNull final String key, @NonNull final GarladorConfig garladorConfig) {
        // Logging is configured first, so failures later in construction are logged under the host
        // package name.
        GarladorLog.setPackageName(context.getPackageName());
        GarladorLog.initialize();
        // The key is parsed before anything else, because its app id is needed below to build the
        // default base Uri.
        final ApiKey apiKey = ApiKey.parse(key);
        // Only the application context is kept, so an Activity passed to start is not retained by
        // the long-lived instance.
        this.applicationContext = context.getApplicationContext();
        final ServiceLocator serviceLocator = ServiceLocator.init(this.applicationContext);
        final SharedPreferences preferences = serviceLocator.getPreferences();
        this.referralCodeHolder = serviceLocator.getReferralCodeHolder();
        final IdentityManager identityManager = new IdentityManager(context);
        // Applies a resetIdentity call made before construction; clearing the flag keeps the reset
        // from running twice.
        if (Garlador.resetIdentityPending) {
            identityManager.reset();
            Garlador.resetIdentityPending = false;
        }
        final Uri configuredBaseUri = garladorConfig.getBaseUri();
        if (configuredBaseUri != null) {
            this.baseUri = configuredBaseUri;
        }
        else {
            this.baseUri = HandlerThreads.buildBaseUri(apiKey.getAppId(), this.applicationContext.getResources());
        }
        // Restores the stored clock offset, defaulting to 0 when the preference has never been
        // written.
        Clock.setOffset(preferences.getLong("garlador-local-time-offset", 0L));
        final String packageName = this.applicationContext.getPackageName();
        // "NA" stays as the version when the package lookup fails, so createApiClient always
        // receives a non-null version string.
        String versionName = "NA";
        try {
            versionName = this.applicationContext.getPackageManager().getPackageInfo(packageName, 0).versionName;
        }
        catch (PackageManager.NameNotFoundException ex) {}
        this.apiClient = serviceLocator.createApiClient(apiKey, identityManager, "https://api.sdk-backend.example", packageName, versionName, garladorConfig.getWrapperName(), garladorConfig.getWrapperVersion());
        this.eventTracker = new EventTracker(this.referralCodeHolder, preferences, garladorConfig.getEventListener());
        // The event tracker is told when the API client has sent events, and the client also
        // becomes the sink for debug data.
        this.apiClient.setEventsSentListener(this.eventTracker);
        GarladorLog.setDebugDataSink(this.apiClient);
        this.eventQueue = serviceLocator.getEventQueue();
        serviceLocator.prepare();
        this.recordingManager = serviceLocator.getRecordingManager();
        this.sharingManager = serviceLocator.getSharingManager();
        // The controller gets a handle back to this instance, and the API client then uses the
        // controller to schedule syncs.
        this.captureController = new CaptureController(this.applicationContext, new GarladorHandle(this));
        this.apiClient.setSyncScheduler(this.captureController);
        sessionTracker = serviceLocator.createSessionTracker(applicationContext, baseUri);
        GarladorLifecycleCallbacks garladorLifecycleCallbacks = new GarladorLifecycleCallbacks(sessionTracker);
        ((Application)this.applicationContext).registerActivityLifecycleCallbacks(garladorLifecycleCallbacks);
        // When start is called from an Activity, that activity is already running before the
        // callbacks exist. Its create, start and resume are replayed by hand, with a null saved
        // state, so the session tracker sees it.
        if (context instanceof Activity) {
            final Activity activity = (Activity)context;
            garladorLifecycleCallbacks.onActivityCreated(activity, null);
            garladorLifecycleCallbacks.onActivityStarted(activity);
            garladorLifecycleCallbacks.onActivityResumed(activity);
        }
        // The user agent for event payloads is set only when the host version can be read;
        // otherwise the existing value is left unchanged.
        final String hostVersion = this.getHostVersion(context);
        if (hostVersion != null) {
            EventPayload.setUserAgent(hostVersion);
        }
        // The share-selection receiver is registered only on API 22 and later, so below that level
        // no selection broadcasts reach SharingManager.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            this.applicationContext.registerReceiver(new ShareSelectedReceiver(this.sharingManager), new IntentFilter("co.garlador.garlador.IntentSelectedReceiver.ACTION_SHARE_SELECTED"));
        }
        // The listener registry gets the same event listener as the event tracker;
        // setShareListener can later replace it.
        serviceLocator.getListenerRegistry().setListener(garladorConfig.getEventListener());
    }
    
    /**
     * Runs outside the class lock, after the instance is published, so the handlers given this
     * instance can already reach it through getInstance. It also deletes any recording left under
     * the fixed screenshot id.
     */
    private void setUpAfterStart() {
        this.captureController.start();
        this.apiClient.setReferralListener(new DeepLinkHandler(this));
        this.sharingManager.setDeferredInitTask(new DeferredInitTask(this));
        this.recordingManager.deleteRecording("co.garlador.garlador.ScreenshotRecordingId");
    }
    
    @Nullable
    private String getHostVersion(@NonNull final Context context) {
        final PackageManager packageManager = context.getPackageManager();
        try {
            return packageManager.getPackageInfo(context.getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException ex) {
            Log.w("Garlador", "Could not retrieve host application version: %s", ex);
            return null;
        }
    }
    
    @Keep
    @Nullable
    public static Garlador start(@NonNull final Context context, @NonNull final String key) {
        // Starts with a default GarladorConfig.
        return start(context, key, new GarladorConfig());
    }
    
    @Deprecated
    @Keep
    @Nullable
    public static Garlador start(@NonNull final Context context, @NonNull final String key, @Nullable final OnEventsReceivedListener onEventsReceivedListener) {
        return start(context, key, onEventsReceivedListener, null, null);
    }
    
    @Deprecated
    @Keep
    @Nullable
    public static Garlador start(@NonNull final Context context, @NonNull final String key, @Nullable final OnEventsReceivedListener onEventsReceivedListener, @Nullable final String wrapperName, @Nullable final String wrapperVersion) {
        final GarladorConfig garladorConfig = new GarladorConfig();
        if (wrapperName != null && wrapperVersion != null) {
            garladorConfig.wrapper(wrapperName, wrapperVersion);
        }
        if (onEventsReceivedListener != null) {
            EventTracker.usesLegacyEventListener = true;
            garladorConfig.eventListener(new EventListenerAdapter(onEventsReceivedListener));
        }
        return start(context, key, garladorConfig);
    }
    
    @Keep
    @Nullable
    public static Garlador start(@NonNull final Context context, @NonNull final String key, @Nullable final GarladorConfig garladorConfig) {
        final long nanoTime = System.nanoTime();
        try {
            boolean created = false;
            // created is true only for the thread that created the instance, so setUpAfterStart runs
            // exactly once.
            if (Garlador.instance == null) {
                synchronized (Garlador.class) {
                    if (Garlador.instance == null) {
                        // A null config is replaced with a default one, so the constructor never
                        // receives null.
                        Garlador.instance = new Garlador(context, key, (garladorConfig == null) ? new GarladorConfig() : garladorConfig);
                        created = true;
                    }
                }
                if (created) {
                    Garlador.instance.setUpAfterStart();
                }
            }
            // Reached only when no exception occurred, so the instance exists and handleDeepLink
            // will parse the link rather than store it again.
            if (Garlador.pendingDeepLink != null) {
                handleDeepLink(Garlador.pendingDeepLink);
                Garlador.pendingDeepLink = null;
            }
            GarladorLog.logTiming("start", nanoTime);
        }
        catch (RuntimeException ex) {
            GarladorLog.logException(ex);
        }
        return Garlador.instance;
    }
    
    @Keep
    public static boolean handleDeepLink(@Nullable final Uri uri) {
        final long nanoTime = System.nanoTime();
        if (uri != null) {
            try {
                final Garlador garlador = getInstance();
                if (garlador != null) {
                    final ParsedLink parsedLink = HandlerThreads.parseLink(garlador.baseUri, uri);
                    if (parsedLink == null) {
                        Log.d("Garlador", String.format(Locale.ENGLISH, "Ignoring apparently non-Garlador Uri: %s", uri.toString()));
                        return false;
                    }
                    // A successful parse stores the referral code, starts a session for the raw
                    // Uri, and reports a LinkClickedEvent built from the parsed url.
                    final ReferralCode code = garlador.referralCodeHolder.parseReferralCode(parsedLink.referralCode);
                    final LinkClickedEvent linkClickedEvent = new LinkClickedEvent(Uri.parse(parsedLink.url), code);
                    garlador.referralCode = code;
                    garlador.sessionTracker.startSession(uri, true);
                    garlador.eventTracker.onLinkClicked(linkClickedEvent);
                    GarladorLog.logTiming("handleDeepLink", nanoTime);
                    return true;
                }
                else {
                    // Not synchronized: a link saved here while another thread is inside start may
                    // be replayed or left unreplayed, depending on timing.
                    Garlador.pendingDeepLink = uri;
                    GarladorLog.debug("Saving pre-start() url for later");
                }
            }
            catch (RuntimeException ex) {
                GarladorLog.logException(ex);
            }
        }
        return false;
    }
    
    @Keep
    public void startRecording(@Nullable final View view) {
        this.startRecording(view, null);
    }
    
    @Keep
    public void startRecording(@Nullable final View view, @Nullable final RecordingConfig recordingConfig) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            GarladorLog.warn("Recording and encoding require at least API 18");
            return;
        }
        final long nanoTime = System.nanoTime();
        try {
            this.recordingManager.startRecording(view, recordingConfig);
            GarladorLog.logTiming("startRecording", nanoTime);
        }
        catch (RuntimeException ex) {
            GarladorLog.logException(ex);
        }
    }
    
    @Keep
    public void stopRecording() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            GarladorLog.warn("Recording and encoding require at least API 18");
            return;
        }
        final long nanoTime = System.nanoTime();
        try {
            // Queues the finish rather than finishing synchronously. On API 26 and later the
            // sharing manager is also asked to refresh if its data is stale.
            this.recordingManager.queueFinishRecording();
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                this.sharingManager.refreshIfStale();
            }
            GarladorLog.logTiming("stopRecording", nanoTime);
        }
        catch (RuntimeException ex) {
            GarladorLog.logException(ex);
        }
    }
    
    @Keep
    public void registerScoreChange() {
        this.registerScoreChange(1);
    }
    
    @Keep
    public void registerScoreChange(final int score) {
        final long nanoTime = System.nanoTime();
        this.recordingManager.registerScoreChange(score);
        GarladorLog.logTiming("registerScoreChange", nanoTime);
    }
    
    @Keep
    @Nullable
    public GifImageView renderPreviewOfGif() {
        return this.renderPreviewOfGif("");
    }
    
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Keep
    @Nullable
    public GifImageView renderPreviewOfGif(@Nullable final String recordingId) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            GarladorLog.warn("Recording and encoding require at least API 18");
            return null;
        }
        // Stops and saves the current recording before building the preview.
        this.pauseRecording();
        final long nanoTime = System.nanoTime();
        try {
            final PreviewData previewDataForRecording = this.getPreviewDataForRecording(recordingId);
            if (previewDataForRecording == null) {
                return null;
            }
            final GifImageView gifImageView = new GifImageView(this.applicationContext, previewDataForRecording);
            GarladorLog.logTiming("renderPreviewOfGif", nanoTime);
            return gifImageView;
        }
        catch (RuntimeException ex) {
            GarladorLog.logException(ex);
            return null;
        }
    }
    
    @Keep
    public int getNumberOfFrames(@Nullable final String recordingId) {
        final long nanoTime = System.nanoTime();
        try {
            return this.recordingManager.getNumberOfFrames(recordingId);
        }
        catch (RuntimeException ex) {
            GarladorLog.logException(ex);
            return 0;
        }
        finally {
            GarladorLog.logTiming("getNumberOfFrames", nanoTime);
        }
    }
    
    @Keep
    public int getRecordingScore(@Nullable final String recordingId) {
        final long nanoTime = System.nanoTime();
        try {
            final Recording recording = this.recordingManager.getRecording(recordingId);
            if (recording == null) {
                GarladorLog.warn("No recording");
                return -1;
            }
            return recording.getRecordingScore();
        }
        catch (RuntimeException ex) {
            GarladorLog.logException(ex);
            return -1;
        }
        finally {
            GarladorLog.logTiming("getRecordingScore", nanoTime);
        }
    }
    
    @Keep
    public int getFrameRate(@Nullable final String recordingId) {
        final long nanoTime = System.nanoTime();
        try {
            return this.recordingManager.getCurrentFrameRate(recordingId);
        }
        catch (RuntimeException ex) {
            GarladorLog.logException(ex);
            return 10;
        }
        finally {
            GarladorLog.logTiming("getFrameRate", nanoTime);
        }
    }
    
    @Keep
    @Nullable
    public PreviewData getPreviewDataForRecording(@Nullable final String recordingId) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            GarladorLog.warn("Recording and encoding require at least API 18");
            return null;
        }
        GarladorLog.beginSection("preview");
        try {
            return this.recordingManager.getPreviewData(recordingId);
        }
        catch (RuntimeException ex) {
            GarladorLog.logException(ex);
            return null;
        }
        finally {
            GarladorLog.endSection();
        }
    }
    
    @Keep
    public void setDefaultRecordingConfig(@Nullable final RecordingConfig recordingConfig) {
        this.recordingManager.setDefaultConfig(recordingConfig);
    }
    
    @Keep
    @NonNull
    public RecordingConfig getDefaultRecordingConfig() {
        return this.recordingManager.getDefaultConfig();
    }
    
    @Keep
    public void setDefaultShareConfig(@Nullable final ShareConfig shareConfig) {
        this.sharingManager.setShareConfig(shareConfig);
    }
    
    @Keep
    @NonNull
    public ShareConfig getDefaultShareConfig() {
        return this.sharingManager.getShareConfig();
    }
    
    @Keep
    public void setKeepCompletedRecordings(final boolean keepCompletedRecordings) {
        this.recordingManager.setKeepCompletedRecordings(keepCompletedRecordings);
    }
    
    @Keep
    public void captureFrame(@Nullable final View view) {
        this.captureFrame(view, null, false);
    }
    
    @Keep
    public void captureFrame(@Nullable final View view, @Nullable final RecordingConfig recordingConfig) {
        this.captureFrame(view, recordingConfig, false);
    }
    
    @Keep
    public void captureFrame(@Nullable final View view, @Nullable final RecordingConfig recordingConfig, final boolean forceFrame) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            GarladorLog.warn("Recording and encoding require at least API 18");
            return;
        }
        final long nanoTime = System.nanoTime();
        try {
            this.recordingManager.captureFrameWithConfig(view, recordingConfig, forceFrame);
            GarladorLog.logTiming("captureFrame", nanoTime);
        }
        catch (RuntimeException ex) {
            GarladorLog.logException(ex);
        }
    }
    
    @Keep
    public void pauseRecording() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            GarladorLog.warn("Recording and encoding require at least API 18");
            return;
        }
        final long nanoTime = System.nanoTime();
        try {
            this.recordingManager.queueStopRecording();
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                this.sharingManager.refreshIfStale();
            }
            GarladorLog.logTiming("pauseRecording", nanoTime);
        }
        catch (RuntimeException ex) {
            GarladorLog.logException(ex);
        }
    }
    
    @Keep
    public void deleteRecording(@Nullable final String recordingId) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            GarladorLog.warn("Recording and encoding require at least API 18");
            return;
        }
        final long nanoTime = System.nanoTime();
        try {
            this.recordingManager.deleteRecording(recordingId);
            GarladorLog.logTiming("deleteRecording", nanoTime);
        }
        catch (RuntimeException ex) {
            GarladorLog.logException(ex);
        }
    }
    
    @Keep
    public void setGifColorTable(@NonNull final GifColorTable gifColorTable) {
        // Writes a static default on GifEncoder, so the table applies across the process, not only
        // to this instance.
        GifEncoder.defaultColorTable = gifColorTable;
    }
    
    @Keep
    public void share(@NonNull final Activity activity) {
        this.shareInternal(activity, null, null);
    }
    
    @Keep
    public void share(@NonNull final Activity activity, @Nullable final ShareConfig shareConfig) {
        this.shareInternal(activity, shareConfig, null);
    }
    
    /**
     * Queues a stop of the active recording, then hands the activity, config, baseUri and optional
     * bundle to SharingManager. The fourth argument is always null here.
     */
    void shareInternal(@NonNull final Activity activity, @Nullable final ShareConfig shareConfig, @Nullable final Bundle bundle) {
        GarladorLog.beginSection("share");
        try {
            this.recordingManager.queueStopRecording();
            this.sharingManager.startShare(activity, shareConfig, this.baseUri, null, bundle);
        }
        catch (RuntimeException ex) {
            GarladorLog.logException(ex);
        }
        finally {
            GarladorLog.endSection();
        }
    }
    
    @Keep
    public void shareScreenshot(@NonNull final Activity activity, @Nullable final View view) {
        this.shareScreenshot(activity, view, null, null);
    }
    
    @Keep
    public void shareScreenshot(@NonNull final Activity activity, @Nullable final View view, @Nullable final RecordingConfig recordingConfig, @Nullable final ShareConfig shareConfig) {
        GarladorLog.beginSection("share-screenshot");
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                this.recordingManager.captureScreenshot(new ShareScreenshotTask(this, System.nanoTime(), recordingConfig, view, shareConfig, activity));
            }
            else {
                this.share(activity, shareConfig);
            }
        }
        catch (RuntimeException ex) {
            GarladorLog.logException(ex);
        }
        finally {
            GarladorLog.endSection();
        }
    }
    
    @Deprecated
    @Keep
    public void shareToMessenger(@NonNull final Activity activity) {
        this.shareToMessenger(activity, null);
    }
    
    @Deprecated
    @Keep
    public void shareToTwitter(@NonNull final Activity activity) {
        this.shareToTwitter(activity, null);
    }
    
    @Keep
    public void shareToMessages(@NonNull final Activity activity) {
        this.shareToMessages(activity, null);
    }
    
    @Keep
    public void shareToMail(@NonNull final Activity activity) {
        this.shareToMail(activity, null);
    }
    
    @Deprecated
    @Keep
    public void shareToMessenger(@NonNull final Activity activity, @Nullable final ShareConfig shareConfig) {
        GarladorLog.beginSection("share");
        try {
            this.recordingManager.queueStopRecording();
            this.sharingManager.shareToMessenger(activity, shareConfig, this.baseUri);
        }
        catch (RuntimeException ex) {
            GarladorLog.logException(ex);
        }
        finally {
            GarladorLog.endSection();
        }
    }
    
    @Deprecated
    @Keep
    public void shareToTwitter(@NonNull final Activity activity, @Nullable final ShareConfig shareConfig) {
        GarladorLog.beginSection("share");
        try {
            this.recordingManager.queueStopRecording();
            this.sharingManager.shareToTwitter(activity, shareConfig, this.baseUri);
        }
        catch (RuntimeException ex) {
            GarladorLog.logException(ex);
        }
        finally {
            GarladorLog.endSection();
        }
    }
    
    @Keep
    public void shareToMessages(@NonNull final Activity activity, @Nullable final ShareConfig shareConfig) {
        GarladorLog.beginSection("share");
        try {
            this.recordingManager.queueStopRecording();
            this.sharingManager.shareToMessages(activity, shareConfig, this.baseUri);
        }
        catch (RuntimeException ex) {
            GarladorLog.logException(ex);
        }
        finally {
            GarladorLog.endSection();
        }
    }
    
    @Keep
    public void shareToMail(@NonNull final Activity activity, @Nullable final ShareConfig shareConfig) {
        GarladorLog.beginSection("share");
        try {
            this.recordingManager.queueStopRecording();
            this.sharingManager.shareToEmail(activity, shareConfig, this.baseUri);
        }
        catch (RuntimeException ex) {
            GarladorLog.logException(ex);
        }
        finally {
            GarladorLog.endSection();
        }
    }
    
    @Keep
    @NonNull
    public List<Share> getShares(@Nullable final ShareCallback shareCallback) {
        return this.getShares(shareCallback, null);
    }
    
    @Keep
    @NonNull
    public List<Share> getShares(@Nullable final ShareCallback shareCallback, @Nullable final ShareFilter shareFilter) {
        final long nanoTime = System.nanoTime();
        try {
            if (shareCallback != null) {
                ShareCallback.handler.set(HandlerThreads.createHandler("ShareCallback"));
            }
            final List<Share> shares = this.sharingManager.getShares(shareCallback, shareFilter);
            GarladorLog.logTiming("getShares", nanoTime);
            return shares;
        }
        catch (RuntimeException ex) {
            GarladorLog.logException(ex);
            return Collections.emptyList();
        }
    }
    
    @Keep
    public void deleteShares(@NonNull final ShareFilter shareFilter) {
        final long nanoTime = System.nanoTime();
        try {
            this.sharingManager.removeShares(shareFilter);
            GarladorLog.logTiming("deleteShares", nanoTime);
        }
        catch (RuntimeException ex) {
            GarladorLog.logException(ex);
        }
    }
    
    @Deprecated
    @Keep
    public void setShareListener(@Nullable final ShareListener shareListener) {
        if (shareListener == null) {
            ServiceLocator.getInstance().getListenerRegistry().setListener(null);
        }
        else {
            ServiceLocator.getInstance().getListenerRegistry().setListener(new ShareListenerAdapter(this, shareListener));
        }
    }
    
    @Keep
    public static void resetIdentity() {
        Garlador.resetIdentityPending = true;
    }
    
    @NonNull
    Context getContext() {
        return this.applicationContext;
    }
    
    @Keep
    public void setCaptureMethod(@NonNull final CaptureMethod captureMethod) {
        this.setCaptureMethod(captureMethod, 0.0);
    }
    
    @Keep
    public void setCaptureMethod(@NonNull final CaptureMethod captureMethod, final double captureScale) {
        final long nanoTime = System.nanoTime();
        try {
            RecordingManager.setScreenCaptureMethod(captureMethod, captureScale);
            GarladorLog.logTiming("setCaptureMethod", nanoTime);
        }
        catch (RuntimeException ex) {
            GarladorLog.logException(ex);
        }
    }
    
    @Keep
    @Nullable
    public static Garlador getInstance() {
        return Garlador.instance;
    }
    
    @Keep
    public void setOnUserIdReceivedListener(@NonNull final OnUserIdReceivedListener onUserIdReceivedListener) {
        this.eventTracker.setOnUserIdReceivedListener(onUserIdReceivedListener);
    }
    
    @Keep
    public static void setDebug(final boolean debug) {
        GarladorLog.setDebug(debug);
    }
    
    @Keep
    public static void submitDebugData(@Nullable final String message) {
        GarladorLog.submitDebugData(message);
    }
    
    @Keep
    public static void initRenderThread() {
        JNI.initRenderThread();
    }
    
    @Keep
    public static void notifyRenderComplete() {
        JNI.completeRender();
    }

    @Keep
    public enum CaptureMethod
    {
        VIEW, 
        OPENGLES2, 
        OPENGLES3;
    }

    @Keep
    @Deprecated
    public interface OnEventsReceivedListener extends EventCallback
    {
        void onEventsReceived(@NonNull final List<Event> events);
    }

    @Keep
    public interface OnUserIdReceivedListener extends EventCallback
    {
        void onUserIdReceived(@NonNull final String userId);
    }

    @Keep
    public interface ShareCallback extends EventCallback
    {
        void shares(@NonNull final List<Share> shares);
    }

    @Keep
    public interface ShareFilter
    {
        boolean accept(@NonNull final Share share);
    }

    @Keep
    @Deprecated
    public interface ShareListener extends EventCallback
    {
        void didPossiblyCompleteShare();

        void didCompleteShare();

        void didDismissShare();
    }
}
