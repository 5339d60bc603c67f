// Stand-in for Google Play services' GoogleSignIn (served only as an Android AAR that needs Google
// Play services at run time): the signed-in account is kept, as its id token, in the app's
// preferences. The sign-in screen is the user's part: a test or the example plays it with
// chooseAccount, which keeps the chosen account and builds the result intent the screen hands back;
// a result without an account is a cancelled sign-in.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignIn {
    static final String ID_TOKEN = "id_token";

    /**
     * Ignores the options, unlike Play services, whose sign-in asks for what they request.
     */
    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity);
    }

    /** The user picks the account with this id token on the sign-in screen (tests and the example only). */
    public static Intent chooseAccount(Context context, String idToken) {
        store(context).edit().putString(ID_TOKEN, idToken).commit();
        return new Intent().putExtra(ID_TOKEN, idToken);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data != null && data.hasExtra(ID_TOKEN)) {
            return Tasks.forResult(new GoogleSignInAccount(data.getStringExtra(ID_TOKEN)));
        }
        // 12501 is SIGN_IN_CANCELLED.
        return Tasks.forException(new ApiException(12501));
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        String idToken = store(context).getString(ID_TOKEN, null);
        return idToken == null ? null : new GoogleSignInAccount(idToken);
    }

    static SharedPreferences store(Context context) {
        return context.getSharedPreferences("google_sign_in", Context.MODE_PRIVATE);
    }
}
