package co.garlador.garlador;

import java.util.HashMap;
import java.util.Map;

/**
 * One timed action (a section, a tag or a timing) as kept for debug data and metrics.
 */
class InstrumentedAction {
    final String action;
    final String thread;
    final Map<String, Object> extras = new HashMap<>();
    long startNanos;
    double timeTakenMs;

    InstrumentedAction(String action, long startNanos) {
        this.action = action;
        this.startNanos = startNanos;
        // This is the thread that creates the action, not the one that ends it.
        this.thread = Thread.currentThread().getName();
    }
}
