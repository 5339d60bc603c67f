/*
 * Logs each refreshed Firebase Cloud Messaging registration token at debug level; the service
 * keeps no other state.
 */
package com.ixlerel.androidplugin;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;

public class MessagingService extends FirebaseMessagingService {
    public static final String TAG = "LCP";




    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token: " + token);
    }
}
