package de.blinkt.openvpn.core;

import android.content.Context;

/**
 * Stand-in for the VPN tunnel engine's profile manager (stubs/, see the README): s(Context) ends
 * the stand-in's session (DISCONNECTED is reported once, the timer stops).
 */
public class ProfileManager {

    public static void s(Context context) {
        VpnStatus.end();
    }
}
