/*
 * Turns the game's calls into channel-SDK steps plus back-end calls. initialize, logout and
 * switchAccount go straight to the subclass hooks, while login and pay add a JSON POST to the back
 * end on a pool thread. login lets the channel log in first and then trades its sid for the game's
 * user fields; pay creates the order first and then lets the channel take payment. Answers reach
 * the game through doCallback on the UI thread. initialize must run first, because it stores the
 * callback that switchAccount hands on.
 */
package com.velrizo.sdk.common;

import android.app.Activity;
import android.content.Intent;

import com.ghomesdk.gameplus.log.LogDebugger;
import com.tellanix.ghomelog.util.ExecutorUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONObject;

/**
 * Game-facing flow shared by every channel: the subclass drives its channel SDK through the
 * channel*UI hooks, and this class talks to the back end for login and pay orders.
 */
public abstract class GHomeChannelBase implements IGHomeApi {

    /**
     * Set by initialize and null before it; a later initialize replaces it.
     */
    private IGHomeApi.Callback initCallback = null;

    protected abstract void channelInitialUI(Activity activity, Map<String, String> extendData, IGHomeApi.Callback callback);

    protected abstract void channelLoginUI(Activity activity, IGHomeApi.Callback callback);

    protected abstract void channelLogoutUI(Activity activity, IGHomeApi.Callback callback);

    protected abstract void switchAccountUI(Activity activity, IGHomeApi.Callback initCallback, IGHomeApi.Callback switchAccountCallback);

    protected abstract void channelPayUI(Activity activity, Map<String, String> extendData, IGHomeApi.Callback callback);

    /** Extra fields the pay order request carries for this channel. */
    protected abstract Map<String, String> getPayOrderParams();

    protected abstract String getChannelKey();

    protected abstract String getChannelSDKVersion();

    protected abstract String getGHomeSDKVersion();

    protected abstract String getLoginUrl();

    protected abstract String getOrderUrl();

    @Override
    public void initialize(Activity activity, Map<String, String> extendData, IGHomeApi.Callback callback) {
        // The callback is stored before channelInitialUI runs, so it is already in place if the
        // channel answers at once.
        this.initCallback = callback;
        channelInitialUI(activity, extendData, callback);
    }

