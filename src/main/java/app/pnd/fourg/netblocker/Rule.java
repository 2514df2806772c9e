/*
 * getRules builds the rules in two passes over the installed packages: one groups package names by
 * uid, the other filters them, fills defaults from the default preferences and values from the
 * per-package files, attaches the uid's byte counts and computes changed. The counts come from the
 * static usageCache, which getUsage fills once through addUsage and clearCache empties for the
 * next getRules to query anew.
 */
package app.pnd.fourg.netblocker;

import android.Manifest;
import android.app.AlertDialog;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import app.pnd.fourg.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One installed app's blocking rule. A saved value is a key named after the package in one of the
 * SharedPreferences files "wifi", "other", "apply", "screen_wifi", "screen_other", "roaming",
 * "lockdown" and "notify", present only while it differs from its default; the defaults come from
 * the default preferences.
 */
public class Rule {
    private static final String TAG = "NetGuard.Rule";

    // Bytes per uid over Wi-Fi and mobile, {wifi, mobile}, kept until clearCache
    private static Map<Integer, long[]> usageCache = null;

    /**
     * Several packages can share one uid, and the byte counts are kept per uid, so all of them
     * show the same mWifiData and mMobileData.
     */
    public int uid;
    public String packageName;
    public int icon;
    public String name;

    /**
     * Copied from the whitelist settings so updateChanged can compare each value with its default.
     */
    public boolean wifi_default;
    public boolean other_default;
    public boolean screen_wifi_default;
    public boolean screen_other_default;
    public boolean roaming_default;

    /**
     * Each is read from its file with the matching default as fallback, so an absent key reads as
     * the default.
     */
    public boolean wifi_blocked;
    public boolean other_blocked;
    public boolean screen_wifi;
    public boolean screen_other;
    public boolean roaming;
    public boolean lockdown;
    public boolean apply;
    public boolean notify;

    // The other packages of the same uid
    public String[] related;

    /**
     * Bytes received plus sent by the uid over the counted history; 0 when none were reported.
     */
    public long mWifiData;
    public long mMobileData;

    // Whether any value differs from its default
    private boolean changed;

