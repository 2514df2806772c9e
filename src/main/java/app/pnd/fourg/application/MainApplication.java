package app.pnd.fourg.application;

import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiManager;

import app.pnd.fourg.appusages.Monitor;

/**
 * The program's start: keeps the Wi-Fi service that the screens read, and hands the app context to
 * the parts that keep a static one.
 */
public class MainApplication extends Application {

    public static WifiManager wifiManager;

    @Override
    public void onCreate() {
        super.onCreate();
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        Monitor.setAppContext(this);
    }
}
