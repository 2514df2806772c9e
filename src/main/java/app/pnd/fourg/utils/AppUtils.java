/*
 * Static helpers for device and network status: a location-provider check that can prompt the user
 * to open settings, available RAM as a raw byte count and as readable text, the Wi-Fi SSID, the
 * WLAN MAC address, the operator name, IP formatting and Wi-Fi security labels. It also starts and
 * stops TrafficStatusService, using a foreground start on Android O and later. It turns the phone
 * usage timer stored in AppSharedPreferences into a refresh interval in milliseconds.
 */
package app.pnd.fourg.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.Formatter;

import androidx.appcompat.app.AlertDialog;

import app.pnd.fourg.services.TrafficStatusService;

import engine.app.openads.AppOpenAdsHandler;

import java.net.NetworkInterface;
import java.text.DecimalFormat;
import java.util.Collections;
import java.util.List;

public class AppUtils {
    /**
     * Returns true only when both the GPS and network providers are on. With neither on it shows a
     * dialog offering the location settings and returns false at once, before the user answers;
     * with exactly one on it returns false without a dialog. The context must be able to host an
     * AlertDialog.
     */
    public static boolean checkLocationEnabled(Context context) {
        LocationManager service = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean enabledGPS = service.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean enabledNetwork = service.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        if (!enabledGPS && !enabledNetwork) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);

            builder.setTitle("Location Permission");
            builder.setMessage("The app needs location permissions. Please grant this permission to continue using the features of the app.");
            builder.setPositiveButton(android.R.string.yes, (dialog, which) -> {
                openLocationSettings(context, dialog, which);
            });

            builder.setNegativeButton(android.R.string.no, (dialog, which) ->
                    dismissDialog(dialog, which));
            builder.show();
        } else if (enabledGPS && enabledNetwork) {
            return true;
        }

        return false;
    }

    private static void openLocationSettings(Context context, DialogInterface dialog, int which) {
        // Clears the static adEnabled flag on AppOpenAdsHandler before the system location
        // settings screen is launched.
        AppOpenAdsHandler.adEnabled = false;
        Intent dialogIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        context.startActivity(dialogIntent);
        dialog.dismiss();
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Returns ActivityManager's availMem in bytes, unformatted.
     */
    public static long getAvailableMemory(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(mi);
        return mi.availMem;
    }

    /**
     * Picks the largest unit whose value is greater than 1 and formats it with at most two
     * decimals. For example, 1,610,612,736 bytes gives "1.5 GB", while exactly 1,073,741,824 bytes
     * is not greater than 1 GB, so it gives "1024 MB". Returns an empty string if reading memory
     * info throws.
     */
    public static String getRamUsageText(Context context) {
        String text = "";
        try {

            DecimalFormat df = new DecimalFormat("#.##");
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(mi);
            double availableMemInBytes = mi.availMem;
            double availableMemInKB = availableMemInBytes / (1024);
            double availableMemInMB = (availableMemInBytes) / (1024 * 1024);
            // 1024 * 1024 * 1024 is 1,073,741,824, which still fits in an int, and the division is
            // done in double because the numerator is a double.
            double availableMemInGB = (availableMemInBytes) / (1024 * 1024 * 1024);

            System.out.println("printing values " + availableMemInKB + " " + availableMemInMB + " " + availableMemInBytes);

            if (availableMemInGB > 1) {
                text = df.format(availableMemInGB) + " GB";
            } else if (availableMemInMB > 1) {
                text = df.format(availableMemInMB) + " MB";
            } else if (availableMemInKB > 1) {
                text = df.format(availableMemInKB) + " KB";
            } else {
                text = df.format(availableMemInBytes) + " B";
            }
        } catch (Exception e) {
            System.out.println("exception inside exact used ram " + e);
        }


        return text;
    }

    public static String formatIpAddress(int ipAddress) {
        return Formatter.formatIpAddress(ipAddress);
    }

    /**
     * Returns null when there is no active network. If the active network is connected, whatever
     * its type, it asks WifiManager for the SSID and returns it as given, or null when the
     * connection info is missing or the SSID is empty.
     */
    public static String getWifiSsid(Context context) {
        ConnectivityManager conManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = conManager.getActiveNetworkInfo();
        String ssid = null;

        if (networkInfo == null) {
            return null;
        }
        if (networkInfo.isConnected()) {
            final WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

            final WifiInfo connectionInfo = wifiManager.getConnectionInfo();
            if (connectionInfo != null && !TextUtils.isEmpty(connectionInfo.getSSID())) {
                ssid = connectionInfo.getSSID();
            }
        }
        return ssid;
    }

    public static void startTrafficService(Context context) {
        // From Android O a service started this way must call startForeground shortly after it
        // starts, or the system stops the app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            context.startForegroundService(new Intent(context, TrafficStatusService.class));
        else context.startService(new Intent(context, TrafficStatusService.class));
    }

    public static void stopTrafficService(Context context) {
        context.stopService(new Intent(context, TrafficStatusService.class));
    }

    /**
     * The speed notification setting was switched on: its service starts.
     */
    public static void onSettingEnabled(Context context) {
        startTrafficService(context);
    }

    /**
     * Stops TrafficStatusService; stopService does nothing if the service is not running.
     */
    public static void onSettingDisabled(Context context) {
        stopTrafficService(context);
    }

    /**
     * Called after a reboot while the speed notification setting is on: starts its service again.
     */
    public static void schedule(Context context) {
        startTrafficService(context);
    }

    /**
     * Converts the stored timer from hours to milliseconds; with the default of 2 this is 2 × 60 ×
     * 60 × 1000 = 7,200,000. The 60L makes the product a long, so large timer values do not
     * overflow int.
     */
    public static long getRefreshIntervalMillis(Context context) {
        AppSharedPreferences prefs = new AppSharedPreferences(context);
        return prefs.getPhoneUsageTimer() * 60L * 60 * 1000;
    }

    /**
     * Looks only at the interface named wlan0, ignoring case. A null hardware address gives "Not
     * Found"; no wlan0 or any exception gives the fixed "02:00:00:00:00:00".
     */
    public static String getWlanMacAddress() {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                if (!intf.getName().equalsIgnoreCase("wlan0")) continue;
                byte[] mac = intf.getHardwareAddress();
                if (mac == null) {
                    return "Not Found";
                }
                StringBuilder buf = new StringBuilder();
                // Each byte becomes two uppercase hex digits and a colon, so {0x0A, 0x1B} builds
                // "0A:1B:" and the next line drops the trailing colon.
                for (byte aMac : mac) buf.append(String.format("%02X:", aMac));
                if (buf.length() > 0) buf.deleteCharAt(buf.length() - 1);
                return buf.toString();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "02:00:00:00:00:00";
    }

    public static String getNetworkOperatorName(Context context) {
        TelephonyManager tel = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tel.getNetworkOperatorName();
    }

    /**
     * WEP is checked first. Any capabilities string containing "WPA", or "SAE" (WPA3), is reported
     * as "WPA2", and everything else as "OPEN".
     */
    public static String getWifiSecurity(ScanResult scanResult) {
        // The capabilities text is upper-cased before every check, so matching ignores case; text
        // containing both WEP and WPA reports "WEP".
        if (scanResult.capabilities.toUpperCase().contains("WEP"))
            return "WEP";
        else if (scanResult.capabilities.toUpperCase().contains("WPA")
                || scanResult.capabilities.toUpperCase().contains("WPA2")
                || scanResult.capabilities.toUpperCase().contains("SAE")) return "WPA2";
        return "OPEN";
    }

}
