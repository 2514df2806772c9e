/*
 * Holds one app's entry for a usage list: its name, uid, a data usage figure, and the
 * PackageManager and ApplicationInfo passed to the two-argument constructor.
 */
package app.pnd.fourg.utils;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class AppUsage {
private String appName;
private int uid;
private PackageManager packageManager;
private ApplicationInfo applicationInfo;

    public AppUsage(PackageManager packageManager, ApplicationInfo applicationInfo) {
        this.packageManager = packageManager;
        this.applicationInfo = applicationInfo;
    }

    public AppUsage() {

    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    private double dataUsage;

    /**
     * Public mutable flag, false until a caller sets it.
     */
    public boolean selected = false;
    public void setDataUsage(double dataUsage) {
        this.dataUsage = dataUsage;
    }



}
