package com.ixlerel.android.auth;

/**
 * Called instead of a games call when the player is not signed in; platform names the sign-in.
 */
public interface NotAuthCallback {
    /**
     * MainActivity sends this to Unity as OnNotAuthComplete.
     */
    void onComplete(String platform);
}
