// Stand-in for Google Play services' AchievementsClient (Play Games services, not served here): see
// Games.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

public class AchievementsClient {
    AchievementsClient() {
    }

    public Task<Intent> getAchievementsIntent() {
        return Games.signInRequired();
    }

    public Task<Boolean> incrementImmediate(String achievementId, int numSteps) {
        return Games.signInRequired();
    }

    public Task<Void> unlockImmediate(String achievementId) {
        return Games.signInRequired();
    }
}
