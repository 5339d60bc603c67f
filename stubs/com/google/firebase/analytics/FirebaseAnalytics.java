// Stand-in for Firebase's FirebaseAnalytics (not served here): instead of sending to Firebase, it
// keeps the user id and user properties and logs each of them and each event, with the user id and
// properties the event is counted under (tag "FirebaseAnalytics").
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

public class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics instance;
    /**
     * New each run; Firebase keeps this id across launches until app data is cleared.
     */
    private final String appInstanceId = UUID.randomUUID().toString();
    private final Map<String, String> userProperties = new TreeMap<>();
    private String userId;

    public static FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public Task<String> getAppInstanceId() {
        return Tasks.forResult(appInstanceId);
    }

    public void logEvent(String name, Bundle params) {
        Log.i(TAG, "event " + name + " " + params + " user " + userId + " " + userProperties);
    }

    public void setUserProperty(String name, String value) {
        userProperties.put(name, value);
        Log.i(TAG, "user property " + name + "=" + value);
    }

    public void setUserId(String id) {
        userId = id;
        Log.i(TAG, "user id " + id);
    }
}
