package co.garlador.garlador;

import android.support.annotation.Nullable;

/**
 * Rebuilds the share target cache on the manager's thread, then returns the refresher token.
 */
class PackageRefresher implements Runnable {

    final CachedActivityManager manager;
    @Nullable
    private String packageName;

    PackageRefresher(CachedActivityManager manager) {
        this.manager = manager;
    }

    /**
     * The package that changed, or null when every package is refreshed.
     */
    void setPackageName(@Nullable String packageName) {
        // This is set before the refresher runs. Null makes the log line say all packages.
        this.packageName = packageName;
    }

    @Override
    public void run() {
        try {
            GarladorLog.info("Refreshing share targets for %s", packageName == null ? "all packages" : packageName);
            manager.rebuildCache();
        } finally {
            // In finally, so the refresher goes back to the manager even when the rebuild throws.
            manager.refreshers.add(this);
        }
    }
}
