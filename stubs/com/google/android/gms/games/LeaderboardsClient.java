// Stand-in for Google Play services' LeaderboardsClient (Play Games services, not served here): see
// Games; a score submitted without a games account is dropped.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

public class LeaderboardsClient {
    LeaderboardsClient() {
    }

    public Task<Intent> getAllLeaderboardsIntent() {
        return Games.signInRequired();
    }

    public Task<Intent> getLeaderboardIntent(String leaderboardId) {
        return Games.signInRequired();
    }

    public void submitScore(String leaderboardId, long score) {
    }
}
