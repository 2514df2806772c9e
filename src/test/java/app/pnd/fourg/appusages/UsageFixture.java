package app.pnd.fourg.appusages;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import androidx.fragment.app.Fragment;

import app.pnd.fourg.activities.MainActivity;
import app.pnd.fourg.fragment.AppUseFragment;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.TimeZone;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** What a device reports for app usage: installed apps, usage access and usage events. */
public final class UsageFixture {
    public static final long MIN = 60_000L;

    /**
     * The device of the usage tests: in a zone in which it is now about noon, so hours of use fit
     * into today whenever tests run, with phone state and location granted; the zone is put back
     * after each test.
     */
    public static class AtNoon extends ExternalResource {
        private TimeZone before;

        @Override
        protected void before() {
            before = TimeZone.getDefault();
            int utcHour = ZonedDateTime.now(ZoneOffset.UTC).getHour();
            TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(12 - utcHour)));
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                    Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION);
        }

        @Override
        protected void after() {
            TimeZone.setDefault(before);
        }
    }

    public static void usageAccess(int mode) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(), app.getPackageName(), mode);
    }

    /** An installed app with an icon and a launcher entry. */
    public static void install(String packageName, String label) {
        ApplicationInfo info = new ApplicationInfo();
        info.packageName = packageName;
        info.name = label;
        info.nonLocalizedLabel = label;
        info.sourceDir = "/data/app/" + packageName + "/base.apk";
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = packageName;
        pkg.applicationInfo = info;
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).installPackage(pkg);
        shadowOf(app.getPackageManager()).setApplicationIcon(packageName, new ColorDrawable(Color.BLUE));
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    /** One session in the foreground, as the move-to-foreground and move-to-background events. */
    public static void session(String packageName, long start, long end) {
        UsageStatsManager usm = RuntimeEnvironment.getApplication().getSystemService(UsageStatsManager.class);
        shadowOf(usm).addEvent(packageName, start, UsageEvents.Event.MOVE_TO_FOREGROUND);
        shadowOf(usm).addEvent(packageName, end, UsageEvents.Event.MOVE_TO_BACKGROUND);
    }

    /** Opens the dashboard on the App-usage tab, as the notification's deep link does. */
    public static View openUsageTab() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("click_type", "deeplink").putExtra("click_value", "appusage");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof AppUseFragment) {
                return fragment.requireView();
            }
        }
        throw new AssertionError("no App-usage tab");
    }
}
