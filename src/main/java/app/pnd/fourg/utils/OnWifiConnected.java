/*
 * Listener with two callbacks, one for Wi-Fi connection and one for disconnection.
 */
package app.pnd.fourg.utils;

public interface OnWifiConnected {
    public void onWifiConnected();

    public void onWifiDisconnected();
}
