package app.pnd.fourg.utils;

import android.app.ActivityManager;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads what is running on the device.
 */
public class SystemInfoUtil {
    private final Context context;

    public SystemInfoUtil(Context context) {
        this.context = context;
    }

    /**
     * One entry per running process, named by its process name, which for an app's main process is
     * its package name ("system" for the system server). From Android 5.1 on only the caller's own
     * processes are reported.
     */
    public ArrayList<AppUsage> getRunningApps() {
        ArrayList<AppUsage> runningApps = new ArrayList<>();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                AppUsage appUsage = new AppUsage();
                appUsage.setAppName(process.processName);
                runningApps.add(appUsage);
            }
        }
        return runningApps;
    }
}
