package engine.app.rest.rest_utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.util.Locale;

/**
 * Stand-in for the engine's device-info helpers (stubs/, see the README): the real country,
 * app version name, OS version, device model and screen size, and the app's launch count, all
 * as Strings. The launch count is kept in SharedPreferences and grows by one at each launch
 * (countLaunch, called by the consent step that the splash runs once per launch).
 */
public class RestUtils {

    private static final String PREFS_NAME = "engine_rest_prefs";
    private static final String KEY_LAUNCH_COUNT = "launch_count";

    /** The application context, kept from the last call that had one, to read the launch count. */
    private static Context appContext;

    public static String getCountryCode(Context context) {
        keep(context);
        String country = null;
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null) {
            country = telephony.getNetworkCountryIso();
            if (country == null || country.isEmpty()) {
                country = telephony.getSimCountryIso();
            }
        }
        if (country == null || country.isEmpty()) {
            country = Locale.getDefault().getCountry();
        }
        return country.toUpperCase(Locale.ROOT);
    }

    public static String getVersion(Context context) {
        return getAppVersion(context);
    }

    public static String getAppVersion(Context context) {
        keep(context);
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name != null ? name : "";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String getOSVersion(Context context) {
        keep(context);
        return Build.VERSION.RELEASE;
    }

    public static String getDeviceVersion(Context context) {
        keep(context);
        return Build.MODEL;
    }

    public static String getScreenDimens(Context context) {
        keep(context);
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.widthPixels + "x" + metrics.heightPixels;
    }

    public static String getAppLaunchCount() {
        return getLaunchCount();
    }

    public static String getLaunchCount() {
        if (appContext == null) {
            return "0";
        }
        return String.valueOf(prefs(appContext).getInt(KEY_LAUNCH_COUNT, 0));
    }

    /** Counts one launch of the app. */
    public static void countLaunch(Context context) {
        keep(context);
        SharedPreferences prefs = prefs(context);
        prefs.edit().putInt(KEY_LAUNCH_COUNT, prefs.getInt(KEY_LAUNCH_COUNT, 0) + 1).apply();
    }

    private static void keep(Context context) {
        appContext = context.getApplicationContext();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
