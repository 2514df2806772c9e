/*
 * Scans the Wi-Fi subnet around this phone's own address for reachable hosts and lists them.
 * startScan checks the connection and launches a NetworkSniffTask. The task's onPreExecute resets
 * the shared devices list and adds this phone first. Its background loop then probes each address,
 * resolves a MAC from the ARP table or ip neigh, and fetches a vendor name over HTTP. Its progress
 * callbacks append each hit to the list the ScannerAdapter draws, and every host, this phone
 * included, is also written through MyDataBase.saveScan. initViews creates the list, adapter,
 * database and views before calling startScan, which the task relies on.
 */
package app.pnd.fourg.activities;

import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.pnd.fourg.adapter.ScannerAdapter;
import app.pnd.fourg.database.MyDataBase;
import app.pnd.fourg.model.WifiScan;
import app.pnd.fourg.utils.AppUtils;

import app.pnd.fourg.R;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Objects;

public class WifiScannerActivity extends BaseActivity {
    /**
     * Shared by reference with ScannerAdapter, so a host appears once onProgressUpdate adds it and
     * notifies the adapter; it is cleared at the start of each scan.
     */
    private ArrayList<WifiScan> devices;
    private RecyclerView recyclerView;
    private TextView statusView, countView, ssidView;
    private ProgressBar progressBar;
    public int timeout = 100;
    private MyDataBase database;
    /**
     * The scan now running, kept so startScan can cancel it before launching another.
     */
    private NetworkSniffTask scanTask;

