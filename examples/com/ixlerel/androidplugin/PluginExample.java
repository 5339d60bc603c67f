package com.ixlerel.androidplugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the plugin as Unity does and prints its log (tag "LCP") and what it sent to Unity.
 * Run: mvn -q test -Dtest=PluginExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class PluginExample {
    @Test
    public void run() {
        Robolectric.buildActivity(MainActivity.class).setup();
        print();
    }

    private static void print() {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.tag.equals("LCP") || item.tag.equals("Unity")) {
                System.out.println(item.tag + ": " + item.msg);
            }
        }
        ShadowLog.clear();
    }
}
