/*
 * Shows details of the current Wi-Fi connection. When the WifiManager reports a usable SSID, the
 * Wi-Fi panel is filled with the network name, the link speed, the DHCP-assigned address, the
 * gateway, both DNS servers and the WLAN MAC address. Otherwise that panel is hidden and a
 * fallback view is shown instead. All of this happens once, in initViews, and the toolbar's up
 * arrow leaves the screen.
 */
package app.pnd.fourg.activities;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;

import app.pnd.fourg.utils.AppUtils;

import app.pnd.fourg.R;

public class IpInfoActivity extends BaseActivity {
    @Override
    public int getLayoutResId() {
        return R.layout.linkinfo;
    }

    @Override
    public void initViews() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        TextView tvSsid = findViewById(R.id.tvSsid);
        TextView tvIpAddress = findViewById(R.id.tvIpAddress);
        TextView tvGateway =  findViewById(R.id.tvGateway);
        TextView tvDns1 = findViewById(R.id.tvDns1);
        TextView tvDns2 =  findViewById(R.id.tvDns2);
        TextView tvLinkSpeed = findViewById(R.id.tvLinkSpeed);
        TextView tvMacAddress = findViewById(R.id.tvMacAddress);
        TextView edit_ip_1 =  findViewById(R.id.edit_ip_1);
        TextView txtLinkSpeed =  findViewById(R.id.txtLinkSpeed);
        // The service comes from the application context. If it is null, neither panel's
        // visibility is changed, so both keep whatever the layout declares.
        WifiManager wifiMan = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiMan != null) {
            WifiInfo wifiInfo = wifiMan.getConnectionInfo();
            // At least two characters are required because the quote at each end is cut off below.
            // A one-character SSID would make substring(1, 0) throw. A bare pair of quotes yields
            // an empty name. "<unknown ssid>" (not connected, or no location access) is no link.
            if (wifiInfo != null && wifiInfo.getSSID() != null && wifiInfo.getSSID().length() >= 2
                    && !wifiInfo.getSSID().contains("unknown ssid")) {
                findViewById(R.id.layoutWifiInfo).setVisibility(View.VISIBLE);
                findViewById(R.id.tv).setVisibility(View.GONE);
                // Strip the surrounding quotes from the SSID
                String ssid = wifiInfo.getSSID().substring(1, wifiInfo.getSSID().length() - 1);
                edit_ip_1.setText(getResources().getString(R.string.str_no_connected));
                tvSsid.setText(ssid);
                txtLinkSpeed.setText("Link Speed ");
                // getLinkSpeed reports megabits per second, so a value of 72 is shown as "72
                // Mbps".
                tvLinkSpeed.setText(wifiInfo.getLinkSpeed() + " Mbps");
                // DhcpInfo holds each address as a single int. AppUtils.formatIpAddress turns each
                // one into display text, so the same helper serves the address, the gateway and
                // both DNS entries.
                DhcpInfo dhcpInfo = wifiMan.getDhcpInfo();
                tvIpAddress.setText(AppUtils.formatIpAddress(dhcpInfo.ipAddress));
                tvGateway.setText(AppUtils.formatIpAddress(dhcpInfo.gateway));
                tvMacAddress.setText(AppUtils.getWlanMacAddress());
                tvDns1.setText(AppUtils.formatIpAddress(dhcpInfo.dns1));
                tvDns2.setText(AppUtils.formatIpAddress(dhcpInfo.dns2));
            } else {
                // Reached for a null WifiInfo, a null or one-character SSID, and the unknown-ssid
                // placeholder.
                findViewById(R.id.layoutWifiInfo).setVisibility(View.GONE);
                findViewById(R.id.tv).setVisibility(View.VISIBLE);
            }
        }
        ((LinearLayout) findViewById(R.id.adsBanner)).addView(createAdView());
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow acts like Back. The switch only breaks, so the event still reaches the
            // superclass afterwards.
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
