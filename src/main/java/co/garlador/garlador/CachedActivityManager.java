/*
 * Keeps an in-memory cache of the activities that can receive shared GIF, MP4 or text content,
 * each with type flags, a rank and a frecency score, and returns them filtered and sorted for
 * display. Package-manager queries build the cache on a background handler through a single queued
 * PackageRefresher, and a PackageChangeReceiver is registered for package add, remove and replace
 * broadcasts. Frecency scores live in a synchronized map, are saved as JSON in shared preferences
 * and are copied onto the cached activities whenever a new cache is built. Increments go through a
 * pool of two FrecencyIncrementer jobs posted to the same handler, so they run in post order with
 * refreshes.
 */
package co.garlador.garlador;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

class CachedActivityManager {

    private final Context context;
    private final Handler handler;
    private final PackageManager packageManager;
    private final Gson serializer;
    private final SharedPreferences prefs;
    /**
     * Saved frecency score per activity key; filled once by loadScores and updated by
     * incrementFrecencyNow.
     */
    private final Map<String, Long> frecencyScores;
    /**
     * Pool of the two reusable increment jobs: incrementFrecency takes one before posting it and
     * waits up to two seconds when both are out.
     */
    final ArrayBlockingQueue<FrecencyIncrementer> incrementers;
    /**
     * Holds the single PackageRefresher; while it is out of the queue, requestRefresh drops new
     * requests.
     */
    final ArrayBlockingQueue<PackageRefresher> refreshers;
    /**
     * Replaced as a whole by loadScores, rebuildCache and removePackage; volatile so a cache built
     * on the handler thread is seen by readers on other threads.
     */
    private volatile ActivityCache cache;
    private static final Type scoresType;

    private CachedActivityManager(Context context) {
        // Background handler on which refreshes and frecency increments run, in the order they are
        // posted.
        handler = HandlerThreads.createHandler("CachedActivityManager");
        frecencyScores = Collections.synchronizedMap(new HashMap<String, Long>());
        incrementers = new ArrayBlockingQueue<>(2);
        refreshers = new ArrayBlockingQueue<>(1);
        cache = new ActivityCache(new HashMap<String, ShareTarget>());
        this.context = context;
        packageManager = context.getPackageManager();
        serializer = ServiceLocator.getInstance().getGson();
        prefs = ServiceLocator.getInstance().getPreferences();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        // Package broadcasts carry a package: URI, so without this data scheme the filter would
        // match none of them.
        intentFilter.addDataScheme("package");
        context.registerReceiver(new PackageChangeReceiver(this), intentFilter);

        // Increment/refresh queues
        incrementers.add(new FrecencyIncrementer(this));
        incrementers.add(new FrecencyIncrementer(this));
        // Must be queued before create calls refreshAll, which takes this refresher from the
        // queue; with an empty queue that first refresh would be dropped.
        refreshers.add(new PackageRefresher(this));
    }

    static CachedActivityManager create(Context context) {
        CachedActivityManager manager = new CachedActivityManager(context);
        // The refresh is only posted; until it runs, the cache is the empty one built in the
        // constructor.
        manager.refreshAll();
        return manager;
    }

    void loadScores() {
        //Don't load scores twice.
        if (!frecencyScores.isEmpty()) return;
        String scoresJson = prefs.getString("PREF_GARLADOR_FRECENCY_SCORES", "");
        // Nothing saved yet: the score map stays empty and the cache keeps the frecency its
        // activities already have.
        if (scoresJson.isEmpty()) return;
        // scoresType makes Gson build a Map<String, Long>, so values come back as Long rather than
        // Double.
        Map<String, Long> scores = serializer.fromJson(scoresJson, scoresType);
        frecencyScores.putAll(scores);
        // The cache built at start-up had no scores yet.
        cache = applyScores(cache.activityMap(), frecencyScores);
    }

    void saveScores() {
        // Serializes every stored score, including keys of activities no longer cached, since this
        // class never removes entries from the map.
        String scoresJson = serializer.toJson(frecencyScores);
        // apply() writes the preferences asynchronously, so a failed write is not reported here.
        prefs.edit().putString("PREF_GARLADOR_FRECENCY_SCORES", scoresJson).apply();
    }

