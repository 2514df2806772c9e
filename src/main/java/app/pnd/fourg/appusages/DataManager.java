package app.pnd.fourg.appusages;

import android.app.Activity;
import android.content.Context;

/**
 * Data tracking reads per-app usage and per-app network bytes, and both need usage access, so the
 * data permission is usage access, checked and asked for through Monitor.
 */
public class DataManager {
    private static DataManager instance;

    public static DataManager getInstance() {
        if (instance == null) {
            instance = new DataManager();
        }
        return instance;
    }

    /** The usage-limit alarm reads the usage, so it is enabled only while usage access is held. */
    public boolean isAppUsageEnabled(Context context) {
        return Monitor.hasUsageAccess();
    }

    public boolean hasDataPermission(Activity activity) {
        return isAppUsageEnabled(activity);
    }

    /**
     * Opens the usage-access settings; the caller reads the result again on its next resume.
     */
    public void requestDataPermission(Activity activity) {
        Monitor.requestUsageAccess();
    }
}
