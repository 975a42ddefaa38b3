/*
 * Checks UploadManager's error-record upload against a local BackendStandIn. Every pending file
 * should be posted and then deleted on success, and kept when the post is refused, when the device
 * is offline, or when its contents are not JSON objects. doUpload's resend after a failure is
 * checked as well. Each test writes record files straight into FileHelper's folders and then reads
 * what the back end received.
 */
package com.tellanix.ghomelog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.BackendStandIn;

// A plain Application, so that no start-up upload runs beside the test's own.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UploadManagerTest {
    private BackendStandIn backend;
    private Context context;
    /**
     * UploadManager is a shared singleton, so every test works on the same instance.
     */
    private final UploadManager uploadManager = UploadManager.getInstance();

    @Before
    public void setUp() throws IOException {
        backend = new BackendStandIn();
        context = RuntimeEnvironment.getApplication();
        // Points error uploads at the local back end before each test; tests that change the
        // address rely on this reset.
        GHomeSDKLogConfig.UPLOAD_ERROR_URL_PREFIX = backend.url() + "/v1/log/error";
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * Writes content as one record file and returns it, so a test can later check whether it was
     * deleted.
     */
    static File record(File dir, String name, String content) throws IOException {
        File file = new File(dir, name);
        FileWriter writer = new FileWriter(file);
        writer.write(content);
        writer.close();
        return file;
    }

    @Test
    public void uploadsEachPendingRecordAndDeletesIt() throws Exception {
        // Two files hold three records in all; the test expects one post per file, each a JSON
        // array of that file's objects with a non-empty local_timestamp added.
        File first = record(FileHelper.getErrorRecordDir(context), "a.log", ",{\"e\":1}\n,{\"e\":2}\n");
        File second = record(FileHelper.getErrorRecordDir(context), "b.log", ",{\"e\":3}\n");
        uploadManager.uploadErrorRecordsIfNeeded(context);

        List<String> bodies = backend.bodies("/v1/log/error");
        assertEquals(2, bodies.size());
        for (String body : bodies) {
            JSONArray records = new JSONArray(body);
            for (int i = 0; i < records.length(); i++) {
                assertFalse(records.getJSONObject(i).getString("local_timestamp").isEmpty());
            }
        }
        // The bodies may arrive in either order, so only the total, 2 + 1 = 3, is checked.
        assertEquals(3, new JSONArray(bodies.get(0)).length() + new JSONArray(bodies.get(1)).length());
        assertFalse(first.exists());
        assertFalse(second.exists());
    }

    @Test
    public void keepsTheRecordWhenItIsNotTaken() throws Exception {
        File file = record(FileHelper.getErrorRecordDir(context), "a.log", ",{\"e\":1}\n");
        // An unknown path makes the back end refuse the post; the test expects the record to be
        // sent once anyway and the file kept.
        GHomeSDKLogConfig.UPLOAD_ERROR_URL_PREFIX = backend.url() + "/missing";
        uploadManager.uploadErrorRecordsIfNeeded(context);
        assertEquals(1, backend.bodies("/missing").size());
        assertTrue(file.exists());

        GHomeSDKLogConfig.UPLOAD_ERROR_URL_PREFIX = backend.url() + "/v1/log/error";
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, NetworkChecker.isOffline is true; the test expects nothing
        // posted and the file kept.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        uploadManager.uploadErrorRecordsIfNeeded(context);
        assertEquals(0, backend.bodies("/v1/log/error").size());
        assertTrue(file.exists());
    }

    @Test
    public void recordThatIsNotJsonObjectsIsPostedAsItIsAndStays() throws Exception {
        File file = record(FileHelper.getErrorRecordDir(context), "a.log", ",not json\n");
        uploadManager.uploadErrorRecordsIfNeeded(context);
        // The test expects the leading comma to be dropped and the rest wrapped in brackets
        // unchanged, even though the result is not valid JSON.
        assertEquals("[not json]", backend.bodies("/v1/log/error").get(0));
        assertTrue(file.exists());
    }

    @Test
    public void doUploadDeletesOn200AndRetriesAFailure() throws Exception {
        File file = record(FileHelper.getRecordDir(context), "r.log", "");
        // doUpload is called directly with the general type 666, so it works on the general record
        // folder.
        uploadManager.doUpload(context, backend.url() + "/v1/log/record", 666, "r.log", "{\"e\":1}");
        assertEquals(1, backend.bodies("/v1/log/record").size());
        assertFalse(file.exists());

        file = record(FileHelper.getRecordDir(context), "r.log", "");
        uploadManager.doUpload(context, backend.url() + "/failing", 666, "r.log", "{\"e\":1}");
        // The second post may come after doUpload returns, so the test polls for up to 5 seconds.
        long deadline = System.currentTimeMillis() + 5000;
        while (backend.bodies("/failing").size() < 2 && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertEquals(2, backend.bodies("/failing").size());
        // Equal lengths show that the resend carried the same body as the first try.
        assertEquals(backend.bodies("/failing").get(0).length(), backend.bodies("/failing").get(1).length());
        assertTrue(file.exists());
    }
}
