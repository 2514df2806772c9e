package app.pnd.fourg.appusages;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import engine.app.openads.AppOpenAdsHandler;

/**
 * Static holder. setAppContext must run before any other method, since each one dereferences
 * appContext.
 */
public class BotMonitor {
    private static Context appContext;

    /**
     * Only MODE_ALLOWED counts as access. MODE_DEFAULT and every other mode read as no access.
     */
    static boolean hasUsageAccess() {
        AppOpsManager appOps = (AppOpsManager) appContext.getSystemService(Context.APP_OPS_SERVICE);
        if (appOps == null) {
            return false;
        }
        int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(), appContext.getPackageName());
        return (mode == AppOpsManager.MODE_ALLOWED);
    }


    static void openUsageAccessSettings() {
        // The flag is cleared before Settings opens. NEW_TASK is needed because appContext may not
        // be an Activity.
        AppOpenAdsHandler.canShowAppOpenAd = false;
        appContext.startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    static Context getAppContext() {
        return appContext.getApplicationContext();
    }

    public static void setAppContext(Context ctx) {
        appContext = ctx;
    }
}
