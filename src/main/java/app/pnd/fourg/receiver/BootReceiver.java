/*
 * After the device finishes booting, restores the app's background schedules, which alarms do not
 * survive. It calls AppUtils.schedule when the Wi-Fi setting is on, and it sets a repeating alarm
 * for AppUsesAlarmReceiver when app usage tracking is enabled.
 */
package app.pnd.fourg.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.pnd.fourg.appusages.DataManager;
import app.pnd.fourg.utils.AppSharedPreferences;
import app.pnd.fourg.utils.AppUtils;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Other broadcasts and a missing action are ignored.
        if (action != null && context != null) {
            if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
                scheduleIfEnabled(context);
                if (DataManager.getInstance().isAppUsageEnabled(context)) {
                    scheduleRepeatingAlarm(context);
                }
            }
        }
    }

    private void scheduleRepeatingAlarm(Context context){
        Intent intent = new Intent(context, AppUsesAlarmReceiver.class);
        // A fixed request code of 0 yields a matching PendingIntent each time, so AlarmManager
        // replaces any earlier alarm for it.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_MUTABLE);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am != null){
            long now = System.currentTimeMillis();

            // The first alarm fires one refresh interval after now and then repeats at that
            // interval. RTC does not wake a sleeping device.
            am.setRepeating(AlarmManager.RTC, (now+AppUtils.getRefreshIntervalMillis(context)), AppUtils.getRefreshIntervalMillis(context), pendingIntent);
        }
    }

    private void scheduleIfEnabled(Context context) {
        AppSharedPreferences shared = new AppSharedPreferences(context);
        if (shared.isWifiEnable()) {
            AppUtils.schedule(context);
        }
    }
}
