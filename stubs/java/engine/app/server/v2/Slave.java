package engine.app.server.v2;

import android.content.Context;

/**
 * Stand-in for the engine's billing state and server flags (stubs/, see the README). Billing
 * always answers unpaid: no key, setting or date makes any of these checks true. HIDE_VPN is "1",
 * so the dashboard's VPN tab stays behind its purchase check (isVpnAllowed); the other server
 * flags keep plain defaults ("0"): the dev row stays hidden.
 */
public class Slave {

    public static String HIDE_VPN = "1";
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
