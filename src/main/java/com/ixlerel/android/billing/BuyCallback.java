/*
 * Reports a purchase outcome: an invoice string, a cancelled SKU, or an error.
 */
package com.ixlerel.android.billing;

public interface BuyCallback {
    void onFailed(String error);

    void onSuccess(String invoice);

    void onCancel(String cancelledSku);
}
