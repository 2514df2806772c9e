package app.pnd.fourg.netblocker;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

public class Util {
    private static final String TAG = "NetGuard.Util";

    /**
     * Data saver restricts this app's background data. The setting exists from Android N on; the
     * caller checks the version.
     */
    public static boolean dataSaving(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return (cm.getRestrictBackgroundStatus() == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED);
    }

    /**
     * Private DNS (Android P and later) is active on the current network.
     */
    public static boolean isPrivateDns(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
            return false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        LinkProperties lp = cm.getLinkProperties(cm.getActiveNetwork());
        return (lp != null && lp.isPrivateDnsActive());
    }

    public static void logExtras(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null)
            for (String key : extras.keySet())
                Log.i(TAG, key + "=" + extras.get(key));
    }
}
