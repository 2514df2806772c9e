/*
 * Shows one Wi-Fi entry's name, IP and MAC from intent extras, fills subnet, gateway and DNS
 * fields from the device's current DHCP info, and lets the user save a password for the entry.
 * Saving sends a local refresh-adapter broadcast, writes through MyDataBase and closes the screen;
 * start sets the extras that initViews reads.
 */
package app.pnd.fourg.activities;

import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.pnd.fourg.database.MyDataBase;
import app.pnd.fourg.utils.AppUtils;

import app.pnd.fourg.R;

public class DeviceDetailsActivity extends BaseActivity {

    @Override
    public int getLayoutResId() {
        return R.layout.activity_device_details;
    }

    /**
     * Does nothing while the password field is hidden, and an empty field just closes the screen
     * without saving or broadcasting.
     */
    private void onSaveClicked(EditText passwordEditText, String ip, String mac, View view) {
        if (passwordEditText.getVisibility() == View.VISIBLE) {
            if (passwordEditText.getText().toString().length() > 0) {
                // LocalBroadcastManager dispatches on the main looper after this handler returns,
                // so receivers run after the database update below has finished.
                sendRefreshBroadcast(true);
                // ip receives the ip extra passed in from initViews.
                new MyDataBase(this).updateWifi(ip, passwordEditText.getText().toString(), mac);
                finish();
            } else {
                finish();
            }
        }
    }

    /**
     * These extra keys must match the ones read in initViews.
     */
    public static void start(Context context, String title, String mac, String ip) {
        Intent intent = new Intent(context, DeviceDetailsActivity.class);
        intent.putExtra("key_device", title);
        intent.putExtra("key_mac", mac);
        intent.putExtra("key_ip", ip);
        context.startActivity(intent);

    }

    private void sendRefreshBroadcast(Boolean refresh) {
        // Only receivers registered with LocalBroadcastManager for this action in this process get
        // it, and the flag travels under the extra message.
        Intent intent = new Intent("refresh-adapter");
        // add data
        intent.putExtra("message", refresh);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        System.out.println("12345 send the message ");
    }

    @Override
    public void initViews() {
        String title = getIntent().getStringExtra("key_device");
        String mac = getIntent().getStringExtra("key_mac");
        String ip = getIntent().getStringExtra("key_ip");
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (title != null) {
            // N/A or a null title leaves the toolbar title unset here, yet the SSID text view
            // below still shows the title as passed.
            if (!title.equals("N/A")) {
                toolbar.setTitle(title);
            }
        }
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        TextView textDetailsSsid = findViewById(R.id.tv_details_ssid);
        EditText passwordEditText = findViewById(R.id.et_details_password);
        TextView textDetailsIp = findViewById(R.id.tv_details_ip);
        TextView textDetailsMac = findViewById(R.id.tv_details_mac);
        TextView textDetailsSubnetMask = findViewById(R.id.tv_details_subnetmask);
        TextView textDetailsGetWay = findViewById(R.id.tv_details_getway);
        TextView textDetailsDns1 = findViewById(R.id.tv_details_dns1);
        TextView textDetailsDns2 = findViewById(R.id.tv_details_dns2);

        textDetailsSsid.setText(title);
        textDetailsIp.setText(ip);
        textDetailsMac.setText(mac);

        // ip and mac are captured here so saving uses the values from the launching intent.
        findViewById(R.id.btn_save).setOnClickListener(view -> {
            onSaveClicked(passwordEditText, ip, mac, view);
        });
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            // These fields come from this device's current connection, not from the extras, and
            // stay empty when there is no info or the SSID is shorter than two characters.
            if (wifiInfo != null && wifiInfo.getSSID() != null) {
                if (wifiInfo.getSSID().length() >= 2) {
                    DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
                    textDetailsSubnetMask.setText(AppUtils.formatIpAddress(dhcpInfo.netmask));
                    textDetailsGetWay.setText(AppUtils.formatIpAddress(dhcpInfo.gateway));
                    textDetailsDns1.setText(AppUtils.formatIpAddress(dhcpInfo.dns1));
                    textDetailsDns2.setText(AppUtils.formatIpAddress(dhcpInfo.dns2));

                }
            }
        }

        // A banner is added and an interstitial is requested each time this screen is created.
        LinearLayout adContainer = findViewById(R.id.adsBanner);
        adContainer.addView(createAdView());

        showInterstitialAd();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull final MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Home acts like Back, and super still runs afterwards with the same item.
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
