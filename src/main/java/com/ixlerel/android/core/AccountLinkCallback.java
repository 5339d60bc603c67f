/*
 * Callback with three outcomes, each handed one string.
 */
package com.ixlerel.android.core;

public interface AccountLinkCallback {
    void onSuccess(String data);
    void onFailed(String data);
    void onError(String data);
}
