/*
 * Runs the share flow and keeps its local state. startShare admits one share at a time through a
 * class-wide flag with a timeout, then posts a ShareStartTask to a dedicated handler thread.
 * buildShareIntent makes a Share with a fresh referral code, encodes or falls back to an image,
 * uploads and saves the share, then builds a chooser from targeted LabeledIntents ranked by
 * behavior maps. Shares are stored as a JSON string set in SharedPreferences and rewritten whole
 * on each change. As a listener of the api client, it marks shares uploaded, moves media from
 * failed uploads aside for retryMediaUploads, and swaps in server behavior maps under a lock.
 */
package co.garlador.garlador;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CyclicBarrier;

class SharingManager implements ShareListener, UploadListener, ShareUpdateListener, ShareBehaviorsListener {

    /**
     * Value of Clock.now() at the last target refresh, used by refreshIfStale; it starts at zero.
     */
    private long lastRefresh = 0;

    private final Context context;

    final ApiClient apiClient;
    final ReferralCodeHolder referralCodeHolder;
    final IdProvider idProvider;
    final EventQueue eventQueue;

    private final RecordingManager recordingManager;
    private final SharedPreferences prefs;
    private final Gson gson;

    /**
     * Supplies the ranked share targets, and is told which targets get picked through
     * incrementFrecency.
     */
    CachedActivityManager shareTargets;

    /**
     * Runs on a thread named "ShareThread"; share starts, deferred init and the periodic refresher
     * all run here, in posting order.
     */
    final Handler handler;

    // Behaviors received from the server; null when none were received.
    private @Nullable Map<String, Integer> linkImage;
    private @Nullable Map<String, Integer> linkGif;
    private @Nullable Map<String, Integer> mediaGif;
    private @Nullable Map<String, Integer> mediaImage;
    /**
     * Guards the four behavior maps so that getBehaviors never sees a mix of old and new maps from
     * onShareBehaviors.
     */
    private final Object behaviorsLock = new Object();

    /**
     * Base config that each startShare merges its own config over; setShareConfig replaces null
     * with a default, so it is never null.
     */
    private volatile ShareConfig shareConfig = new ShareConfig();

    /**
     * onShareChannelSelected stores the ShareTarget key of the chosen channel here.
     */
    private String currentShareId;

    /**
     * Run once, by ShareActivity, when the current share ends.
     */
    @Nullable Runnable shareCallback;

    /**
     * Guarded by the SharingManager.class lock. A start is refused while the flag is set and less
     * than 2000 ms have passed: a share at 10000 ms blocks one at 11500 ms, but one at 12100 ms
     * proceeds even if the flag was never cleared.
     */
    private static boolean shareInProgress;
    private static long lastShareStartTime;
    private static long shareTimeoutMillis = 2000;

    /**
     * Substrings tested with contains against package names, so "gm" matches any package name
     * containing it. The array identity is also compared in buildTargetedIntents to log the
     * channel.
     */
    private static final String[] messengerPackages = { "facebook.orca", "facebook.mlite" };
    private static final String[] emailPackages = { "email", "mail", "gm", "outlook", "k9" };
    private static final String[] messagingPackages = { "messaging", "mms", "sms", "conversations" };
    private static final String[] twitterPackages = { "twitter" };

    /**
     * Registers this object as the api client's share update, upload and behavior listener, so
     * server callbacks land in the methods below.
     */
    public SharingManager(Context context) {
        this.context = context;
        final ServiceLocator serviceLocator = ServiceLocator.getInstance();
        this.gson = serviceLocator.getGson();
        this.referralCodeHolder = serviceLocator.getReferralCodeHolder();
        this.recordingManager = serviceLocator.getRecordingManager();
        this.apiClient = serviceLocator.getApiClient();
        this.idProvider = serviceLocator.getIdProvider();
        this.apiClient.setShareUpdateListener(this);
        this.apiClient.setUploadListener(this);
        this.eventQueue = serviceLocator.getEventQueue();
        this.prefs = ServiceLocator.getInstance().getPreferences();
        this.handler = HandlerThreads.createHandler("ShareThread");
        this.shareTargets = serviceLocator.getShareTargets();
        this.apiClient.setBehaviorListener(this);

        // The first refresh runs 2000 ms after construction on the share thread.
        this.handler.postDelayed(new SharingManagerRefresher(this), 2000);
    }

