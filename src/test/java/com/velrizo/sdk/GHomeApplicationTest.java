/*
 * Checks that starting GHomeApplication uploads a pending error record, and that a start in a
 * process other than the main one sends nothing. Before each test, setUp attaches a new
 * application to Robolectric's context, points error uploads at a local back end and writes one
 * record file.
 */
package com.velrizo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Process;

import com.tellanix.ghomelog.FileHelper;
import com.tellanix.ghomelog.GHomeSDKLogConfig;
import com.tellanix.ghomelog.UploadManager;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.BackendStandIn;

// Each test starts its own GHomeApplication, so that Robolectric's start-up does not race it.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GHomeApplicationTest {
    private BackendStandIn backend;
    private Application application;
    private File record;

    @Before
    public void setUp() throws Exception {
        backend = new BackendStandIn();
        GHomeSDKLogConfig.UPLOAD_ERROR_URL_PREFIX = backend.url() + "/v1/log/error";
        application = new GHomeApplication();
        // callAttach gives the new application a base context, which FileHelper and
        // getSystemService need before onCreate runs.
        shadowOf(application).callAttach(RuntimeEnvironment.getApplication());
        record = new File(FileHelper.getErrorRecordDir(application), "start.log");
        FileWriter writer = new FileWriter(record);
        writer.write(",{\"e\":1}\n");
        writer.close();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void startUploadsPendingRecords() throws Exception {
        application.onCreate();
        long deadline = System.currentTimeMillis() + 5000;
        // The upload deletes the record before it clears its uploading flag; wait for both.
        Field uploading = UploadManager.class.getDeclaredField("mIsUploading");
        uploading.setAccessible(true);
        // Both conditions are polled with a 5 second cap, and the asserts below then report
        // whichever one did not happen.
        while ((record.exists() || uploading.getBoolean(UploadManager.getInstance()))
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertFalse(record.exists());
        assertEquals(1, backend.bodies("/v1/log/error").size());
    }

    @Test
    public void backgroundProcessStartSendsNothing() throws Exception {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        info.pid = Process.myPid();
        // The test expects a process named after the package plus :push to upload nothing at
        // start.
        info.processName = application.getPackageName() + ":push";
        ActivityManager manager = (ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE);
        // Robolectric's ActivityManager now lists only this process, under the :push name.
        shadowOf(manager).setProcesses(Collections.singletonList(info));
        application.onCreate();
        // A fixed wait is used because nothing signals that an upload chose not to run; the record
        // must still exist afterwards.
        Thread.sleep(500);
        assertTrue(record.exists());
        assertEquals(0, backend.bodies("/v1/log/error").size());
    }
}
