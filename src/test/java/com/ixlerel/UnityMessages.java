package com.ixlerel;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.robolectric.shadows.ShadowLog;

/** What the plugin sent to Unity, and waiting for it while async HTTP callbacks run on the main looper. */
public class UnityMessages {
    /**
     * Messages to Unity are read back from Robolectric's log under the tag "Unity".
     */
    public static List<String> all() {
        return logs("Unity");
    }

    /** The messages logged under the tag, which are then cleared from the log. */
    public static List<String> take(String tag) {
        List<String> messages = logs(tag);
        ShadowLog.clear();
        return messages;
    }

    private static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
    }

    /** Idles the main looper until the condition holds (at most 5 s). */
    public static void until(BooleanSupplier condition) throws InterruptedException {
        // 500 rounds of about 10 ms give the 5 s limit, and each round runs what HTTP callbacks
        // posted to the main looper.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        if (!condition.getAsBoolean()) {
            // The failure lists what Unity got, to show which message never came.
            throw new AssertionError("timed out; Unity got " + all());
        }
    }

    /** The text of the first message to the given method of "LCP", once it came. */
    public static String await(String method) throws InterruptedException {
        String prefix = "LCP." + method + "(";
        until(() -> all().stream().anyMatch(msg -> msg.startsWith(prefix)));
        String msg = all().stream().filter(text -> text.startsWith(prefix)).findFirst().get();
        // Strips the prefix and the closing parenthesis, so "LCP.OnFailure(400)" gives "400".
        return msg.substring(prefix.length(), msg.length() - 1);
    }
}
