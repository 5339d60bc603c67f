// Stand-in for Google Play services' LeaderboardsClient (Play Games services, not served here): the
// player's best (highest) score of each leaderboard is kept in the app's preferences; the screens'
// intents carry them (extra "scores", leaderboard id to score; for one leaderboard, extra "score").
package com.google.android.gms.games;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;

public class LeaderboardsClient {
    private final SharedPreferences scores;

    LeaderboardsClient(Context context) {
        scores = context.getSharedPreferences("games_leaderboards", Context.MODE_PRIVATE);
    }

    public Task<Intent> getAllLeaderboardsIntent() {
        return Tasks.forResult(new Intent("com.google.android.gms.games.SHOW_LEADERBOARDS")
                .putExtra("scores", new HashMap<>(scores.getAll())));
    }

    public Task<Intent> getLeaderboardIntent(String leaderboardId) {
        return Tasks.forResult(new Intent("com.google.android.gms.games.SHOW_LEADERBOARD")
                .putExtra("leaderboardId", leaderboardId).putExtra("score", (Long) scores.getAll().get(leaderboardId)));
    }

    public void submitScore(String leaderboardId, long score) {
        // Keeps only higher scores, unlike Play Games, which follows each leaderboard's order,
        // lower-is-better included.
        if (!scores.contains(leaderboardId) || score > scores.getLong(leaderboardId, 0)) {
            scores.edit().putLong(leaderboardId, score).commit();
        }
    }
}
