package co.garlador.garlador;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The installation's identity sent with every request; a reset makes the next one a new identity.
 */
class IdentityManager {
    private final SharedPreferences preferences;

    IdentityManager(Context context) {
        preferences = context.getSharedPreferences("garlador-identity", Context.MODE_PRIVATE);
    }

    /**
     * The id is made on the first call and stored. Later calls return it until reset.
     */
    synchronized String getIdentity() {
        String identity = preferences.getString("identity", null);
        if (identity == null) {
            identity = UUID.randomUUID().toString();
            preferences.edit().putString("identity", identity).apply();
        }
        return identity;
    }

    synchronized void reset() {
        // After this, the next getIdentity makes and stores a new random id.
        preferences.edit().remove("identity").apply();
    }
}
