package de.blinkt.openvpn;

import android.content.Context;
import android.os.RemoteException;

import de.blinkt.openvpn.core.VpnStatus;

/**
 * Stand-in for the VPN tunnel engine's entry point (stubs/, see the README). A plain stand-in: no
 * tunnel is built. It checks that the config names a server ("remote <host> <port>") and then
 * reports the states a tunnel goes through (see VpnStatus), or AUTH_FAILED when no server is named.
 */
public class OpenVpnApi {

    /** Starts a session with the config given; the states follow on the main looper. */
    public static void a(Context context, String config, String name, String user, String pass)
            throws RemoteException {
        if (hasRemote(config)) {
            VpnStatus.begin(context);
        } else {
            VpnStatus.refuse(context);
        }
    }

    private static boolean hasRemote(String config) {
        if (config == null) {
            return false;
        }
        for (String line : config.split("\n")) {
            String[] parts = line.trim().split("\\s+");
            if (parts.length >= 3 && parts[0].equals("remote") && isPort(parts[2])) {
                return true;
            }
        }
        return false;
    }

    private static boolean isPort(String text) {
        try {
            int port = Integer.parseInt(text);
            return port > 0 && port <= 65535;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
