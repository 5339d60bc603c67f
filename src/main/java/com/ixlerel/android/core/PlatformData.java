/*
 * Keeps the plugin's session state in static fields and builds server requests from it. Setters
 * fill that state first: application id, player and user ids, login platform, auth token, device
 * id and the cached player JSON. getUrl chooses the test or live base URL for every request, and
 * getState packs the platform, environment, application id and device id into single-line Base64
 * JSON. The network methods post JSON bodies with an async HTTP client tied to the main activity.
 * The item calls then replace the cached player JSON from the response and notify Unity's LCP
 * object through UnitySendMessage.
 */
package com.ixlerel.android.core;

import android.app.Activity;
import android.util.Base64;
import android.util.Log;

import com.ixlerel.androidplugin.MainActivity;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.unity3d.player.UnityPlayer;

import cz.msebera.android.httpclient.entity.StringEntity;

import org.json.JSONException;
import org.json.JSONObject;

public class PlatformData {
    public static final boolean facebookDisable = false;
    private static final String TAG = "LCP";
    /**
     * Fixed live base URL; getUrl returns it whenever testMode is false.
     */
    private static final String serviceUrl = "https://api.platform.example";
    /**
     * Replaceable through setTestUrl and used only while testMode is true.
     */
    private static String testUrl = "https://test.platform.example";
    private static String apiVersionString = "v2";
    /**
     * aid, pid and userId all start at 0, and setUserId skips its cache update and server post
     * unless the new user id is above 0.
     */
    private static int aid = 0;
    private static long pid = 0;
    private static long userId = 0;
    /**
     * Starts as "NONE", the upper-cased name of LoginType.None; isPlatform compares against this
     * same upper-case form.
     */
    private static String platform = LoginType.None.toString().toUpperCase();
    private static String deviceUniqueIdentifier = "";
    private static String authToken = "";
    /**
     * Cached player record as a JSON string. setPlayer and the item responses replace it,
     * setUserId patches its user_id, and setPlayerReset restores the empty object.
     */
    private static String player = "{}";
    private static String androidId = "";
    private static String unityApplicationPlatform = "Android";
    private static boolean debugMode = false;
    private static boolean testMode = false;
    private static boolean serverMode = false;
    private static boolean initialize = false;

    public static boolean isDebugMode() {
        return debugMode;
    }

    public static void setDebugMode(boolean isDebugMode) {
        PlatformData.debugMode = isDebugMode;
    }

    public static boolean isTestMode() {
        return testMode;
    }

    public static boolean isServerMode() {
        return serverMode;
    }

    public static void setServerMode(boolean isServerMode) {
        PlatformData.serverMode = isServerMode;
    }

    public static int getAid() {
        return aid;
    }

    public static void setAid(int aid) {
        PlatformData.aid = aid;
    }

    public static String getUnityApplicationPlatform() {
        return unityApplicationPlatform;
    }

    public static void setUnityApplicationPlatform(String unityApplicationPlatform) {
        PlatformData.unityApplicationPlatform = unityApplicationPlatform;
    }

    public static String getAndroidId() {
        return androidId;
    }

    public static void setAndroidId(String androidId) {
        PlatformData.androidId = androidId;
    }

    /**
     * Same value as getPid; both read pid.
     */
    public static long getPlayerId() {
        return pid;
    }

    public static long getPid() {
        return pid;
    }

    public static void setPid(long pid) {
        PlatformData.pid = pid;
    }

    public static long getUserId() {
        return userId;
    }

    public static String getPlayer() {
        return player;
    }

    /**
     * Stores the string exactly as given, with no upper-casing. After setPlatform("Google"),
     * isPlatform(LoginType.Google) is false because it compares against "GOOGLE".
     */
    public static void setPlatform(String value) {
        platform = value;
    }

    public static String getUrl() {
        // The test flag is read on every call, so changing it redirects all later requests without
        // any other reset.
        return testMode ? testUrl : serviceUrl;
    }

    public static void setTestMode(boolean istestMode) {
        testMode = istestMode;
    }

    public static void setTestUrl(String testUrl) {
        PlatformData.testUrl = testUrl;
    }

    public static String getApiUrl(String path) {
        return getUrl() + "/" + getApiVersionString() + "/" + path;
    }

    public static String getApiVersionString() {
        return apiVersionString;
    }

    public static void setDeviceUniqueIdentifier(String deviceUniqueIdentifier) {
        PlatformData.deviceUniqueIdentifier = deviceUniqueIdentifier;
    }

    public static String getDeviceUniqueIdentifier() {
        return deviceUniqueIdentifier;
    }

