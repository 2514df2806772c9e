package com.android.vpnapp.utils;

import android.app.Activity;
import android.content.Intent;

/**
 * Opens the VPN screens.
 */
public class ActivityUtils {

    private static ActivityUtils instance;

    public static ActivityUtils getInstance() {
        if (instance == null) {
            instance = new ActivityUtils();
        }
        return instance;
    }

    /** Starts the screen; finishCurrent also closes the activity that opened it. */
    public void openActivity(Activity activity, Class<?> screen, boolean finishCurrent) {
        activity.startActivity(new Intent(activity, screen));
        if (finishCurrent) {
            activity.finish();
        }
    }
}