    void setShareConfig(@Nullable ShareConfig shareConfig) {
        if (shareConfig == null) {
            this.shareConfig = new ShareConfig();
        } else {
            this.shareConfig = shareConfig;
        }
    }

    @NonNull ShareConfig getShareConfig() {
        return this.shareConfig;
    }

    @Nullable String getCurrentShareId() {
        return currentShareId;
    }

    void setCurrentShareId(@Nullable String currentShareId) {
        this.currentShareId = currentShareId;
    }

    void postToShareThread(Runnable command) {
        handler.post(command);
    }

    void setShareCallback(@Nullable Runnable shareCallback) {
        this.shareCallback = shareCallback;
    }

    void setDeferredInitTask(@NonNull DeferredInitTask deferredInitTask) {
        // Finishing the initialization runs on the share thread, off the caller's thread.
        postToShareThread(deferredInitTask);
    }

    /**
     * Called on the caller's thread. Only the in-progress check, the timing and the config merge
     * happen here; intent building is posted to the share thread.
     */
    public void startShare(
            @NonNull final Activity activity,
            @Nullable ShareConfig shareConfig,
            @NonNull Uri baseUrl,
            @Nullable String[] packages,
            @Nullable Bundle extras) {
        // Check and set happen under one lock, so two concurrent callers cannot both pass.
        synchronized (SharingManager.class) {
            final long now = SystemClock.elapsedRealtime();
            if (shareInProgress && now - lastShareStartTime < shareTimeoutMillis) {
                GarladorLog.error("Share already in progress, aborting");
                return;
            }
            shareInProgress = true;
            lastShareStartTime = now;
        }
        final long startTime = System.nanoTime();
        // The same nanoTime start is stored statically for ShareActivity and passed to the task.
        ShareActivity.startTimeNanos = startTime;
        final ImmutableShareConfig config = this.shareConfig.merge(shareConfig);
        GarladorLog.debug("strategy", config.getStrategy());
        GarladorLog.debug("baseUrl", baseUrl.getHost() + baseUrl.getPath());
        Locale locale = Locale.getDefault();
        GarladorLog.debug("locale_country", locale.getCountry());
        GarladorLog.debug("locale_language", locale.getLanguage());
        // Locale.getScript only exists from API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            GarladorLog.debug("locale_script", locale.getScript());
        }
        postToShareThread(new ShareStartTask(this, startTime, config, baseUrl, packages, extras, activity));
    }

    /**
     * Lets the next startShare run at once instead of waiting out the 2000 ms timeout.
     */
    static void clearShareInProgress() {
        synchronized (SharingManager.class) {
            shareInProgress = false;
        }
    }

    /**
     * Called from the share task. It creates and persists a share, produces its media or a
     * fallback image, and returns an intent for ShareActivity that wraps the chooser.
     */
    @NonNull Intent buildShareIntent(
        @NonNull ImmutableShareConfig shareConfig,
        @NonNull Uri baseUrl,
        @Nullable String[] packages,
        @Nullable Bundle extras) {

        // Each share gets a newly generated referral code.
        final ReferralCode referralCode = this.referralCodeHolder.generateReferralCode();
        final Share share = shareConfig.createShare(referralCode);
        share.setUri(baseUrl);

        final RecordingConfig recordingConfig = new RecordingConfig()
                .id(shareConfig.getRecordingId());

        final Recording recording = this.recordingManager.getOrCreateRecording(recordingConfig);

        String mediaId = recording.getMediaId();
        if (mediaId == null) {
            recording.setMediaId(null);
        }
        // The share takes whatever media id the recording holds after the check above.
        share.setMediaId(recording.getMediaId());

        final Uri shareUri = getShareUri(baseUrl, share);

        final File fallbackImageFile;

        // Logs whether the share URL differs from "/".
        GarladorLog.debug("hasUrl", !Uri.parse("/").equals(share.getUrl()));

        GarladorLog.debug("media", "no-source");
        if (recording.hasMedia()) {
            // A single-encoder recording uses the default encoder. Otherwise every device encoder
            // runs, and when there are two or more they share a CyclicBarrier with one party per
            // encoder; with one encoder the barrier is null.
            if (recording.isSingleEncoder()) {
                encodeWith(MediaEncoder.getDefault(), recording, shareConfig, share, null);
            } else {
                List<MediaEncoder> encoders = MediaEncoder.forDevice(this.context);
                CyclicBarrier encoderBarrier =
                        encoders.size() > 1 ?
                                new CyclicBarrier(encoders.size()) :
                                null;
                for (MediaEncoder encoder : encoders) {
                    encodeWith(encoder, recording, shareConfig, share, encoderBarrier);
                }
            }
            // With media present no fallback image is used, so pickShareUri never takes its
            // fallback branch for such recordings.
            fallbackImageFile = null;
            GarladorLog.debug("media", "encode");
        } else {
            share.clearMedia();
            // A non-zero resource id wins over an asset path; with neither, the share carries no
            // image.
            if (shareConfig.getFallbackImage() != 0) {
                fallbackImageFile = HandlerThreads.fileFromResource(
                        this.context, shareConfig.getFallbackImage());
                GarladorLog.debug("fallback", "bitmap");
            } else if (shareConfig.getFallbackImageAsset() != null) {
                fallbackImageFile = HandlerThreads.fileFromAsset(
                        this.context, shareConfig.getFallbackImageAsset());
                GarladorLog.debug("fallback", "path");
            } else {
                fallbackImageFile = null;
            }
        }

        // The share is uploaded and then saved locally, so sendPendingShares can send it again
        // later if it is not marked uploaded.
        apiClient.uploadShare(share);
        saveShare(share);
        final String url = shareUri.toString();
        final Intent intent = createChooserIntent(recording,
                joinText(shareConfig.getMessage(), url),
                joinHtml(shareConfig.getMessage(), url),
                share.getId(), shareConfig, fallbackImageFile, packages, extras);

        // ShareActivity receives the chooser intent and the share id as extras.
        final Intent launchIntent = new Intent(context, ShareActivity.class);
        launchIntent.putExtra("EXTRA_SHARE_INTENT", intent);
        launchIntent.putExtra("EXTRA_SHARE_ID", share.getId());
        return launchIntent;
    }

    void shareToMessenger(
            @NonNull Activity activity,
            @Nullable ShareConfig shareConfig,
            @NonNull Uri baseUrl) {
        // Limits the chooser to package names containing one of the messenger substrings; with no
        // match, buildTargetedIntents falls back to all targets.
        startShare(activity, shareConfig, baseUrl, messengerPackages, null);
    }

    void shareToTwitter(
            @NonNull Activity activity,
            @Nullable ShareConfig shareConfig,
            @NonNull Uri baseUrl) {
        startShare(activity, shareConfig, baseUrl, twitterPackages, null);
    }

    void shareToMessages(
            @NonNull Activity activity,
            @Nullable ShareConfig shareConfig,
            @NonNull Uri baseUrl) {
        startShare(activity, shareConfig, baseUrl, messagingPackages, null);
    }

    void shareToEmail(
            @NonNull Activity activity,
            @Nullable ShareConfig shareConfig,
            @NonNull Uri baseUrl) {
        startShare(activity, shareConfig, baseUrl, emailPackages, null);
    }

    /**
     * Only the host and path of baseUrl are passed to the share's URI builder.
     */
    private Uri getShareUri(@NonNull Uri baseUrl, @NonNull Share share) {
        return share.buildUri(baseUrl.getHost(), baseUrl.getPath());
    }

    /**
     * Builds the chooser from the targeted intents. With none, it builds a plain system chooser
     * that sends the fallback image, or the GIF file if there is no fallback.
     */
    private Intent createChooserIntent(@NonNull Recording recording,
        String message, String html, final String shareId, @NonNull ImmutableShareConfig shareConfig,
        @Nullable File fallbackImage, @Nullable String[] packages, @Nullable Bundle extras)
    {
        final long now = System.nanoTime();
        final List<LabeledIntent> intents = buildTargetedIntents(recording, message, html, fallbackImage, packages, extras, shareConfig.getStrategy());

        if (intents.isEmpty()) {
            GarladorLog.warn("Unable to create Garlador chooser intent (no intents found to handle media), defaulting to standard system chooser intent for GIFs only.");

            final Uri fallbackImageUri = fallbackImage != null ? getFileUri(fallbackImage) : getFileUri(ShareType.GIF.fileFor(context, recording.getRecordingId(), recording.getMediaId()));

            // No package name is given here, so fillIntent treats it as "".
            final Intent intent = fillIntent(new Intent(), fallbackImageUri, message, html, null, null);

            return Intent.createChooser(intent, shareConfig.getModalTitle());
        } else {
            LabeledIntent lastIntent = null;
            // All but the last intent become initial intents. For example, with A,B,C the array is
            // [A,B] and C is the chooser target; with one intent the array is empty.
            LabeledIntent[] initialIntents = new LabeledIntent[intents.size() - 1];

            // The last intent is the chooser's target; all others become initial intents.
            final Iterator<LabeledIntent> iterator = intents.iterator();
            int initIndex = 0;
            while (iterator.hasNext()) {
                lastIntent = iterator.next();
                if (!iterator.hasNext()) {
                    break;
                }
                initialIntents[initIndex] = lastIntent;
                initIndex++;
            }

            GarladorLog.debugCount("activityCount", intents.size());
            Intent wrapped;
            // From API 22, createChooser accepts an IntentSender that is sent when the user picks
            // a target. Here it broadcasts the share id and the target intent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                Intent intent = new Intent("co.garlador.garlador.IntentSelectedReceiver.ACTION_SHARE_SELECTED");
                intent.putExtra("EXTRA_SHARE_ID", shareId);
                intent.putExtra("co.garlador.garlador.SharingManager.ORIGINAL_INTENT", lastIntent);
                // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so each share
                // replaces the extras of the previous one.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                IntentSender sender = pendingIntent.getIntentSender();
                wrapped = Intent.createChooser(lastIntent, shareConfig.getModalTitle(), sender);
            } else {
                wrapped = Intent.createChooser(lastIntent, shareConfig.getModalTitle());
            }
            wrapped.putExtra(Intent.EXTRA_INITIAL_INTENTS, initialIntents);
            GarladorLog.debug("getChooserIntent", now);
            return wrapped;
        }
    }

    /**
     * Returns one LabeledIntent per ranked target whose package matches the filter. Each carries
     * the URI that fits the target's flags, and a message and HTML text with the share link.
     */
    private List<LabeledIntent> buildTargetedIntents(
        @NonNull Recording recording,
        @NonNull String message, @NonNull String html, @Nullable  File fallbackImage,
        @Nullable String[] packages, @Nullable Bundle extras, @NonNull SharingStrategy strategy) {

        final Map<String, Integer> behaviors =
                getBehaviors(strategy, recording);

        // MP4 counts only when the recording wants it and the device supports it; this choice also
        // picks the behavior map in getBehaviors.
        final boolean hasMp4 = recording.wantsMp4() && ShareType.MP4.isSupported(context);

        final List<ShareTarget> activities =
                shareTargets.getActivities(hasMp4, behaviors);

        final List<LabeledIntent> intents =
                new ArrayList<LabeledIntent>(activities.size());

        final String recordingId = recording.getRecordingId();
        final String mediaId = recording.getMediaId();

        final Uri imageUri = getFileUri(ShareType.PNG.fileFor(context, recordingId, mediaId));
        final Uri gifUri = getFileUri(ShareType.GIF.fileFor(context, recordingId, mediaId));
        final Uri videoUri;

        // The video URI depends only on device support, not on whether the recording wants MP4.
        if (ShareType.MP4.isSupported(context)) {
            videoUri = getFileUri(ShareType.MP4.fileFor(context, recordingId, mediaId));
        } else {
            videoUri = null;
        }

        final Uri fallbackImageUri = getFileUri(fallbackImage);

        for (ShareTarget targetedActivity : activities) {
            final String packageName = targetedActivity.getPackageName();

            if (!matchesAny(packages, packageName)) continue;

            final int flags = targetedActivity.getFlags();
            // Chooses the stream per target; a null result makes the intent text only.
            final Uri shareUri = pickShareUri(
                    flags,
                    fallbackImageUri,
                    recording,
                    imageUri,
                    gifUri,
                    videoUri);

            final Intent intent = fillIntent(
                    new Intent(), shareUri, message, html, extras, packageName);
            intent.setComponent(
                new ComponentName(packageName, targetedActivity.getClassName()));

            // Bit 1 of the target flags asks for a new task.
            if ((flags & 1) != 0) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            intents.add(new LabeledIntent(
                intent, packageName, targetedActivity.getLabel(), targetedActivity.getIcon()));
        }

        // A package filter that matches nothing triggers one retry with null packages, which
        // matches every target, so the recursion is at most one level deep.
        if (packages != null) {
            if (intents.isEmpty()) {
                GarladorLog.warn("Unable to get targeted intents, defaulting to regular share");
                return buildTargetedIntents(recording, message, html,
                        fallbackImage, null, extras, strategy);
            } else if (packages == emailPackages) {
                GarladorLog.debug("targetChannel", "mail");
            } else if (packages == messagingPackages) {
                GarladorLog.debug("targetChannel", "messages");
            } else if (packages == messengerPackages) {
                GarladorLog.debug("targetChannel", "messenger");
            } else if (packages == twitterPackages) {
                GarladorLog.debug("targetChannel", "twitter");
            }
        }

        return intents;
    }

    /**
     * Picks the ranking map from strategy and MP4 use: LINK with MP4 gives link-gif and without
     * gives link-image, while MEDIA with MP4 gives media-gif and without gives media-image.
     */
    @NonNull private Map<String, Integer> getBehaviors(
            @NonNull SharingStrategy strategy,
            @NonNull Recording recording
    ) {
        final boolean hasMp4 = recording.wantsMp4() && ShareType.MP4.isSupported(context);

        synchronized (this.behaviorsLock) {
            if (strategy == SharingStrategy.LINK) {
                if (hasMp4) {
                    GarladorLog.debug("behavior", "link-gif");
                    return this.linkGifBehaviors();
                } else {
                    GarladorLog.debug("behavior", "link-image");
                    return this.linkImageBehaviors();
                }
            }

            if (hasMp4) {
                GarladorLog.debug("behavior", "media-gif");
                return this.mediaGifBehaviors();
            }

            GarladorLog.debug("behavior", "media-image");
            return this.mediaImageBehaviors();
        }
    }

    @NonNull private Map<String, Integer> linkImageBehaviors() {
        return this.firstNonEmpty(this.linkImage, DefaultBehaviors.LINK_IMAGE);
    }

    @NonNull private Map<String, Integer> linkGifBehaviors() {
        return this.firstNonEmpty(this.linkGif, DefaultBehaviors.LINK_GIF);
    }

    @NonNull private Map<String, Integer> mediaGifBehaviors() {
        return this.firstNonEmpty(this.mediaGif, DefaultBehaviors.MEDIA_GIF);
    }

    @NonNull private Map<String, Integer> mediaImageBehaviors() {
        return this.firstNonEmpty(this.mediaImage, DefaultBehaviors.MEDIA_IMAGE);
    }

    /**
     * Server maps win unless they are null or empty, in which case the built-in defaults apply.
     */
    @NonNull private Map<String, Integer> firstNonEmpty(
            @Nullable Map<String, Integer> behaviors,
            @NonNull Map<String, Integer> defaultBehaviors) {

        if (behaviors == null || behaviors.isEmpty()) {
            return defaultBehaviors;
        }
        return behaviors;
    }

    /**
     * A null filter matches every package, an empty array matches none, and otherwise any
     * substring contained in the package name is a match.
     */
    private static boolean matchesAny(@Nullable String[] packages, @NonNull String packageName) {
        if (packages == null) {
            return true;
        }

        for (String pkg : packages) {
            if (packageName.contains(pkg)) {
                return true;
            }
        }
        return false;
    }

    // Flag bits: 2 sends text only, 4 accepts images and GIFs, 8 accepts video.
    private static Uri pickShareUri(
            int flags,
            @Nullable Uri fallbackImageUri,
            @NonNull Recording recording,
            @Nullable Uri imageUri,
            @Nullable Uri gifUri,
            @Nullable Uri videoUri) {

        final boolean hasMedia = recording.hasMedia();

        final Uri shareUri;

        // Precedence is fallback image, then text only, then PNG, GIF, video, and finally GIF. A
        // fallback image goes to any image-capable target even when bit 2 is also set.
        if (fallbackImageUri != null && ((flags & 4) != 0)) {
            shareUri = fallbackImageUri;
        } else if (!hasMedia || (flags & 2) != 0) {
            shareUri = null;

        } else if (recording.isSingleEncoder() && (flags & 4) != 0) {
            shareUri = imageUri;

        } else if (gifUri != null && (flags & 4) != 0) {
            shareUri = gifUri;

        } else if (videoUri != null && (flags & 8) != 0) {
            shareUri = videoUri;

        } else {
            shareUri = gifUri;
        }

        return shareUri;
    }

    /**
     * Hands the shared api client and the optional barrier to the encoder, together with the
     * recording, config and share.
     */
    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void encodeWith(
            @NonNull MediaEncoder encoder,
            @NonNull final Recording recording,
            @NonNull final ImmutableShareConfig shareConfig,
            @NonNull final Share share,
            @Nullable CyclicBarrier barrier)
    {
        encoder.encode(
                this.context, recording, shareConfig, share, this.apiClient, barrier);
    }

    /**
     * Returns a content URI from the app's file provider, or null for a null file. If the provider
     * is not declared, the NullPointerException is logged and null is returned, which turns that
     * target into a text-only share.
     */
    @Nullable
    Uri getFileUri(@Nullable File file) {
        if (file == null) {
            return null;
        }

        final String authority = getFileProviderAuthority();
        try {
            return GarladorFileProvider.getUriForFile(this.context, authority, file);
        } catch (NullPointerException e) {
            GarladorLog.warn(
                "Application is misconfigured, there's no file provider declared with the expected authority '%s'. If using Unity, make sure the AndroidManifest.xml is updated by clicking \"Save changes\" in the Garlador configuration.",
                authority);
            GarladorLog.error(e);
            return null;
        }
    }

    /**
     * The share URL goes on its own line after the message.
     */
    private static String joinText(String message, String url) {
        return message + "\n" + url;
    }

    private static String joinHtml(String message, String url) {
        return message + "<br /><a href=\"" + url + "\">" + url.replaceFirst("[a-z]+://", "") + "</a>";
    }

    /**
     * Fills in an ACTION_SEND intent. The MIME type comes from the content resolver, or is
     * text/plain without a URI. Read access is both flagged on the intent and granted to the named
     * package.
     */
    private Intent fillIntent(@NonNull Intent intent,
        @Nullable Uri shareUri, String text, String html, @Nullable Bundle extras, @Nullable String packageName) {
        if (packageName == null) {
            // A null package becomes "", which is then used for the grant and for the YouTube
            // check.
            packageName = "";
        }
        intent.setAction(Intent.ACTION_SEND);
        if (shareUri == null) {
            intent.setType("text/plain");
        } else {
            intent.setType(context.getContentResolver().getType(shareUri));
            intent.putExtra(Intent.EXTRA_STREAM, shareUri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.grantUriPermission(packageName, shareUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        // YouTube gets the message as its subject and a fixed tag line with the app name as its
        // text.
        if (packageName.equals("com.google.android.youtube")) {
            intent.putExtra(Intent.EXTRA_SUBJECT, text);
            intent.putExtra(Intent.EXTRA_TEXT, "gaming, mobile, android, " + HandlerThreads.getAppName(context));
        } else {
            intent.putExtra(Intent.EXTRA_TEXT, text);
        }
        intent.putExtra(Intent.EXTRA_HTML_TEXT, html);
        // Caller extras are applied last, so they replace any same-named extras set above.
        if (extras != null) {
            intent.putExtras(extras);
        }
        return intent;
    }

    private String getFileProviderAuthority() {
        // Must match the authority of the file provider declared in the manifest, or getFileUri
        // returns null.
        return context.getPackageName() + ".garlador_file_provider";
    }

    void saveShare(@Nullable Share share) {
        if (share != null) {
            upsertShare(share);
        }
    }

    /**
     * Rewrites the whole stored set: it replaces the share with the same id, or appends it if none
     * exists.
     */
    private void upsertShare(Share share) {
        List<Share> oldShares = loadShares();
        boolean exists = false;
        for (int i = 0; i < oldShares.size(); i++) {
            if(oldShares.get(i).getId().equals(share.getId())) {
                oldShares.set(i, share);
                exists = true;
                break;
            }
        }
        if (!exists) {
            oldShares.add(share);
        }
        storeShares(oldShares);
    }

    @NonNull private List<Share> loadShares() {
        // Entries that are missing, null after parsing or malformed are skipped. The result is
        // sorted by Share's natural order, because the stored set keeps no order.
        final Set<String> json = this.prefs.getStringSet("garlador-shares", Collections.<String>emptySet());
        final List<Share> shares = new ArrayList<Share>();
        for (String shareJson : json) {
            try {
                final Share share = this.gson.fromJson(shareJson, Share.class);
                if (share != null) {
                    shares.add(share);
                }
            } catch (JsonSyntaxException e) {
                GarladorLog.warn("Local share JSON was malformed, skipping it (got %s)", e);
            }
        }
        Collections.sort(shares);
        return shares;
    }

    private void storeShares(@NonNull List<Share> shares) {
        // A HashSet, so shares with identical JSON are stored once; apply writes asynchronously.
        final Set<String> json = new HashSet<String>();
        for (Share share : shares) {
            json.add(this.gson.toJson(share));
        }
        this.prefs.edit().putStringSet("garlador-shares", json).apply();
    }

    /**
     * Only shares that are uploaded and have a valid referral code reach the filter, which
     * defaults to ShareLimitFilter. Accepted shares are returned at once, and when there are any
     * they are also sent for a server update that later reaches the callback.
     */
    List<Share> getShares(@Nullable Garlador.ShareCallback callback, @Nullable Garlador.ShareFilter filter) {
        final List<Share> shares = loadShares();
        final List<Share> processed = new ArrayList<Share>();
        if (filter == null) {
            filter = new ShareLimitFilter(this);
        }
        for (Share share : shares) {
            if (!share.isUploaded() || !share.getReferralCode().isValid()) {
                continue;
            }
            try {
                if (filter.accept(share)) {
                    processed.add(share);
                }
            } catch (RuntimeException e) {
                // A runtime exception from the caller's filter is rethrown wrapped in
                // WrappedException.
                throw new WrappedException(e);
            }
        }
        if (!processed.isEmpty()) {
            deliverShares(processed, callback);
        }
        return processed;
    }

    private void deliverShares(@NonNull List<Share> shares, @Nullable Garlador.ShareCallback callback) {
        apiClient.updateShares(shares, new ShareCallbackForwarder(this, callback));
    }

    /**
     * Saves each share, then runs the callback through HandlerThreads.runOnHandler with the
     * updated list.
     */
    void processShares(@NonNull List<Share> shares, @Nullable Garlador.ShareCallback callback) {
        for (Share share : shares) {
            this.upsertShare(share);
        }
        if (callback != null) {
            HandlerThreads.runOnHandler(callback, new ShareCallbackNotifier(this, callback, shares));
        }
    }

    /**
     * Unlike getShares, this applies the filter to every stored share, uploaded or not.
     */
    void removeShares(Garlador.ShareFilter filter) {
        final List<Share> shares = loadShares();
        final List<Share> remainingShares = new ArrayList<Share>();
        for (Share share : shares) {
            // Shares accepted by the filter are removed
            if (!filter.accept(share)) {
                remainingShares.add(share);
            }
        }

        storeShares(remainingShares);
    }

    @Override
    public void onSharesUpdated(List<Share> shares) {
        // Update and create confirmations both lead to the same step: mark the shares uploaded and
        // save them.
        markSharesUploaded(shares);
    }

    @Override
    public void onUploadFailed(File mediaFile, Share share) {
        // Keeps the media from a failed upload under the share's id, where retryMediaUploads can
        // find it.
        moveMediaFile(mediaFile, share);
    }

    @Override
    public void onSharesCreated(List<Share> shares) {
        markSharesUploaded(shares);
    }

    /**
     * Rebuilds all four maps from scratch, so a strategy missing from the list reverts to its
     * defaults; if a strategy appears twice, the last entry wins.
     */
    @Override
    public void onShareBehaviors(List<ShareBehavior> behaviorList) {
        Map<String, Integer> linkImage = null;
        Map<String, Integer> linkGif = null;
        Map<String, Integer> mediaGif = null;
        Map<String, Integer> mediaImage = null;

        for (ShareBehavior behavior : behaviorList) {
            // Gson maps an unknown strategy name to null, so such entries end up here.
            if (behavior.strategy == null) {
                // If the strategy failed to deserialize then ignore this object
                GarladorLog.warn("Skipping share behaviors that failed to deserialize");
                continue;
            }
            switch (behavior.strategy) {
            case LINK_IMAGE:
                linkImage = behavior.behaviors;
                break;
            case LINK_GIF:
                linkGif = behavior.behaviors;
                break;
            case MEDIA_GIF:
                mediaGif = behavior.behaviors;
                break;
            case MEDIA_IMAGE:
                mediaImage = behavior.behaviors;
                break;
            }
        }

        // All four maps are swapped together under the lock.
        synchronized (this.behaviorsLock) {
            this.linkImage = linkImage;
            this.linkGif = linkGif;
            this.mediaGif = mediaGif;
            this.mediaImage = mediaImage;
        }
    }

    /**
     * Marks every share as uploaded, then stores them. No callback is invoked.
     */
    private void markSharesUploaded(List<Share> shares) {
        for (Share share : shares) {
            share.setUploaded(true);
        }
        processShares(shares, null);
    }

    /**
     * Moves a temporary media file into the media directory as share id plus extension, first
     * pruning existing files with that extension down to one.
     */
    void moveMediaFile(File tmp, Share share) {
        final File mediaDir = HandlerThreads.getMediaDir(this.context);
        final String extension = HandlerThreads.getExtension(tmp);

        final File[] existingMediaFilesArray = mediaDir.listFiles(new SuffixFileFilter(this, extension));

        if (existingMediaFilesArray == null) {
            GarladorLog.warn("Unable to delete existing media, none found");
        } else {
            // Delete all existing media files with this extension except the last one.
            final List<File> existingMediaFilesList = HandlerThreads.sortFiles(new ArrayList<>(Arrays.asList(existingMediaFilesArray)), true);
            while (existingMediaFilesList.size() >= 2) {
                File oldMedia = existingMediaFilesList.remove(0);
                if (!oldMedia.delete()) {
                    GarladorLog.info("Failed to delete file: %s", oldMedia.getAbsolutePath());
                }
            }
        }

        // This file name is what retryMediaUploads strips back to a share id.
        final File permanent = new File(mediaDir.getAbsolutePath() + "/" +
                share.getId() + extension);
        // If the rename fails, it is only logged and the file stays at its temporary path.
        if (!tmp.renameTo(permanent)) {
            GarladorLog.error("Unable to rename " + tmp.getPath() + " to " + permanent.getPath());
        }
    }

    /**
     * Re-uploads every file in the media directory whose name ends with a ShareType extension; the
     * first matching type in declaration order is used.
     */
    void retryMediaUploads() {
        final File[] files = HandlerThreads.getMediaDir(this.context).listFiles();
        if (files == null) {
            GarladorLog.error("Failed to get files in media retry directory");
            return;
        }
        for (File file : files) {
            ShareType type = null;
            for (ShareType potentialType : ShareType.values()) {
                if (file.getName().endsWith(potentialType.extension)) {
                    type = potentialType;
                    break;
                }
            }
            if (type == null) {
                continue;
            }

            // Removing the extension from a name of the form id plus extension gives back the
            // share id.
            final String shareId = file.getName().replace(type.extension, "");

            Share share = null;

            // Find a share with that id
            final List<Share> shares = loadShares();
            for (Share shareFromList : shares) {
                if (shareFromList.getId().equals(shareId)) {
                    share = shareFromList;
                    break;
                }
            }
            if (share == null) {
                share = new Share(null, null, new ReferralCode(null, shareId));
            }

            this.apiClient.uploadGif(this.context, type, file, share);
        }
    }

    /**
     * Sends every stored share not yet marked uploaded, including ones sent before that are still
     * awaiting confirmation.
     */
    void sendPendingShares() {
        for (Share share : loadShares()) {
            if (!share.isUploaded()) {
                this.apiClient.uploadShare(share);
            }
        }
    }

    void refreshIfStale() {
        // Refreshes at most once per 5 * 60 * 1000 = 300000 units of Clock.now(). The time is
        // recorded after refreshAll, so an exception there leaves the targets stale and the next
        // call tries again.
        if (Clock.now() - this.lastRefresh < 5 * 60 * 1000) {
            return;
        }
        this.shareTargets.refreshAll();
        this.lastRefresh = Clock.now();
    }

    @Override
    public void onShareChannelSelected(@NonNull String packageName, @NonNull String className) {
        // The current share id becomes the package-and-class key of the chosen target, which is
        // also the event's channel.
        final String channel = ShareTarget.keyOf(packageName, className);
        setCurrentShareId(channel);
        final EventPayload event = new EventPayload("share-channel-selected", idProvider.getId());
        event.eventData.channel = channel;

        final PackageManager packageManager = this.context.getPackageManager();
        PackageInfo info;
        try {
            info = packageManager.getPackageInfo(packageName, 0);
            event.eventData.appVersion = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // If we can't retrieve the app version, we will log the event without one.
        }
        eventQueue.add(event);
        // Counts this pick for the target in shareTargets.
        shareTargets.incrementFrecency(packageName, className);
    }

    @Keep
    enum InternalShareStrategy {
        @SerializedName(value = "link-gif") LINK_GIF,
        @SerializedName(value = "link-image") LINK_IMAGE,
        @SerializedName(value = "media-gif") MEDIA_GIF,
        @SerializedName(value = "media-image") MEDIA_IMAGE,
    }
}
