/*
 * Checks that the rewarded-video ad reports each step of its life to Unity in order and loads a
 * new ad after every show or failure. unity idles the main looper so that posted callbacks run. It
 * then takes and clears the Unity log, so each call returns only the messages since the previous
 * one.
 */
package com.ixlerel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ixlerel.UnityMessages;
import com.ixlerel.android.ads.AdMob;
import com.ixlerel.androidplugin.MainActivity;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AdMobTest {
    static List<String> unity() {
        shadowOf(Looper.getMainLooper()).idle();
        return UnityMessages.take("Unity");
    }

    @Test
    public void showsLoadedAdToItsRewardAndLoadsAgain() {
        ShadowLog.clear();
        Robolectric.buildActivity(MainActivity.class).setup();
        // Starting the activity already loads the first ad.
        assertTrue(unity().contains("LCP.OnLoaded()"));

        AdMob.getInstance().rewardedVideoAd();
        // One show runs from open through the reward of 1 coins to close, then loads the next ad,
        // all before the looper goes idle.
        assertEquals(Arrays.asList("LCP.OnOpened()", "LCP.OnStarted()", "LCP.OnCompleted()",
                "LCP.OnRewarded({\"amount\":1,\"type\":\"coins\"})", "LCP.OnClosed()", "LCP.OnLoaded()"), unity());
    }

    @Test
    public void failedLoadIsForwardedAndShowLoadsAgain() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLog.clear();
        // This init's load fails, and its error code 1 is forwarded as it is.
        AdMob.getInstance().init(activity, "app", "", activity);
        assertEquals(Arrays.asList("LCP.OnFailedToLoad(1)"), unity());

        AdMob.getInstance().rewardedVideoAd();
        // With no ad loaded, a show opens nothing and only loads again, which fails the same way.
        assertEquals(Arrays.asList("LCP.OnFailedToLoad(1)"), unity());
    }
}
