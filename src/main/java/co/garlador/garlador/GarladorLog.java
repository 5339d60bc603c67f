package co.garlador.garlador;

import android.os.Build;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;

/**
 * The library's log: messages go to logcat (debug messages only in debug mode) and into a ring of
 * recent lines; sections, tags and timings are kept as instrumented actions. Both are sent as
 * debug data on request, and the actions also as metrics when the backend's config asks for them.
 */
class GarladorLog {
    private static final String TAG = "Garlador";
    private static final GarladorLog instance = new GarladorLog();
    /**
     * One section stack per thread. An endSection on a different thread from its beginSection
     * finds another stack.
     */
    private static final StackThreadLocal sections = new StackThreadLocal(instance);
    /**
     * Bounded at 100 actions and 200 lines. Access to each buffer is synchronized on the buffer
     * itself.
     */
    private static final RingBuffer<InstrumentedAction> actions = new RingBuffer<>(100);
    private static final RingBuffer<String> lines = new RingBuffer<>(200);
    /**
     * Volatile because these are set and read from any thread without a lock.
     */
    private static volatile boolean debug;
    private static volatile boolean metricsEnabled;
    private static volatile String packageName;
    private static volatile DebugDataSink debugDataSink;

    private GarladorLog() {
    }

    static void setPackageName(String packageName) {
        GarladorLog.packageName = packageName;
    }

    /**
     * Turns debug mode on when the tag is loggable at debug level (setprop log.tag.Garlador DEBUG).
     */
    static void initialize() {
        // This only turns debug on; a device without the property leaves the current setting as it
        // is.
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            setDebug(true);
        }
    }

    static void setDebugDataSink(DebugDataSink sink) {
        debugDataSink = sink;
    }

    static void setDebug(boolean debug) {
        GarladorLog.debug = debug;
        // Keeps the native side's debug flag the same as this one.
        JNI.setDebug(debug);
    }

    static boolean isDebug() {
        return debug;
    }

    /**
     * A message with no arguments is logged as is, one with '%' is formatted; a key without '%'
     * and one value is a key/value pair, also kept on the current section.
     */
    static void debug(String message, Object... args) {
        // Example: debug("fps", 30) logs "fps: 30" and stores fps=30 on the innermost open
        // section. A one-argument message containing '%' is formatted instead.
        if (args.length == 1 && message.indexOf('%') < 0) {
            tag(message, args[0]);
            log(Log.DEBUG, message + ": " + args[0]);
            return;
        }
        log(Log.DEBUG, message, args);
    }

    /**
     * Like logInt and logDouble, this always takes the key/value path of debug.
     */
    static void debugCount(String key, int count) {
        debug(key, count);
    }

    static void logInt(String key, int value) {
        debug(key, value);
    }

    static void logDouble(String key, double value) {
        debug(key, value);
    }

    static void info(String message, Object... args) {
        log(Log.INFO, message, args);
    }

    static void warn(String message, Object... args) {
        log(Log.WARN, message, args);
    }

    static void error(String message, Object... args) {
        log(Log.ERROR, message, args);
    }

    /**
     * Logs the same way as logException, at error level.
     */
    static void error(Throwable throwable) {
        log(Log.ERROR, stackTraceOf(throwable));
    }

    static void logException(Throwable throwable) {
        log(Log.ERROR, stackTraceOf(throwable));
    }

    /**
     * For expected failures such as I/O errors: logged as a warning.
     */
    static void exception(Throwable throwable) {
        log(Log.WARN, stackTraceOf(throwable));
    }

    static String stackTraceOf(Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    static void beginSection(String name) {
        // The section is timed from now unless setSectionStart moves its start.
        sections.get().push(new InstrumentedAction(name, System.nanoTime()));
    }

    static void endSection() {
        Stack<InstrumentedAction> stack = sections.get();
        // An endSection with no open section does nothing, so an extra pop is harmless.
        if (!stack.isEmpty()) {
            record(stack.pop());
        }
    }

    static void pushTag(String tag) {
        beginSection(tag);
    }

    static void popTag() {
        endSection();
    }

    /**
     * Lets the current section count from an earlier start, such as the time a request was queued.
     */
    static void setSectionStart(long startNanos) {
        Stack<InstrumentedAction> stack = sections.get();
        if (!stack.isEmpty()) {
            // Only the innermost open section is moved.
            stack.peek().startNanos = startNanos;
        }
    }

    static void logTiming(String name, long startNanos) {
        record(new InstrumentedAction(name, startNanos));
    }

    /**
     * Applies the backend's config: "metrics" turns sending the timings with the events on or off.
     */
    static void applyConfig(Map<String, Object> config) {
        // A missing or non-Boolean "metrics" leaves the current setting unchanged.
        if (config != null && config.get("metrics") instanceof Boolean) {
            metricsEnabled = (Boolean) config.get("metrics");
        }
    }

    /**
     * The timings collected since the last call, or null when metrics are off or there are none.
     */
    static Map<String, Object> getMetrics() {
        if (!metricsEnabled) {
            return null;
        }
        synchronized (actions) {
            if (actions.isEmpty()) {
                return null;
            }
            Map<String, Object> metrics = new HashMap<>();
            // Copying and draining happen under the same lock that record takes, so each action is
            // sent once. Drained actions also leave the debug data.
            metrics.put("actions", new ArrayList<>(Arrays.asList((Object[]) actions.toArray())));
            while (!actions.isEmpty()) {
                actions.remove();
            }
            return metrics;
        }
    }

    static void submitDebugData(String message) {
        DebugDataSink sink = debugDataSink;
        if (sink == null) {
            warn("Garlador has not been started, debug data not submitted");
            return;
        }
        Map<String, Object> data = new HashMap<>();
        data.put("message", message);
        data.put("packageName", packageName);
        data.put("device", Build.MANUFACTURER + " " + Build.MODEL);
        data.put("sdkVersion", Build.VERSION.SDK_INT);
        synchronized (actions) {
            // Copied without draining, so submitting debug data leaves the metrics untouched.
            data.put("actions", new ArrayList<>(Arrays.asList((Object[]) actions.toArray())));
        }
        synchronized (lines) {
            data.put("log", new ArrayList<>(Arrays.asList((Object[]) lines.toArray())));
        }
        sink.submitDebugData(data);
    }

    private static void tag(String key, Object value) {
        Stack<InstrumentedAction> stack = sections.get();
        if (!stack.isEmpty()) {
            // With no open section the value is only logged, not kept.
            stack.peek().extras.put(key, value);
        }
    }

    private static void record(InstrumentedAction action) {
        // Nanoseconds to milliseconds: 2,500,000 ns gives 2.5 ms.
        action.timeTakenMs = (System.nanoTime() - action.startNanos) / 1e6;
        synchronized (actions) {
            actions.add(action);
        }
        // The message contains '%', so this goes through log and not tag, and adds no extra to any
        // section.
        debug("%s took %.1f ms", action.action, action.timeTakenMs);
    }

    private static void log(int priority, String message, Object... args) {
        // Formatted only when there are arguments and a '%'. A message with '%' but no arguments
        // is kept as is. Locale.ENGLISH keeps '.' as the decimal mark in every device locale.
        String line = args.length > 0 && message.indexOf('%') >= 0 ? String.format(Locale.ENGLISH, message, args) : message;
        synchronized (lines) {
            lines.add(line);
        }
        // Debug lines go into the ring even when they are not printed to logcat.
        if (priority > Log.DEBUG || debug) {
            Log.println(priority, TAG, line);
        }
    }
}
