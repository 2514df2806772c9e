/*
 * Three-page tutorial shown as fragments in flTutorial: a Wi-Fi page, a blocker page and a data
 * page, tracked in step and advanced by taps on the title text. On the last page the title and the
 * tap depend on usage access, the phone-state and fine-location grants, and whether the dashboard
 * opened the screen. Skip, or a completing tap, stores the flag that SplashActivity's
 * openDashboard reads as isNavigationDashboard and starts MainActivity or
 * TransLaunchFullAdsActivity. Permission answers arrive in onRequestPermissionsResult, which
 * updates the data page and may offer a dialog to ask again.
 */
package app.pnd.fourg.activities;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import app.pnd.fourg.appusages.Monitor;
import app.pnd.fourg.engine.TransLaunchFullAdsActivity;
import app.pnd.fourg.fragment.BlockerTutorial;
import app.pnd.fourg.fragment.DataTutorial;
import app.pnd.fourg.fragment.WifiTutorial;
import app.pnd.fourg.utils.AppSharedPreferences;

import app.pnd.fourg.R;

import engine.app.server.v2.Slave;

public class TutorialActivity extends BaseActivity {

    private AppSharedPreferences prefs;
    private ImageView indicator1;
    private ImageView indicator2;
    private ImageView indicator3;
    /**
     * 1, 2 or 3 for the page on screen; initViews sets it to 1 and only onNextClicked changes it.
     */
    private int step;
    private TextView skipButton;
    /**
     * The title text acts as the Next button; setProceedTitle writes to it.
     */
    private TextView titleText;
    /**
     * A fresh transaction is begun for each page swap, because a committed FragmentTransaction
     * cannot be reused.
     */
    private FragmentTransaction transaction;
    /**
     * Created on moving to page 3 and null before that, which is why the permission callback
     * checks it.
     */
    private DataTutorial dataTutorialFragment;
    /**
     * True only when the intent carries fromDashBoard as true; it changes the last page's title
     * and what its final tap does.
     */
    public boolean fromDashboard = false;


    @Override
    public int getLayoutResId() {
        return R.layout.activity_tutorial;
    }