    /**
     * Returns the cached share activities without hidden ones unless everything is requested,
     * applying rank overrides; an override of 0 removes the activity. The result is sorted by rank,
     * then frecency.
     */
    @NonNull
    List<ShareTarget> getActivities(boolean everything, @NonNull Map<String, Integer> overrides) {
        List<ShareTarget> activities = cache.activities();
        Iterator<ShareTarget> activityIterator = activities.iterator();
        while (activityIterator.hasNext()) {
            ShareTarget current = activityIterator.next();
            // Hidden activities are dropped before overrides are looked at, so an override cannot
            // bring one back unless everything is true.
            if (!everything && isHidden(current)) {
                activityIterator.remove();
                continue;
            }
            // Example: an override of 5 for a key sets that activity's rank to 5; keys without an
            // entry keep their current rank.
            Integer boost = overrides.get(current.getKey());
            if (boost != null) {
                if (boost == 0) {
                    activityIterator.remove();
                    continue;
                }
                current.setRank(boost);
            }
        }
        Collections.sort(activities);
        return activities;
    }

    private static boolean isHidden(ShareTarget share) {
        // Hidden means getFlags() returns exactly 8, the value collectActivities passes to addFlag
        // for MP4 matches.
        return share.getFlags() == 8;
    }

    void refreshAll() {
        requestRefresh(null);
    }

    void requestRefresh(@Nullable String packageName) {
        // poll does not block: it returns null at once when the refresher is out of the queue.
        PackageRefresher refresher = refreshers.poll();
        if (refresher == null) {
            // Only one refresh runs at a time; further requests are dropped.
            GarladorLog.info("Package refresh already in progress, ignoring request");
            return;
        }
        // A null package name, as refreshAll passes, goes to the refresher unchanged.
        refresher.setPackageName(packageName);
        handler.post(refresher);
    }

    @NonNull
    Map<String, ShareTarget> collectActivities(@NonNull List<ResolveInfo> gifInfo,
                                               @NonNull List<ResolveInfo> mp4Info,
                                               @NonNull List<ResolveInfo> textInfo) {
        // Merges the three query results by activity key: an activity found by several queries
        // yields one ShareTarget that receives each query's flag, e.g. GIF and text give
        // addFlag(4) and addFlag(16).
        Map<String, ShareTarget> result = new HashMap<>();
        for (ResolveInfo resolveInfo : gifInfo) {
            addActivity(result, resolveInfo, 4);
        }
        for (ResolveInfo resolveInfo : mp4Info) {
            addActivity(result, resolveInfo, 8);
        }
        for (ResolveInfo resolveInfo : textInfo) {
            addActivity(result, resolveInfo, 16);
        }
        return result;
    }

