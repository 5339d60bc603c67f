package co.garlador.garlador;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the chooser's report of the picked target (API 22+) and hands it to the manager.
 */
class ShareSelectedReceiver extends BroadcastReceiver {

    final SharingManager manager;

    ShareSelectedReceiver(SharingManager manager) {
        this.manager = manager;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The extra can be missing, and then nothing is reported.
        ComponentName component = intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT);
        if (component != null) {
            // Passed as two strings, not as the ComponentName.
            manager.onShareChannelSelected(component.getPackageName(), component.getClassName());
        }
    }
}
