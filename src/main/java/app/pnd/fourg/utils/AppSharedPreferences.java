/*
 * Wraps the app's default SharedPreferences with typed getters and setters, one string key per
 * setting. The constructor opens the preferences and a single Editor that every setter reuses.
 * Each setter writes one value and calls commit, so the value is stored synchronously before the
 * setter returns. Getters read the same keys and fall back to false, 0 or, for the phone usage
 * timer, 2 when a key was never written.
 */
package app.pnd.fourg.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class AppSharedPreferences {
    private SharedPreferences prefs;
    /**
     * Created once in the constructor and shared by all setters; because each setter commits at
     * once, no pending edits are carried from one call to the next.
     */
    private SharedPreferences.Editor editor;

    private Context context;

    public AppSharedPreferences( Context context) {
        setPrefs(PreferenceManager.getDefaultSharedPreferences(context));
        editor = getPrefs().edit();

        this.context = context;
    }

    public void setUserPolicy(boolean value) {
        editor.putBoolean("user_policy", value);
        editor.commit();
    }

    public void setLastAppUseNotifiTime(long value) {
        editor.putLong("LastAppUseNotifiTime", value);
        editor.commit();
    }

    public void setExitRamTime(long value) {
        editor.putLong("_exit_ram_Time_", value);
        editor.commit();
    }

    public void setNavigationDashboard(boolean value) {
        editor.putBoolean("Navigation_Dashboard", value);
        editor.commit();
    }

    public void setNewAppAlert(boolean value) {
        editor.putBoolean("KEY_NEW_APP_ALERT", value);
        editor.commit();
    }

    public void setServiceSwitch(boolean value) {
        editor.putBoolean("set_service_switch", value);
        editor.commit();
    }

    /**
     * Stores a count under "blocked_apps"; no getter in this class reads that key back.
     */
    public void setBlockedApps(int count) {
        editor.putInt("blocked_apps", count);
        editor.commit();
    }

    public void setFromPrompt(boolean value) {
        editor.putBoolean("from_prompt", value);
        editor.commit();
    }

    public void setWifiBlocked(int count) {
        editor.putInt("set_wifi_blocked", count);
        editor.commit();
    }

    public void setWifiEnable(boolean value) {
        editor.putBoolean("WIFI_ENABLE", value);
        editor.commit();
    }

    private SharedPreferences getPrefs() {
        return prefs;
    }

    private void setPrefs(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public boolean isUserPolicy() {
        return prefs.getBoolean("user_policy", false);
    }

    public long getLastAppUseNotifiTime() {
        return prefs.getLong("LastAppUseNotifiTime", 0);
    }

    public long getExitRamTime() {
        return prefs.getLong("_exit_ram_Time_", 0);
    }

    public boolean isNavigationDashboard() {
        return prefs.getBoolean("Navigation_Dashboard", false);
    }

    public boolean isNewAppAlert() {
        return prefs.getBoolean("KEY_NEW_APP_ALERT", false);
    }

    /**
     * No setter in this class writes "phone_usage_timer", so unless it is stored elsewhere this
     * returns 2; AppUtils.getRefreshIntervalMillis treats the value as hours.
     */
    public int getPhoneUsageTimer() {
        return prefs.getInt("phone_usage_timer", 2);
    }

    /**
     * Returns a boxed Boolean, though it cannot be null because getBoolean supplies false as the
     * default.
     */
    public Boolean getServiceSwitch() {
        return prefs.getBoolean("set_service_switch", false);
    }

    public boolean isFromPrompt() {
        return prefs.getBoolean("from_prompt", false);
    }

    public int getWifiBlocked() {
        return prefs.getInt("set_wifi_blocked", 0);
    }

    public boolean isWifiEnable() {
        return prefs.getBoolean("WIFI_ENABLE", false);
    }

}
