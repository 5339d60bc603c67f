/*
 * A single notice that revoking access finished, carrying no data.
 */
package com.ixlerel.android.auth;

public interface RevokeAccessCallback {
    void onComplete();
}
