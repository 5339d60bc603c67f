// Stand-in for the Facebook SDK's LoginResult (served only as an Android AAR that needs Facebook's
// app and servers at run time): the token of a finished login.
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginResult {
    private final AccessToken accessToken;

    public LoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }
}
