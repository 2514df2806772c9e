package engine.app.analytics;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the engine's analytics (stubs/, see the README): each event name is only written
 * to the log.
 */
public class AppAnalyticsKt {

    private static final String TAG = "AppAnalytics";

    public static void logEvent(Context context, String event) {
        Log.d(TAG, event);
    }

    public static void a(Context context, String event) {
        Log.d(TAG, event);
    }
}
