package app.pnd.fourg.appusages;

import android.Manifest;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the usage of every launchable app in a period from the usage events: a session runs from a
 * move to the foreground to the next move to the background of the same package. Run with the day
 * offset that the iterating periods of AppUtils.getTimeRange take and the period index (the order
 * of the uses_data array). The result is sorted by total time, largest first.
 */
public class FetchAppUsageTask extends AsyncTask<Integer, Void, List<AppData>> {

    public interface OnDataFetched {
        void onDataFetched(List<AppData> list, long totalMillis);
    }

    private Context context;
    private OnDataFetched onDataFetched;
    private long totalMillis;

    public FetchAppUsageTask(Context context, OnDataFetched onDataFetched) {
        this.context = context.getApplicationContext();
        this.onDataFetched = onDataFetched;
    }

    @Override
    protected List<AppData> doInBackground(Integer... params) {
        int type = params[1];
        long[] range = AppUtils.getTimeRange(SortEnum.values()[type], params[0]);
        PackageManager packageManager = context.getPackageManager();
        UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);

        Map<String, AppData> usages = new LinkedHashMap<>();
        Map<String, Long> openSince = new HashMap<>();
        UsageEvents events = usageStatsManager.queryEvents(range[0], range[1]);
        UsageEvents.Event event = new UsageEvents.Event();
        while (events != null && events.hasNextEvent()) {
            events.getNextEvent(event);
            String packageName = event.getPackageName();
            int eventType = event.getEventType();
            if (eventType != UsageEvents.Event.MOVE_TO_FOREGROUND && eventType != UsageEvents.Event.MOVE_TO_BACKGROUND) {
                continue;
            }
            if (!usages.containsKey(packageName)) {
                // Only apps a user can open are listed; the launcher and system parts are not.
                if (!AppUtils.isAppLaunchable(packageManager, packageName)) {
                    continue;
                }
                AppData data = new AppData();
                data.packageName = packageName;
                data.name = AppUtils.getAppLabel(packageManager, packageName);
                data.type = type;
                usages.put(packageName, data);
            }
            AppData data = usages.get(packageName);
            long timeStamp = event.getTimeStamp();
            if (eventType == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                if (!openSince.containsKey(packageName)) {
                    openSince.put(packageName, timeStamp);
                    data.count++;
                }
            } else {
                // A session already running when the period began counts from the period's start.
                Long start = openSince.remove(packageName);
                data.total += timeStamp - (start != null ? start : range[0]);
            }
            data.time = timeStamp;
        }
        // A session still running counts up to the end of the period.
        for (Map.Entry<String, Long> entry : openSince.entrySet()) {
            usages.get(entry.getKey()).total += range[1] - entry.getValue();
        }

        List<AppData> list = new ArrayList<>(usages.values());
        String subscriberId = getSubscriberId();
        NetworkStatsManager networkStatsManager = (NetworkStatsManager) context.getSystemService(Context.NETWORK_STATS_SERVICE);
        totalMillis = 0;
        for (AppData data : list) {
            data.foreground = data.total;
            totalMillis += data.total;
            int uid = AppUtils.getPackageUid(packageManager, data.packageName);
            data.mobile = readBytes(networkStatsManager, ConnectivityManager.TYPE_MOBILE, subscriberId, range, uid);
            data.wifi = readBytes(networkStatsManager, ConnectivityManager.TYPE_WIFI, null, range, uid);
        }
        Collections.sort(list, (data1, data2) -> Long.compare(data2.total, data1.total));
        return list;
    }

    @Override
    protected void onPostExecute(List<AppData> list) {
        onDataFetched.onDataFetched(list, totalMillis);
    }

    /**
     * The mobile query names the subscriber when the phone permission allows reading it; null
     * otherwise, which newer systems accept for all mobile networks.
     */
    private String getSubscriberId() {
        if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return telephonyManager.getSubscriberId();
        } catch (SecurityException e) {
            return null;
        }
    }

    /**
     * Received plus sent bytes of the uid on that network type in the period. Without the access
     * the query needs, the system refuses it and the count stays 0.
     */
    private long readBytes(NetworkStatsManager manager, int networkType, String subscriberId, long[] range, int uid) {
        long bytes = 0;
        if (manager == null) {
            return bytes;
        }
        try {
            NetworkStats stats = manager.queryDetailsForUid(networkType, subscriberId, range[0], range[1], uid);
            NetworkStats.Bucket bucket = new NetworkStats.Bucket();
            while (stats.hasNextBucket()) {
                stats.getNextBucket(bucket);
                bytes += bucket.getRxBytes() + bucket.getTxBytes();
            }
            stats.close();
        } catch (RuntimeException e) {
            System.out.println("FetchAppUsageTask.readBytes " + e);
        }
        return bytes;
    }
}
