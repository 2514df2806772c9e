/*
 * Walks the user through four grants (fine location, phone state via AppUtils, data access via
 * DataManager, and whatever Calldorado.g reports for the overlay settings action), then leaves for
 * the main screen or the launch-ad screen. refreshPermissionState is the one place that reads all
 * four, repaints their buttons and stores the flags the click handlers test. It runs on every
 * onResume and after each granted runtime request. askPermissions asks only for the first missing
 * item in a fixed order, and a granted result calls it again, so the requests chain.
 */
package app.pnd.fourg.tutorial;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.pnd.fourg.R;
import app.pnd.fourg.activities.BaseActivity;
import app.pnd.fourg.activities.MainActivity;
import app.pnd.fourg.appusages.AppUtils;
import app.pnd.fourg.appusages.DataManager;
import app.pnd.fourg.engine.TransLaunchFullAdsActivity;
import app.pnd.fourg.utils.AppSharedPreferences;

import com.calldorado.Calldorado;

import engine.app.adshandler.AHandler;
import engine.app.listener.OnBannerAdsIdLoaded;
import engine.app.openads.AppOpenAdsHandler;
import engine.app.server.v2.Slave;

public class AskPermissionTutorial extends BaseActivity {

    private TextView tvContinue;
    private Button btProceed;
    private Button btnLocation;
    private Button btnUsage;
    private Button btnDataTracking;
    private Button btnOverlay;
    /**
     * Set by askPermissions right after the data-access request. initViews consumes it: it shows
     * the overlay dialog once and then clears the flag.
     */
    private boolean showDialogOnStart = false;
    private AppSharedPreferences prefs;
    private LinearLayout adsContainer;
    /**
     * Matched in onRequestPermissionsResult. Phone-state requests use the literal 172 instead.
     */
    private final int LOCATION_REQUEST_CODE = 87;
    /**
     * Written only by refreshPermissionState. Continue needs location and usage; Proceed needs all
     * four.
     */
    private boolean locationGranted, usageGranted, dataGranted, overlayGranted;
    /**
     * Keeps onResume from showing the overlay dialog more than once per activity instance.
     */
    private boolean dialogShownOnResume = false;

    @Override
    public int getLayoutResId() {
        return R.layout.activity_ask_permission_tutorial;
    }

