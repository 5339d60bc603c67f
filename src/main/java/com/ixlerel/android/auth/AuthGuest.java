/*
 * Signs a device in as a guest through two chained asynchronous HTTP calls. createToken sends a
 * JSON description of the device as a query parameter to the create_token endpoint and treats the
 * response body as a token. login then posts that token, with the stored state, to
 * identity/tokeninfo, stores the token, passes the reply to PlatformData.setPlayer and reports to
 * the LoginCallback. init must run on the shared instance before login, because login reads the
 * activity and callback that init stores.
 */
package com.ixlerel.android.auth;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixlerel.android.core.LoginType;
import com.ixlerel.android.core.PlatformData;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONObject;

public class AuthGuest {
    /**
     * Tag for logging request URLs and exception messages; response bodies and failures of the
     * tokeninfo call log under "HttpClient" instead.
     */
    public static String TAG = "LCP";
    private LoginCallback loginCallback;
    private Context currentContext = null;
    private Activity currentActivity = null;

    private static AuthGuest authGuest;

    /**
     * Creates the shared instance on the first call and returns that same object afterwards.
     */
    public static AuthGuest getInstance() {
        if (authGuest == null) {
            authGuest = new AuthGuest();
        }
        return authGuest;
    }

    public void init(Activity currentActivity, Context currentContext, LoginCallback loginCallback) {
        this.currentActivity = currentActivity;
        this.currentContext = currentContext;
        this.loginCallback = loginCallback;
    }

    public void login() {
        // The login type is set before any request, so it is already set even if token creation
        // fails.
        PlatformData.setPlatform(LoginType.Guest);
        createToken(new CreateTokenCallback() {
            @Override
            public void onSuccess(String jwt) {
                // This JSON of id_token and state is what onSignIn receives as text, not the
                // tokeninfo reply.
                final JSONObject authData = new JSONObject();
                try {
                    authData.put("id_token", jwt);
                    authData.put("state", PlatformData.getState());
                } catch (Exception ex) {

                }
                AuthGuest.tokeninfo(currentActivity, jwt, new TokenInfoCallback() {
                    @Override
                    public void onSuccess(String responseBody) {
                        // The token is stored only after tokeninfo succeeds, so a failed check
                        // leaves the previously stored token in place.
                        PlatformData.setAuthToken(jwt);
                        // When setPlayer returns false, the caller receives the fixed code "-999"
                        // instead of the sign-in data.
                        if (PlatformData.setPlayer(responseBody)) {
                            loginCallback.onSignIn(authData.toString());
                        } else {
                            loginCallback.onFailure("-999");
                        }
                    }

                    @Override
                    public void onFailed(String error) {
                        loginCallback.onFailure(error);
                    }

                    @Override
                    public void onError(String error) {
                        loginCallback.onError(error);
                    }
                });
            }

            @Override
            public void onFailed(String error) {
                // Failures carry the HTTP status as text, while onError carries an exception
                // message.
                loginCallback.onFailure(error);
            }

            @Override
            public void onError(String error) {
                loginCallback.onError(error);
            }
        });
    }

    /**
     * The name is always empty, platform is the upper-cased LoginType.Guest name, and locale is
     * only the language code, for example "en" for English (United States).
     */
    public void createToken(CreateTokenCallback createTokenCallback) {
        Guest guest = new Guest();
        guest.application_id = String.valueOf(PlatformData.getAid());
        guest.name = "";
        guest.device_unique_identifier = PlatformData.getDeviceUniqueIdentifier();
        guest.platform = LoginType.Guest.toString().toUpperCase();
        guest.environment = PlatformData.getUnityApplicationPlatform();
        guest.locale = Locale.getDefault().getLanguage();
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            // Jackson uses the Guest class's public field names as the JSON keys.
            String json = objectMapper.writeValueAsString(guest);
            AsyncHttpClient client = new AsyncHttpClient();
            // The JSON is URL-encoded into the query, so {"name":""} becomes
            // %7B%22name%22%3A%22%22%7D.
            String url = PlatformData.getUrl() + "/" + PlatformData.getApiVersionString() + "/create_token?sub=guestlogin&json=" + URLEncoder.encode(json, "utf-8");
            Log.d(TAG, url);
            client.get(url, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    // The whole body, decoded with the default charset, is passed on as the token.
                    createTokenCallback.onSuccess(new String(responseBody));
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // Only the status code is forwarded; the body and throwable are dropped.
                    createTokenCallback.onFailed(String.valueOf(statusCode));
                }
            });
        } catch (Exception ex) {
            // Exceptions thrown while serializing, encoding or starting the request are reported
            // here rather than propagated.
            createTokenCallback.onError(ex.getMessage());
        }
    }

    /**
     * Posts {"id_token":..., "state":...} as application/json to the base URL plus
     * "/identity/tokeninfo", without the API version. A null callback is allowed because each use
     * is checked.
     */
    public static void tokeninfo(Activity currentActivity, String token, TokenInfoCallback tokenInfoCallback) {
        try {
            JSONObject json = new JSONObject();
            json.put("id_token", token);
            json.put("state", PlatformData.getState());
            StringEntity stringEntity = new StringEntity(json.toString());
            AsyncHttpClient client = new AsyncHttpClient();
            Log.d(TAG, PlatformData.getUrl() + "/identity/tokeninfo");
            client.post(currentActivity, PlatformData.getUrl() + "/identity/tokeninfo", stringEntity, "application/json", new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    String responseString = new String(responseBody);
                    Log.d("HttpClient", new String(responseBody));
                    if (tokenInfoCallback != null) {
                        tokenInfoCallback.onSuccess(responseString);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    Log.d("HttpClient", "Http Post Fail identity/tokeninfo");
                    Log.d("HttpClient", "Status Code:" + statusCode);
                    if (tokenInfoCallback != null) {
                        // A status of 401, for example, is reported as the string "401".
                        tokenInfoCallback.onFailed(String.valueOf(statusCode));
                    }
                }
            });
        } catch (Exception ex) {
            Log.d(TAG, ex.getMessage());
            if (tokenInfoCallback != null) {
                tokenInfoCallback.onError(ex.getMessage());
            }
        }
    }


}
