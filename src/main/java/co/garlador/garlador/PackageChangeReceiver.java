package co.garlador.garlador;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Keeps the share target cache in step with installed packages.
 */
class PackageChangeReceiver extends BroadcastReceiver {

    final CachedActivityManager manager;

    PackageChangeReceiver(CachedActivityManager manager) {
        this.manager = manager;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Package broadcasts carry a "package:" Uri. Its scheme-specific part is the package name.
        String packageName = intent.getData().getSchemeSpecificPart();
        // An update also sends REMOVED, flagged as replacing; only a real removal drops the
        // package's activities, everything else queries the package manager again.
        if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())
                && !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
            manager.removePackage(packageName);
        } else {
            manager.requestRefresh(packageName);
        }
    }
}
