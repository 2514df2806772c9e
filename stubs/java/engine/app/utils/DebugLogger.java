package engine.app.utils;

import android.util.Log;

/**
 * Stand-in for the engine's debug logger (stubs/, see the README): writes to the log.
 */
public class DebugLogger {

    public static void logd(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void d(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }
}
