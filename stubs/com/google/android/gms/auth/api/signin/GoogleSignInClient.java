// Stand-in for Google Play services' GoogleSignInClient (served only as an Android AAR that needs
// Google Play services at run time): silent sign-in gives back the account kept by the last sign-in
// (see GoogleSignIn) or fails with SIGN_IN_REQUIRED (4); signing out and revoking access forget it.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    private final Context context;

    GoogleSignInClient(Context context) {
        this.context = context;
    }

    public Intent getSignInIntent() {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
    }

    public Task<GoogleSignInAccount> silentSignIn() {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
        return account == null ? Tasks.forException(new ApiException(4)) : Tasks.forResult(account);
    }

    public Task<Void> signOut() {
        return forget();
    }

    /**
     * Same as signOut here; Play services also withdraws the access the app was granted.
     */
    public Task<Void> revokeAccess() {
        return forget();
    }

    private Task<Void> forget() {
        GoogleSignIn.store(context).edit().remove(GoogleSignIn.ID_TOKEN).commit();
        return Tasks.forResult(null);
    }
}
