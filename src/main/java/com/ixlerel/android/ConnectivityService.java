/*
 * Signs caller-supplied JSON into HS512 JSON Web Tokens and queues them in one shared instance,
 * then sends the oldest queued token every ten seconds by POSTing it to a query endpoint whenever
 * the device reports a network. init must run first: it stores the activity and key, replaces the
 * queue, and on the UI thread starts a single scheduled executor. enqueue builds, signs and
 * appends a token. The periodic task calls push, which checks connectivity on the scheduler thread
 * and then removes and sends one token on the UI thread. All state is read and written through
 * getInstance(), not through this.
 */
package com.ixlerel.android;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.ixlerel.android.core.PlatformData;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import io.jsonwebtoken.JwtBuilder;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class ConnectivityService {
    /**
     * Lazily created shared instance; every method goes through getInstance(), so the queue, key
     * and activity are shared no matter which object a call is made on.
     */
    static public ConnectivityService mConnectivityService;
    static public final String TAG = "LCP";

    /**
     * HMAC signing key; while it is null or empty, enqueue drops its input without queuing
     * anything.
     */
    public String password = "";

    /**
     * First in, first out: enqueue appends at the tail and push takes from the head with pop, so
     * tokens are sent in the order they were created.
     */
    public LinkedList<String> list = new LinkedList<String>();

    public Activity activity = null;
    public Context context = null;
    public Resources resources = null;
    public String packageName = null;

    /**
     * Created once in init; the null check there keeps a repeated init from starting a second
     * timer.
     */
    public ScheduledExecutorService service = null;

    static public ConnectivityService getInstance(){

        if( mConnectivityService == null ){
            mConnectivityService = new ConnectivityService();
        }

        return mConnectivityService;
    }

    public void init(Activity activity, String password){

        // Fields are set on this and again on the shared instance, so init called on a separately
        // constructed object still configures the one used by enqueue and push.
        this.activity = activity;
        context = activity.getApplicationContext();
        resources = context.getResources();
        packageName = context.getPackageName();

        this.password = password;

        ConnectivityService.getInstance().password = password;

        ConnectivityService.getInstance().activity = activity;
        ConnectivityService.getInstance().context = activity.getApplicationContext();
        ConnectivityService.getInstance().resources = context.getResources();
        ConnectivityService.getInstance().packageName = context.getPackageName();

        // Replaces the queue, so any tokens waiting from an earlier init are discarded.
        ConnectivityService.getInstance().list = new LinkedList<String>();

        ConnectivityService.getInstance().activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

            Log.d(TAG,"ConnectivityService initialize ok");

            // Reached on every init call, but only the first one creates and schedules the
            // executor.
            if(ConnectivityService.getInstance().service == null) {
                ConnectivityService.getInstance().service = Executors.newSingleThreadScheduledExecutor();

                // Every 10 seconds, send one queued token if any are waiting
                Runnable periodicTask = new Runnable() {
                    public void run() {
                        try {
                            if (ConnectivityService.getInstance().list != null &&
                                ConnectivityService.getInstance().list.size() > 0){
                                Log.d(TAG, "ConnectivityService ThreadScheduledExecutor pushed");
                                ConnectivityService.getInstance().push();
                            }
                        }
                        catch(Exception e){
                            // Catching here matters because scheduleAtFixedRate stops all later
                            // runs once a run throws.
                            Log.d(TAG,e.getMessage());
                        }
                    }
                };

                // The first run comes 10 s after scheduling and then every 10 s; each run sends at
                // most one token, so a queue of 5 takes about 50 s to drain.
                ConnectivityService.getInstance().service.scheduleAtFixedRate(periodicTask, 10, 10, TimeUnit.SECONDS);
            }

            }
        });
    }

    public void setPassword(String password){
        // Changes only the key for tokens signed later; tokens already in the queue keep their old
        // signature.
        ConnectivityService.getInstance().password = password;
    }

    /**
     * The id becomes the sub claim, and each top-level JSON value is added as its string form, so
     * {"score":5} yields a claim score of "5".
     */
    public void enqueue(String id, String jsonString) {

        if (ConnectivityService.getInstance().password != null && !"".equals(ConnectivityService.getInstance().password)) {

            JwtBuilder jwt = Jwts.builder().setSubject(id);

            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(jsonString);
                Iterator<String> keys = jsonObject.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    if (jsonObject.get(key) != null) {
                        jwt.claim(key, jsonObject.get(key).toString());
                    }
                }
            }
            catch (Exception e) {
                Log.d(TAG, "queue exception " + e.getMessage());
            }

            // Milliseconds since the epoch; the time claim is set after the JSON claims, so a JSON
            // key named time is overwritten.
            long timeMs = new Date().getTime();

            // The key is the password's bytes in the platform default charset.
            String compactJws = jwt.claim("time",timeMs).signWith(SignatureAlgorithm.HS512,
                                ConnectivityService.getInstance().password.getBytes()).compact();

            Log.d(TAG, "queue "+compactJws);

            ConnectivityService.getInstance().list.add(compactJws);
        }
    }

    public void push(){

        boolean isConnected = false;

        // Connectivity is checked on the calling thread, which is the scheduler thread when called
        // from the periodic task.
        ConnectivityManager connectivityManager =
        (ConnectivityManager) ConnectivityService.getInstance().activity.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager != null) {
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            // A network that is still connecting counts as connected here.
            isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
        }

        Log.d(TAG, "push isConnected "+isConnected);

        if( isConnected == true ) {
            ConnectivityService.getInstance().activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    // The size is checked again on the UI thread because the queue may have
                    // changed since the scheduler checked it.
                    if (ConnectivityService.getInstance().list != null &&
                            ConnectivityService.getInstance().list.size() > 0) {

                            // pop removes the head, so this is the oldest token; it is not put
                            // back afterwards.
                            String jwt  = ConnectivityService.getInstance().list.pop();

                            if (jwt != null) {

                                Log.d(TAG, "pushed "+jwt);

                                try {
                                    // The body is the bare compact token text, declared as
                                    // application/json.
                                    StringEntity jwtEntity = new StringEntity(jwt);
                                    // The endpoint is the PlatformData base URL, then "/", the API
                                    // version string, then "/query".
                                    Log.d(TAG, PlatformData.getUrl() + "/" +  PlatformData.getApiVersionString() + "/query "+jwt);
                                    AsyncHttpClient clientQuery = new AsyncHttpClient();
                                    clientQuery.post(ConnectivityService.getInstance().activity,
                                           PlatformData.getUrl() + "/" +  PlatformData.getApiVersionString() + "/query",
                                          jwtEntity,
                                          "application/json",
                                          new AsyncHttpResponseHandler() {

                                            @Override
                                            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                                Log.d(TAG, "onSuccess " + statusCode + " " + new String(responseBody));
                                            }

                                            @Override
                                            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                            }
                                        });
                                } catch (Exception e) {
                                    Log.d(TAG, "exception " + e.getMessage());
                                }
                        }
                    }
                }
            });
        }
    }
}
