package co.garlador.garlador;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A snapshot of share targets by key. Readers get copies, so the snapshot itself never changes.
 */
class ActivityCache {

    /**
     * The map is kept as given, not copied. It stays unchanged only if the caller no longer
     * changes it.
     */
    private final Map<String, ShareTarget> activities;

    ActivityCache(@NonNull Map<String, ShareTarget> activities) {
        this.activities = activities;
    }

    @NonNull
    List<ShareTarget> activities() {
        return new ArrayList<>(activities.values());
    }

    @NonNull
    Map<String, ShareTarget> activityMap() {
        return new HashMap<>(activities);
    }

    @Nullable
    ShareTarget find(String key) {
        // Returns null when no target has this key.
        return activities.get(key);
    }
}
