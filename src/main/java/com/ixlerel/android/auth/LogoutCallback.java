/*
 * A single notice that a logout finished, carrying no data.
 */
package com.ixlerel.android.auth;

public interface LogoutCallback {
    void onComplete();
}
