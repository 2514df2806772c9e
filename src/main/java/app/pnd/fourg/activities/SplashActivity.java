/*
 * Entry screen that closes itself unless it is the task root, and starts ad loading only once
 * ConsentRequestHandler calls back. Banner callbacks, full-ad cache callbacks, the 6000 ms launch
 * fallback and a click on the splash layout all lead into openDashboard, whose launched flag lets
 * just the first caller start the next screen. That screen is MainActivity,
 * TransLaunchFullAdsActivity or the tutorial, chosen from stored preferences and Slave.a. The
 * click_type, click_value and PackageName extras from the launching intent are forwarded to it.
 */
package app.pnd.fourg.activities;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import app.appnext.softwareupdateapi.updateversion.FetchData;
import app.pnd.fourg.engine.TransLaunchFullAdsActivity;
import app.pnd.fourg.utils.AppSharedPreferences;

import app.pnd.fourg.R;
import com.calldorado.Calldorado;

import engine.app.adshandler.AHandler;
import engine.app.analytics.AppAnalyticsKt;
import engine.app.fcm.GCMPreferences;
import engine.app.gdpr.ConsentAppListener;
import engine.app.gdpr.ConsentRequestHandler;
import engine.app.listener.OnBannerAdsIdLoaded;
import engine.app.listener.OnCacheFullAdLoaded;
import engine.app.server.v2.Slave;
import engine.app.serviceprovider.Utils;
import engine.util.LinearLayoutBannerAdsContainer;

import java.sql.DriverManager;
import java.util.HashMap;
import java.util.Map;

/**
 * Splash screen that waits for two sides to report back: the banner (load or fail) and the cached
 * full-screen ad (loaded or failed). bannerDone and fullAdsDone record each side, and whichever
 * side finishes second decides the next step. That step is opening the dashboard when gcmPrefs.w()
 * is false, or showing the privacy layout otherwise.
 */
public class SplashActivity extends BaseActivity implements OnBannerAdsIdLoaded {

