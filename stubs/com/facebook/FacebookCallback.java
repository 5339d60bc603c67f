// Stand-in for the Facebook SDK's FacebookCallback (served only as an Android AAR that needs
// Facebook's app and servers at run time): the outcome of a Facebook request.
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
