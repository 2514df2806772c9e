/*
 * Home Wi-Fi page with a toggle and status line that follow Wi-Fi and mobile-data state, a live
 * upload/download speed readout, and four rows that open other screens. Status is refreshed in
 * onResume and by a connectivity receiver. That receiver and a 500 ms timer driving
 * TrafficSpeedMeasurer are set up in onCreateView and torn down in onDestroyView. Each row checks
 * location and Wi-Fi first. If Wi-Fi is off, a dialog sends the user to settings under the row's
 * code (101 to 104), and onActivityResult uses that code to open the row's screen.
 */
package app.pnd.fourg.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import app.pnd.fourg.R;
import app.pnd.fourg.activities.IpInfoActivity;
import app.pnd.fourg.activities.KeyActivity;
import app.pnd.fourg.activities.WifiListActivity;
import app.pnd.fourg.activities.WifiScannerActivity;
import app.pnd.fourg.application.MainApplication;
import app.pnd.fourg.trafficspeed.ITrafficSpeedListener;
import app.pnd.fourg.trafficspeed.TrafficSpeedMeasurer;
import app.pnd.fourg.trafficspeed.TrafficUtils;
import app.pnd.fourg.utils.AppSharedPreferences;
import app.pnd.fourg.utils.AppUtils;

import engine.app.analytics.AppAnalyticsKt;
import engine.app.openads.AppOpenAdsHandler;
import engine.app.serviceprovider.Utils;

import java.util.Timer;
import java.util.TimerTask;

import org.jetbrains.annotations.NotNull;

public class WifiFragment extends BaseFragment implements ITrafficSpeedListener {
    private ToggleButton wifiToggle;
    private TextView statusText;
    private TextView uploadText;
    private TextView downloadText;

    private TrafficSpeedMeasurer trafficMeasurer;
    private Timer refreshTimer;
    /**
     * Set in onAttach and refreshed in onCreateView. The receiver must be unregistered on the same
     * context it was registered on, and onDestroyView does that through this field.
     */
    private Context context;