    private void addActivity(@NonNull Map<String, ShareTarget> tally, @NonNull ResolveInfo resolveInfo, int flag) {
        // A ResolveInfo that is not for an activity is skipped.
        if (resolveInfo.activityInfo == null) return;
        String activityKey = ShareTarget.keyOf(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
        ShareTarget share = tally.get(activityKey);
        if (share == null) {
            // The label is loaded through the PackageManager only for the first result of each
            // key; later results only add their flag.
            share = new ShareTarget(
                    resolveInfo.activityInfo.name,
                    resolveInfo.loadLabel(packageManager),
                    resolveInfo.activityInfo.packageName,
                    resolveInfo.activityInfo.icon);
            tally.put(activityKey, share);
        }
        share.addFlag(flag);
    }

    @NonNull
    static ActivityCache applyScores(@NonNull Map<String, ShareTarget> activities, @NonNull Map<String, Long> scores) {
        // Scores for keys not in the map are skipped, and activities without a score keep the
        // frecency they were built with.
        for (Map.Entry<String, Long> entry : scores.entrySet()) {
            ShareTarget activity = activities.get(entry.getKey());
            if (activity == null) continue;
            activity.setFrecency(entry.getValue());
        }
        // The ShareTarget objects passed in are modified in place before being wrapped in the new
        // cache.
        return new ActivityCache(activities);
    }

    final void rebuildCache() {
        List<ResolveInfo> gifSharing = queryShareTargets(ShareType.GIF);
        List<ResolveInfo> textSharing = queryShareTargets(ShareType.TEXT);
        // MP4 targets are queried only when the device supports that type; otherwise no activity
        // receives addFlag(8) from this build.
        List<ResolveInfo> videoSharing = ShareType.MP4.isSupported(context) ? queryShareTargets(ShareType.MP4) : new ArrayList<ResolveInfo>();
        Map<String, ShareTarget> activities = collectActivities(gifSharing, videoSharing, textSharing);
        // Scores already in memory are applied right away, so a rebuild keeps the frecency
        // ordering.
        cache = applyScores(activities, frecencyScores);
    }

    void removePackage(@NonNull String packageName) {
        Map<String, ShareTarget> entries = cache.activityMap();
        Iterator<Map.Entry<String, ShareTarget>> iter = entries.entrySet().iterator();
        // The trailing slash keeps package "com.a" from matching keys of package "com.ab".
        String prefix = packageName + "/";
        int numRemoved = 0;
        while (iter.hasNext()) {
            Map.Entry<String, ShareTarget> entry = iter.next();
            if (entry.getKey().startsWith(prefix)) {
                iter.remove();
                ++numRemoved;
            }
        }
        // When nothing matched, the current cache is left as it is.
        if (numRemoved < 1) {
            GarladorLog.warn("No activities found in cache to remove for package %s", packageName);
            return;
        }
        cache = new ActivityCache(entries);
    }

    void incrementFrecency(@NonNull String packageName, @NonNull String activityName) {
        FrecencyIncrementer incrementer;
        try {
            // Waits up to two seconds for a free incrementer; both may be out while earlier
            // increments are still pending on the handler.
            incrementer = incrementers.poll(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            GarladorLog.warn("Unable to increment frecency for activity %s: Timed out while waiting for incrementers.", ShareTarget.keyOf(packageName, activityName));
            // Restores the interrupt flag that the interrupted wait cleared, so the calling thread
            // still sees it.
            Thread.currentThread().interrupt();
            return;
        }
        if (incrementer == null) {
            GarladorLog.warn("Unable to increment frecency for activity %s: Timed out while waiting for incrementers.", ShareTarget.keyOf(packageName, activityName));
            return;
        }
        incrementer.setActivity(packageName, activityName);
        handler.post(incrementer);
    }

    /**
     * Increments the frecency of a cached activity and saves the scores.
     */
    void incrementFrecencyNow(String packageName, String activityName) {
        String key = ShareTarget.keyOf(packageName, activityName);
        // Only activities in the current cache can be scored; an increment that arrives before the
        // first rebuild finds nothing and is dropped.
        ShareTarget activity = cache.find(key);
        if (activity == null) {
            GarladorLog.warn("No cached package found to increment frecency for key: %s", key);
            return;
        }
        activity.incrementFrecency();
        // Mirrors the new frecency into the score map so the save and later rebuilds carry it.
        frecencyScores.put(key, activity.getFrecency());
        // The whole map is saved after each increment.
        saveScores();
    }

    private List<ResolveInfo> queryShareTargets(@NonNull ShareType shareType) {
        // Flags 0 omits MATCH_DEFAULT_ONLY, so activities without the default category are
        // included too.
        return packageManager.queryIntentActivities(createShareIntent(shareType), 0);
    }

    private static Intent createShareIntent(@NonNull ShareType shareType) {
        // Resolution matches on the SEND action and the share type's MIME type; the placeholder
        // extras do not affect which activities match.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, "Dummy text");
        intent.putExtra(Intent.EXTRA_STREAM, "Dummy stream");
        intent.setType(shareType.mimeType);
        return intent;
    }

    static {
        // The anonymous TypeToken subclass keeps the generic Map<String, Long> type, which
        // loadScores passes to Gson.
        scoresType = new TypeToken<Map<String, Long>>() {}.getType();
    }
}
