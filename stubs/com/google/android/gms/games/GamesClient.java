// Stand-in for Google Play services' GamesClient (Play Games services, not served here): where the
// games popups show.
package com.google.android.gms.games;

import android.view.View;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GamesClient {
    GamesClient() {
    }

    public Task<Void> setViewForPopups(View view) {
        // Shows no popups, unlike Play Games, which shows them over this view.
        return Tasks.forResult(null);
    }
}
