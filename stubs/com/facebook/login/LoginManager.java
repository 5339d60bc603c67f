// Stand-in for the Facebook SDK's LoginManager (served only as an Android AAR that needs Facebook's
// app and servers at run time): a login starts the login screen (LOGIN_ACTION) for a result with
// REQUEST_CODE. The result the user's choice gives back reaches the registered callback through
// the CallbackManager: RESULT_OK with the token extras (build them with resultData) signs in,
// RESULT_OK with EXTRA_ERROR fails with that message, any other result cancels.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {
    public static final String LOGIN_ACTION = "com.facebook.LOGIN";
    public static final int REQUEST_CODE = 64206;
    public static final String EXTRA_TOKEN = "access_token";
    public static final String EXTRA_APPLICATION_ID = "application_id";
    public static final String EXTRA_USER_ID = "user_id";
    public static final String EXTRA_ERROR = "error";
    private static LoginManager instance;
    private AccessToken accessToken;

    public static LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    /**
     * The result data of a login the user accepted, signed in with the given token.
     */
    public static Intent resultData(AccessToken token) {
        return new Intent().putExtra(EXTRA_TOKEN, token.getToken())
                .putExtra(EXTRA_APPLICATION_ID, token.getApplicationId())
                .putExtra(EXTRA_USER_ID, token.getUserId());
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        ((CallbackManager.Registry) callbackManager).registerCallback(REQUEST_CODE, (requestCode, resultCode, data) -> {
            if (resultCode != Activity.RESULT_OK || data == null) {
                callback.onCancel();
            } else if (data.hasExtra(EXTRA_ERROR)) {
                callback.onError(new FacebookException(data.getStringExtra(EXTRA_ERROR)));
            } else {
                accessToken = new AccessToken(data.getStringExtra(EXTRA_TOKEN),
                        data.getStringExtra(EXTRA_APPLICATION_ID), data.getStringExtra(EXTRA_USER_ID));
                callback.onSuccess(new LoginResult(accessToken));
            }
            return true;
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        activity.startActivityForResult(new Intent(LOGIN_ACTION)
                .putStringArrayListExtra("permissions", new ArrayList<>(permissions)), REQUEST_CODE);
    }

    public void logOut() {
        if (accessToken != null) {
            Log.i("Facebook", "logged out " + accessToken.getUserId());
        }
        accessToken = null;
    }
}
