package co.garlador.garlador;

import android.support.annotation.NonNull;

/**
 * Told which share target the user picked in the chooser.
 */
interface ShareListener {
    /**
     * The package and class of the chosen activity. Neither is null.
     */
    void onShareChannelSelected(@NonNull String packageName, @NonNull String className);
}
