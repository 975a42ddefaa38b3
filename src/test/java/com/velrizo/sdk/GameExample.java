/*
 * Runs a whole game session against a local back end and prints what the back end saw. The session
 * covers the lifecycle start, initialize, login, pay with the returned user id, the 1003 and 1005
 * extension commands, account switch and logout. It then writes an error record file, uploads it
 * on a separate thread, and prints the post and whether the file remains. Finally it stops the
 * activity and the back end. Each step awaits its callback before the next one, since later steps
 * use earlier results.
 */
package com.velrizo.sdk;

import android.app.Activity;

import com.ghomesdk.gameplus.config.Config;
import com.tellanix.ghomelog.FileHelper;
import com.tellanix.ghomelog.GHomeSDKLogConfig;
import com.tellanix.ghomelog.UploadManager;

import java.io.File;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.BackendStandIn;

/**
 * The game's part, as a game would write it: start with `mvn -q test -Dtest=GameExample`.
 * Robolectric is the Android host; stubs/ holds the UC SDK and back-end stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

    @Test
    public void play() throws Exception {
        final BackendStandIn backend = new BackendStandIn();
        // Every back-end and log address is pointed at the local server before any call, so all of
        // these requests reach it.
        Config.DOMAIN = backend.url();
        GHomeSDKLogConfig.UPLOAD_ERROR_URL_PREFIX = backend.url() + "/v1/log/error";
        GHomeSDKLogConfig.UPLOAD_URL_ANR = backend.url() + "/v1/log/anr";
        GHomeSDKLogConfig.UPLOAD_URL = backend.url() + "/v1/log/record";

        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        final Activity activity = controller.get();
        GHome ghome = GHome.getInstance();
        // The activity lifecycle is forwarded to GHome as a game's activity would forward it.
        ghome.onCreate(activity);
        ghome.onStart(activity);
        ghome.onResume(activity);

        Recorder init = new Recorder("init");
        Map<String, String> initData = new HashMap<String, String>();
        initData.put("cpId", "1001");
        initData.put("gameId", "2002");
        initData.put("serverID", "0");
        initData.put("orientation", "1");
        ghome.initialize(activity, initData, init);
        // Login needs initialize to have answered; GHomeTest shows that a login before init fails
        // with -10869608.
        init.await(1);

        Recorder login = new Recorder("login");
        ghome.login(activity, login);
        login.await(1);

        Map<String, String> payData = new HashMap<String, String>();
        payData.put("money", "6.00");
        // Pay uses the user id the back end gave at login, because the order is made for that
        // user.
        payData.put("userid", login.data.get("userid"));
        Recorder pay = new Recorder("pay");
        ghome.pay(activity, payData, pay);
        pay.await(1);

        Map<String, String> role = new HashMap<String, String>();
        role.put("data", "{\"roleId\":\"r1\",\"roleName\":\"Hero\",\"roleLevel\":\"12\","
                + "\"zoneId\":\"z1\",\"zoneName\":\"Zone 1\",\"roleCreateTime\":\"1700000000123\"}");
        // The role's fields travel as one JSON string under the data key.
        ghome.doExtendUI(activity, 1003, role, new Recorder("1003 submit role"));
        ghome.doExtendUI(activity, 1005, null, new Recorder("1005 exit"));

        ghome.switchAccount(activity, new Recorder("switch account"));
        ghome.logout(activity, new Recorder("logout"));

        System.out.println("back end received login: " + backend.bodies("/v1/gchannel/third/account/uc/user"));
        System.out.println("back end received order: " + backend.bodies("/v1/ucpay/neworder"));
        // replies shows the order fields the back end returned, which pay passed on to
        // channelPayUI.
        System.out.println("back end's order, handed to UC pay: " + backend.replies("/v1/ucpay/neworder"));

        final File record = new File(FileHelper.getErrorRecordDir(activity), "error_1.log");
        FileWriter writer = new FileWriter(record);
        // Two comma-led records in one file, in the format FileHelper describes.
        writer.write(",{\"error\":\"NullPointerException\"}\n,{\"error\":\"IllegalStateException\"}\n");
        writer.close();
        // The upload runs on its own thread and is joined, so the prints below see it finished.
        Thread upload = new Thread(new Runnable() {
            @Override
            public void run() {
                UploadManager.getInstance().uploadErrorRecordsIfNeeded(activity);
            }
        });
        upload.start();
        upload.join();
        System.out.println("back end received error log: " + backend.bodies("/v1/log/error"));
        // Whether the file remains shows whether the back end took the upload, as
        // UploadManagerTest checks.
        System.out.println("error record file still there: " + record.exists());

        // The lifecycle ends in reverse order before the back end stops.
        ghome.onPause(activity);
        ghome.onStop(activity);
        ghome.onDestroy(activity);
        backend.stop();
    }
}
