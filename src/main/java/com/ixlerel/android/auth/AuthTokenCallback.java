package com.ixlerel.android.auth;

/**
 * The id token asked for an account link, as JSON with "id_token" and "platform".
 */
public interface AuthTokenCallback {
    void onSignInAuthToken(String tokenData);

    /**
     * Receives a message, not token data.
     */
    void onErrorAuthToken(String message);
}
