/* Stand-in for the UC game SDK (sign-in and billing), which no registry serves: compiled with the main code, left out of the jar. */
package cn.uc.gamesdk;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

public class SDKHelper {

    /** True when this process's name is not the package name. */
    public static boolean isBackground(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo info : manager.getRunningAppProcesses()) {
            if (info.pid == Process.myPid()) {
                return !context.getPackageName().equals(info.processName);
            }
        }
        return false;
    }
}
