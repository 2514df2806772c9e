package de.blinkt.openvpn.core;

/**
 * Stand-in for the VPN tunnel engine's tunnel thread (stubs/, see the README): d() ends the
 * stand-in's session (DISCONNECTED is reported once, the timer stops).
 */
public class OpenVPNThread {

    public static void d() {
        VpnStatus.end();
    }
}