    @Override
    public void initViews() {
        prefs = new AppSharedPreferences(this);
        adsContainer = findViewById(R.id.adsBanner);
        tvContinue = findViewById(R.id.tv_continue);
        // Repeats the visibility rule from refreshPermissionState. When it fails, the user gets
        // the explanatory dialog instead of a launch.
        tvContinue.setOnClickListener(v -> {
            if (locationGranted && usageGranted) {
                // When skipLaunchAds is true this goes straight to MainActivity; when false it
                // routes through TransLaunchFullAdsActivity.
                launchNextActivity(
                        Slave.skipLaunchAds(AskPermissionTutorial.this)?
                                MainActivity.class:TransLaunchFullAdsActivity.class);
            } else {
                showCustomDialog(this);
            }
        });

        btProceed = findViewById(R.id.btProceed);
        btnLocation = findViewById(R.id.btLocation);
        btnUsage = findViewById(R.id.btnUsage);
        btnDataTracking = findViewById(R.id.btnDataTrack);
        btnOverlay = findViewById(R.id.btnOverlay);
        RelativeLayout layoutLocation = findViewById(R.id.layoutLocation);
        // Each row requests only its own item, and only when it is missing. The runtime result
        // arrives in onRequestPermissionsResult, not here.
        layoutLocation.setOnClickListener(v -> {
            if (ContextCompat.checkSelfPermission(AskPermissionTutorial.this,Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(AskPermissionTutorial.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                        LOCATION_REQUEST_CODE);
            }
        });

        RelativeLayout layoutUsage = findViewById(R.id.layoutUsage);
        layoutUsage.setOnClickListener(v -> {
            if (!AppUtils.hasPhoneStatePermission(AskPermissionTutorial.this)) {
                AppUtils.requestPhoneStatePermissions(AskPermissionTutorial.this, 172);
            }
        });

        RelativeLayout layoutData = findViewById(R.id.layoutData);
        layoutData.setVisibility(View.VISIBLE);
        layoutData.setOnClickListener(v -> {
            if (!DataManager.getInstance().hasDataPermission(AskPermissionTutorial.this)) {
                DataManager.getInstance().requestDataPermission(AskPermissionTutorial.this);
            }
        });

        RelativeLayout layoutOverlay = findViewById(R.id.layoutOverlay);
        layoutOverlay.setOnClickListener(v -> {
            // Shows the overlay explanation only when Calldorado.g returns false for the overlay
            // settings action.
            if (!Calldorado.g(AskPermissionTutorial.this,
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION)) {
                showOverlayDialog();
            }
        });

        btProceed.setOnClickListener(v -> {
            // Unlike Continue, Proceed needs all four grants; otherwise askPermissions requests
            // the first one still missing.
            if (locationGranted && dataGranted && overlayGranted && usageGranted) {
                launchNextActivity(
                        Slave.skipLaunchAds(AskPermissionTutorial.this)?
                                MainActivity.class:TransLaunchFullAdsActivity.class);
            } else {
                askPermissions();
            }
        });

        if (showDialogOnStart) {
            showOverlayDialog();
            showDialogOnStart = false;
        }
        // The banner view is added at once, and its callbacks are empty, so whether the ad loads
        // or fails changes nothing here.
        adsContainer.addView(AHandler.getInstance().getBannerView(this, new OnBannerAdsIdLoaded() {
            @Override
            public void onBannerFailed() {
            }

            @Override
            public void onBannerLoaded() {
            }
        }));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only grantResults[0] is checked, which is ACCESS_FINE_LOCATION, the first entry
        // requested. A grant of coarse location alone therefore takes the denied branch.
        if (requestCode == LOCATION_REQUEST_CODE) {
            Log.d("asdsads", "permission 00>>>");
            if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.d("asdsads", "permission 11>>>");
                // Refreshes first so the flags and buttons are current. If everything is now held,
                // the refresh already launches the next screen and askPermissions finds nothing
                // left to request.
                refreshPermissionState();
                askPermissions();
            } else {
                Log.d("asdsads", "permission 22>>>");
                showPermissionDeniedDialog(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION});
            }
        } else if (requestCode == 172) {
            if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                refreshPermissionState();
                askPermissions();
            } else {
                showPermissionDeniedDialog(new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_WIFI_STATE});
            }
        }
    }

    private void showPermissionDeniedDialog(@NonNull final String[] permissions) {
        String msg = "";
        Log.d("asdsads", "permission 33>>>");
        // The message and the positive action both depend on shouldShowAnyRationale. When it is false,
        // Grant opens the app's system settings instead of asking again.
        if (!shouldShowAnyRationale(permissions)) {
            Log.d("asdsads", "permission 44>>>");
            msg = getResources().getString(R.string.denie_msg_disable_permission);
        } else {
            Log.d("asdsads", "permission 55>>>");
            msg = getResources().getString(R.string.denie_msg_permission);
        }
        System.out.println("AskPermissionTutorial.showAllPermission " + msg);
        showConfirmDialog(msg, "Grant", "Deny", new ADialogClicked() {
            @Override
            public void onPositive(DialogInterface dialog) {
                // Checks the rationale again at click time rather than reusing the message choice.
                if (!shouldShowAnyRationale(permissions)) {
                    // Cleared before each trip to a system settings screen; showOverlayDialog does
                    // the same.
                    AppOpenAdsHandler.canShowAppOpenAd = false;
                    Intent i = new Intent();
                    i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    // The package URI targets this app's own details page in system settings.
                    i.setData(Uri.fromParts("package", getPackageName(), null));
                    startActivity(i);
                } else {
                    askPermissions();
                }
                if (dialog != null) {
                    dialog.dismiss();
                }
            }

            @Override
            public void onNegative(DialogInterface dialog) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
    }

    /**
     * Requests at most one item per call, in the order location, phone state, data access,
     * overlay. The two runtime requests return through onRequestPermissionsResult, which calls
     * back in here to continue the chain.
     */
    private void askPermissions() {
        if (ContextCompat.checkSelfPermission(AskPermissionTutorial.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(AskPermissionTutorial.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                    LOCATION_REQUEST_CODE);
            System.out.println("AskPermissionTutorial.askPermissions");
        } else if (!AppUtils.hasPhoneStatePermission(AskPermissionTutorial.this)) {
            AppUtils.requestPhoneStatePermissions(AskPermissionTutorial.this, 172);
            System.out.println("AskPermissionTutorial.askPermissions 22");
        } else if (!DataManager.getInstance().hasDataPermission(AskPermissionTutorial.this)) {
            DataManager.getInstance().requestDataPermission(AskPermissionTutorial.this);
            // Data access does not come back through onRequestPermissionsResult, so this flag lets
            // initViews follow it with the overlay dialog.
            showDialogOnStart = true;
        } else if (!Calldorado.g(AskPermissionTutorial.this, Settings.ACTION_MANAGE_OVERLAY_PERMISSION)) {
            showOverlayDialog();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Picks up grants the user made in system settings screens. It may launch the next screen
        // and finish this one straight away.
        refreshPermissionState();
        int fromWhere = getIntent().getIntExtra("KEY_FROM_WHERE", 0);
        System.out.println("AskPermissionTutorial.onResume " + fromWhere);
        // A KEY_FROM_WHERE of 3 with data access already held shows the overlay dialog, once per
        // instance.
        if (fromWhere == 3 && DataManager.getInstance().hasDataPermission(AskPermissionTutorial.this)) {
            if (!dialogShownOnResume) {
                showOverlayDialog();
                dialogShownOnResume = true;
            }
        }
    }

    private void refreshPermissionState() {
        if (ContextCompat.checkSelfPermission(AskPermissionTutorial.this,
                Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED) {
            setAllowedState(btnLocation);
            locationGranted = true;
        } else {
            setNotAllowedState(btnLocation);
            locationGranted = false;
        }

        if (AppUtils.hasPhoneStatePermission(AskPermissionTutorial.this)) {
            setAllowedState(btnUsage);
            usageGranted = true;
        } else {
            setNotAllowedState(btnUsage);
            usageGranted = false;
        }

        if (DataManager.getInstance().hasDataPermission(AskPermissionTutorial.this)) {
            setAllowedState(btnDataTracking);
            dataGranted = true;
        } else {
            setNotAllowedState(btnDataTracking);
            dataGranted = false;
        }

        if (Calldorado.g(AskPermissionTutorial.this, Settings.ACTION_MANAGE_OVERLAY_PERMISSION)) {
            setAllowedState(btnOverlay);
            overlayGranted = true;
        } else {
            setNotAllowedState(btnOverlay);
            overlayGranted = false;
        }

        // Continue needs only location and usage, so it can appear before data access and overlay
        // are done.
        if (locationGranted && usageGranted) {
            tvContinue.setVisibility(View.VISIBLE);
        } else {
            tvContinue.setVisibility(View.GONE);
        }

        // Runs on every refresh, so reaching all four grants leaves this screen without any click.
        if (locationGranted && dataGranted && overlayGranted && usageGranted) {
            btProceed.setText("Proceed");
            launchNextActivity(
                    Slave.skipLaunchAds(AskPermissionTutorial.this)?
                            MainActivity.class:TransLaunchFullAdsActivity.class);
        }
    }

    private void setAllowedState(Button button) {
        button.setText("Allowed");
        button.setBackground(getResources().getDrawable(R.drawable.bg_green_btn));
        button.setTextColor(getResources().getColor(android.R.color.white));
    }

    private void setNotAllowedState(Button button) {
        button.setText(getResources().getString(R.string.txt_check));
        button.setBackground(getResources().getDrawable(R.drawable.bg_orange_btn));
        button.setTextColor(getResources().getColor(android.R.color.white));
    }

    private void showOverlayDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.overlay_permission_dialog_title));
        builder.setMessage(getResources().getString(R.string.overlay_permission_dialog_msg))
                .setPositiveButton(getResources().getString(R.string.ok), (dialog, which) -> {
                    // The dialog is cancelled before the overlay settings screen is opened for
                    // this app's package.
                    dialog.cancel();
                    AppOpenAdsHandler.canShowAppOpenAd = false;
                    startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getApplicationContext().getPackageName())));
                })
                .setNegativeButton(getResources().getString(R.string.cancel), (dialog, which) -> {
                    dialog.cancel();
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void launchNextActivity(Class<?> cls) {
        // Stored before any launch attempt, so it is set even when the launch falls back through
        // the catch.
        prefs.setNavigationDashboard(true);
        Intent intent = getIntent();
        String clickType = intent.getStringExtra("click_type");
        String clickValue = intent.getStringExtra("click_value");
        try {
            // Click data is forwarded only when both extras exist. For example, a click_type of
            // "news" with no click_value takes the plain branch. Any exception retries the plain
            // launch, and every path adds full_ads_type "Launch" and finishes.
            if (clickType != null && clickValue != null) {
                launchWithClickData(cls, clickType, clickValue);
            } else {
                startActivity(new Intent(this, cls).putExtra(
                        "full_ads_type", "Launch"));
                finish();
            }
        } catch (Exception e) {
            startActivity(new Intent(this, cls).putExtra(
                    "full_ads_type", "Launch"));
            finish();
        }

    }

    private void launchWithClickData(Class<?> cls, String clickType, String clickValue) {
        startActivity(new Intent(this, cls).putExtra(
                "click_type", clickType).
                putExtra("click_value", clickValue).putExtra("full_ads_type", "Launch"));
        finish();
    }

    public void showCustomDialog(Context context) {
        // A transparent window background lets the custom layout's own shape show.
        final Dialog dialog = new Dialog(context, R.style.BaseTheme);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        // Must run before setContentView, because Android rejects window features once content has
        // been added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_ask_permission_dialog);
        Button btnDismiss = dialog.findViewById(R.id.btnDismiss);
        btnDismiss.setOnClickListener(view -> {
            dialog.dismiss();
        });
        dialog.show();
    }
}
