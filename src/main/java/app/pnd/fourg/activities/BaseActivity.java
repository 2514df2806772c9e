/*
 * Shared base for the app's screens: it wraps the context with ViewPump, inflates the subclass
 * layout, then calls initViews, and offers dialog, Wi-Fi and ad helpers. Wi-Fi joins use a silent
 * connectToWifi call followed two seconds later by a second call with showMessage true, which
 * reports the outcome by toast and through OnWifiConnected. Connecting goes through the shared
 * MainApplication.wifiManager and happens only below Android Q.
 */
package app.pnd.fourg.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.WifiConfiguration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.pnd.fourg.application.MainApplication;
import app.pnd.fourg.utils.OnWifiConnected;

import app.pnd.fourg.R;

import engine.app.adshandler.AHandler;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public abstract class BaseActivity extends AppCompatActivity {

    public abstract int getLayoutResId();

    /**
     * Called once from onCreate after the layout is set, so subclasses can look up views here.
     */
    public abstract void initViews();

    /**
     * Callback for showConfirmDialog's two buttons; each method receives the clicked dialog.
     */
    public interface ADialogClicked {
        void onPositive(DialogInterface dialog);

        void onNegative(DialogInterface dialog);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping here, before anything is inflated, lets ViewPump intercept this activity's view
        // inflation.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view must be set before initViews, otherwise findViewById in subclasses
        // would return null.
        setContentView(getLayoutResId());
        initViews();
    }

    /**
     * Returns true as soon as one permission needs a rationale, and false for an empty array or
     * when none does.
     */
    public boolean shouldShowAnyRationale(String[] permissions) {
        boolean show = false;
        for (String permission : permissions) {
            show = ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
            if (show) {
                break;
            }
        }
        return show;
    }

    public void showConfirmDialog(String msg, String posText, String negText, ADialogClicked listener) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
        // Appending an empty string turns a null message into the text null.
        alertDialogBuilder.setMessage(msg + "");
        alertDialogBuilder.setCancelable(true)
                .setPositiveButton(posText, (dialog, id) -> listener.onPositive(dialog))
                .setNegativeButton(negText, (dialog, id) -> listener.onNegative(dialog))
                .setOnCancelListener(dialog -> {
                });
        AlertDialog alertDialog = alertDialogBuilder.create();
        try {
            // Touching outside will not cancel, but setCancelable(true) still lets Back cancel.
            alertDialog.setCanceledOnTouchOutside(false);
            if (!isFinishing())
                alertDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showMessageDialog(String msg) {
        new androidx.appcompat.app.AlertDialog.Builder(this).setMessage(msg)
                .setPositiveButton("Ok", (dialog, which) -> {
                    dialog.dismiss();
                }).show();
    }

    public void showPasswordDialog(Context context, String ssidName, OnWifiConnected onWifiConnected) {
        // Builds the dialog on the passed context, with a transparent window and no title bar.
        Dialog dialog = new Dialog(context, R.style.BaseTheme);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_wifi_password);
        TextView headerText = dialog.findViewById(R.id.tv_Header);
        EditText editText = dialog.findViewById(R.id.et_password);
        headerText.setText(getResources().getString(R.string.wifi_password_header, ssidName));
        Button cancelButton = dialog.findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(view -> {
            dialog.dismiss();
        });
        Button done = dialog.findViewById(R.id.btn_done);
        done.setOnClickListener(view -> {
            // An empty password keeps the dialog open and marks the field with an error.
            if (editText.getText().length() > 0) {
                connectToWifi(ssidName, editText.getText().toString(), false, onWifiConnected);
                // The retry after 2000 ms reads the field again and reports the result, while the
                // first call above passes showMessage false and stays silent.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        connectToWifi(ssidName, editText.getText().toString(), true, onWifiConnected);
                    }
                }, 2000);
                dialog.dismiss();
            } else {
                editText.setError("Please enter password");
            }
        });
        dialog.show();
    }


    public void connectToWifi(String networkSSID, String password, boolean showMessage, OnWifiConnected onWifiConnected) {

        // On Android Q and later this method does nothing, and neither callback is invoked.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {

            try {

                System.out.println("BaseActivity.connectToWifi below Q " + networkSSID);

                if (!MainApplication.wifiManager.isWifiEnabled()) {
                    MainApplication.wifiManager.setWifiEnabled(true);
                }
                WifiConfiguration conf = new WifiConfiguration();
                // The SSID is wrapped in double quotes, for example Home becomes "Home", and that
                // same quoted form is compared against saved networks below.
                conf.SSID = String.format("\"%s\"", networkSSID);

                // An empty password builds an open network with no key management; otherwise the
                // password, also quoted, is set as the pre-shared key.
                if (!password.isEmpty()) {
                    conf.preSharedKey = String.format("\"%s\"", password);
                } else {
                    conf.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                    conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                }
                // Without fine location permission no connection is attempted and no callback runs
                // unless an exception was thrown earlier.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                    int netId = -1;

                    // A saved network with the same quoted SSID is reused and enabled; in that
                    // case conf, including any new password, is never added.
                    for (WifiConfiguration configuredNetwork : MainApplication.wifiManager.getConfiguredNetworks()) {
                        if (configuredNetwork.SSID.equals("\"" + networkSSID + "\"")) {
                            netId = configuredNetwork.networkId;
                            MainApplication.wifiManager.enableNetwork(netId, true);
                            break;
                        }
                    }

                    // Only when no saved network matched is conf added and the current connection
                    // dropped before enabling the new id.
                    if (netId == -1) {
                        netId = MainApplication.wifiManager.addNetwork(conf);
                        MainApplication.wifiManager.disconnect();
                    }

                    // Passing true disables other saved networks; this return value together with
                    // Wi-Fi being on decides which toast and callback follow.
                    boolean result = MainApplication.wifiManager.enableNetwork(netId, true);
                    MainApplication.wifiManager.reconnect();
                    if (showMessage) {

                        if (result && MainApplication.wifiManager.isWifiEnabled()) {
                            Toast.makeText(BaseActivity.this, "Connected to " + networkSSID, Toast.LENGTH_SHORT).show();
                            onWifiConnected.onWifiConnected();

                        } else {
                            Toast.makeText(BaseActivity.this, "Password Incorrect", Toast.LENGTH_SHORT).show();
                            onWifiConnected.onWifiDisconnected();
                        }
                    }
                    System.out.println("BaseActivity.showPasswordPrompt " + result + " " + netId);
                }
            } catch (Exception e) {
                // Any exception is reported through onWifiDisconnected, whatever the value of
                // showMessage.
                e.printStackTrace();
                onWifiConnected.onWifiDisconnected();
            }

        }

    }

    /**
     * Joins a network without a password using the same silent-then-reporting pair of
     * connectToWifi calls, two seconds apart.
     */
    public void connectOpenNetwork(Context context, String networkSSID, OnWifiConnected onWifiConnected) {
        connectToWifi(networkSSID, "", false, onWifiConnected);
        new Handler().postDelayed(() -> connectAndReport(networkSSID, onWifiConnected), 2000);
    }

    private void connectAndReport(String networkSSID, OnWifiConnected onWifiConnected) {
        connectToWifi(networkSSID, "", true, onWifiConnected);
    }

    public View createAdView() {
        // Banner view built by the AHandler singleton for this activity; the caller adds it to a
        // layout.
        return AHandler.getInstance().getBannerView(this);
    }

    public void showInterstitialAd() {
        AHandler.getInstance().showFullAds(this, false);
    }
}
