/*
 * Single-method callback that signals a product query has completed, carrying no result data.
 */
package com.ixlerel.android.billing;

public interface QueryProductCallback {
    void onComplete();
}
