/*
 * Singleton wrapper around Firebase Analytics and Messaging that must be initialised before it
 * does anything useful. init stores the activity data, creates the analytics instance and
 * subscribes to the "loadcomplete" topic. It also subscribes to "test" when PlatformData is in
 * test mode. Until init has created the analytics instance, setUserProperty, setUserInfo and
 * logEvent silently do nothing; resume runs init whenever that instance is still null.
 */
package com.ixlerel.android.log;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.ixlerel.android.core.PlatformData;

public class Firebase {
    public static String TAG = "LCP";

    private static Firebase firebase;

    public Activity activity = null;
    public Context context = null;
    public Resources resources = null;
    public String packageName = null;

    public FirebaseAnalytics mFirebaseAnalytics;

    public static Firebase getInstance() {
        if (firebase == null) {
            firebase = new Firebase();
        }
        return firebase;
    }

    /**
     * Fills the singleton's fields as well as this object's, so the shared instance is ready even
     * when init runs on a separately constructed Firebase. Each call subscribes to the topics
     * again.
     */
    public void init(Activity activity) {
        Log.d(TAG, "firebase initialize start");
        this.activity = activity;
        context = activity.getApplicationContext();
        resources = activity.getResources();
        packageName = activity.getPackageName();
        getInstance().activity = activity;
        getInstance().context = activity.getApplicationContext();
        getInstance().resources = activity.getResources();
        getInstance().packageName = activity.getPackageName();

        getInstance().mFirebaseAnalytics = FirebaseAnalytics.getInstance(getInstance().context);
        getInstance().mFirebaseAnalytics.getAppInstanceId();
        Log.d(TAG, "FirebaseAnalytics.getInstance(this);");

        FirebaseMessaging.getInstance().subscribeToTopic("loadcomplete").addOnCompleteListener(new OnCompleteListener<Void>() {
            // Logs the token and id whether or not the subscription succeeded, since the task
            // result is never checked.
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                Log.d(TAG, "FirebaseInstanceId token " + FirebaseInstanceId.getInstance().getToken());
                Log.d(TAG, "FirebaseInstanceId id " + FirebaseInstanceId.getInstance().getId());
            }
        });

        // Test mode is read only here, so PlatformData.setTestMode(true) must be called before
        // init for the test topic to be joined.
        if (PlatformData.isTestMode()) {
            FirebaseMessaging.getInstance().subscribeToTopic("test").addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    Log.d(TAG, "FirebaseInstanceId token " + FirebaseInstanceId.getInstance().getToken());
                    Log.d(TAG, "FirebaseInstanceId id " + FirebaseInstanceId.getInstance().getId());
                }
            });
        }
    }

    /**
     * Sends pid and uid as strings read at call time. Calling it before setPlayer or setUserId
     * therefore records "0" for both.
     */
    public void setUserProperty() {
        if (getInstance().mFirebaseAnalytics != null) {
            getInstance().mFirebaseAnalytics.setUserProperty("pid", String.valueOf(PlatformData.getPid()));
            getInstance().mFirebaseAnalytics.setUserProperty("uid", String.valueOf(PlatformData.getUserId()));
        }
    }

    /**
     * userId goes into Firebase's user id and userName into the "name" property.
     */
    public void setUserInfo(String userId, String userName) {
        if (getInstance().mFirebaseAnalytics != null) {
            getInstance().mFirebaseAnalytics.setUserId(userId);
            getInstance().mFirebaseAnalytics.setUserProperty("name", userName);
        }
    }

    public void logEvent(String eventName, Bundle params) {
        if (getInstance().mFirebaseAnalytics != null) {
            getInstance().mFirebaseAnalytics.logEvent(eventName, params);
        }
    }

    /**
     * Runs init only while no analytics instance exists, so once init has succeeded a resume does
     * nothing. init then recreates the instance it assigns here, and any exception is logged
     * rather than thrown.
     */
    public void resume(Activity activity) {
        try {
            if (getInstance().mFirebaseAnalytics == null) {
                getInstance().mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity.getApplicationContext());
                getInstance().init(activity);
            }
        } catch (Exception ex) {
            Log.d(TAG, "Firebase resume " + ex.getMessage());
        }
    }
}
