package com.sollavo.core.push;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

import java.util.List;

/**
 * Tells whether the app is in the foreground, i.e. one of its activities is visible.
 */
public class GcmRegisterUtils {

    /**
     * True when this process has foreground importance. A foreground service alone ranks lower
     * (IMPORTANCE_FOREGROUND_SERVICE), so playback in the background does not count.
     */
    public static boolean checkAppInForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // null when no process is listed.
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.pid == Process.myPid()) {
                    return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        }
        return false;
    }
}