    private RelativeLayout splashLayout;
    private CheckBox privacyCheckBox;
    private AppSharedPreferences prefs;
    private GCMPreferences gcmPrefs;
    /**
     * Set by the first openDashboard call and by onDestroy; while it is true openDashboard does
     * nothing, so each instance starts at most one next screen.
     */
    private boolean launched = false;
    private boolean bannerDone = false;
    private boolean fullAdsDone = false;
    private boolean timedOut = false;
    /**
     * Created only in loadAds when gcmPrefs.w() is true, so it stays null otherwise; every caller
     * null-checks it before removing timeoutRunnable.
     */
    private Handler timeoutHandler = null;
    /**
     * Created only in loadAds when gcmPrefs.w() is false, so it may be null when the ad callbacks
     * or onDestroy try to cancel launchRunnable.
     */
    private Handler launchHandler;
    private Runnable launchRunnable = () -> openDashboard();
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {

            Log.d("ContentValues", "onCacheFullAd: hi ads callinwaaa 007");
            // With gcmPrefs.w() false and both sides already reported, the timeout leaves the
            // layout alone; in every other case it sets timedOut and shows the splash layout.
            if (!gcmPrefs.w()) {
                if (fullAdsDone && bannerDone) {
                    return;
                }
                timedOut = true;
                splashLayout.setVisibility(View.VISIBLE);
                return;
            }

            timedOut = true;
            splashLayout.setVisibility(View.VISIBLE);
        }
    };

    private void showConsent() {

        // Both conditions are marked true and handed to Calldorado.a; this runs only from the
        // privacy click, after the box is ticked.
        HashMap<Calldorado.Condition, Boolean> results = new HashMap<>();
        results.put(Calldorado.Condition.EULA, true);
        results.put(Calldorado.Condition.PRIVACY_POLICY, true);
        Calldorado.a(this, results);
    }

    private void launchActivity(Class<?> target) {

        Intent i = getIntent();
        String clickType = i.getStringExtra("click_type");
        String clickValue = i.getStringExtra("click_value");
        String packageName = i.getStringExtra("PackageName");
        System.out.println("tara 123 SplashActivityV3.appLaunch " + clickType + " " + clickValue);

        try {

            // Both click values must be present for them to be forwarded; PackageName may be null
            // and is passed on as it is. Any exception while starting falls back to a plain launch
            // that carries only full_ads_type.
            if (null != clickType && null != clickValue) {

                launchWithClickData(target, clickType, clickValue, packageName);

            } else {

                startActivity(new Intent(this, target).putExtra("full_ads_type", "Launch"));
            }

        } catch (Exception e) {
            startActivity(new Intent(this, target).putExtra("full_ads_type", "Launch"));
        }

    }

    @Override
    public int getLayoutResId() {
        return R.layout.activity_splash;
    }

    @Override
    public void initViews() {

        // When this activity is not the root of its task it closes at once and none of the setup
        // below runs, so no handlers are created.
        if (!isTaskRoot()) {
            finish();
            return;
        }
        if (Slave.a(this)) {
            Calldorado.n(this, true);
        }
        gcmPrefs = new GCMPreferences(this);
        prefs = new AppSharedPreferences(this);
        AppAnalyticsKt.a(this, "FIRBASE_SPLASH");
        // Reset on every initViews so this instance can launch once.
        launched = false;
        privacyCheckBox = findViewById(R.id.cbPrivacy);

        ImageView imageView = findViewById(R.id.imageView);

        // Ads load only from this consent callback, so neither ad side nor the 6000 ms fallback
        // exists until it fires.
        new ConsentRequestHandler(this, new ConsentAppListener() {
            @Override
            public void a() {
                Log.d("ConsentRequestHandler", "Splash goForCaching ");
                loadAds();
            }
        });

        Animation myAnim = AnimationUtils.loadAnimation(this, R.anim.bounce);
        splashLayout = findViewById(R.id.rlSplashLayout);

        myAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        splashLayout.setOnClickListener(this::onPrivacyButtonClicked);
        // With gcmPrefs.w() false and both conditions granted, the second image animates, the
        // checkbox is hidden and the splash layout is made invisible, so it cannot take clicks
        // until a callback shows it.
        if (!gcmPrefs.w() && hasConsent()) {

            findViewById(R.id.imageView).setVisibility(View.GONE);
            ImageView imageView1 = findViewById(R.id.imageView1);
            imageView1.setVisibility(View.VISIBLE);
            imageView1.setAnimation(myAnim);
            privacyCheckBox.setVisibility(View.GONE);
            splashLayout.setVisibility(View.INVISIBLE);

        } else {
            imageView.setAnimation(myAnim);
        }

        LinearLayout bannerLayout = findViewById(R.id.flBanner);
        Utils utils = new Utils();
        // The third argument is the exact negation of the condition above, so it is true precisely
        // when the privacy layout path is taken.
        utils.B(this, bannerLayout, gcmPrefs.w() || !hasConsent());

        if (prefs.isUserPolicy())
            FetchData.INSTANCE.loadInstalledApps(this);

    }

    private boolean hasConsent() {
        // Returns true only when the map from Calldorado.e marks both EULA and PRIVACY_POLICY as
        // true.
        Map<Calldorado.Condition, Boolean> results = Calldorado.e(this);
        boolean eula = results.get(Calldorado.Condition.EULA);
        boolean privacyPolicy = results.get(Calldorado.Condition.PRIVACY_POLICY);
        boolean allowed = eula && privacyPolicy;
        System.out.println("SplashActivity.getCallDoRadoConditions " + allowed);
        return allowed;
    }

    private void onPrivacyButtonClicked(View view) {

        // The consent values are sent and openDashboard runs before gcmPrefs.J(false); finish
        // inside openDashboard only schedules teardown, so the J call still runs. An unticked box
        // just shows a toast.
        if (privacyCheckBox.isChecked()) {
            AppAnalyticsKt.a(this, "FIRBASE_SPLASH_BTN");
            showConsent();
            openDashboard();
            gcmPrefs.J(false);

        } else {

            Toast.makeText(this, "Please Check privacy policy", Toast.LENGTH_SHORT).show();
        }

    }

    private void openDashboard() {
        System.out.println("1241 app launch logs " + launched);
        // Example: with isNavigationDashboard true and Slave.a false, the first caller starts
        // TransLaunchFullAdsActivity with full_ads_type Launch; with isNavigationDashboard false
        // the tutorial opens at 0 instead.
        if (!launched) {

            launched = true;

            if (prefs.isNavigationDashboard()) {

                if (Slave.a(this)) {
                    launchActivity(MainActivity.class);

                } else {

                    launchActivity(TransLaunchFullAdsActivity.class);

                }

            } else {

                // This is the TutorialActivity in the tutorial package, named in full, not the
                // class of the same name in this package.
                app.pnd.fourg.tutorial.TutorialActivity.start(this, 0);

            }

            finish();

        }

    }

    private void launchWithClickData(Class<?> target, String clickType, String clickValue, String packageName) {

        Intent intent = new Intent(this, target)
                .putExtra("click_type", clickType)
                .putExtra("click_value", clickValue)
                .putExtra("PackageName", packageName);
        startActivity(intent.putExtra("full_ads_type", "Launch"));
    }

    @Override
    public void onBannerFailed() {
        Log.d("ContentValues", "onCacheFullAd: hi ads callinwaaa 003 banner fail");
        // Unlike onBannerLoaded, a failure is recorded at once. With gcmPrefs.w() false and
        // consent missing, both checks pass: the layout is shown and the dashboard then opens.
        bannerDone = true;
        if ((gcmPrefs.w() || !hasConsent()) && fullAdsDone) {
            splashLayout.setVisibility(View.VISIBLE);
        }
        if (!gcmPrefs.w() && fullAdsDone) {
            openDashboard();
        }
    }

    @Override
    public void onBannerLoaded() {
        Log.d("ContentValues", "onCacheFullAd: hi ads callinwaaa 004 banner load");
        Log.d("ContentValues", "onCacheFullAd: hi ads callinwaaa 005");
        // bannerDone is set only after 1500 ms, so a full-ad callback that arrives in that window
        // sees it false and leaves the decision to this runnable.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {

                bannerDone = true;
                // Here the layout is shown only on gcmPrefs.w(), not also on missing consent as in
                // the failure paths, and the 6000 ms timeout is cancelled.
                if (gcmPrefs.w() && fullAdsDone) {
                    splashLayout.setVisibility(View.VISIBLE);

                    try {
                        if (timeoutHandler != null) {
                            timeoutHandler.removeCallbacks(timeoutRunnable);
                        }
                    } catch (Exception e) {
                        DriverManager.println("exception splash 1 $e");
                    }
                }
                // If launchRunnable already ran, launched makes this openDashboard do nothing.
                if (!gcmPrefs.w() && fullAdsDone) {
                    openDashboard();
                    try {
                        if (launchHandler != null) {
                            launchHandler.removeCallbacks(launchRunnable);
                        }
                    } catch (Exception e) {
                        DriverManager.println("exception splash 1 $e");
                    }
                }
            }
        }, 1500);

    }

    private void onFullAdsCacheLoaded() {
        Log.d("ContentValues", "onCacheFullAd: hi ads callinwaaa 008 ");
        // Records this side, then acts only if the banner side is already done: either shows the
        // layout and cancels the timeout, or opens the dashboard through openDashboardAfterCache.
        fullAdsDone = true;
        if (gcmPrefs.w() && bannerDone) {
            splashLayout.setVisibility(View.VISIBLE);
            try {
                if (timeoutHandler != null) {
                    timeoutHandler.removeCallbacks(timeoutRunnable);
                }
            } catch (Exception e) {
                DriverManager.println("exception splash 1 $e");
            }
        }
        if (!gcmPrefs.w() && bannerDone) {
            try {
                openDashboardAfterCache();
            } catch (Exception e) {
                DriverManager.println("exception splash 1 $e");
            }
        }
    }

    private void onFullAdsCacheFailed() {
        Log.d("Tara SplashActivity", "openDashboardThroughFullAdsCacheFailed $isBannerLoaded");
        // Same two checks as onBannerFailed with the sides swapped; the launch fallback is not
        // removed here, and launched keeps it from starting a second screen.
        fullAdsDone = true;
        if ((gcmPrefs.w() || !hasConsent()) && bannerDone) {
            splashLayout.setVisibility(View.VISIBLE);
        }
        if (!gcmPrefs.w() && bannerDone) {
            try {
                openDashboard();
            } catch (Exception e) {
                e.printStackTrace();
                DriverManager.println("Tara SplashActivity exception splash 1 $e");
            }
        }
    }

    /**
     * Opens the next screen and then cancels the pending launchRunnable; if that had already run,
     * launched would have made this openDashboard a no-op.
     */
    private void openDashboardAfterCache() {

        Log.d("ContentValues", "onCacheFullAd: hi ads callinwaaa 006");
        openDashboard();

        try {
            if (launchHandler != null) {
                launchHandler.removeCallbacks(launchRunnable);
            }
        } catch (Exception e) {
            DriverManager.println("exception splash 1 $e");
        }

    }

    /**
     * Full-ad caching and the banner start together. The banner container gets this activity as
     * its listener, so onBannerLoaded and onBannerFailed arrive here.
     */
    private void loadAds() {
        LinearLayout coreCacheLayout = findViewById(R.id.rlCacheView);
        // In this listener a() leads to the failed path and b() to the loaded path.
        AHandler.P().F0(this, new OnCacheFullAdLoaded() {
            @Override
            public void a() {
                onFullAdsCacheFailed();
            }

            @Override
            public void b() {
                onFullAdsCacheLoaded();
            }
        });

        LinearLayoutBannerAdsContainer bannerContainer = new LinearLayoutBannerAdsContainer(this, this);
        bannerContainer.addView(AHandler.P().K(this, this));
        // Any earlier child of rlCacheView is cleared, so only this container remains.
        coreCacheLayout.removeAllViews();
        coreCacheLayout.addView(bannerContainer);

        // Fall back to launching after a fixed delay if the ads never report back
        if (!gcmPrefs.w()) {
            launchHandler = new Handler();
            launchHandler.postDelayed(launchRunnable, 6000);
        } else {
            // timeoutRunnable reveals the privacy layout after 6000 ms even if neither ad side
            // reports.
            timeoutHandler = new Handler();
            timeoutHandler.postDelayed(timeoutRunnable, 6000);
        }

    }

    /**
     * A splash that is gone (Back before the ads answer) opens nothing later: the 6000 ms fallback
     * is removed, and a late ad callback finds launched set.
     */
    @Override
    protected void onDestroy() {
        launched = true;
        if (launchHandler != null) {
            launchHandler.removeCallbacks(launchRunnable);
        }
        super.onDestroy();
    }

}
