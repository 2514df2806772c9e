/*
 * Holds one app's usage figures for a period: package and display name, a time and a total, a type
 * code, a launch count, and foreground, Wi-Fi and mobile amounts.
 */
package app.pnd.fourg.appusages;

import java.util.Locale;

public class AppData {
    public long time;
    public String packageName;
    public String name;
    public long total;
    public int type;

    private boolean system;

    public long foreground,wifi,mobile;
    public int count;
    public boolean isHidden;
    public String className;

    /**
     * Returns a new object carrying these values; isHidden and className are not set on it, so
     * they stay false and null.
     */
    public AppData copy() {
        AppData temp = new AppData();
        temp.name = this.name;
        temp.packageName = this.packageName;
        temp.time = this.time;
        temp.total = this.total;
        temp.type = this.type;
        temp.system=this.system;
        temp.count=this.count;
        temp.mobile=this.mobile;
        temp.wifi=this.wifi;
        temp.foreground=this.foreground;
        return temp;
    }


    @Override
    public String toString() {
        return String.format(Locale.getDefault(),
                "name:%s package_name:%s time:%d total:%d type:%d system:%b count:%d foreground:%d mobile:%d wifi:%d ",
                name, packageName, time, total, type, system, count,foreground,mobile,wifi);
    }

}
