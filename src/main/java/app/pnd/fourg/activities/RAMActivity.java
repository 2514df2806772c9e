/*
 * Lists up to twelve launchable installed apps in shuffled order and hands them to an adapter that
 * animates clearing them when optimize is tapped. initViews starts with the button disabled. It
 * then loads the list on a background task if more than a minute has passed since the last
 * optimization, and otherwise shows a completion dialog that closes the screen. The "init" task
 * fills installedApps off the main thread, and onPostExecute builds the adapter and enables the
 * button. Tapping optimize records the time in preferences, which controls the next visit.
 */
package app.pnd.fourg.activities;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.pnd.fourg.adapter.RAMKillAdapter;
import app.pnd.fourg.utils.AppSharedPreferences;
import app.pnd.fourg.utils.AppUsage;
import app.pnd.fourg.utils.AppUtils;
import app.pnd.fourg.utils.SystemInfoUtil;

import com.bumptech.glide.Glide;
import app.pnd.fourg.R;

import engine.app.analytics.AppAnalyticsKt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.wasabeef.recyclerview.animators.SlideInRightAnimator;

public class RAMActivity extends BaseActivity implements View.OnClickListener {
    private ArrayList<ApplicationInfo> installedApps;
    private RecyclerView recyclerView;
    private Button optimizeButton;
    private ActivityManager activityManager;
    private ArrayList<AppUsage> appUsages;
    private SystemInfoUtil systemInfoUtil;
    private RAMKillAdapter ramKillAdapter;
    private AppSharedPreferences preferences;
    /**
     * Public static; it is overwritten in each initViews and also shown on the optimize button.
     */
    public static String ramUsageText;

    @Override
    public int getLayoutResId() {
        return R.layout.activity_ram;
    }

    @Override
    protected void onStart() {
        super.onStart();

    }


    @Override
    public void initViews() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        LinearLayout lnrAdsRam = findViewById(R.id.adsBanner);
        View adView = createAdView();
        lnrAdsRam.addView(adView);

        preferences = new AppSharedPreferences(this);
        appUsages = new ArrayList<>();
        systemInfoUtil = new SystemInfoUtil(this);
        activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        optimizeButton = findViewById(R.id.optimize);
        ramUsageText = AppUtils.getRamUsageText(this);
        optimizeButton.setText("OPTIMIZE " + ramUsageText);
        // The button stays unclickable with the disabled background until onPostExecute enables
        // it.
        optimizeButton.setBackground(getResources().getDrawable(R.drawable.green_drawable_disabled));
        setOptimizeButtonEnabled(false);
        recyclerView = findViewById(R.id.listView);
        optimizeButton.setOnClickListener(this);

