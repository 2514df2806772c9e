/*
 * Stores the chosen Server's five strings and its index under fixed keys in a private preferences
 * file: setSelectedServer writes all six in one edit, and getSelectedServer builds a new Server
 * from them. Presence of the config URL key decides whether a server counts as saved.
 */
package com.android.vpnapp.managers;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.vpnapp.models.Server;

/**
 * Keeps the selected VPN server across starts (SharedPreferences).
 */
public class SessionManager {

    private static final String PREFS = "vpn_session";
    private static final String KEY_COUNTRY = "server_country";
    private static final String KEY_FLAG = "server_flag";
    private static final String KEY_OVPN = "server_ovpn";
    private static final String KEY_USERNAME = "server_username";
    private static final String KEY_PASSWORD = "server_password";
    private static final String KEY_INDEX = "server_index";

    private final SharedPreferences preferences;

    public SessionManager(Context context) {
        preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The saved server, or null while none has been saved. */
    public Server getSelectedServer() {
        // Editor.putString with a null value removes the key, so a server saved with a null config
        // URL reads back as null here.
        if (!preferences.contains(KEY_OVPN)) {
            return null;
        }
        Server server = new Server(preferences.getString(KEY_COUNTRY, null),
                preferences.getString(KEY_FLAG, null), preferences.getString(KEY_OVPN, null),
                preferences.getString(KEY_USERNAME, null), preferences.getString(KEY_PASSWORD, null));
        // Index 0 is the fallback if the key is absent.
        server.setIndex(preferences.getInt(KEY_INDEX, 0));
        return server;
    }

    public void setSelectedServer(Server server) {
        // apply() updates the in-memory values at once and writes the file in the background, so a
        // getSelectedServer right after this call already sees the new server.
        preferences.edit()
                .putString(KEY_COUNTRY, server.getCountry())
                .putString(KEY_FLAG, server.getFlagUrl())
                .putString(KEY_OVPN, server.getOvpnUrl())
                .putString(KEY_USERNAME, server.getVpnUsername())
                .putString(KEY_PASSWORD, server.getVpnPassword())
                .putInt(KEY_INDEX, server.getIndex())
                .apply();
    }
}
