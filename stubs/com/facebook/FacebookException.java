// Stand-in for the Facebook SDK's FacebookException (served only as an Android AAR that needs
// Facebook's app and servers at run time): a failed Facebook request.
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
