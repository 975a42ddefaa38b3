/*
 * When the app starts, queues one background task that uploads pending error, ANR and general
 * records, in that order.
 */
package com.velrizo.sdk.common;

import android.app.Application;
import android.content.Context;

import com.tellanix.ghomelog.UploadManager;
import com.tellanix.ghomelog.util.ExecutorUtil;

public class BaseApplication extends Application {
    /**
     * 启动时在后台线程上传未发送的日志记录
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // The application context is captured so that the task, which may outlive any activity,
        // holds no activity.
        final Context context = getApplicationContext();
        ExecutorUtil.execute(new Runnable() {
            @Override
            public void run() {
                // The three uploads run one after another on the same pool thread, so a slow error
                // upload delays the other two.
                UploadManager.getInstance().uploadErrorRecordsIfNeeded(context);
                UploadManager.getInstance().uploadAnrRecordsIfNeeded(context);
                UploadManager.getInstance().uploadRecordsIfNeeded(context);
            }
        });
    }
}
