/*
 * Connects Facebook login to a Unity game and reports results as messages to the Unity object
 * "LCP". One shared instance holds the activity, a callback manager and an event logger, all set
 * up by init. login and idToken each register a result callback on the Facebook LoginManager and
 * then start the login flow. The result reaches that callback only after activityResult passes the
 * host activity's result to the callback manager. login exchanges the access token with the
 * platform's identity endpoint, while idToken hands the token straight to Unity.
 */
package com.ixlerel.android.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.ixlerel.android.core.LoginType;
import com.ixlerel.android.core.PlatformData;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.unity3d.player.UnityPlayer;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.util.Arrays;

import org.json.JSONObject;

public class AuthFacebook {
    public static String TAG = "LCP";
    /**
     * Created on the first getInstance call; every caller then shares this one object and its
     * fields.
     */
    private static AuthFacebook authFacebook = null;
    public Activity activity = null;
    public Context context = null;
    public Resources resources = null;
    public String packageName = null;
    public CallbackManager callbackManager;
    public AppEventsLogger appEventsLogger;

    /**
     * Returns the shared instance, but its fields stay null until init has been called on it.
     */
    public static AuthFacebook getInstance() {
        if (authFacebook == null) {
            authFacebook = new AuthFacebook();
        }
        return authFacebook;
    }

    /**
     * Must run before login, idToken, activityResult or logEvent, because they dereference the
     * activity, callback manager or logger assigned here.
     */
    public void init(final Activity activity){
        this.activity = activity;
        this.context = activity.getApplicationContext();
        this.resources = activity.getResources();
        this.packageName = activity.getPackageName();

        // The SDK is initialised before the callback manager and event logger are created from the
        // same context.
        FacebookSdk.sdkInitialize(context);
        callbackManager = CallbackManager.Factory.create();
        appEventsLogger = AppEventsLogger.newLogger(context);
    }

    public void login() {

        // The callback is registered before the login flow starts below, so the result coming back
        // through activityResult has a handler.
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        final AccessToken accessToken = loginResult.getAccessToken();
                        Log.d(TAG, "FACEBOOK getApplicationId "+accessToken.getApplicationId());
                        Log.d(TAG, "FACEBOOK getUserId "+accessToken.getUserId());
                        try {
                            // The platform is set first so that the "platform" field in the state
                            // below reads it back as Facebook.
                            PlatformData.setPlatform(LoginType.Facebook);
                            JSONObject json_state = new JSONObject();
                            json_state.put("platform", PlatformData.getPlatform());
                            json_state.put("environment", "Android");
                            json_state.put("application_id", String.valueOf(PlatformData.getAid()));
                            json_state.put("device_unique_identifier", PlatformData.getDeviceUniqueIdentifier());
                            // Base64.DEFAULT breaks its output into 76-character lines and ends it
                            // with a newline, so a 120-character encoding would come out as two
                            // lines. Stripping CR and LF leaves one 120-character string for the
                            // JSON body.
                            String base64_state = new String(Base64.encode(json_state.toString().getBytes(), Base64.DEFAULT)).replaceAll("[\n\r]", "");
                            final JSONObject json = new JSONObject();
                            json.put("id_token", accessToken.getToken());
                            json.put("state", base64_state);
                            // The token is stored before the server call, so it stays set even if
                            // the post below fails.
                            PlatformData.setAuthToken(accessToken.getToken());
                            StringEntity entity = new StringEntity(json.toString());
                            AsyncHttpClient httpClient = new AsyncHttpClient();
                            // The post is asynchronous: login returns at once, and one of the
                            // handler methods runs when the server answers.
                            httpClient.post(getInstance().activity, PlatformData.getUrl()+"/identity/tokeninfo", entity, "application/json", new AsyncHttpResponseHandler() {

                                @Override
                                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                                    Log.d("HttpClient", new String(response));
                                    try {
                                        // Parsing the response checks that the body is JSON before
                                        // it is stored as the player. Unity then receives the
                                        // request body (token and state), not the player data.
                                        JSONObject playerJson = new JSONObject(new String(response));
                                        PlatformData.setPlayer(playerJson.toString());
                                        UnityPlayer.UnitySendMessage("LCP", "OnSignIn", json.toString());
                                    } catch (Exception e) {
                                        // A response that does not parse as JSON is reported to
                                        // Unity as an error instead of a sign-in.
                                        UnityPlayer.UnitySendMessage("LCP", "OnError", e.getMessage());
                                        Log.d(TAG, e.getMessage());
                                    }
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                                    Log.d("HttpClient", "Http Post Fail identity/tokeninfo");
                                    Log.d("HttpClient", "Status Code:" + statusCode);
                                    // Unity gets only the HTTP status code as a string, not the
                                    // error body.
                                    UnityPlayer.UnitySendMessage("LCP", "OnFailure", String.valueOf(statusCode));
                                }
                            });
                        } catch (Exception e) {
                            // Catches failures while building the JSON or the request entity
                            // before any request is sent.
                            Log.d(TAG, e.getMessage());
                            UnityPlayer.UnitySendMessage("LCP", "OnError", e.getMessage());
                        }
                    }

                    @Override
                    public void onCancel() {
                        // In this flow a cancel is only logged and Unity receives no message,
                        // unlike idToken, which reports OnCancelAuthToken.
                        Log.d("Platform", "cancel");
                    }

                    @Override
                    public void onError(FacebookException e) {
                        Log.d("Platform", "error");
                        UnityPlayer.UnitySendMessage("LCP", "OnError", e.getMessage());
                    }
                });

        // Only the public_profile read permission is requested, and the result arrives through
        // activityResult.
        LoginManager.getInstance().logInWithReadPermissions(getInstance().activity, Arrays.asList("public_profile"));

    }

    /**
     * Runs the same login flow as login but skips the server exchange, so PlatformData is left
     * unchanged.
     */
    public void idToken() {
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        final AccessToken accessToken = loginResult.getAccessToken();
                        Log.d(TAG, "FACEBOOK getApplicationId "+accessToken.getApplicationId());
                        Log.d(TAG, "FACEBOOK getUserId "+accessToken.getUserId());
                        JSONObject json = new JSONObject();
                        try {
                            json.put("id_token", accessToken.getToken());
                            // The platform value is the upper-cased string of LoginType.Facebook.
                            json.put("platform", LoginType.Facebook.toString().toUpperCase());
                            UnityPlayer.UnitySendMessage("LCP", "OnSignInAuthToken", json.toString());
                        } catch (Exception e) {
                            // A JSON failure here is only printed, so Unity receives no message
                            // for this attempt.
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onCancel() {
                        UnityPlayer.UnitySendMessage("LCP", "OnCancelAuthToken", "");
                    }

                    @Override
                    public void onError(FacebookException e) {
                        UnityPlayer.UnitySendMessage("LCP", "OnErrorAuthToken", e.getMessage());
                    }
                });

        LoginManager.getInstance().logInWithReadPermissions(getInstance().activity, Arrays.asList("public_profile"));

    }

    /**
     * Ends the Facebook session only; the auth token and player stored in PlatformData are left as
     * they are.
     */
    public void logout(){
        try {
            LoginManager.getInstance().logOut();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The host activity must forward its onActivityResult here, or the registered login callbacks
     * never fire.
     */
    public void activityResult(int requestCode, int resultCode, Intent data){
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Passes the event name and parameters unchanged to the logger created in init.
     */
    public void logEvent(String event, Bundle bundle) {
        appEventsLogger.logEvent(event, bundle);
    }

}
