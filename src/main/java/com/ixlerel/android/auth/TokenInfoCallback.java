package com.ixlerel.android.auth;

/**
 * onSuccess receives the tokeninfo response body; failures carry an HTTP status code and errors an
 * exception message.
 */
public interface TokenInfoCallback {
    void onSuccess(String responseBody);

    /**
     * The status code comes as a string.
     */
    void onFailed(String errorcode);

    void onError(String message);
}
