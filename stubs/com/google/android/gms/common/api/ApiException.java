// Stand-in for Google Play services' ApiException (served only as an Android AAR that needs Google
// Play services at run time): a failed call with its status code; the message is "<code>: " as Play
// services words it.
package com.google.android.gms.common.api;

public class ApiException extends Exception {
    private final int statusCode;

    /**
     * Takes a bare status code, unlike Play services, whose constructor takes a Status.
     */
    public ApiException(int statusCode) {
        super(statusCode + ": ");
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
