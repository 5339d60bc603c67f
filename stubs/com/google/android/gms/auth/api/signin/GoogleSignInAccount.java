// Stand-in for Google Play services' GoogleSignInAccount (served only as an Android AAR that needs
// Google Play services at run time): a signed-in Google account with the id token asked for the
// server client.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private final String idToken;

    GoogleSignInAccount(String idToken) {
        this.idToken = idToken;
    }

    public String getIdToken() {
        return idToken;
    }
}
