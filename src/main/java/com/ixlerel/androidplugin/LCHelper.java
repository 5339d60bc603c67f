/*
 * Bridges a Unity game to a remote player service over HTTP. Static methods keep the player state
 * in static fields of LCP: the application id, player id, user id and cached player JSON. They
 * send that state as JSON POST bodies through AsyncHttpClient. Call init first, because every
 * request, and each runOnUiThread call, uses the Activity it stores in the lazily created
 * singleton. The item calls replace the cached player JSON with the server's "player" object and
 * then notify the Unity object "LCP"; the other requests only log their result.
 */
package com.ixlerel.androidplugin;

import android.app.Activity;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import cz.msebera.android.httpclient.entity.StringEntity;

import org.json.JSONObject;

public class LCHelper extends UnityPlayerActivity {

    public static final String TAG = "LCP";

    /**
     * Activity given to init, used as the context for each HTTP post and as the target of
     * runOnUiThread; reportDeviceInfo and invoiceInapppurchase throw NullPointerException if it is
     * still null.
     */
    public Activity currentActivity;

    /**
     * The application id arrives as text and is parsed as a decimal int, so "123" becomes 123; a
     * non-numeric value throws NumberFormatException before the activity is stored.
     */
    public static void init(Activity activity, String aid) {
        LCP.aid = Integer.parseInt(aid);

        activity.getResources();

        // LCHelper init
        getInstance().currentActivity = activity;

        // init call back
        getInstance().currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "LCHelper initialize ok");
            }
        });
    }

    /**
     * Shared holder for currentActivity; it is built with new rather than started by Android, so
     * only its field is used.
     */
    public static LCHelper mLCHelper = null;

    /**
     * Created on the first call and reused afterwards; the check is not synchronized, so it relies
     * on being called from one thread.
     */
    public static LCHelper getInstance(){
        if (mLCHelper == null) {
            mLCHelper = new LCHelper();
        }
        return mLCHelper;
    }

    /**
     * Only stores the flag for getServerMode to read; URL selection here depends on testMode, not
     * on this flag.
     */
    public static void setServerMode(boolean var) {
        LCP.serverMode = var;
    }

    public static void setTestMode(boolean mode) { LCP.testMode = mode; }

    public static boolean getServerMode() {
        return LCP.serverMode;
    }

    /**
     * Base for the /v1 endpoints; test mode and normal mode give different hosts.
     */
    public static String getUrl(){
        if (LCP.testMode) {
            return  "https://test.gamesvc.example";
        }else{
            return  "https://api.gamesvc.example";
        }
    }

    /**
     * Same host choice as getUrl, used as the base of the /player/update request.
     */
    public static String getOAuthUrl(){
        if (LCP.testMode) {
            return  "https://test.gamesvc.example";
        }else{
            return  "https://api.gamesvc.example";
        }
    }

    /**
     * Sets the user id in three places: the static field, the "user_id" key of the cached player
     * JSON, and the server via /player/update.
     */
    public static void setUserId(final long userId) {
        LCP.userId = userId;

        //----- Json更新 -----
        try{
            // If LCP.player cannot be parsed as JSON, the exception is logged, the cache keeps its
            // old text, and the POST below is still sent.
            JSONObject jsonObject = new JSONObject(LCP.player);
            jsonObject.put("user_id", LCP.userId);

            LCP.player = jsonObject.toString();
        }catch(Exception e){
            Log.d(TAG,  e.getMessage()) ;
        }

        // A new client per call; requests from different methods run independently, with no
        // ordering between them.
        AsyncHttpClient mHttpClient = new AsyncHttpClient();
        try{
            JSONObject json = new JSONObject();
            json.put("aid", LCP.aid);
            json.put("pid", LCP.pid);
            // Uses the parameter rather than re-reading LCP.userId; both hold the same value after
            // the assignment above.
            json.put("user_id", userId);

            // The body is the JSON text; the content type is passed separately as
            // "application/json".
            StringEntity entity = new StringEntity(json.toString());
            mHttpClient.post(LCHelper.getInstance().currentActivity, LCHelper.getOAuthUrl() + "/player/update", entity, "application/json", new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody) {
                    Log.d(TAG, "Http Post Success " + new String(responseBody));
                }

                @Override
                public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody, Throwable error) {
                    Log.d(TAG, "Http Post Fail player/update Status Code:" + statusCode);
                }
            });
        }catch(Exception e){
            Log.d(TAG,  e.getMessage()) ;
        }
    }

    /**
     * Sends the current aid, pid and userId with the item name and count, so setUserId should run
     * first or the stored default id is sent.
     */
    public static void itemAdd(final String item, final int count) {
        AsyncHttpClient mHttpClient = new AsyncHttpClient();
        try{
            JSONObject json = new JSONObject();
            json.put("aid", LCP.aid);
            json.put("pid", LCP.pid);
            json.put("user_id", LCP.userId);
            json.put("item", item);
            json.put("count", count);

            StringEntity entity = new StringEntity(json.toString());
            mHttpClient.post(LCHelper.getInstance().currentActivity, LCHelper.getUrl() + "/v1/PlayerItemAdd", entity, "application/json", new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody) {
                    Log.d(TAG, "Http Post Success " + new String(responseBody));

                    //----- Json更新 -----
                    String result = new String(responseBody);
                    try{
                        // A reply that is not JSON, or has no "player" object, is silently ignored
                        // and the old cache stays, yet the Unity callback below still fires.
                        JSONObject jsonObject = new JSONObject(result);
                        JSONObject player = jsonObject.getJSONObject("player");
                        LCP.player = player.toString();
                        Log.d(TAG, LCP.player);
                    }catch(Exception e){
                    }

                    // The third argument tells the Unity handler which operation finished; itemUse
                    // sends "ITEM_USE". A failed request sends no Unity message and is only
                    // logged.
                    UnityPlayer.UnitySendMessage("LCP", "PlayerUpdateSuccessCallback", "ITEM_ADD");
                }

                @Override
                public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody, Throwable error) {
                    Log.d(TAG, "Http Post Fail PlayerItemAdd Status Code:" + statusCode);
                }
            });
        }catch(Exception e){
            Log.d(TAG,  e.getMessage()) ;
        }
    }

    /**
     * Same flow as itemAdd against the PlayerItemUse endpoint, including the cache replacement and
     * the Unity notification.
     */
    public static void itemUse(final String item, final int count) {
        AsyncHttpClient mHttpClient = new AsyncHttpClient();
        try{
            JSONObject json = new JSONObject();
            json.put("aid", LCP.aid);
            json.put("pid", LCP.pid);
            json.put("user_id", LCP.userId);
            json.put("item", item);
            json.put("count", count);

            StringEntity entity = new StringEntity(json.toString());
            mHttpClient.post(LCHelper.getInstance().currentActivity, LCHelper.getUrl() + "/v1/PlayerItemUse", entity, "application/json", new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody) {
                    Log.d(TAG, "Http Post Success " + new String(responseBody));

                    //----- Json更新 -----
                    String result = new String(responseBody);
                    try{
                        JSONObject jsonObject = new JSONObject(result);
                        JSONObject player = jsonObject.getJSONObject("player");
                        LCP.player = player.toString();
                        Log.d(TAG, LCP.player);
                    }catch(Exception e){
                    }

                    UnityPlayer.UnitySendMessage("LCP", "PlayerUpdateSuccessCallback", "ITEM_USE");
                }

                @Override
                public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody, Throwable error) {
                    Log.d(TAG, "Http Post Fail PlayerItemUse Status Code:" + statusCode);
                }
            });
        }catch(Exception e){
            Log.d(TAG,  e.getMessage()) ;
        }
    }

    private static void setPlayerId(long pid) { LCP.pid = pid; }

    public static long getPlayerId() { return LCP.pid; }

    /**
     * Returns the cached JSON text as last written by setUserId or an item reply; no request is
     * made.
     */
    public static String getPlayer() {
        return LCP.player;
    }

    /**
     * Returns the same id as getAid, as decimal text, e.g. 42 becomes "42".
     */
    public static String getApplicationId() {
        return String.valueOf(LCP.aid);
    }

    public static int getAid() {
        return LCP.aid;
    }

    public static long getPid() {
        return LCP.pid;
    }

    public static long getUserId_2() {
        return LCP.userId;
    }

    /**
     * The identifier is stored in LCP before any check, so an empty value is kept even though no
     * request is sent for it.
     */
    public static void reportDeviceInfo(final String deviceUniqueIdentifier, final String productName, final String platform, final String bundleIdentifier, final String ipAddress, final String deviceName, final String deviceType, final String operatingSystem) {
        LCP.deviceUniqueIdentifier = deviceUniqueIdentifier;
        // Builds the body and starts the post on the UI thread of the stored activity; the caller
        // returns before the request is made.
        getInstance().currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                        AsyncHttpClient mHttpClient = new AsyncHttpClient();
                        // Logs the ids and endpoint before sending, so a missing pid shows up as
                        // its default value here.
                        Log.d(TAG, "aid " + LCP.aid + " pid " + LCP.pid + " " + getUrl() + "/v1/ReportDeviceInfo");

                                try{
                                    JSONObject json = new JSONObject();
                                    json.put("aid", LCP.aid);
                                    json.put("pid", LCP.pid);
                                    json.put("device_unique_identifier", deviceUniqueIdentifier);
                                    json.put("product_name", productName);
                                    json.put("platform", platform);
                                    json.put("bundle_identifier", bundleIdentifier);
                                    json.put("ip_address", ipAddress);
                                    json.put("device_name", deviceName);
                                    json.put("device_type", deviceType);
                                    json.put("operating_system", operatingSystem);

                                    // The full body is logged even when the empty-identifier check
                                    // below skips the request.
                                    Log.d(TAG, json.toString());

                                    // only report when a device identifier is present
                                    if(!"".equals(deviceUniqueIdentifier)) {

                                        StringEntity entity = new StringEntity(json.toString());
                                        mHttpClient.post(LCHelper.getInstance().currentActivity, LCHelper.getUrl() + "/v1/ReportDeviceInfo", entity, "application/json", new AsyncHttpResponseHandler() {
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
                                }catch(Exception e){
                                    Log.d("deviceinfo error",e.getMessage());
                                }
                            }
                        });



    }

    /**
     * Records a purchase with the current ids. The price is sent as text, store and item_count as
     * numbers. The body is built on the UI thread like reportDeviceInfo, and the outcome is only
     * logged, with no Unity callback.
     */
    public static void invoiceInapppurchase( final String bundle_name,final String invoice_time, final String product_id, final String price
            , final String currency,final int store,final String order_id,final String receipt , final int item_count) {
        getInstance().currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AsyncHttpClient mHttpClient = new AsyncHttpClient();
                try {
                    JSONObject json = new JSONObject();
                    json.put("aid", LCP.aid);
                    json.put("pid", LCP.pid);
                    json.put("user_id", LCP.userId);
                    json.put("bundle_name", bundle_name);
                    json.put("invoice_time", invoice_time);
                    json.put("product_id", product_id);
                    json.put("price", price);
                    json.put("currency", currency);
                    json.put("store", store);
                    json.put("order_id", order_id);
                    json.put("receipt", receipt);
                    // item_count is sent as given, so zero or negative values reach the server
                    // unchanged.
                    json.put("item_count", item_count);

                    StringEntity entity = new StringEntity(json.toString());
                    mHttpClient.post(LCHelper.getInstance().currentActivity, LCHelper.getUrl() + "/v1/InvoiceInapppurchase", entity, "application/json", new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody) {
                            Log.d(TAG, "/v1/InvoiceInapppurchase Http Post Success " + new String(responseBody));
                        }

                        @Override
                        public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody, Throwable error) {
                            Log.d(TAG, "Http Post Fail InvoiceInapppurchase Status Code:" + statusCode);
                        }
                    });
                }catch(Exception e){
                    Log.d("deviceinfo error", e.getMessage());
                }
            }
        });
    }
}
