/*
 * Single-method callback that receives product information as a string on success.
 */
package com.ixlerel.android.billing;

public interface InvoiceCallback {
    void onSuccess(String productInfo);
}