    private static String findMacInIpNeigh(String ip) {
        try {
            Process process = Runtime.getRuntime().exec("ip neigh");
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

            String current = "";

            while ((current = bufferedReader.readLine()) != null) {
                // Rows marked FAILED are skipped before parsing, so they can never match.
                if (current.contains("FAILED")) continue;
                String[] strings = current.split("\\s+");
                // More than four tokens are needed for index 4 to exist, and the first token must
                // look like a dotted IPv4 address, which also rules out IPv6 rows.
                if (strings.length > 4 && strings[0].matches("([0-9]{1,3}\\.){3}[0-9]{1,3}")) {
                    String devAddress = strings[0];
                    String type = strings[1];
                    String devmac = strings[4];
                    if (ip.equals(devAddress)) {
                        System.out.println("WifiScannerActivity.getARPIpsFromProcess " + devAddress + " " + devmac + " " + type);
                        bufferedReader.close();
                        process.destroy();
                        return devmac;
                    }
                }
            }
            bufferedReader.close();
            process.destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "Not Found";
    }

    /**
     * Looks ip up in the kernel ARP table, where columns split on runs of spaces put the address
     * at index 0 and the hardware address at index 3. If the file cannot be opened it falls back
     * to findMacInIpNeigh; otherwise the reader is closed in finally on every path.
     */
    private static String findMacInArpFile(String ip) {
        BufferedReader bufferedReader = null;
        try {
            bufferedReader = new BufferedReader(new FileReader("/proc/net/arp"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (bufferedReader == null) {
            return findMacInIpNeigh(ip);
        }

        String current = "";
        try {
            while ((current = bufferedReader.readLine()) != null) {
                String[] strings = current.split(" +");
                // The header row starts with a word, not an address, so it never equals ip and is
                // passed over.
                if (strings.length >= 4 && ip.equals(strings[0])) {
                    String devAddress = strings[0];
                    String devmac = strings[3];

                    // The first entry for this address decides the result
                    if (!devmac.matches("..:..:..:..:..:..")) {
                        return "Not Found";
                    }

                    System.out.println("WifiScannerActivity.getDeviceIpFromArp " + devAddress + " " + devmac + " " + strings[5]);
                    return devmac;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                bufferedReader.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return "Not Found";
    }


    /**
     * Builds the URL from the fourg.macvendors.url system property, or the default base, followed
     * by macAddress, and joins all response lines without separators. It can block up to 10 s to
     * connect and 10 s per read, so it runs only off the main thread, inside scanSubnet.
     */
    private String lookupVendor(String macAddress) {
        try {
            StringBuilder response = new StringBuilder();
            String urlStr = System.getProperty("fourg.macvendors.url", "http://api.macvendors.com/") + macAddress;
            URL url = new URL(urlStr);
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("GET");
            con.setConnectTimeout(10000);
            con.setReadTimeout(10000);

            BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
            String inputLine;
            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }
            in.close();

            return response.toString();
        } catch (FileNotFoundException fe) {
            return "N/A";
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Adds this phone as a row with the model name, the WLAN MAC from AppUtils and its DHCP
     * address, and saves it. onPreExecute calls this right after clearing the list, so this phone
     * is always the first row of a scan.
     */
    private void saveWifiNetwork() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        if (wifiManager != null) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null && wifiInfo.getSSID() != null && wifiInfo.getSSID().length() >= 2) {
                // getSSID wraps the name in double quotes, so the first and last characters are
                // dropped; a quoted Home of six characters becomes Home. The length check above
                // keeps substring in range.
                String netSSID = wifiInfo.getSSID().substring(1, wifiInfo.getSSID().length() - 1);
                ssidView.setText(netSSID);

                WifiScan scan = new WifiScan();
                scan.setDevice(android.os.Build.MODEL);
                scan.setMac(AppUtils.getWlanMacAddress());
                scan.setAddress(AppUtils.formatIpAddress(wifiManager.getDhcpInfo().ipAddress));
                devices.add(scan);
                database.saveScan(scan);
            }
        }
    }

    /**
     * Each call cancels a running scan and starts a fresh task. When not connected, only the status
     * text stays visible.
     */
    private void startScan() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        if (wifiManager != null) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            // A value shorter than two characters cannot hold a quoted name, and the platform
            // reports unknown ssid when it withholds the name or is not connected.
            if (wifiInfo == null || wifiInfo.getSSID() == null || wifiInfo.getSSID().length() < 2
                    || wifiInfo.getSSID().contains("unknown ssid")) {
                ssidView.setVisibility(View.GONE);
                countView.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                statusView.setText(getResources().getString(R.string.not_wifi));
            } else {
                ssidView.setVisibility(View.VISIBLE);
                countView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                // Cancelling with interrupt stops the old loop at its next isCancelled check, and
                // its queued progress is dropped in onProgressUpdate.
                if (scanTask != null) {
                    scanTask.cancel(true);
                }
                scanTask = new NetworkSniffTask(this);
                scanTask.execute();
            }
        }
    }

    @Override
    public void initViews() {

        setSupportActionBar(findViewById(R.id.toolbar));

        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Created before the adapter because the adapter keeps this same list instance.
        devices = new ArrayList<>();
        ssidView = findViewById(R.id.ssid_text);
        statusView = findViewById(R.id.status_text);
        countView = findViewById(R.id.count_text);
        progressBar = findViewById(R.id.progress_circular);

        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // The database must exist before startScan, since onPreExecute saves this phone through
        // it.
        database = new MyDataBase(this);
        ScannerAdapter adapter = new ScannerAdapter(this, devices);
        recyclerView.setAdapter(adapter);

        // Scans once on open; the scan button calls startScan again, replacing any running task.
        startScan();

        findViewById(R.id.scan).setOnClickListener(this::onScanClick);


        LinearLayout adContainerView = findViewById(R.id.adsBanner);
        adContainerView.addView(createAdView());
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    private void onScanClick(View view) {
        startScan();
    }

    @Override
    public int getLayoutResId() {
        return R.layout.wifi_scanner;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Static and holding only a WeakReference, so the task does not keep the activity alive; each
     * callback reaches the activity through activityRef.get().
     */
    private static class NetworkSniffTask extends AsyncTask<Void, WifiScan, Void> {

        private WeakReference<WifiScannerActivity> activityRef;

        private NetworkSniffTask(WifiScannerActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            scanSubnet();
            return null;
        }

        private void scanSubnet() {
            try {
                // Any exception, including a null activity here, is caught below and ends the scan
                // without probing the remaining addresses.
                WifiManager wifiManager = (WifiManager) activityRef.get().getApplicationContext().getSystemService(WIFI_SERVICE);
                if (wifiManager != null) {
                    WifiInfo connectionInfo = wifiManager.getConnectionInfo();
                    int ipAddress = connectionInfo.getIpAddress();
                    String ipString = AppUtils.formatIpAddress(ipAddress);

                    String prefix = ipString.substring(0, ipString.lastIndexOf(".") + 1);

                    // Probes host numbers 0 through 254 one at a time, waiting up to 100 ms each,
                    // so a sweep with no replies takes about 25 s. The isCancelled check lets a
                    // replacing scan end this loop early.
                    for (int i = 0; i < 255 && !isCancelled(); i++) {
                        InetAddress otherAddress = InetAddress.getByName(prefix + i);
                        String ip = otherAddress.getHostAddress();
                        boolean reachable = otherAddress.isReachable(100);

                        if (reachable) {
                            String mac = "";
                            // Android 10 and later read the ip neigh output instead of the ARP
                            // file.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                mac = findMacInIpNeigh(ip);
                            } else {
                                mac = findMacInArpFile(ip);
                            }
                            String name = activityRef.get().lookupVendor(mac);
                            System.out.println("WifiScannerActivity.connectedDevice " + name + " " + mac + " " + ip);
                            // Each reachable host is saved on this background thread, then handed
                            // to onProgressUpdate on the main thread.
                            if (mac != null && ip != null) {
                                WifiScan scan = new WifiScan();
                                scan.setDevice(name);
                                scan.setMac(mac);
                                scan.setAddress(ip);
                                activityRef.get().database.saveScan(scan);
                                publishProgress(scan);
                            }
                        }

                    }
                }
            } catch (Exception e) {
                System.out.println("WifiScannerActivity.connectedDevice " + e.getMessage());
            }
        }

        /**
         * AsyncTask skips this for a cancelled task, so only a scan that ran to the end reports
         * its final count and hides the progress bar.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            try {
                if (activityRef != null) {
                    if (activityRef.get() != null) {
                        activityRef.get().statusView.setText(activityRef.get().getResources().getString(R.string.scan_completed));
                        activityRef.get().countView.setText(activityRef.get().devices.size() + " " + activityRef.get().getResources().getString(R.string.devices));
                        activityRef.get().progressBar.setVisibility(View.GONE);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Runs on the main thread once per published host: it appends the host to the shared list,
         * updates the count and refreshes the whole adapter.
         */
        @Override
        protected void onProgressUpdate(WifiScan... values) {
            super.onProgressUpdate(values);
            // A cancelled scan's progress still queued is dropped, so a new scan lists each host once.
            if (activityRef != null && activityRef.get() != null && !isCancelled()) {
                activityRef.get().statusView.setText(activityRef.get().getResources().getString(R.string.scan_in_progress));
                activityRef.get().devices.add(values[0]);
                activityRef.get().countView.setText(activityRef.get().devices.size() + " " + activityRef.get().getResources().getString(R.string.devices));
                Objects.requireNonNull(activityRef.get().recyclerView.getAdapter()).notifyDataSetChanged();
            }
        }

        /**
         * Runs on the main thread before the sweep, clearing earlier results and adding this phone
         * first, so later counts include it.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (activityRef != null) {
                activityRef.get().devices.clear();
                activityRef.get().saveWifiNetwork();
                activityRef.get().countView.setVisibility(View.VISIBLE);
                activityRef.get().statusView.setText(activityRef.get().getResources().getString(R.string.please_wait));
            }
        }
    }
}
