/*
 * The contract between a game and a channel adapter: setup, account and pay calls, extension
 * commands, and the activity lifecycle forwarded from the game's activity.
 */
package com.velrizo.sdk.common;

import android.app.Activity;
import android.content.Intent;

import java.util.Map;

/**
 * What a game calls on the channel adapter. Every result comes back through a Callback.
 */
public interface IGHomeApi {

    interface Callback {
        /**
         * Code 0 means success; the non-zero codes in use have messages in Constants.getErrorMsg,
         * and data carries any extra fields.
         */
        void callback(int code, String msg, Map<String, String> data);
    }

    void initialize(Activity activity, Map<String, String> extendData, Callback callback);

    void login(Activity activity, Callback callback);

    void logout(Activity activity, Callback callback);

    void switchAccount(Activity activity, Callback callback);

    void pay(Activity activity, Map<String, String> payData, Callback callback);

    void doExtendUI(Activity activity, int extendCommand, Map<String, String> extendData, Callback callback);

    /**
     * Sent to the back end as the channel field of every login and order request.
     */
    String getChannelCode();

    void onCreate(Activity activity);

    void onStart(Activity activity);

    void onRestart(Activity activity);

    void onResume(Activity activity);

    void onPause(Activity activity);

    void onStop(Activity activity);

    void onDestroy(Activity activity);

    void onNewIntent(Activity activity, Intent intent);

    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
}
