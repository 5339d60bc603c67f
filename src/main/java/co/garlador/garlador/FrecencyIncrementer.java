package co.garlador.garlador;

/**
 * Increments one activity's frecency on the manager's thread, then returns itself to the pool.
 */
class FrecencyIncrementer implements Runnable {

    final CachedActivityManager manager;
    private String packageName;
    private String activityName;

    FrecencyIncrementer(CachedActivityManager manager) {
        this.manager = manager;
    }

    /**
     * The fields are not cleared after a run, so this must be called before each reuse from the
     * pool.
     */
    void setActivity(String packageName, String activityName) {
        this.packageName = packageName;
        this.activityName = activityName;
    }

    @Override
    public void run() {
        try {
            manager.incrementFrecencyNow(packageName, activityName);
        } finally {
            // Returned to the pool in finally, so a throwing increment does not lose the object.
            manager.incrementers.add(this);
        }
    }
}