    /**
     * The installed apps, this one left out, sorted by name. Unless all is set, only the apps the
     * "show_" preferences let through: user apps, system apps, apps without internet, disabled apps.
     */
    public static List<Rule> getRules(boolean all, Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences wifi = context.getSharedPreferences("wifi", Context.MODE_PRIVATE);
        SharedPreferences other = context.getSharedPreferences("other", Context.MODE_PRIVATE);
        SharedPreferences apply = context.getSharedPreferences("apply", Context.MODE_PRIVATE);
        SharedPreferences screen_wifi = context.getSharedPreferences("screen_wifi", Context.MODE_PRIVATE);
        SharedPreferences screen_other = context.getSharedPreferences("screen_other", Context.MODE_PRIVATE);
        SharedPreferences roaming = context.getSharedPreferences("roaming", Context.MODE_PRIVATE);
        SharedPreferences lockdown = context.getSharedPreferences("lockdown", Context.MODE_PRIVATE);
        SharedPreferences notify = context.getSharedPreferences("notify", Context.MODE_PRIVATE);

        // In a whitelist mode every app is blocked unless allowed
        boolean default_wifi = prefs.getBoolean("whitelist_wifi", false);
        boolean default_other = prefs.getBoolean("whitelist_other", false);
        // screen_wifi and screen_other here are keys in the default preferences, distinct from the
        // files of the same names opened above.
        boolean default_screen_wifi = prefs.getBoolean("screen_wifi", false);
        boolean default_screen_other = prefs.getBoolean("screen_other", false);
        boolean default_roaming = prefs.getBoolean("whitelist_roaming", false);

        boolean show_user = prefs.getBoolean("show_user", true);
        // System apps are hidden unless show_system is set; the other three categories show by
        // default.
        boolean show_system = prefs.getBoolean("show_system", false);
        boolean show_nointernet = prefs.getBoolean("show_nointernet", true);
        boolean show_disabled = prefs.getBoolean("show_disabled", true);

        // Filled once and reused by later calls until clearCache, so the counts can be older than
        // the package list.
        Map<Integer, long[]> usage = getUsage(context);

        PackageManager pm = context.getPackageManager();
        // GET_PERMISSIONS fills requestedPermissions, which the internet check below reads;
        // without it that array would be null and every app would count as having no internet.
        List<PackageInfo> packages = pm.getInstalledPackages(PackageManager.GET_PERMISSIONS);

        // First pass: group package names by uid; with a and b both under one uid, the rule for a
        // later gets related = {b}.
        Map<Integer, List<String>> packagesOfUid = new HashMap<>();
        for (PackageInfo info : packages) {
            if (!packagesOfUid.containsKey(info.applicationInfo.uid))
                packagesOfUid.put(info.applicationInfo.uid, new ArrayList<>());
            packagesOfUid.get(info.applicationInfo.uid).add(info.packageName);
        }

        List<Rule> rules = new ArrayList<>();
        for (PackageInfo info : packages) {
            ApplicationInfo ai = info.applicationInfo;
            if (info.packageName.equals(context.getPackageName()))
                continue;
            if (!all) {
                boolean system = ((ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
                boolean internet = (info.requestedPermissions != null &&
                        Arrays.asList(info.requestedPermissions).contains(Manifest.permission.INTERNET));
                // Kept only if its category, internet state and enabled state are each allowed;
                // with show_user set, a disabled user app is skipped only when show_disabled is
                // false.
                if ((system ? !show_system : !show_user) ||
                        (!internet && !show_nointernet) ||
                        (!ai.enabled && !show_disabled))
                    continue;
            }

            Rule rule = new Rule();
            rule.uid = ai.uid;
            rule.packageName = info.packageName;
            rule.icon = ai.icon;
            rule.name = pm.getApplicationLabel(ai).toString();

            rule.wifi_default = default_wifi;
            rule.other_default = default_other;
            rule.screen_wifi_default = default_screen_wifi;
            rule.screen_other_default = default_screen_other;
            rule.roaming_default = default_roaming;

            rule.wifi_blocked = wifi.getBoolean(info.packageName, rule.wifi_default);
            rule.other_blocked = other.getBoolean(info.packageName, rule.other_default);
            // apply and notify default to true and lockdown to false, with no preference behind
            // them, which matches how updateChanged treats them.
            rule.apply = apply.getBoolean(info.packageName, true);
            rule.screen_wifi = screen_wifi.getBoolean(info.packageName, rule.screen_wifi_default);
            rule.screen_other = screen_other.getBoolean(info.packageName, rule.screen_other_default);
            rule.roaming = roaming.getBoolean(info.packageName, rule.roaming_default);
            rule.lockdown = lockdown.getBoolean(info.packageName, false);
            rule.notify = notify.getBoolean(info.packageName, true);

            // A copy, since the list in packagesOfUid is shared by every package of that uid and
            // removing this name from it would change their related arrays too.
            List<String> related = new ArrayList<>(packagesOfUid.get(ai.uid));
            related.remove(info.packageName);
            rule.related = related.toArray(new String[0]);

            long[] data = usage.get(ai.uid);
            if (data != null) {
                rule.mWifiData = data[0];
                rule.mMobileData = data[1];
            }

            rule.updateChanged(context);
            rules.add(rule);
        }

        Collections.sort(rules, (a, b) -> a.name.compareToIgnoreCase(b.name));
        return rules;
    }

    /**
     * Shares the class lock with clearCache, so a clear cannot land while addUsage fills the map,
     * which addUsage writes directly and so expects to exist.
     */
    private static synchronized Map<Integer, long[]> getUsage(Context context) {
        if (usageCache == null) {
            usageCache = new HashMap<>();
            // Index 0 holds Wi-Fi and 1 mobile, the order getRules reads them into mWifiData and
            // mMobileData.
            addUsage(context, ConnectivityManager.TYPE_WIFI, 0);
            addUsage(context, ConnectivityManager.TYPE_MOBILE, 1);
        }
        return usageCache;
    }

    /**
     * Adds what the system counted for each uid on one network type. The query needs usage access,
     * and below Android Q the mobile one needs the subscriber id (READ_PHONE_STATE); when refused,
     * the usage stays 0.
     */
    private static void addUsage(Context context, int networkType, int index) {
        try {
            String subscriberId = null;
            if (networkType == ConnectivityManager.TYPE_MOBILE && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
                subscriberId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId();

            NetworkStatsManager nsm = (NetworkStatsManager) context.getSystemService(Context.NETWORK_STATS_SERVICE);
            // From time 0 to now, so the sums cover all history the system still keeps.
            NetworkStats stats = nsm.querySummary(networkType, subscriberId, 0, System.currentTimeMillis());
            NetworkStats.Bucket bucket = new NetworkStats.Bucket();
            while (stats.hasNextBucket()) {
                stats.getNextBucket(bucket);
                // One uid can come in several buckets, which add up: buckets of 100 + 50 and 30 +
                // 20 bytes give 200.
                long[] data = usageCache.get(bucket.getUid());
                if (data == null) {
                    data = new long[2];
                    usageCache.put(bucket.getUid(), data);
                }
                data[index] += bucket.getRxBytes() + bucket.getTxBytes();
            }
            stats.close();
        } catch (Throwable ex) {
            // Catching here leaves this network type's counts as far as they were summed, and the
            // other type is still read.
            Log.w(TAG, "Usage of network type " + networkType + ": " + ex);
        }
    }

    /**
     * The data usage is read again by the next getRules.
     */
    public static synchronized void clearCache(Context context) {
        usageCache = null;
    }

    public static boolean batteryOptimizing(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // True while the system still applies battery optimization to this app, that is, while it
        // is not exempt.
        return !pm.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    /**
     * Shown when an app's switch is flipped while the blocker is off.
     */
    public static void alertDialog(Context context) {
        // OK only dismisses; showing a dialog needs a context that can host a window, such as an
        // Activity.
        new AlertDialog.Builder(context)
                .setMessage(R.string.blocker_off_msg)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public void updateChanged(Context context) {
        // Any value off its default counts: wifi_blocked true against wifi_default false marks the
        // rule changed, as do apply false, lockdown true or notify false alone.
        changed = (wifi_blocked != wifi_default || other_blocked != other_default || !apply ||
                screen_wifi != screen_wifi_default || screen_other != screen_other_default ||
                roaming != roaming_default || lockdown || !notify);
    }

    @Override
    public String toString() {
        return packageName + " uid=" + uid + " wifi=" + wifi_blocked + " other=" + other_blocked + " changed=" + changed;
    }
}
