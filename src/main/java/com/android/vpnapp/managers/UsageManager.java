package com.android.vpnapp.managers;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the VPN connection counts across starts (SharedPreferences).
 */
public class UsageManager {

    private static final String PREFS = "vpn_usage";

    private final SharedPreferences preferences;

    public UsageManager(Context context) {
        preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The value kept under the key, 0 while none is kept. */
    public long getLong(String key) {
        return preferences.getLong(key, 0);
    }

    public void putLong(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }
}
