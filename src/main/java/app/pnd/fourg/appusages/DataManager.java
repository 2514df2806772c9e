package app.pnd.fourg.appusages;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import engine.app.openads.AppOpenAdsHandler;

/**
 * Data tracking reads per-app usage and per-app network bytes, and both need usage access, so the
 * data permission is usage access, checked and asked for on the context the caller passes.
 */
public class DataManager {
    private static DataManager instance;

    public static DataManager getInstance() {
        if (instance == null) {
            instance = new DataManager();
        }
        return instance;
    }

    /**
     * The usage-limit alarm reads the usage, so it is enabled only while usage access is held. Only
     * MODE_ALLOWED counts, as in Monitor.
     */
    public boolean isAppUsageEnabled(Context context) {
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        if (appOps == null) {
            return false;
        }
        int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(), context.getPackageName());
        return mode == AppOpsManager.MODE_ALLOWED;
    }

    public boolean hasDataPermission(Activity activity) {
        return isAppUsageEnabled(activity);
    }

    /**
     * Opens the usage-access settings; the caller reads the result again on its next resume.
     */
    public void requestDataPermission(Activity activity) {
        AppOpenAdsHandler.canShowAppOpenAd = false;
        activity.startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
    }
}
