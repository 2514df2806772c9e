/*
 * Hosts a five-page ViewPager driven by a bottom navigation bar, with a navigation drawer and
 * toolbar shortcuts around it. initViews wires the views, registers a local broadcast receiver for
 * exit-mapper intents, starts an in-app update check and routes the launch intent's click value to
 * a page or screen. It then starts a permission chain: fine and coarse location first, then phone
 * state, then the overlay dialog, with each step continued in onRequestPermissionsResult. Page
 * changes show an interstitial unless one of two one-shot flags suppresses it. Selecting page 1
 * while the adapter's shouldShowVpnTab returns true opens the billing list, and a successful
 * result returns the pager to page 0.
 */
package app.pnd.fourg.activities;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import app.pnd.fourg.adapter.ViewPagerAdapter;
import app.pnd.fourg.appusages.AppUtils;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import app.pnd.fourg.R;

import engine.app.adshandler.AHandler;
import engine.app.adshandler.PromptHander;
import engine.app.analytics.AppAnalyticsKt;
import engine.app.inapp.BillingListActivityNew;
import engine.app.inapp.InAppUpdateManager;
import engine.app.listener.InAppUpdateListener;
import engine.app.openads.AppOpenAdsHandler;
import engine.app.server.v2.Slave;
import engine.app.serviceprovider.Utils;

