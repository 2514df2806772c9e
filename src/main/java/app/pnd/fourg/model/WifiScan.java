package app.pnd.fourg.model;

/**
 * One device found on the Wi-Fi network: its IP address, its name (the vendor, or the model for
 * this device) and its MAC.
 */
public class WifiScan {
    private String address;
    private String device;
    private String mac;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getDevice() {
        return device;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }
}
