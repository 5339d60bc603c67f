package co.garlador.garlador;

/**
 * Wall clock time corrected by the stored offset.
 */
class Clock {
    /**
     * Volatile, so an offset set on one thread is seen by now() on the others.
     */
    private static volatile long offset;

    static long now() {
        // For example, an offset of -2000 makes now() two seconds behind the device clock.
        return System.currentTimeMillis() + offset;
    }

    static void setOffset(long offset) {
        Clock.offset = offset;
    }
}