    /**
     * For example, LoginType.Facebook is stored as "FACEBOOK".
     */
    public static void setPlatform(LoginType value) {
        platform = value.toString().toUpperCase();
    }

    public static String getPlatform() {
        return platform;
    }

    public static boolean isPlatform(LoginType value) {
        return value.toString().toUpperCase().equals(platform);
    }

    public static void setAuthToken(String value) {
        authToken = value;
    }

    public static String getAuthToken() {
        return authToken;
    }

    /**
     * Same value as getUnityApplicationPlatform; no separate environment field exists.
     */
    public static String getEnvironment() {
        return unityApplicationPlatform;
    }

    /**
     * Returns null instead of throwing if building or encoding fails. application_id goes in as a
     * string, so aid 0 becomes "0".
     */
    public static String getState() {
        JSONObject json = new JSONObject();

        String stateBase64Encoded = null;
        try {
            json.put("platform", platform);
            json.put("environment", unityApplicationPlatform);
            json.put("application_id", String.valueOf(aid));
            json.put("device_unique_identifier", getDeviceUniqueIdentifier());

            // Android's Base64.DEFAULT wraps output at 76 characters and ends it with a newline.
            // Stripping \n and \r leaves one unbroken line, which is easier to pass as a single
            // parameter.
            stateBase64Encoded = new String(Base64.encode(json.toString().getBytes(), Base64.DEFAULT)).replaceAll("[\n\r]", "");
        } catch (Exception ex) {
            return null;
        }

        return stateBase64Encoded;
    }

