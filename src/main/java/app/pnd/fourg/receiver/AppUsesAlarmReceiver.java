/*
 * Runs when its alarm fires and, at most once a day, warns the user who has reached a phone usage
 * limit. onReceive checks the stored time of the last warning, then starts a FetchAppUsageTask
 * whose callback receives the per-app list and the total usage time. notifyIfLimitReached turns
 * that total into hours and, when it meets the stored limit, calls showUsageNotification and saves
 * the current time. The notification uses a custom layout with the total time, the limit and icons
 * of up to three apps.
 */
package app.pnd.fourg.receiver;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.RemoteViews;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import app.pnd.fourg.appusages.AppData;
import app.pnd.fourg.appusages.AppUtils;
import app.pnd.fourg.appusages.FetchAppUsageTask;
import app.pnd.fourg.utils.AppSharedPreferences;

import app.pnd.fourg.R;

import engine.app.analytics.AppAnalyticsKt;
import engine.app.server.v2.DataHubConstant;
import engine.app.serviceprovider.Utils;

import java.util.List;

@RequiresApi(api = Build.VERSION_CODES.O)
public class AppUsesAlarmReceiver extends BroadcastReceiver {

    /**
     * Set afresh in each onReceive and read later by the fetch callback, so notifyIfLimitReached
     * depends on onReceive having set it first.
     */
    private AppSharedPreferences sharedPreferences;

    @Override
    public void onReceive(final Context context, Intent intent) {
        sharedPreferences = new AppSharedPreferences(context);
        System.out.println("MyAlarmReceiver.onReceive AppUsesAlarmReceiver");
        long lastNotifyTime = sharedPreferences.getLastAppUseNotifiTime();
        // The window restarts only when a warning is actually shown. With a last warning 20 hours
        // ago the difference is below DAY_IN_MILLIS and nothing is fetched. A stored time of zero
        // gives a difference equal to the current epoch time, so the check passes.
        long timeElapsedSinceLastNotifyMS = System.currentTimeMillis()- lastNotifyTime;
        // Notify at most once per day
        if(timeElapsedSinceLastNotifyMS < DateUtils.DAY_IN_MILLIS){
            return ;
        }
        // Usage is fetched asynchronously, and the result arrives later through the lambda rather
        // than within this call.
        new FetchAppUsageTask(context, (infos, totalUsedTime) -> notifyIfLimitReached(context, infos, totalUsedTime)).
                execute(0, 0);

    }

    private void notifyIfLimitReached(Context context, List<AppData> infos, long totalUsedTime) {
        int phoneUsageTimer = sharedPreferences.getPhoneUsageTimer();
        String totalUsageTime = AppUtils.formatHoursMinutes(totalUsedTime);
        float hours = AppUtils.millisToHours(totalUsedTime);
        System.out.println("MyAlarmReceiver.onDataFetched AppUsesAlarmReceiver"+(int)hours+" "+phoneUsageTimer);
        // Fractional hours are compared with the whole-hour limit. With a limit of 3, a total of
        // 2.9 hours gives no warning, while 3.0 hours does.
        if(hours>=phoneUsageTimer) {
            showUsageNotification(context, infos, totalUsageTime, phoneUsageTimer);
            // Saved only after a warning is shown, so days below the limit leave the once-a-day
            // window open for the next alarm.
            sharedPreferences.setLastAppUseNotifiTime(System.currentTimeMillis());
        }
    }

    private void showUsageNotification(Context context, List<AppData> infos, String totalUsageTime, int hours) {
        final int NOTIFY_ID = 1202;// ID of notification
        Notification notification;
        String id = "12345";
        PendingIntent pIntent;
        NotificationCompat.Builder builder;
        NotificationManager notifManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent notificationIntent = new Intent(DataHubConstant.NOTIFICATION_ACTION);
        notificationIntent.addCategory(context.getPackageName());
        notificationIntent.putExtra("click_type","deeplink");
        notificationIntent.putExtra("click_value","appusage");
        // On API 26 and above the intent is immutable. The request code is the notification id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            pIntent = PendingIntent.getActivity(context, NOTIFY_ID, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            pIntent = PendingIntent.getActivity(context, NOTIFY_ID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        AppAnalyticsKt.logEvent(context, "FIRBASE_APPUSES_NOTIFICATION");

        // The text fields are filled from the formatted total and the limit. A limit of 3 shows as
        // "3Hrs".
        RemoteViews  contentView = new RemoteViews(context.getPackageName(), R.layout.custom_notification_app_usage);
        contentView.setTextViewText(R.id.contentTitle,"You have reached phone usage limit");
        contentView.setTextViewText(R.id.app_time,totalUsageTime);
        contentView.setTextViewText(R.id.app_hours,hours+"Hrs");

        // Icons come from the first three entries, in the order the fetch task returned them.
        // Slots beyond the list size keep the layout's own visibility.
        if(infos.size() >= 1) {
            contentView.setViewVisibility(R.id.image1, View.VISIBLE);
            contentView.setImageViewBitmap(R.id.image1, Utils.drawableToBitmap(AppUtils.getAppIcon(context,infos.get(0).packageName)));
        }
        if(infos.size() >= 2) {
            contentView.setViewVisibility(R.id.image2, View.VISIBLE);
            contentView.setImageViewBitmap(R.id.image2, Utils.drawableToBitmap(AppUtils.getAppIcon(context,infos.get(1).packageName)));
        }
        if(infos.size() >= 3) {
            contentView.setViewVisibility(R.id.image3, View.VISIBLE);
            contentView.setImageViewBitmap(R.id.image3, Utils.drawableToBitmap(AppUtils.getAppIcon(context,infos.get(2).packageName)));
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel and the builder below share the id "12345", so the notification is
            // posted to this high-importance channel.
            @SuppressLint("WrongConstant") NotificationChannel mChannel = new NotificationChannel(id, context.getResources().getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
            mChannel.setDescription("Update Software Notification");
            if (notifManager != null) {
                notifManager.createNotificationChannel(mChannel);
            }
            Notification.Builder builder1;
            builder1 = new Notification.Builder(context, id)
                    .setCustomContentView(contentView).setCustomBigContentView(contentView);
            builder1.setSmallIcon(R.drawable.status_app_icon);
            notification = builder1.build();
        } else {

            builder = new NotificationCompat.Builder(context, id)
                    .setCustomContentView(contentView).setCustomBigContentView(contentView);
            builder.setSmallIcon(R.drawable.status_app_icon);
            notification = builder.build();
        }

        // These fields are set on the built Notification directly. Tapping opens the deeplink
        // intent and dismisses the notification, with the default sound and vibration.
        notification.contentIntent = pIntent;
        notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.defaults |= Notification.DEFAULT_VIBRATE;

        // A fixed id means each new warning replaces the previous one instead of stacking.
        notifManager.notify(NOTIFY_ID, notification);
    }

}