    /**
     * Any action it was registered for, a connectivity change or a Wi-Fi network-state change,
     * causes the status to be rewritten. The context used is the one the broadcast delivers, not
     * the field.
     */
    private final BroadcastReceiver wifiStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                System.out.println("WifiFragment.onReceive " + action);
                updateWifiStatus(context);
            }
        }
    };

    /**
     * There are three states. Wi-Fi on shows the SSID, or a wait message while AppUtils returns no
     * SSID. Wi-Fi off with a network available is reported as mobile data. Anything else shows
     * off. setChecked fires the toggle listener when the state changes: with Wi-Fi on this reaches
     * ensureWifiEnabled, which shows no dialog; with Wi-Fi off it reaches openWifiSettings, which
     * then does nothing.
     */
    private void updateWifiStatus(Context context) {
        if (MainApplication.wifiManager.isWifiEnabled()) {
            String ssid = AppUtils.getWifiSsid(context);
            if (ssid != null) {
                statusText.setText(getResources().getString(R.string.home_on, ssid));
            } else {
                statusText.setText(getResources().getString(R.string.please_wait));
            }
            wifiToggle.setChecked(true);
        } else if (Utils.isNetworkAvailable(context)) {
            wifiToggle.setChecked(false);
            statusText.setText(getResources().getString(R.string.home_on, "Mobile data"));
        } else {
            wifiToggle.setChecked(false);
            statusText.setText(getResources().getString(R.string.home_off));
        }
    }

    /**
     * Runs when the toggle is switched off, and only if Wi-Fi is still on. From Android 10 (Q) the
     * settings screen is opened under code 100 instead of calling setWifiEnabled. onActivityResult
     * has no case for 100, so onResume updates the status instead.
     */
    private void openWifiSettings() {
        if (MainApplication.wifiManager.isWifiEnabled()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                AppOpenAdsHandler.showAppOpenAd = false;
                startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), 100);
            } else {
                MainApplication.wifiManager.setWifiEnabled(false);
            }
        }
    }

    /**
     * Returns Wi-Fi's state at the moment of the call. The dialog is asynchronous, so while Wi-Fi
     * is off the result is false and the caller stops. The request code travels into the dialog so
     * the caller's action can resume in onActivityResult.
     */
    private boolean ensureWifiEnabled(@NonNull Context context, int requestCode) {
        if (!MainApplication.wifiManager.isWifiEnabled()) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
            alertDialog.setTitle("WIFI Permission");
            alertDialog.setMessage("The app needs WIFI permissions. Please grant this permission to continue using the features of the app.");

            alertDialog.setPositiveButton(android.R.string.yes, (dialog, which) -> onPermissionDialogPositive(requestCode, dialog, which));
            alertDialog.setNegativeButton(android.R.string.no, (dialog, which) -> onPermissionDialogNegative(context, dialog, which));

            alertDialog.show();
        }

        return MainApplication.wifiManager.isWifiEnabled();
    }

    private void initViews(Context context, View view) {
        wifiToggle = view.findViewById(R.id.toggle_wifi);
        statusText = view.findViewById(R.id.wifi_status);
        uploadText = view.findViewById(R.id.txt_upload_speed);
        downloadText = view.findViewById(R.id.txt_download_speed);

        // The task runs on the timer thread, so measuring is posted to the UI thread. It is
        // skipped while the fragment has no activity. The timer is cancelled in onDestroyView.
        refreshTimer = new Timer();
        trafficMeasurer = new TrafficSpeedMeasurer(TrafficSpeedMeasurer.TrafficType.ALL, this);

        // The task runs at a fixed rate, starting at once and then every 500 ms. It measures with
        // the context passed to initViews.
        refreshTimer.scheduleAtFixedRate(new TimerTask() {
            private void measureTraffic(Context context) {
                trafficMeasurer.measure(context);
            }

            @Override
            public void run() {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> measureTraffic(context));
                }
            }
        }, 0, 500);

        // The traffic service is started only when the stored Wi-Fi preference is on.
        if (new AppSharedPreferences(context).isWifiEnable()) {
            AppUtils.startTrafficService(context);
        }
        wifiToggle.setOnCheckedChangeListener((compoundButton, isChecked) -> onWifiToggled(context, compoundButton, isChecked));
        view.findViewById(R.id.view_wifi_list).setOnClickListener(view1 -> onWifiListClicked(context, view1));
        view.findViewById(R.id.view_wifi_password).setOnClickListener(view1 -> onPasswordClicked(context, view1));
        view.findViewById(R.id.view_connected_device).setOnClickListener(view1 -> onConnectedDeviceClicked(context, view1));
        view.findViewById(R.id.view_wifi_signal).setOnClickListener(view1 -> onSignalClicked(context, view1));

    }

    /**
     * On Android 10 and later the user is sent to Wi-Fi settings under the row's request code.
     * Below that, Wi-Fi is switched on directly and no activity result follows, so the row's
     * screen does not open until the user taps again.
     */
    private void onPermissionDialogPositive(int requestCode, DialogInterface dialog, int which) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            AppOpenAdsHandler.showAppOpenAd = false;
            startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), requestCode);
            dialog.dismiss();
        } else {
            MainApplication.wifiManager.setWifiEnabled(true);
        }
    }

    /**
     * Declining leaves Wi-Fi off, so the status rewrite unchecks a toggle the user had just
     * switched on.
     */
    private void onPermissionDialogNegative(Context context, DialogInterface dialog, int which) {
        updateWifiStatus(context);
        dialog.dismiss();
    }

    /**
     * Both branches use code 100, which onActivityResult does not handle.
     */
    private void onWifiToggled(Context context, CompoundButton compoundButton, boolean isChecked) {
        if (isChecked) {
            ensureWifiEnabled(context, 100);
        } else {
            openWifiSettings();
        }

    }

    /**
     * Below Android 10 the in-app list opens. From 10 on, the system Wi-Fi picker opens under
     * 1008, a code that onActivityResult has no case for.
     */
    private void onWifiListClicked(Context context, View view1) {
        AppAnalyticsKt.logEvent(getContext(), "FIREBASE_HOME_WIFI_LIST");
        if (AppUtils.checkLocationEnabled(context) && ensureWifiEnabled(context, 101)) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                startActivity(new Intent(context, WifiListActivity.class));
                showAds();
            } else {
                AppOpenAdsHandler.showAppOpenAd = false;
                startActivityForResult(new Intent(WifiManager.ACTION_PICK_WIFI_NETWORK), 1008);
            }
        }
    }

    private void onPasswordClicked(Context context, View view1) {
        AppAnalyticsKt.logEvent(context, "FIREBASE_HOME_WIFI_PASSWORD");
        if (AppUtils.checkLocationEnabled(context) && ensureWifiEnabled(context, 102)) {
            startActivity(new Intent(context, KeyActivity.class));
            showAds();
        }

    }

    private void onConnectedDeviceClicked(Context context, View view1) {
        AppAnalyticsKt.logEvent(context, "FIREBASE_HOME_WIFI_CONNECTED_DEVICE");
        if (AppUtils.checkLocationEnabled(context) && ensureWifiEnabled(context, 103)) {
            startActivity(new Intent(context, WifiScannerActivity.class));
            showAds();
        }
    }

    private void onSignalClicked(Context context, View view1) {
        AppAnalyticsKt.logEvent(context, "FIREBASE_HOME_WIFI_SIGNAL");
        if (AppUtils.checkLocationEnabled(context) && ensureWifiEnabled(context, 104)) {
            startActivity(new Intent(context, IpInfoActivity.class));
            showAds();
        }
    }


    /**
     * Each rate is rounded to a whole number before formatSpeed; for example, 1536.6 becomes 1537.
     */
    @Override
    public void onTrafficSpeed(double uploadBps, double downloadBps) {
        uploadText.setText(TrafficUtils.Companion.formatSpeed(Math.round(uploadBps), false));
        downloadText.setText(TrafficUtils.Companion.formatSpeed(Math.round(downloadBps), false));
    }

    /**
     * Resumes the row action whose code comes back from Wi-Fi settings, but only if Wi-Fi is now
     * on; if it is still off, nothing opens. Codes 100 and 1008 match no case.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (MainApplication.wifiManager != null) {
            switch (requestCode) {
                case 102:
                    if (MainApplication.wifiManager.isWifiEnabled()) {
                        startActivity(new Intent(context, KeyActivity.class));
                    }
                    break;
                case 101:
                    if (MainApplication.wifiManager.isWifiEnabled()) {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                            startActivity(new Intent(context, WifiListActivity.class));
                        } else {
                            // From Android 10 this row goes on to the system picker rather than
                            // the in-app list.
                            startActivityForResult(new Intent(WifiManager.ACTION_PICK_WIFI_NETWORK), 1008);
                            return;
                        }
                    }
                    break;
                case 103:
                    if (MainApplication.wifiManager.isWifiEnabled()) {
                        startActivity(new Intent(context, WifiScannerActivity.class));
                    }
                    break;
                case 104:
                    if (MainApplication.wifiManager.isWifiEnabled()) {
                        startActivity(new Intent(context, IpInfoActivity.class));
                    }
                    break;
            }
        }
    }

    @Override
    public void onAttach(@NonNull @NotNull Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wifi, container, false);

        // getContext() is used while the fragment is attached; otherwise the context kept from
        // onAttach remains.
        if (getContext() != null) {
            context = getContext();
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        // Registered once for each view creation and paired with unregisterReceiver in
        // onDestroyView, so a recreated view holds only one registration.
        context.registerReceiver(wifiStateReceiver, intentFilter);
        initViews(context, view);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        context.unregisterReceiver(wifiStateReceiver);
        if (refreshTimer != null) {
            refreshTimer.cancel();
        }
        // trafficMeasurer is non-null here because initViews ran in onCreateView.
        trafficMeasurer.stopMeasuring(context);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Status is re-read on every return, including after the settings screens this fragment
        // opens.
        updateWifiStatus(context);
    }
}
