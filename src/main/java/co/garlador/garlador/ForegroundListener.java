package co.garlador.garlador;

/**
 * Internal interface to receive small events when the App is brought to and from the foreground
 */
interface ForegroundListener {
    /**
     * Called when the first Activity of the App is started, before onResume().
     */
    void onFirstStart();

    /**
     * Called when an Activity is resumed.
     */
    void onResume();

    /**
     * Called when an Activity is paused.
     */
    void onPause();

    /**
     * Called when no started Activities of the App remain.
     */
    void onBackground();
}
