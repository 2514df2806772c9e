package engine.app.server.v2;

import android.content.Context;

/**
 * Stand-in for the engine's billing state and server flags (stubs/, see the README). Billing
 * always answers unpaid: no key, setting or date makes any of these checks true. The server
 * flags keep plain defaults ("0"): the VPN tab shows and the dev row stays hidden.
 */
public class Slave {

    public static String HIDE_VPN = "0";
    public static String devMode = "0";
    public static String FULL_ADS_MODE = "0";
    public static String l3 = "0";

    public static boolean a(Context context) {
        return false;
    }

    public static boolean hasPurchased(Context context) {
        return false;
    }

    public static boolean isVpnAllowed(Context context) {
        return false;
    }

    public static boolean skipLaunchAds(Context context) {
        return false;
    }
}
