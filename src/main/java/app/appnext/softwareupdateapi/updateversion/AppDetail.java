/*
 * Holds one app's package name, display name and current version, plus device-side details such as
 * file path, icon, size and install time that callers fill in through setters.
 */
package app.appnext.softwareupdateapi.updateversion;

import android.graphics.drawable.Drawable;

import com.google.gson.annotations.SerializedName;

public class AppDetail {

    @SerializedName("package_name")
    private String pkgName;
    @SerializedName("app_name")
    private CharSequence appName;
    @SerializedName("currentversion")
    private String currentVersion;
    /**
     * Gson skips transient fields, so these are never read from or written to JSON and stay at
     * their defaults after parsing until a setter runs.
     */
    private transient String filePath;
    private transient String label;
    private transient Drawable icon;
    private transient long size;
    private transient long installTime;
    private transient String downloadUrl;
    /**
     * Starts false, and only setInstalled changes it.
     */
    private transient boolean installed = false;

    public String getFilePath() {
        return filePath;
    }

    /**
     * Returns what was parsed from currentversion or last set, or null if neither happened.
     */
    public String getCurrentVersion() {
        return currentVersion;
    }

    public String getPkgName() {
        return pkgName;
    }

    public void setInstallTime(long installTime) {
        this.installTime = installTime;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setAppName(CharSequence appName) {
        this.appName = appName;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setCurrentVersion(String currentVersion) {
        this.currentVersion = currentVersion;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setInstalled(boolean installed) {
        this.installed = installed;
    }

    public void setPkgName(String pkgName) {
        this.pkgName = pkgName;
    }
}
