/*
 * Checks the Firebase module. Starting the activity subscribes to two messaging topics, and
 * analytics calls set user properties from the player and log events with them. resume sets things
 * up again once the analytics object is gone, and a refreshed messaging token is reported under
 * LCP. Each step takes and clears its log tag, so the next assertion sees only new lines.
 */
package com.ixlerel.android;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import com.google.firebase.iid.FirebaseInstanceId;
import com.ixlerel.UnityMessages;
import com.ixlerel.android.core.PlatformData;
import com.ixlerel.android.log.Firebase;
import com.ixlerel.androidplugin.MainActivity;
import com.ixlerel.androidplugin.MessagingService;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FirebaseTest {
    @Test
    public void initSubscribesAndAnalyticsGetUserAndEvents() {
        ShadowLog.clear();
        PlatformData.setTestMode(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(Arrays.asList("subscribed to loadcomplete", "subscribed to test"), UnityMessages.take("FirebaseMessaging"));

        // Player pid 7 and user_id 9 become the user properties pid=7 and uid=9.
        PlatformData.setPlayer("{\"pid\":7,\"user_id\":9}");
        Firebase.getInstance().setUserProperty();
        Firebase.getInstance().setUserInfo("u9", "Mo");
        Bundle params = new Bundle();
        params.putString("stage", "1");
        Firebase.getInstance().logEvent("clear", params);
        // The event line carries the user id and every property set so far.
        assertEquals(Arrays.asList("user property pid=7", "user property uid=9", "user id u9", "user property name=Mo",
                "event clear Bundle[{stage=1}] user u9 {name=Mo, pid=7, uid=9}"), UnityMessages.take("FirebaseAnalytics"));

        // Clearing the analytics object makes resume run the subscribing setup again.
        Firebase.getInstance().mFirebaseAnalytics = null;
        Firebase.getInstance().resume(activity);
        assertEquals(Arrays.asList("subscribed to loadcomplete", "subscribed to test"), UnityMessages.take("FirebaseMessaging"));

        String token = FirebaseInstanceId.getInstance().getToken();
        // The service is handed the current token as if it had just changed.
        Robolectric.setupService(MessagingService.class).onNewToken(token);
        assertEquals("Refreshed token: " + token, UnityMessages.take("LCP").get(0));
    }
}