public class MainActivity extends BaseActivity implements InAppUpdateListener {
    /**
     * Request code for the location request, compared in onRequestPermissionsResult to tell it
     * apart from the phone-state request code 172.
     */
    private int permissionRequestCode = 87;
    private ViewPager viewPager;
    private BottomNavigationView bottomNavigationView;
    /**
     * Read from the launch intent in initViews. While it is true, the launch prompt in
     * onUpdateNotAvailable is skipped, and the next page selection shows no interstitial and
     * clears it.
     */
    private boolean fromCallRadar = false;
    private InAppUpdateManager inAppUpdateManager;
    private RelativeLayout layoutRoot;
    /**
     * Set by the back key just before switching to page 0, so that switch shows no interstitial.
     * The page listener clears it on the next selection.
     */
    private boolean ignoreNextPageSelect = false;
    private DrawerLayout drawerLayout;
    /**
     * Registered in initViews for the "Exit_Mapper_For_App" action and unregistered in onDestroy.
     * A broadcast missing either extra is only logged.
     */
    final BroadcastReceiver exitMapperReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String type = intent.getStringExtra("click_type");
            final String value = intent.getStringExtra("click_value");
            Log.d("EXitPageWithType", "Checking ExitPage On Receive.." + type + "  " + value);
            if (type != null && value != null) {
                handleExitMapper(type, value);
            }
        }
    };
    /**
     * Registered as a field initializer because registerForActivityResult must run before the
     * activity is started. On RESULT_OK the pager returns to the first page. Any other result
     * leaves the pager where it is.
     */
    ActivityResultLauncher<Intent> billingLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == RESULT_OK) {
                        viewPager.setCurrentItem(0);
                    }
                }
            });

    @Override
    public int getLayoutResId() {
        return R.layout.activity_main_v2;
    }

    @Override
    public void initViews() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        drawerLayout = findViewById(R.id.drawer_layout);
        // The toggle links the drawer to the toolbar's navigation icon. syncState makes the icon
        // match the drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this,
                drawerLayout,
                toolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();
        // The receiver lives from here until onDestroy, so exit-mapper broadcasts are handled only
        // while this activity exists.
        LocalBroadcastManager.getInstance(this).registerReceiver(exitMapperReceiver, new IntentFilter("Exit_Mapper_For_App"));
        ImageView ivPro = toolbar.findViewById(R.id.ivPro);
        ivPro.setOnClickListener(this::onToolbarProClick);
        ImageView ivFeedback = toolbar.findViewById(R.id.ivFeedback);
        ivFeedback.setOnClickListener(this::onToolbarFeedbackClick);
        viewPager = findViewById(R.id.pager);
        layoutRoot = findViewById(R.id.layout_root_main_v2);
        // The page count of 5 must match the five bottom menu items. onPageSelected indexes the
        // menu with the page number, and onNavigationItemSelected maps items to pages 0 to 4.
        ViewPagerAdapter adapter = new ViewPagerAdapter(this, getSupportFragmentManager(), 5);
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(0, true);
        bottomNavigationView = findViewById(R.id.bottom_navigation);
        // Both the page and the item are set before any listener is attached, so this initial
        // selection triggers neither an interstitial nor navigation.
        bottomNavigationView.setSelectedItemId(R.id.item_1);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int i) {
                // Decision order: ignoreNextPageSelect wins and is cleared; otherwise
                // fromCallRadar suppresses the ad and is cleared; otherwise the ad shows. Example:
                // back from page 3 sets the first flag, the switch to page 0 shows nothing, and
                // the next swipe shows an ad.
                if (!ignoreNextPageSelect) {
                    if (!fromCallRadar) {
                        showInterstitialAd();
                    } else {
                        fromCallRadar = false;
                    }
                } else {
                    ignoreNextPageSelect = false;
                }
                System.out.println("MainActivity.onPageSelected " + i);
                // Keeps the bottom bar in step when the page changes by swipe, since the
                // navigation listener returns false and does not check items itself.
                bottomNavigationView.getMenu().getItem(i).setChecked(true);
                // The billing result comes back through billingLauncher, which moves the pager to
                // page 0 on success.
                if (i == 1 && adapter.shouldShowVpnTab(MainActivity.this)) {
                    Toast.makeText(MainActivity.this, "VPN Feature is Available in Premium.", Toast.LENGTH_SHORT).show();
                    openBillingList();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }
        });
        // The handler returns false, so the bar never marks the item itself. The checked state
        // comes only from onPageSelected.
        bottomNavigationView.setOnNavigationItemSelectedListener(this::onNavigationItemSelected);
        inAppUpdateManager = new InAppUpdateManager(this);
        // This activity is the listener, so results arrive in onUpdateAvailable or
        // onUpdateNotAvailable.
        inAppUpdateManager.checkForUpdate(this);

        // The extra key is read exactly as spelled. It is read before handleClickValue, so a page
        // switch made by that routing consumes the flag instead of showing an ad.
        fromCallRadar = getIntent().getBooleanExtra("fromCallRado", false);
        handleClickValue();
        LinearLayout lnrAdsMain = findViewById(R.id.adsBanner);
        View adView = createAdView();
        lnrAdsMain.addView(adView);

        setupClickListeners();
        // If location is missing, both location permissions are requested under
        // permissionRequestCode. Otherwise the chain moves straight to phone state (request 172),
        // and then to the overlay check.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission
                    .ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, permissionRequestCode);
        } else {
            if (AppUtils.hasPhoneStatePermission(this)) {
                checkOverlayPermission();

            } else {
                AppUtils.requestPhoneStatePermissions(this, 172);
            }
        }

    }

    /**
     * Each drawer handler logs an analytics event before acting. The rate, setting and share
     * handlers also show an interstitial afterwards.
     */
    private void onFeedbackClick(View view) {
        AppAnalyticsKt.logEvent(this, "FIRBASE_MENU_FEEDBACK");
        Utils utils = new Utils();
        utils.sendFeedback(this);
    }

    private void onRateAppClick(View view) {
        AppAnalyticsKt.logEvent(this, "FIRBASE_MENU_RATE_APP");
        new PromptHander().showRateDialog(true, MainActivity.this);
        showInterstitialAd();
    }

    @Override
    public void onUpdateNotAvailable() {
        System.out.println("InAppUpdateManager MainActivityV2.onUpdateNotAvailable ");
        // Also reached from onActivityResult when the update flow does not return RESULT_OK.
        if (!fromCallRadar) AHandler.getInstance().showLaunchPrompt(MainActivity.this);
    }

    private void onAboutUsClick(View view) {
        AppAnalyticsKt.logEvent(this, "FIRBASE_MENU_ABOUT_US");
        AHandler.getInstance().showAboutUs(MainActivity.this);
    }

    private void onSettingClick(View view) {
        AppAnalyticsKt.logEvent(this, "FIRBASE_MENU_SETTING");
        startActivity(new Intent(MainActivity.this, SettingActivity.class));
        showInterstitialAd();
    }

    private void onProClick(View view) {
        AppAnalyticsKt.logEvent(this, "FIRBASE_MENU_PRO");
        AHandler.getInstance().showProPage(MainActivity.this, "Dash_Nav_Pro");
    }

    private void onTutorialClick(View view) {
        AppAnalyticsKt.logEvent(this, "FIRBASE_MENU_TUTORIAL");
        app.pnd.fourg.tutorial.TutorialActivity.start(MainActivity.this, 2);
    }

    @Override
    public void onUpdateAvailable() {
        System.out.println("InAppUpdateManager MainActivityV2.onUpdateAvailable ");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable
    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For request code 530, any result other than RESULT_OK is reported to the update manager
        // as a cancellation and then handled like an unavailable update. Other request codes, such
        // as the overlay request 202, are not handled here.
        if (requestCode == 530) {
            if (resultCode != RESULT_OK) {
                inAppUpdateManager.onUpdateCancelled();
                onUpdateNotAvailable();
                System.out.println("InAppUpdateManager MainActivityV2.onActivityResult RESULT_CANCELED " + resultCode);
            } else {
                System.out.println("InAppUpdateManager MainActivityV2.onActivityResult RESULT_OK " + resultCode);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Any exception from unregistering is swallowed, so destruction always completes.
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(exitMapperReceiver);
        } catch (Exception e) {
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back key order: close an open drawer, else go to page 0 while flagging that switch as
        // ad-free, else show the exit prompt. Only other keys reach the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (drawerLayout.isDrawerOpen(Gravity.START)) {
                drawerLayout.closeDrawer(Gravity.START);
            } else if (viewPager.getCurrentItem() != 0) {
                ignoreNextPageSelect = true;
                viewPager.setCurrentItem(0);
            } else {
                AHandler.getInstance().showExitPrompt(MainActivity.this, layoutRoot);
            }


        } else {
            return super.onKeyDown(keyCode, event);
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only grantResults[0], the fine-location entry, decides the branch. Granted moves on to
        // the phone-state step. Denied or empty results show an explanation dialog whose Allow
        // re-requests and whose Cancel finishes the activity.
        if (requestCode == permissionRequestCode) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                System.out.println("MainActivity.onRequestPermissionsResult");
                if (AppUtils.hasPhoneStatePermission(this)) {
                    checkOverlayPermission();
                } else {
                    AppUtils.requestPhoneStatePermissions(this, 172);
                }
            } else {

                //Permission not granted. Explain why you need it.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getResources().getString(R.string.permission_required_title));
                builder.setMessage(getResources().getString(R.string.permission_required_message))
                        .setPositiveButton(getResources().getString(R.string.allow), this::onPermissionDialogAllow)
                        .setNegativeButton(getResources().getString(R.string.cancell), this::onExitDialogCancel);
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        } else if (requestCode == 172) {
            checkOverlayPermission();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the return from the update flow or settings.
        inAppUpdateManager.checkUpdateOnResume();
    }

    private void onShareClick(View view) {
        AppAnalyticsKt.logEvent(this, "FIRBASE_MENU_SHARE_APP");
        Utils utils = new Utils();
        utils.shareApp(this);
        showInterstitialAd();
    }

    private void onMoreAppClick(View view) {
        AppAnalyticsKt.logEvent(this, "FIRBASE_MENU_MORE_APP");
        Utils utils = new Utils();
        utils.showMoreApps(this);
    }

    private void onToolbarProClick(View view) {
        AHandler.getInstance().showProPage(MainActivity.this, "Dash_Toolbar_Pro");
        AppAnalyticsKt.logEvent(this, "FIRBASE_DASHBOARD_PRO_PAGE");
    }

    private void onToolbarFeedbackClick(View view) {
        new PromptHander().showRateDialog(true, MainActivity.this);
    }

    private boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Maps the five item ids to pages 0 to 4. The page listener then handles the ad and the
        // checked state. Unknown ids change nothing.
        switch (item.getItemId()) {
            case R.id.item_1:
                viewPager.setCurrentItem(0);
                break;
            case R.id.item_2:
                viewPager.setCurrentItem(1);
                break;
            case R.id.item_3:
                viewPager.setCurrentItem(2);
                break;
            case R.id.item_4:
                viewPager.setCurrentItem(3);
                break;
            case R.id.item_5:
                viewPager.setCurrentItem(4);
                break;
        }
        return false;
    }

    /**
     * Re-requests with the same code, so the result re-enters the same branch, and another denial
     * shows the dialog again.
     */
    private void onPermissionDialogAllow(DialogInterface dialog, int which) {

        ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission
                .ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, permissionRequestCode);

    }

    /**
     * Declining the explanation closes the main screen entirely.
     */
    private void onExitDialogCancel(DialogInterface dialog, int which) {

        dialog.cancel();

        finish();


    }

    private void openBillingList() {
        Intent billingIntent = new Intent(this, BillingListActivityNew.class);
        billingLauncher.launch(billingIntent);

    }

    // Known deeplink values go to the ad engine; any other value falls back to the launch intent's click value.
    private void handleExitMapper(String type, String value) {

        if (type != null && value != null) {
            try {
                Log.d("EXitPageWithType", "Checking ExitPage On Mapper Calling.." + type + "  " + value);
                // Only the "deeplink" type is acted on. Other types fall through with no effect.
                if (type.equalsIgnoreCase("deeplink")) {
                    int i = -1;
                    // Maps each known value to an index from 0 to 5. Any other value leaves i at
                    // -1.
                    switch (value) {
                        case "gcm_rateapp":
                            i = 1;
                            break;
                        case "gcm_shareapp":
                            i = 4;
                            break;
                        case "gcm_feedback":
                            i = 3;
                            break;
                        case "gcm_force_appUpdate":
                            i = 5;
                            break;
                        case "gcm_moreapp":
                            i = 0;
                            break;
                        case "gcm_removeads":
                            i = 2;
                            break;

                    }

                    // Every known index forwards the original value string to callingForMapper.
                    // Example: "gcm_shareapp" gives 4 and is forwarded, while an unknown value
                    // gives -1, re-runs the launch intent's routing and then finishes the
                    // activity.
                    switch (i) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                            AHandler.getInstance().callingForMapper(this, value);
                            break;
                        default:
                            handleClickValue();
                            finish();
                            break;
                    }
                }
            } catch (Exception e) {
                // Failures are only logged, so a bad mapper value cannot crash the receiver.
                System.out.println("AHandler.callingForMapper excep " + e.getMessage());
            }
        }
    }

    private void checkOverlayPermission() {

        showOverlayPermissionDialog();
    }

    @RequiresApi
    private void showOverlayPermissionDialog() {
        // The dialog appears only when overlay drawing is not yet allowed. Otherwise the method
        // does nothing.
        boolean canDrawOverlays = Settings.canDrawOverlays(this);

        if (!canDrawOverlays) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.app_name));
            builder.setIcon(R.drawable.app_icon);
            builder.setMessage("Smart Caller ID would like to appear above other apps");
            builder.setPositiveButton("Allow", this::onOverlayPermissionAllow)
                    .setNegativeButton("Not Now", MainActivity::onOverlayPermissionLater);

            // Create the AlertDialog
            AlertDialog dialog = builder.create();
            dialog.show();

        }
    }

    private static void onOverlayPermissionLater(DialogInterface dialog, int which) {

        dialog.cancel();

    }

    private void onOverlayPermissionAllow(DialogInterface dialog, int which) {
        dialog.cancel();
        // Clears the static app-open flag before leaving for the system overlay settings. Request
        // code 202 is not checked in onActivityResult.
        AppOpenAdsHandler.canShowAppOpenAd = false;
        Intent myIntent = new Intent(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + getApplicationContext().getPackageName()));
        startActivityForResult(myIntent, 202);
    }

    private void handleClickValue() {
        // Reads the launch intent each time, so a repeat call from handleExitMapper repeats the
        // same routing. Page values map to indexes (appusage 4, wifimanager 0, netblocker 3,
        // speedtest 2, vpnpage 1), DL_ values open separate activities, and null or unknown values
        // do nothing.
        String value = getIntent().getStringExtra("click_value");

        if (value != null) {
            switch (value) {
                case "appusage": {
                    viewPager.setCurrentItem(4);
                    break;
                }
                case "wifimanager": {
                    viewPager.setCurrentItem(0);
                    break;
                }
                case "netblocker": {
                    viewPager.setCurrentItem(3);
                    break;
                }
                case "speedtest": {
                    viewPager.setCurrentItem(2);
                    break;
                }
                case "DL_WIFI_LIST": {
                    Intent intent = new Intent(this, WifiListActivity.class);
                    startActivity(intent);
                    break;
                }
                case "DL_WIFI_PASSWORD": {
                    Intent intent = new Intent(this, KeyActivity.class);
                    startActivity(intent);
                    break;
                }
                case "DL_WIFI_CONNECTED_DEVICE": {
                    Intent intent = new Intent(this, WifiScannerActivity.class);
                    startActivity(intent);
                    break;
                }
                case "DL_WIFI_SIGNAL": {
                    Intent intent = new Intent(this, IpInfoActivity.class);
                    startActivity(intent);
                    break;
                }
                case "vpnpage": {
                    viewPager.setCurrentItem(1);
                    break;
                }
                case "DL_Permission_CDO": {
                    showOverlayPermissionDialog();
                    break;
                }
            }
        }
    }

    private void setupClickListeners() {

        TextView txtAppVersion = findViewById(R.id.txtAppVersion);
        txtAppVersion.setText("ver 1.100");

        RelativeLayout dev = findViewById(R.id.dev);
        TextView tv_pro = findViewById(R.id.tv_pro);
        RelativeLayout tutorial = findViewById(R.id.tutorial);
        RelativeLayout ratingBtn = findViewById(R.id.rating_btn);
        RelativeLayout moreAppsBtn = findViewById(R.id.more_apps_btn);
        RelativeLayout shareApp = findViewById(R.id.action_share);
        RelativeLayout feedbackLayout = findViewById(R.id.feedback);
        RelativeLayout about_us = findViewById(R.id.about_us);
        RelativeLayout setting = findViewById(R.id.setting);

        // The developer row shows only when Slave.devMode is exactly "1". Null or any other value
        // hides it.
        if (Slave.devMode != null && !Slave.devMode.equals("") && Slave.devMode.equals("1")) {
            dev.setVisibility(View.VISIBLE);
        } else {
            dev.setVisibility(View.GONE);
        }

        setting.setOnClickListener(MainActivity.this::onSettingClick);
        tv_pro.setOnClickListener(MainActivity.this::onProClick);
        tutorial.setOnClickListener(MainActivity.this::onTutorialClick);
        ratingBtn.setOnClickListener(MainActivity.this::onRateAppClick);
        moreAppsBtn.setOnClickListener(MainActivity.this::onMoreAppClick);
        shareApp.setOnClickListener(MainActivity.this::onShareClick);
        feedbackLayout.setOnClickListener(MainActivity.this::onFeedbackClick);
        about_us.setOnClickListener(MainActivity.this::onAboutUsClick);
    }
}
