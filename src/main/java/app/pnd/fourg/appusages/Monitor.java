package app.pnd.fourg.appusages;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import engine.app.openads.AppOpenAdsHandler;

import java.util.List;

/**
 * Static holder. setAppContext must run before any other method, since each one dereferences
 * appContext. The single instance loads the usage of a period for the attached view.
 */
public class Monitor {
    private static Context appContext;
    private static Monitor instance;

    private UsageContracts.View view;

    public static Monitor getInstance() {
        if (instance == null) {
            instance = new Monitor();
        }
        return instance;
    }

    /**
     * The view gets the results of the next loads.
     */
    public Monitor attach(UsageContracts.View view) {
        this.view = view;
        return this;
    }

    /**
     * periodIndex follows the uses_data array: today, yesterday, this week, this month, this year.
     */
    public void loadUsages(int periodIndex) {
        UsageContracts.View target = view;
        target.showLoading();
        new FetchAppUsageTask(getAppContext(), new FetchAppUsageTask.OnDataFetched() {
            @Override
            public void onDataFetched(List<AppData> list, long totalMillis) {
                target.hideLoading();
                target.showUsages(list, totalMillis, periodIndex);
            }
        }).execute(0, periodIndex);
    }

    /**
     * Only MODE_ALLOWED counts as access. MODE_DEFAULT and every other mode read as no access.
     */
    public static boolean hasUsageAccess() {
        AppOpsManager appOps = (AppOpsManager) appContext.getSystemService(Context.APP_OPS_SERVICE);
        if (appOps == null) {
            return false;
        }
        int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(), appContext.getPackageName());
        return (mode == AppOpsManager.MODE_ALLOWED);
    }


    public static void requestUsageAccess() {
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