    @Override
    public void initViews() {

        if (null != getIntent()) {
            fromDashboard = getIntent().getBooleanExtra("fromDashBoard", false);
        }

        prefs = new AppSharedPreferences(this);
        skipButton = findViewById(R.id.tvSkip);
        titleText = findViewById(R.id.tvTitle1);
        indicator1 = findViewById(R.id.ivIndicator1);
        indicator2 = findViewById(R.id.ivIndicator2);
        indicator3 = findViewById(R.id.ivIndicator3);
        // The layout's pager and nextllMove row are hidden; pages are swapped as fragments in
        // flTutorial instead.
        findViewById(R.id.viewPager).setVisibility(View.GONE);
        findViewById(R.id.nextllMove).setVisibility(View.GONE);
        step = 1;

        transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.flTutorial, new WifiTutorial());
        transaction.commit();
        skipButton.setOnClickListener(this::onSkipClicked);
        titleText.setOnClickListener(this::onNextClicked);

    }


    private void onNextClicked(View view) {

        // Step 1 to 2 moves the filled dot from indicator1 to indicator2 and shows
        // BlockerTutorial; step 2 to 3 also hides Skip, so from the data page the title is the
        // only way on.
        if (step == 1) {

            step = 2;
            updateIndicators(indicator1, indicator2);
            transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.flTutorial, new BlockerTutorial());
            transaction.commit();

        } else if (step == 2) {

            skipButton.setVisibility(View.GONE);
            step = 3;
            dataTutorialFragment = new DataTutorial();
            // The title is chosen once on arrival: with usage access and both required grants it
            // reads proceed, or finish from the dashboard, otherwise get_permission;
            // setProceedTitle updates it later when grants come in.
            if (Monitor.hasUsageAccess() && hasPermissions()) {

                if (!fromDashboard) {
                    titleText.setText(getResources().getString(R.string.proceed));
                } else {
                    titleText.setText(getResources().getString(R.string.finish));
                }

            } else {
                titleText.setText(getResources().getString(R.string.get_permission));
            }

            updateIndicators(indicator2, indicator3);

            transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.flTutorial, dataTutorialFragment);
            transaction.commit();

        } else {

            // Missing runtime grants are requested through the fragment first; only when those are
            // held but usage access is missing does the tap go to refreshMonitorState.
            if (Monitor.hasUsageAccess() && hasPermissions()) {
                if(fromDashboard){
                    finish();
                }else{
                    completeTutorial();
                }

            } else if (!hasPermissions()) {
                dataTutorialFragment.requestPermissions();
            } else {

                if(!Monitor.hasUsageAccess()) {

                    dataTutorialFragment.refreshMonitorState();

                }

            }

        }

    }

    // Only phone state and fine location are required to proceed
    private boolean hasPermissions() {

        int hasReadPhoneStatePermission = ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.READ_PHONE_STATE);
        int hasFineLocationPermission = ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.ACCESS_FINE_LOCATION);
        int hasCoarseLocationPermission = ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.ACCESS_COARSE_LOCATION);
        int hasWifiStatePermission = ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.ACCESS_WIFI_STATE);

        return hasReadPhoneStatePermission == PackageManager.PERMISSION_GRANTED &&
                hasFineLocationPermission == PackageManager.PERMISSION_GRANTED;

    }

    /**
     * Gives the page being left the ic_tour2_ image and the new page the ic_tour1_ image.
     */
    private void updateIndicators(ImageView clear, ImageView filled) {

        clear.setImageResource(R.drawable.ic_tour2_);
        filled.setImageResource(R.drawable.ic_tour1_);
    }

    private void completeTutorial() {

        // Stored first, so later launches through SplashActivity skip the tutorial even when the
        // dashboard branch below returns early.
        prefs.setNavigationDashboard(true);

        if (fromDashboard) {

            startActivity(new Intent(this, MainActivity.class));
            return;

        } else {

            // Same choice as SplashActivity's openDashboard: Slave.a true goes straight to
            // MainActivity, otherwise through TransLaunchFullAdsActivity with full_ads_type
            // Launch.
            if (Slave.a(this)) {
                startActivity(new Intent(this, MainActivity.class));

            } else {
                startActivity(new Intent(this, TransLaunchFullAdsActivity.class).putExtra("full_ads_type", "Launch"));
            }

        }

        finish();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // 101 matches requestPermissionsAgain. Indexes 0 to 3 follow its request order: phone state,
        // fine location, coarse location, Wi-Fi state. All four results must be present.
        if (requestCode == 101 && grantResults.length > 0) {

            int readPhoneStatusPermission = grantResults[0];
            int fineLocationPermission = grantResults[1];
            int coarseLocationPermission = grantResults[2];
            int wifiStatePermission = grantResults[3];

            Log.d("DashBoardActivityNew", "permission check.." + grantResults.length + "  "
                    + readPhoneStatusPermission + "  " + fineLocationPermission + "  " + coarseLocationPermission + "  "
                    + wifiStatePermission + "  ");

            // Coarse location is logged but not required; phone state, fine location and Wi-Fi
            // state must all be granted.
            if (readPhoneStatusPermission == PackageManager.PERMISSION_GRANTED &&
                    fineLocationPermission == PackageManager.PERMISSION_GRANTED &&
                    wifiStatePermission == PackageManager.PERMISSION_GRANTED) {
                // A screen recreated while the prompt was open starts again at page 1, without
                // the data page.
                if (dataTutorialFragment != null) {
                    // The title turns to proceed or finish only if usage access is also present;
                    // otherwise the next tap on the last page goes on to refreshMonitorState.
                    dataTutorialFragment.permissionIcon.setVisibility(View.VISIBLE);
                }
                if (Monitor.hasUsageAccess()) {
                    setProceedTitle();
                }
            } else {

                // The dialog is offered only while the system would still show a rationale for one
                // of the three; if none qualifies, nothing happens and the page stays as it is.
                if (shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE)
                        || shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)
                        || shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_WIFI_STATE)) {

                    showPermissionDialog(this::requestPermissionsAgain);

                }
            }
        }
    }

    private void onSkipClicked(View view) {
        completeTutorial();
    }

    private void requestPermissionsAgain(DialogInterface dialogInterface, int i) {
        // Uses the activity's own requestPermissions, so the answer returns to
        // onRequestPermissionsResult in this class.
        requestPermissions(new String[]{
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_WIFI_STATE
        }, 101);

    }

    private void showPermissionDialog(DialogInterface.OnClickListener yesListener) {

        new AlertDialog.Builder(this)
                .setMessage("You need to allow access to both the permissions")
                .setPositiveButton(getResources().getString(R.string.yes), yesListener)
                .setNegativeButton(getResources().getString(R.string.cancel), this::onPermissionDenied)
                .create()
                .show();
    }

    /**
     * Cancel closes the screen without calling completeTutorial, so the dashboard flag is not
     * stored.
     */
    private void onPermissionDenied(DialogInterface dialogInterface, int i) {
        finish();
    }

    /**
     * Writes to titleText, so initViews must have run first. From the dashboard the last page ends
     * with Finish.
     */
    public void setProceedTitle() {
        titleText.setText(getResources().getString(fromDashboard ? R.string.finish : R.string.proceed));
    }

}
