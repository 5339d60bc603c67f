package com.ixlerel.android.auth;

/**
 * onSuccess receives the created jwt; failures carry an HTTP status code and errors an exception
 * message.
 */
public interface CreateTokenCallback {
    void onSuccess(String jwt);

    /**
     * The status code comes as a string.
     */
    void onFailed(String errorcode);

    void onError(String message);
}
