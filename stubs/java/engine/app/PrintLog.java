package engine.app;

import android.util.Log;

/**
 * Stand-in for the engine's print logger (stubs/, see the README): writes to the log.
 */
public class PrintLog {

    public static void print(String message) {
        Log.d("PrintLog", String.valueOf(message));
    }
}
