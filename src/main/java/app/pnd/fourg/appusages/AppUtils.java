/*
 * Static helpers for the usage screens: duration and byte-count formatting, PackageManager lookups
 * that fall back instead of throwing, and a time window for each SortEnum period. getTimeRange
 * dispatches to one private range builder per period, and each builder returns a two-element array
 * of start and end epoch milliseconds. The class also opens MainActivity deep links and checks and
 * requests the phone-state permission. It also shows the bottom-sheet scan prompt that
 * AppUsesAdapter falls back to before the user policy is accepted.
 */
package app.pnd.fourg.appusages;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import app.appnext.softwareupdateapi.updateversion.FetchData;
import app.pnd.fourg.activities.DownLoadAppDetails;
import app.pnd.fourg.activities.MainActivity;
import app.pnd.fourg.utils.AppSharedPreferences;

import app.pnd.fourg.R;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import engine.app.serviceprovider.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class AppUtils {

    /**
     * Returns the UID for all references of a given package name.
     * Returns 0 incase of package name not found.
     */
    public static int getPackageUid(PackageManager packageManager, String packageName) {
        // Stays 0 when the package is not found; the stack trace is printed and the call does not
        // throw.
        int uid = 0;
        try {
            uid = packageManager.getApplicationInfo(packageName, 0).uid;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return uid;
    }

    /**
     * Truncates to whole seconds before dividing, so 5400999 ms gives 5400 s and 1.5 hours.
     */
    public static float millisToHours(long millis) {
        long seconds = millis / 1000;
        return seconds / 3600f;
    }

    /**
     * Sub-second parts are dropped, so anything under 1000 ms shows as 0s; 3725000 ms gives 3725
     * s, shown as 1h 2m 5s.
     */
    public static String formatDuration(long millis) {
        long mSeconds = millis / 1000;
        if (mSeconds < 60) {
            return String.format("%ss", mSeconds);
        } else if (mSeconds < 3600) {
            return String.format("%sm %ss", mSeconds / 60, mSeconds % 60);
        }
        return String.format("%sh %sm %ss", mSeconds / 3600,
                (mSeconds % 3600) / 60, (mSeconds % 3600) % 60);
    }

    /**
     * Same steps as formatDuration, but at one hour or more the seconds are left out: 3725000 ms
     * gives 1h 2m.
     */
    public static String formatHoursMinutes(long millis) {
        long mSeconds = millis / 1000;
        if (mSeconds < 60) {
            return String.format("%ss", mSeconds);
        } else if (mSeconds < 3600) {
            return String.format("%sm %ss", mSeconds / 60, mSeconds % 60);
        }
        return String.format("%sh %sm", mSeconds / 3600,
                (mSeconds % 3600) / 60);
    }


    /**
     * Formats in KB, MB, GB etc.
     */
    public static String formatBytes(long bytes) {
        if (bytes < 1024) return bytes + " B";

        // Takes the power of 1024 from the logarithm and picks the unit letter from the string at
        // exp - 1; 1536 bytes gives exp 1, the value 1.5 and K, shown as 1.5 KB. Negative input is
        // below 1024 and is returned in bytes.
        int exp = (int) (Math.log(bytes) / Math.log(1024));
        return String.format(Locale.getDefault(), "%.1f %sB", bytes / Math.pow(1024, exp), "KMGTPE".charAt(exp - 1));
    }

    /**
     * Return if the package is installed or not.
     */
    public static boolean isPackageInstalled(PackageManager packageManager, String packageName) {
        ApplicationInfo info = null;
        try {
            info = packageManager.getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // A package that is not found leaves info null after its stack trace is printed, so the
        // result is false.
        return info != null;
    }

    public static boolean isAppLaunchable(PackageManager pm, String packageName) {
        Intent intent = pm.getLaunchIntentForPackage(packageName);
        return intent != null;
    }

    public static String getAppLabel(PackageManager packageManager, String packageName) {
        ApplicationInfo info = null;
        try {
            info = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
        }
        // Falls back to the package name itself when the lookup fails; the label is a CharSequence
        // and is cast to String.
        return (String) ((info != null) ? packageManager.getApplicationLabel(info) : packageName);
    }

    /**
     * Yields one whole local day, days before today. The date is formatted as ddMMyyyy and parsed
     * back to get midnight today, both ends move back by days, and the end is set to 23:59:59.
     * With days 2, the range runs from midnight two days ago to 23:59:59 that day. If parsing
     * throws, the exception is printed and both ends stay at the current instant.
     */
    private static long[] getIteratedRange(int days) {
        Calendar mCalendarStart = Calendar.getInstance();
        Calendar mCalendarEnd = Calendar.getInstance();
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyy", Locale.getDefault());
            Date date = (sdf.parse(sdf.format(mCalendarStart.getTime())));
            mCalendarStart.setTime(date);
            mCalendarStart.add(Calendar.DATE, -days);

            mCalendarEnd.setTime(date);
            mCalendarEnd.add(Calendar.DATE, -days);

            // Milliseconds are already 0 here because the parsed date carries none, so the end
            // lands at .000 of the day's last second.
            mCalendarEnd.set(Calendar.HOUR_OF_DAY, 23);
            mCalendarEnd.set(Calendar.MINUTE, 59);
            mCalendarEnd.set(Calendar.SECOND, 59);

        } catch (Exception e) {
            System.out.println("exception itrateForWeeklyForMonthly " + e);
        }
        return new long[]{mCalendarStart.getTimeInMillis(), mCalendarEnd.getTimeInMillis()};
    }

    /**
     * Starts at 00:00:00.000 on 1 January of the current year in the default time zone and ends at
     * the moment of the call.
     */
    private static long[] getThisYearRange() {
        long now = System.currentTimeMillis();

        // start of the current year
        Calendar calendar = Calendar.getInstance();
        int currentYear = Calendar.getInstance().get(Calendar.YEAR);
        calendar.set(Calendar.YEAR, currentYear);
        calendar.set(Calendar.MONTH, 0);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0); // ! clear would not reset the hour of day !
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        long start = calendar.getTimeInMillis();
        return new long[]{start, now};
    }

    private static long[] getLastMonthRange() {
        Calendar calendar = Calendar.getInstance();
        // Goes back 29 days from now and keeps the time of day, so with today included the window
        // spans 30 calendar days and ends now.
        calendar.add(Calendar.DATE, -29);

        System.out.println("this is the last " + new SimpleDateFormat("ddMMyyyy", Locale.getDefault()).format(calendar.getTime()));
        long start = calendar.getTimeInMillis();

        long end = System.currentTimeMillis();
        return new long[]{start, end};
    }

    private static long[] getLastWeekRange() {

        Calendar calendar = Calendar.getInstance();

        // Goes back 6 days and keeps the time of day, so the window touches 7 calendar days, today
        // included.
        calendar.add(Calendar.DATE, -6);
        long start = calendar.getTimeInMillis();

        long end = System.currentTimeMillis();
        return new long[]{start, end};
    }

    private static long[] getYesterdayRange() {
        long now = System.currentTimeMillis();

        // get yesterday and clear time of day
        Calendar calendar = Calendar.getInstance();
        // Steps back 24 hours before zeroing the clock fields, which gives midnight at the start
        // of the previous day.
        calendar.setTimeInMillis(now - (24 * 60 * 60 * 1000));

        calendar.set(Calendar.HOUR_OF_DAY, 0); // ! clear would not reset the hour of day !
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long start = calendar.getTimeInMillis();

        long end = start + 24 * 60 * 60 * 1000; // add 24 hours

        // Caps the end at the current time so the range never reaches past the moment of the call.
        if (end > now)
            end = now;
        return new long[]{start, end};
    }

    /**
     * Runs from local midnight today to now; just after midnight the range is only a few
     * milliseconds wide.
     */
    private static long[] getTodayRange() {
        long now = System.currentTimeMillis();

        // get today and clear time of day
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0); // ! clear would not reset the hour of day !
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        long start = calendar.getTimeInMillis();
        return new long[]{start, now};
    }

    /**
     * ITERATE_WEEKLY and ITERATE_MONTHLY need a day offset in dayOffset[0], or an
     * ArrayIndexOutOfBoundsException is thrown, and both yield a single-day range. Unknown types
     * fall back to today, and a null type throws NullPointerException at the switch.
     */
    public static long[] getTimeRange(SortEnum type, Integer... dayOffset) {
        long[] timeRange;
        // THIS_WEEK and MONTH are rolling windows that end now, not calendar-aligned weeks or
        // months.
        switch (type) {
            case TODAY: {
                timeRange = getTodayRange();
                break;
            }
            case YESTERDAY:
                timeRange = getYesterdayRange();
                break;
            case THIS_WEEK:
                timeRange = getLastWeekRange();
                break;
            case MONTH:
                timeRange = getLastMonthRange();
                break;
            case THIS_YEAR:
                timeRange = getThisYearRange();
                break;
            case ITERATE_WEEKLY:
                timeRange = getIteratedRange(dayOffset[0]);
                break;
            case ITERATE_MONTHLY:
                timeRange = getIteratedRange(dayOffset[0]);
                break;
            default:
                timeRange = getTodayRange();
        }
        return timeRange;
    }

    /**
     * Falls back to the app's own launcher icon when the package is not installed, so a missing
     * package still gets a drawable.
     */
    public static Drawable getAppIcon(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        Drawable drawable = null;
        try {
            drawable = packageManager.getApplicationIcon(packageName);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            drawable = context.getResources().getDrawable(R.mipmap.ic_launcher);
        }
        return drawable;
    }

    public static boolean hasPhoneStatePermission(Activity activity) {
        // Only READ_PHONE_STATE is checked; Activity.checkSelfPermission exists from API 23.
        int permission = activity.checkSelfPermission(Manifest.permission.READ_PHONE_STATE);
        return permission == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestPhoneStatePermissions(Activity activity, int requestcode) {
        // The grant result arrives asynchronously in the activity's onRequestPermissionsResult,
        // tagged with the given request code.
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.ACCESS_WIFI_STATE},
                requestcode);
    }

    /**
     * Starts MainActivity as the root of a new task and clears the existing one; NEW_TASK also
     * lets a non-Activity context start it. The three open methods differ only in the click_value
     * extra.
     */
    public static void openWifiListScreen(Context context) {
        Intent starterNextScreen = new Intent(context, MainActivity.class);
        starterNextScreen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        starterNextScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        starterNextScreen.putExtra("fromCallRado", true);
        starterNextScreen.putExtra("click_type", "deeplink");
        starterNextScreen.putExtra("click_value", "DL_WIFI_LIST");
        context.startActivity(starterNextScreen);
    }


    public static void openSpeedTestScreen(Context context) {
        Intent starterNextScreen = new Intent(context, MainActivity.class);
        starterNextScreen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        starterNextScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        starterNextScreen.putExtra("fromCallRado", true);
        starterNextScreen.putExtra("click_type", "deeplink");
        starterNextScreen.putExtra("click_value", "speedtest");
        context.startActivity(starterNextScreen);
    }

    public static void openNetBlockerScreen(Context context) {
        Intent starterNextScreen = new Intent(context, MainActivity.class);
        starterNextScreen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        starterNextScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        starterNextScreen.putExtra("fromCallRado", true);
        starterNextScreen.putExtra("click_type", "deeplink");
        starterNextScreen.putExtra("click_value", "netblocker");
        context.startActivity(starterNextScreen);
    }

    public static void showScanDialog(Activity context, AppSharedPreferences preferences, DataHolder dataHolder) {
        System.out.println("AppUtils.showDialogForScan " + dataHolder.toString());
        // Builds a bottom sheet that neither back nor an outside touch can close, so it closes
        // only through its two buttons.
        BottomSheetDialog dialog = new BottomSheetDialog(context);
        View sheetView = context.getLayoutInflater().inflate(R.layout.app_scan_prompt, null);

        dialog.setContentView(sheetView);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        // Once the sheet is shown, its container gets a custom background and is forced fully
        // expanded rather than starting at its peek height.
        dialog.setOnShowListener(dialog1 -> {
            FrameLayout bottomSheet = ((BottomSheetDialog) dialog1).findViewById(R.id.design_bottom_sheet);
            bottomSheet.setBackgroundResource(R.drawable.app_scan_edit_back_red);
            BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
        });
        RelativeLayout skip = sheetView.findViewById(R.id.skipSkan);
        RelativeLayout scan = sheetView.findViewById(R.id.scan);

        skip.setOnClickListener(view -> {
            dialog.dismiss();
        });

        // Accepting while online stores both policy and fromPrompt as true, which makes later row
        // taps in AppUsesAdapter skip this prompt; it then opens the details screen and starts
        // loading installed apps. Offline, it only shows a toast and changes no preferences.
        scan.setOnClickListener(view -> {
            dialog.dismiss();
            if (Utils.isNetworkConnected(context)) {
                preferences.setUserPolicy(true);
                preferences.setFromPrompt(true);
                context.startActivity(new Intent(context, DownLoadAppDetails.class).putExtra("dataholder", dataHolder));
                FetchData.INSTANCE.loadInstalledApps(context);
            } else {
                Toast.makeText(context, context.getResources().getString(R.string.internetConnetion), Toast.LENGTH_SHORT).show();
            }
        });
        dialog.show();
    }
}
