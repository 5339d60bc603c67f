package co.garlador.garlador;

import android.content.Context;

import java.lang.reflect.Field;

/**
 * Robolectric keeps statics across tests while each test gets a new Application, so the process
 * singletons are cleared before a test starts Garlador.
 */
class TestGarlador {
    static Garlador start(Context context, String key) {
        reset();
        return Garlador.start(context, key);
    }

    /**
     * Field names must match the declared ones exactly, or set() throws IllegalStateException.
     */
    static void reset() {
        set(Garlador.class, "instance", null);
        set(Garlador.class, "pendingDeepLink", null);
        set(Garlador.class, "resetIdentityPending", false);
        set(ServiceLocator.class, "instance", null);
    }

    private static void set(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            // getDeclaredField also finds private fields; setAccessible lets them be written.
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
