/*
 * Sends boot completed to BootReceiver, finds the alarm it scheduled for AppUsesAlarmReceiver, and
 * fires that alarm by hand to check the usage notification. UsageFixture installs three apps and
 * records sessions whose total is known, under the AtNoon rule. The notification's content view,
 * tap intent and mutability are checked. A second firing after cancelling must post nothing,
 * showing the notice comes once a day.
 */
package app.pnd.fourg.receiver;

import static app.pnd.fourg.appusages.UsageFixture.MIN;
import static app.pnd.fourg.TestDevice.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.pnd.fourg.R;
import app.pnd.fourg.activities.SplashActivity;
import app.pnd.fourg.appusages.UsageFixture;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** Job 17: the usage-limit alarm that BootReceiver schedules. */
@RunWith(RobolectricTestRunner.class)
public class AppUsesAlarmReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();
    @Rule
    public final UsageFixture.AtNoon device = new UsageFixture.AtNoon();

    @Test
    public void usageOverTheLimitIsNotifiedOnceADay() throws Exception {
        UsageFixture.usageAccess(AppOpsManager.MODE_ALLOWED);
        String[] apps = {"com.example.alpha", "com.example.beta", "com.example.gamma"};
        long now = System.currentTimeMillis();
        // App i is used for (i + 1) * 30 min starting (i + 1) * 100 min ago: 30, 60 and 90 min,
        // 180 min in all, shown as 3h 0m.
        for (int i = 0; i < apps.length; i++) {
            UsageFixture.install(apps[i], apps[i]);
            UsageFixture.session(apps[i], now - (i + 1) * 100 * MIN, now - (i + 1) * 100 * MIN + (i + 1) * 30 * MIN);
        }
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setClass(app, BootReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        PendingIntent alarm = null;
        // Of all scheduled alarms, the one whose saved intent names AppUsesAlarmReceiver is kept;
        // if none is found, alarm stays null and send() fails.
        for (ShadowAlarmManager.ScheduledAlarm scheduled : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if (AppUsesAlarmReceiver.class.getName().equals(shadowOf(scheduled.operation).getSavedIntent().getComponent().getClassName())) {
                alarm = scheduled.operation;
            }
        }
        NotificationManager notifications = app.getSystemService(NotificationManager.class);

        alarm.send();
        // The receiver posts asynchronously, so waitFor polls until exactly one notification is
        // there.
        waitFor(() -> shadowOf(notifications).size() == 1);
        Notification notification = shadowOf(notifications).getNotification(1202);
        // The custom content view is applied into a throwaway parent so its texts and visibility
        // can be read.
        View shown = notification.contentView.apply(app, new FrameLayout(app));
        assertEquals("3h 0m", ((TextView) shown.findViewById(R.id.app_time)).getText().toString());
        assertEquals("2Hrs", ((TextView) shown.findViewById(R.id.app_hours)).getText().toString());
        assertEquals(View.VISIBLE, shown.findViewById(R.id.image3).getVisibility());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("appusage", tap.getStringExtra("click_value"));
        // The tap intent is implicit, so resolving it shows which activity answers it.
        assertEquals(SplashActivity.class.getName(), app.getPackageManager().resolveActivity(tap, 0).activityInfo.name);
        // An implicit intent may only be wrapped immutable (Android 14 refuses a mutable one).
        assertTrue(shadowOf(notification.contentIntent).isImmutable());

        notifications.cancelAll();
        // Fired again the same day; the sleep and idle give any post time to arrive, and none may.
        alarm.send();
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(notifications).size());
    }
}
