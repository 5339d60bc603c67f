/*
 * Reports snapshot load and save outcomes: loaded bytes or completion, a failure code, or an error
 * message.
 */
package com.ixlerel.android.auth;

public interface SnapshotCallback {
    void onLoadComplete(byte[] data);

    void onLoadFailed(String errorcode);

    void onLoadError(String message);


    void onSaveComplete();

    void onSaveFailed(String errorcode);

    void onSaveError(String message);
}
