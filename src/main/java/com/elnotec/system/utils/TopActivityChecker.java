package com.elnotec.system.utils;

import android.app.ActivityManager;

import com.elnotec.sdk.ELNOTECService;
import com.elnotec.sdk.state.EngineState;

import java.util.List;

public final class TopActivityChecker {

    public static boolean isElnotecAppForeground() {

        ActivityManager am = ((ActivityManager) ELNOTECService.appContext.getSystemService(ELNOTECService.appContext.ACTIVITY_SERVICE));
        // Only the top task is requested. With no task visible, the app is not in the foreground.
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (tasks.isEmpty()) {
            return false;
        }
        ActivityManager.RunningTaskInfo top = tasks.get(0);
        String topPackage = top.topActivity.getPackageName();

        // Foreground means the top package equals packageName ignoring case, or contains
        // "com.elnotec" case-sensitively.
        if ( !(topPackage.equalsIgnoreCase(EngineState.packageName) || topPackage.contains("com.elnotec")) ) {
            return false;
        } else {
            return true;
        }

    }
}
