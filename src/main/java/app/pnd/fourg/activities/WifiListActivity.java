/*
 * Lists nearby Wi-Fi networks and shows the current connection. onResume asks the shared
 * MainApplication.wifiManager to scan when Wi-Fi is on, or shows a dialog offering to turn it on;
 * WifiReceiver then fills the list from the scan results and updates the connection and count
 * labels. A second receiver refreshes only the connection label on connectivity and network-state
 * broadcasts. Both receivers are registered in initViews and unregistered in onDestroy.
 */
package app.pnd.fourg.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.pnd.fourg.adapter.WiFiAdapter;
import app.pnd.fourg.application.MainApplication;
import app.pnd.fourg.utils.AppUtils;

import app.pnd.fourg.R;

import java.util.List;

public class WifiListActivity extends BaseActivity {

    private RecyclerView wifiList;
    private ProgressBar progressBar;
    private TextView statusText;
    private TextView networkCountText;
    private WifiReceiver wifiReceiver;
    /**
     * A null SSID, or one containing unknown ssid, is shown as disconnected, the same rule
     * WifiReceiver applies; intents without an action are ignored.
     */
    private final BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null) {
                if (MainApplication.wifiManager.isWifiEnabled()) {
                    String connectedWifi = AppUtils.getWifiSsid(context);
                    if (connectedWifi != null && !connectedWifi.contains("unknown ssid")) {
                        statusText.setText("Connected: " + AppUtils.getWifiSsid(context));
                    } else {
                        statusText.setText(context.getResources().getString(R.string.disconnected));
                    }
                } else {
                    statusText.setText(context.getResources().getString(R.string.disconnected));
                }
            }
        }
    };

    @Override
    public int getLayoutResId() {
        return R.layout.activity_wifi_list;
    }

    @Override
    public void initViews() {

        setSupportActionBar(findViewById(R.id.toolbar));
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        wifiList = findViewById(R.id.wifiList);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        // Adapter changes cannot alter the list's own size, so RecyclerView can skip resizing
        // itself when a new adapter is set after each scan.
        wifiList.setHasFixedSize(true);
        wifiList.setLayoutManager(linearLayoutManager);
        wifiList.setItemAnimator(new DefaultItemAnimator());

        statusText = findViewById(R.id.statusText);
        networkCountText = findViewById(R.id.networkCountText);
        progressBar = findViewById(R.id.progress_bar);

        wifiReceiver = new WifiReceiver();
        // Scan results reach the list only through this receiver, which stays registered until
        // onDestroy.
        registerReceiver(wifiReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

        LinearLayout layout = findViewById(R.id.adsBanner);
        layout.addView(createAdView());

        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        // Both actions lead to the same label refresh in connectionReceiver.
        registerReceiver(connectionReceiver, filter);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (wifiReceiver != null) {
            unregisterReceiver(wifiReceiver);
        }
        unregisterReceiver(connectionReceiver);

    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {

        int id = item.getItemId();

        if (android.R.id.home == id) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume starts a new scan, so returning from Wi-Fi settings with Wi-Fi on refreshes
        // the list; with Wi-Fi off the labels show wifiDisabled and please_wait while the progress
        // bar stays up.
        if (ensureWifiEnabled(this)) {
            startWifiScan();
        } else {
            statusText.setText(getResources().getString(R.string.wifiDisabled));
            networkCountText.setText(getResources().getString(R.string.please_wait));
        }
    }

    /**
     * The dialog does not block: the state is read again at once, so choosing Yes does not start a
     * scan during this call.
     */
    private boolean ensureWifiEnabled(@NonNull Context activity) {
        if (!MainApplication.wifiManager.isWifiEnabled()) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
            alertDialogBuilder.setTitle("WIFI Permission");
            alertDialogBuilder.setMessage("The app needs WIFI permissions. Please grant this permission to continue using the features of the app.");
            alertDialogBuilder.setPositiveButton(android.R.string.yes, this::onWifiDialogPositive);
            alertDialogBuilder.setNegativeButton(android.R.string.no, WifiListActivity::onWifiDialogNegative);
            alertDialogBuilder.show();
        }
        return MainApplication.wifiManager.isWifiEnabled();
    }

    private void onWifiDialogPositive(DialogInterface dialog, int which) {
        // Apps can no longer toggle Wi-Fi directly from Android 10 on
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            dialog.dismiss();
        } else {
            MainApplication.wifiManager.setWifiEnabled(true);
        }
    }

    private static void onWifiDialogNegative(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private void startWifiScan() {

        MainApplication.wifiManager.startScan();

    }

    private class WifiReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // A new adapter replaces the old one on every scan broadcast, and the count comes from
            // the same list; seven results give "7 WiFi networks".
            List<ScanResult> scanResults = MainApplication.wifiManager.getScanResults();

            wifiList.setAdapter(new WiFiAdapter(context, scanResults));
            // Only this receiver hides the progress bar, and nothing in this class shows it again.
            progressBar.setVisibility(View.GONE);
            String connectedWifi = AppUtils.getWifiSsid(context);

            if (connectedWifi != null && !connectedWifi.contains("unknown ssid")) {
                statusText.setText("Connected: " + AppUtils.getWifiSsid(context));
            } else {
                statusText.setText(context.getResources().getString(R.string.disconnected));
            }

            networkCountText.setText(scanResults.size() + " WiFi networks");

        }

    }

}