    /**
     * A channel login with code 0 carries the channel's sid, which the back end turns into the
     * game's user fields; any failure on the way answers -10869608.
     */
    @Override
    public void login(final Activity activity, final IGHomeApi.Callback callback) {
        channelLoginUI(activity, new IGHomeApi.Callback() {
            @Override
            public void callback(final int code, final String msg, final Map<String, String> data) {
                // A failed channel login passes the channel's code, msg and data to the game
                // unchanged, and no back-end call is made.
                if (code != 0) {
                    doCallback(activity, callback, code, msg, data, "login");
                    return;
                }
                // The back-end call is blocking network I/O, so it runs on a pool thread rather
                // than on the thread the channel answered on.
                ExecutorUtil.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Map<String, String> params = new HashMap<String, String>();
                            // A null data map throws here and ends in the catch below as
                            // -10869608.
                            params.put("sid", data.get("sid"));
                            // On success the game gets the channel's msg but the back end's
                            // fields, not the channel's data; for example, a reply of
                            // {"code":0,"userid":"u42","ucid":"42"} gives {userid=u42, ucid=42}.
                            doCallback(activity, callback, 0, msg, post(getLoginUrl(), params), "login");
                        } catch (Exception e) {
                            Map<String, String> map = new HashMap<String, String>();
                            // String.valueOf turns a null message into the text null rather than
                            // putting a null value in the map.
                            map.put("Exception", String.valueOf(e.getMessage()));
                            doCallback(activity, callback, -10869608, Constants.getErrorMsg(-10869608), map, "login");
                        }
                    }
                });
            }
        });
    }

    @Override
    public void logout(Activity activity, IGHomeApi.Callback callback) {
        channelLogoutUI(activity, callback);
    }

    @Override
    public void switchAccount(Activity activity, IGHomeApi.Callback callback) {
        switchAccountUI(activity, initCallback, callback);
    }

    /**
     * Creates the order at the back end, then hands its reply to channelPayUI on the UI thread.
     */
    @Override
    public void pay(final Activity activity, final Map<String, String> payData, final IGHomeApi.Callback callback) {
        // The order request and any failure answer both run on a pool thread; only channelPayUI is
        // moved to the UI thread.
        ExecutorUtil.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // payData is copied so the caller's map is left unchanged; a null payData
                    // throws here and is answered as -10869604.
                    Map<String, String> params = new HashMap<String, String>(payData);
                    // The channel's fields go in after the game's, so on a shared key the
                    // channel's value wins.
                    params.putAll(getPayOrderParams());
                    final Map<String, String> order = post(getOrderUrl(), params);
                    // On success this method answers nothing itself: channelPayUI gets the back
                    // end's order fields and the game's callback, and it owns the answer.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            channelPayUI(activity, order, callback);
                        }
                    });
                } catch (Exception e) {
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("Exception", String.valueOf(e.getMessage()));
                    // Any failure before channelPayUI is reached, whether in the request or in the
                    // reply, lands here.
                    doCallback(activity, callback, -10869604, Constants.getErrorMsg(-10869604), map, "pay");
                }
            }
        });
    }

    @Override
    public void doExtendUI(Activity activity, int extendCommand, Map<String, String> extendData, IGHomeApi.Callback callback) {
        // Only logs and never answers the callback, so commands get answers only where a subclass
        // overrides this.
        LogDebugger.print("doExtendUI command:" + extendCommand);
    }

    /**
     * The lifecycle hooks all do nothing at this level.
     */
    @Override
    public void onCreate(Activity activity) {
    }

    @Override
    public void onStart(Activity activity) {
    }

    @Override
    public void onRestart(Activity activity) {
    }

    @Override
    public void onResume(Activity activity) {
    }

    @Override
    public void onPause(Activity activity) {
    }

    @Override
    public void onStop(Activity activity) {
    }

    @Override
    public void onDestroy(Activity activity) {
    }

    @Override
    public void onNewIntent(Activity activity, Intent intent) {
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    /**
     * Answers the game on the activity's UI thread, or directly when there is no activity.
     */
    protected void doCallback(Activity activity, final IGHomeApi.Callback callback, final int code,
            final String msg, final Map<String, String> data, String from) {
        // Logging comes before the null check, so calls that have no callback are still logged;
        // data prints through Map.toString.
        LogDebugger.print(from + " callback code:" + code + " msg:" + msg + " data:" + data);
        if (callback == null) {
            return;
        }
        Runnable answer = new Runnable() {
            @Override
            public void run() {
                callback.callback(code, msg, data);
            }
        };
        // With a null activity the answer runs on the calling thread, which from the catches in
        // login and pay is a pool thread.
        if (activity != null) {
            activity.runOnUiThread(answer);
        } else {
            answer.run();
        }
    }

    /**
     * Posts params and the channel facts as a JSON object; a reply whose code is 0 gives its
     * other fields, any other reply throws.
     */
    private Map<String, String> post(String url, Map<String, String> params) throws Exception {
        // The four channel fields are put after params, so they replace any same-named entries the
        // caller passed, such as a channel key in payData.
        JSONObject body = new JSONObject(params);
        body.put("channel", getChannelCode());
        body.put("channelkey", getChannelKey());
        body.put("sdkversion", getGHomeSDKVersion());
        body.put("channelsdkversion", getChannelSDKVersion());
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            // Connecting and reading each get up to 10 seconds; a timeout throws, and the callers
            // report it as a failure.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            OutputStream outputStream = connection.getOutputStream();
            outputStream.write(body.toString().getBytes("UTF-8"));
            outputStream.close();
            // For an HTTP status of 400 or more, getInputStream throws an IOException, so an error
            // status also ends in the caller's catch.
            InputStream inputStream = connection.getInputStream();
            // The \A delimiter makes the whole reply one token; an empty body has no token, so
            // next() throws NoSuchElementException.
            JSONObject reply = new JSONObject(new Scanner(inputStream, "UTF-8").useDelimiter("\\A").next());
            inputStream.close();
            // A missing or non-numeric code reads as -1 and fails; for example,
            // {"code":5,"msg":"bad"} throws with the text back end code 5: bad.
            if (reply.optInt("code", -1) != 0) {
                throw new IOException("back end code " + reply.opt("code") + ": " + reply.optString("msg"));
            }
            Map<String, String> fields = new HashMap<String, String>();
            Iterator<String> keys = reply.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // The status code is dropped, and every other key, msg included, goes to the
                // caller as a string.
                if (!"code".equals(key)) {
                    fields.put(key, reply.getString(key));
                }
            }
            return fields;
        } finally {
            // Runs on success and on every throw, so the connection is released either way.
            connection.disconnect();
        }
    }
}
