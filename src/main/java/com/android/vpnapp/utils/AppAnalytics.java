package com.android.vpnapp.utils;

/**
 * Analytics event names of the VPN screens.
 */
public class AppAnalytics {

    public static final String SERVER_LIST_CLICK = "VPN_SERVER_LIST_CLICK";
    public static final String CONNECT_CLICK = "VPN_CONNECT_CLICK";
    public static final String DISCONNECT_CLICK = "VPN_DISCONNECT_CLICK";
}
