package engine.app.inapp;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import engine.app.listener.InAppUpdateListener;

/**
 * Stand-in for the engine's in-app update check of the app store (stubs/, see the README): it
 * never finds an update, and answers onUpdateNotAvailable posted to the main looper.
 */
public class InAppUpdateManager {

    public InAppUpdateManager(Activity activity) {
    }

    public void checkForUpdate(InAppUpdateListener listener) {
        new Handler(Looper.getMainLooper()).post(listener::onUpdateNotAvailable);
    }

    public void checkUpdateOnResume() {
    }

    public void onUpdateCancelled() {
    }
}
