package com.ixlerel.android.auth;

/**
 * Sign-in results: failures carry an error code and errors carry an exception message.
 */
public interface LoginCallback {
    void onSignIn(String authData);

    /**
     * errorcode reaches Unity unchanged as OnFailure.
     */
    void onFailure(String errorcode);

    void onError(String message);
}
