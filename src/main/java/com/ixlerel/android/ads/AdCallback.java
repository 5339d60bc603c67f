/*
 * Receives rewarded-ad lifecycle events, with the reward as a JSON string and load errors as text.
 */
package com.ixlerel.android.ads;

public interface AdCallback {

    public void onLoaded();

    public void onOpened();

    public void onStarted();

    public void onClosed();

    public void onRewarded(String payload);

    public void onLeftApplication();

    public void onFailedToLoad(String error);

    public void onCompleted();

}