    /**
     * Returns false on any JSON error and true otherwise. pid is assigned before user_id is read,
     * so input with a valid pid but no usable user_id still changes pid, while userId and the
     * cached player keep their old values.
     */
    public static boolean setPlayer(String value) {
        Log.d(TAG, "setPlayer json " + value);
        try {
            JSONObject obj = new JSONObject(value);
            pid = obj.getLong("pid");
            userId = obj.getLong("user_id");
            // Stores the re-serialised object rather than the input text, so whitespace and key
            // order may differ from what was passed in.
            player = obj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Only sets the field, unlike setUserId, which also updates the cached player JSON and the
     * server.
     */
    public static void setUserIdOnly(long uid) {
        userId = uid;
    }

    /**
     * Clears only the cached JSON; pid and userId keep their values.
     */
    public static void setPlayerReset() {
        player = "{}";
    }

    /**
     * Always stores the new id. For ids above 0 it also writes user_id into the cached player JSON
     * and posts aid, pid and user_id to the server; errors are only logged. The main activity is
     * read first, so MainActivity must already be set up even when uid is 0.
     */
    public static void setUserId(long uid) {
        Log.d(TAG, "setUserId " + uid);
        Activity act = MainActivity.mMainActivity.activity;
        userId = uid;
        if (userId > 0) {
            try {
                // Kept in a try of its own, so if the cached player text is not valid JSON the
                // cache stays as it was but the server post below still runs.
                JSONObject obj = new JSONObject(player);
                obj.put("user_id", userId);
                player = obj.toString();
            } catch (Exception ex) {
                Log.d(TAG, ex.getMessage());
            }

            try {
                JSONObject data = new JSONObject();
                data.put("aid", aid);
                data.put("pid", pid);
                data.put("user_id", userId);

                StringEntity entity = new StringEntity(data.toString());

                AsyncHttpClient client = new AsyncHttpClient();

                client.post(act, getUrl() + "/player/update", entity, "application/json", new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody) {
                        Log.d(TAG, "Http Post Success " + new String(responseBody));
                    }

                    @Override
                    public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody, Throwable error) {
                        Log.d(TAG, "Http Post Fail player/update Status Code:" + statusCode);
                    }
                });

            } catch (Exception ex) {
                Log.d(TAG, ex.getMessage());
            }
        }
    }

    /**
     * Posts the item name and count with the current aid, pid and userId. On success it refreshes
     * the cached player from the response and tells Unity.
     */
    public static void itemAdd(String item, int amount) {
        Activity act = MainActivity.mMainActivity.activity;

        AsyncHttpClient client = new AsyncHttpClient();

        try {
            JSONObject data = new JSONObject();
            data.put("aid", aid);
            data.put("pid", pid);
            data.put("user_id", userId);
            data.put("item", item);
            data.put("count", amount);

            StringEntity entity = new StringEntity(data.toString());

            // Equals getApiUrl("PlayerItemAdd"), so the path follows apiVersionString.
            client.post(act, getUrl() + "/" + getApiVersionString() + "/PlayerItemAdd", entity, "application/json", new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody) {
                    Log.d(TAG, "Http Post Success " + new String(responseBody));
                    String response = new String(responseBody);
                    try {
                        JSONObject obj = new JSONObject(response);
                        // Requires a "player" object in the response. If parsing fails, the empty
                        // catch leaves the old cache in place, yet the Unity message below is
                        // still sent.
                        player = obj.getJSONObject("player").toString();
                        Log.d(TAG, player);
                    } catch (Exception ex) {
                    }

                    // Sent on every HTTP success, with "ITEM_ADD" naming the operation for the
                    // Unity-side handler.
                    UnityPlayer.UnitySendMessage("LCP", "PlayerUpdateSuccessCallback", "ITEM_ADD");
                }

                @Override
                public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody, Throwable error) {
                    // On failure Unity gets no message; only the status code is logged.
                    Log.d(TAG, "Http Post Fail PlayerItemAdd Status Code:" + statusCode);
                }
            });

        } catch (Exception ex) {
            Log.d(TAG, ex.getMessage());
        }
    }

    /**
     * Builds the same body as itemAdd and refreshes the cache the same way, but posts to a fixed
     * /v1 path that does not follow apiVersionString.
     */
    public static void itemUse(String item, int amount) {
        Activity act = MainActivity.mMainActivity.activity;
        AsyncHttpClient client = new AsyncHttpClient();

        try {
            JSONObject data = new JSONObject();
            data.put("aid", aid);
            data.put("pid", pid);
            data.put("user_id", userId);
            data.put("item", item);
            data.put("count", amount);

            StringEntity entity = new StringEntity(data.toString());

            client.post(act, getUrl() + "/v1/PlayerItemUse", entity, "application/json", new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody) {
                    Log.d(TAG, "Http Post Success " + new String(responseBody));
                    String response = new String(responseBody);
                    try {
                        JSONObject obj = new JSONObject(response);
                        player = obj.getJSONObject("player").toString();
                        Log.d(TAG, player);
                    } catch (Exception ex) {
                    }

                    // Same flow as itemAdd's success, with "ITEM_USE" as the operation name.
                    UnityPlayer.UnitySendMessage("LCP", "PlayerUpdateSuccessCallback", "ITEM_USE");
                }

                @Override
                public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody, Throwable error) {
                    Log.d(TAG, "Http Post Fail PlayerItemUse Status Code:" + statusCode);
                }
            });

        } catch (Exception ex) {
            Log.d(TAG, ex.getMessage());
        }
    }

    /**
     * Stores the device id at once, so getState sees it even before the request runs. The request
     * itself is built on the UI thread, so aid and pid are read when the runnable runs, not at
     * call time.
     */
    public static void reportDeviceInfo(String deviceUniqueIdentifier, String productName, String platform, String bundleIdentifier, String ipAddress, String deviceName, String deviceType, String operatingSystem) {

        Activity act = MainActivity.mMainActivity.activity;
        PlatformData.setDeviceUniqueIdentifier(deviceUniqueIdentifier);

        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AsyncHttpClient client = new AsyncHttpClient();

                Log.d(TAG, "aid " + PlatformData.aid + " pid " + PlatformData.pid + " " + PlatformData.getUrl() + "/v1/ReportDeviceInfo");
                try {
                    JSONObject data = new JSONObject();
                    data.put("aid", PlatformData.aid);
                    data.put("pid", PlatformData.pid);
                    data.put("device_unique_identifier", deviceUniqueIdentifier);
                    data.put("product_name", productName);
                    // This is the platform parameter, which shadows the static login-platform
                    // field.
                    data.put("platform", platform);
                    data.put("bundle_identifier", bundleIdentifier);
                    data.put("ip_address", ipAddress);
                    data.put("device_name", deviceName);
                    data.put("device_type", deviceType);
                    data.put("operating_system", operatingSystem);
                    Log.d(TAG, data.toString());
                    // No request is sent when the identifier is empty. A null identifier still
                    // passes this check, because "".equals(null) is false.
                    if (!"".equals(deviceUniqueIdentifier)) {
                        StringEntity entity = new StringEntity(data.toString());

                        client.post(act, PlatformData.getUrl() + "/v1/ReportDeviceInfo", entity, "application/json", new AsyncHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody) {
                                Log.d(TAG, "Http Post Success " + new String(responseBody));
                            }

                            @Override
                            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody, Throwable error) {
                                Log.d(TAG, "Http Post Fail ReportDeviceInfo Status Code:" + statusCode);
                            }
                        });
                    }


                } catch (Exception ex) {
                    // Logs under its own tag instead of TAG, so filtering the log on "LCP" hides
                    // these errors.
                    Log.d("deviceinfo error", ex.getMessage());
                }
            }
        });

    }
}
