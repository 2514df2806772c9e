package de.blinkt.openvpn.core;

/**
 * Stand-in for the VPN tunnel engine's service (stubs/, see the README): no service runs. e0 is
 * the flag the app raises before it ends a session; Y0() is what the app calls once DISCONNECTED
 * has arrived, when the stand-in's session has already ended and nothing is left to release.
 */
public class OpenVPNService {

    public static boolean e0;

    public static void Y0() {
    }
}
