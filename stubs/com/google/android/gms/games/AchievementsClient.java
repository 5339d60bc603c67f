// Stand-in for Google Play services' AchievementsClient (Play Games services, not served here): the
// player's steps ("steps:<id>") and unlocks ("unlocked:<id>") are kept in the app's preferences; the
// achievements screen's intent carries them all (extra "achievements").
package com.google.android.gms.games;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;

public class AchievementsClient {
    private final SharedPreferences achievements;

    AchievementsClient(Context context) {
        achievements = context.getSharedPreferences("games_achievements", Context.MODE_PRIVATE);
    }

    public Task<Intent> getAchievementsIntent() {
        return Tasks.forResult(new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS")
                .putExtra("achievements", new HashMap<>(achievements.getAll())));
    }

    /** Completes with whether the achievement is unlocked. */
    public Task<Boolean> incrementImmediate(String achievementId, int numSteps) {
        // Steps never unlock here, unlike Play Games, which unlocks once they reach the
        // achievement's total.
        achievements.edit().putInt("steps:" + achievementId, achievements.getInt("steps:" + achievementId, 0) + numSteps).commit();
        return Tasks.forResult(achievements.getBoolean("unlocked:" + achievementId, false));
    }

    public Task<Void> unlockImmediate(String achievementId) {
        achievements.edit().putBoolean("unlocked:" + achievementId, true).commit();
        return Tasks.forResult(null);
    }
}