        // Opening again within a minute of optimizing skips loading and goes straight to the
        // completion dialog.
        if (shouldRefreshApps()) {
            ImageView rocketImage = findViewById(R.id.rocketBlue);
            Glide.with(this)
                    .asGif()
                    .load(R.drawable.rocket_blue)
                    .into(rocketImage);
            // The "init" argument selects the loading branch in doInBackground.
            new FetchRunningAppInfo().execute("init");
            System.out.println("RAMActivity.initialize isFive ");
        } else {
            System.out.println("RAMActivity.initialize");
            showOptimizeDialog();
        }
    }

    /**
     * Returns a new list in the input's order. An app whose lookup throws is skipped, not fatal.
     */
    private ArrayList<ApplicationInfo> filterLaunchableApps(ArrayList<ApplicationInfo> target) {

        ArrayList<ApplicationInfo> fullList = new ArrayList<>();

        for (ApplicationInfo app : target) {
            Intent intent = null;
            try {
                // Only apps with a launcher entry are listed
                intent = getPackageManager().getLaunchIntentForPackage(app.packageName);
                if (intent != null) {
                    fullList.add(app);
                    System.out.println("<<< applist Size" + fullList.size());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return fullList;
    }

    // Apps are listed again only if the last optimization was more than a minute ago
    private boolean shouldRefreshApps() {
        long savedTime = preferences.getExitRamTime();
        long currentTime = System.currentTimeMillis();
        // Example: savedTime 1,000,000 and now 1,045,000 give 45,000, which is not over 60,000, so
        // false. At now 1,070,000 the gap is 70,000, so true.
        return currentTime - savedTime > 60000;
    }

    /**
     * Reached only from the "kill_apps" branch on SDK versions up to M. It restarts every running
     * package except the three names it skips.
     */
    private void killRunningApps() {
        ArrayList<AppUsage> appUsagesBefore = systemInfoUtil.getRunningApps();
        long memBefore = AppUtils.getAvailableMemory(this);
        for (AppUsage appUsage : appUsagesBefore) {
            if (!appUsage.getAppName().equals("system")) {
                if (!appUsage.getAppName().equals("com.android.phone")) {
                    if (!appUsage.getAppName().equals("com.phonebooster.ramusage")) {
                        activityManager.restartPackage(appUsage.getAppName());
                    }
                }
            }
        }
        ArrayList<AppUsage> appUsagesAfter = systemInfoUtil.getRunningApps();
        int before = appUsagesBefore.size();
        int after = appUsagesAfter.size();
        long memAfter = AppUtils.getAvailableMemory(this);
        // Divides the change in available memory by 1,048,576. Example: a rise of 3,145,728 gives
        // 3.
        long freedMemory = (memAfter - memBefore) / (1024 * 1024);

    }

    private class FetchRunningAppInfo extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... strings) {
            // Matching uses contains, so any argument containing "init" takes the loading branch.
            if (strings[0].contains("init")) {
                System.out.println("FetchRunningAppInfo.doInBackground above M");
                PackageManager pm = getPackageManager();
                List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                installedApps = filterLaunchableApps((ArrayList<ApplicationInfo>) packages);
                installedApps = pickRandomApps(installedApps);

            } else if (strings[0].contains("kill_apps")) {

                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                    System.out.println("FetchRunningAppInfo.doInBackground");
                } else {
                    killRunningApps();
                }


            }
            return strings[0];
        }

        private ArrayList<ApplicationInfo> pickRandomApps(ArrayList<ApplicationInfo> installedApps) {
            ArrayList<ApplicationInfo> randomWaitingApps = new ArrayList<>();
            // Takes the first twelve in package-manager order and only then shuffles, so the
            // chosen set is fixed and only the order varies. Example: 30 apps give the first 12
            // reordered, and 5 apps give all 5.
            for (int i = 0; i < 12 && i < installedApps.size(); i++) {
                randomWaitingApps.add(installedApps.get(i));
            }
            Collections.shuffle(randomWaitingApps);
            return randomWaitingApps;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            RecyclerView.LayoutManager lm = new LinearLayoutManager(RAMActivity.this);
            recyclerView.setLayoutManager(lm);
            final SlideInRightAnimator animator = new SlideInRightAnimator();
            // Remove, move and add animations each last 2000 ms.
            animator.setRemoveDuration(2000);
            animator.setMoveDuration(2000);
            animator.setAddDuration(2000);
            // Runs on the main thread after doInBackground, so installedApps is already filled by
            // the "init" branch.
            ramKillAdapter = new RAMKillAdapter(installedApps, RAMActivity.this);
            recyclerView.setItemAnimator(animator);
            recyclerView.setAdapter(ramKillAdapter);
            optimizeButton.setBackground(getResources().getDrawable(R.drawable.green_drawable));
            setOptimizeButtonEnabled(true);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Clickability and background always change together, so the button's look matches whether
     * taps are accepted.
     */
    private void setOptimizeButtonEnabled(boolean enabled) {
        optimizeButton.setClickable(enabled);
        if (enabled) {
            optimizeButton.setBackground(getDrawable(R.drawable.green_drawable));
        } else {
            optimizeButton.setBackground(getDrawable(R.drawable.green_drawable_disabled));
        }
    }

    public void showOptimizeDialog() {
        View view = LayoutInflater.from(RAMActivity.this).inflate(
                R.layout.alert_dialog_ram_boost, null, false);
        AlertDialog.Builder builder = new AlertDialog.Builder(RAMActivity.this);
        builder.setView(view);
        // Back cannot dismiss the dialog. Its complete button both dismisses it and finishes the
        // activity.
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        view.findViewById(R.id.complete).setOnClickListener(v -> {
            onCompleteDialogClick(dialog, v);
        });
        dialog.show();
    }

    private void onCompleteDialogClick(AlertDialog dialog, View v) {
        dialog.dismiss();
        finish();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.optimize) {

            AppAnalyticsKt.logEvent(this, "FIREBASE_RAM_OPTIMIZER_BTN");

            // Taps before the list loads are ignored because the adapter is still null. The time
            // is saved before the clear starts, so reopening within a minute shows the completion
            // dialog.
            if (ramKillAdapter != null) {
                saveOptimizeTime();
                ramKillAdapter.startRamKill();
                setOptimizeButtonEnabled(false);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    private void saveOptimizeTime() {
        preferences.setExitRamTime(System.currentTimeMillis());
    }
}
