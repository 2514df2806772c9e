package engine.app.adshandler;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import engine.app.inapp.BillingListActivityNew;
import engine.app.listener.OnBannerAdsIdLoaded;
import engine.app.listener.OnCacheFullAdLoaded;
import engine.app.listener.OnFullAdsClosed;
import engine.app.rest.rest_utils.RestUtils;
import engine.app.serviceprovider.Utils;

/**
 * Stand-in for the engine's ad handler (stubs/, see the README). A banner or native ad is a
 * short grey strip with the word "Ad"; no full-screen ad is ever available, so each call that
 * takes a callback answers as a failed or closed ad does, posted to the main looper. The billing
 * page is never due, the launch prompt shows nothing, and the about, exit and pro prompts are a
 * plain dialog or the billing screen.
 */
public class AHandler {

    private static final int AD_HEIGHT_DP = 50;
    private static final String STORE_PAGE = "https://play.google.com/store/apps/details?id=";

    private static AHandler instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static AHandler getInstance() {
        if (instance == null) {
            instance = new AHandler();
        }
        return instance;
    }

    public static AHandler P() {
        return getInstance();
    }

    public void showFullAds(Activity activity, boolean value) {
    }

    public void A0(Activity activity, boolean value) {
    }

    public View getBannerView(Activity activity) {
        return adView(activity);
    }

    public View getBannerView(Activity activity, OnBannerAdsIdLoaded listener) {
        mainHandler.post(listener::onBannerFailed);
        return adView(activity);
    }

    public View K(Activity activity, OnBannerAdsIdLoaded listener) {
        mainHandler.post(listener::onBannerFailed);
        return adView(activity);
    }

    public View N(Activity activity) {
        return adView(activity);
    }

    public View T(Activity activity) {
        return adView(activity);
    }

    public void F0(Activity activity, OnCacheFullAdLoaded listener) {
        mainHandler.post(listener::a);
    }

    public boolean shouldShowBillingPage(Context context) {
        return false;
    }

    public void showLaunchFullAds(Activity activity, OnFullAdsClosed listener) {
        mainHandler.post(listener::onFullAdsClosed);
    }

    public void showLaunchPrompt(Activity activity) {
    }

    public void showAboutUs(Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle(activity.getApplicationInfo().loadLabel(activity.getPackageManager()))
                .setMessage("Version " + RestUtils.getAppVersion(activity))
                .setPositiveButton("OK", null)
                .show();
    }

    public void showProPage(Activity activity, String from) {
        activity.startActivity(new Intent(activity, BillingListActivityNew.class));
    }

    public void showExitPrompt(Activity activity, View view) {
        new AlertDialog.Builder(activity)
                .setTitle("Exit")
                .setMessage("Do you want to exit?")
                .setPositiveButton("Exit", (dialog, which) -> activity.finish())
                .setNegativeButton("Cancel", null)
                .show();
    }

    public void callingForMapper(Activity activity, String value) {
        switch (value) {
            case "gcm_rateapp":
                new PromptHander().showRateDialog(true, activity);
                break;
            case "gcm_shareapp":
                new Utils().shareApp(activity);
                break;
            case "gcm_feedback":
                new Utils().sendFeedback(activity);
                break;
            case "gcm_moreapp":
                new Utils().showMoreApps(activity);
                break;
            case "gcm_removeads":
                showProPage(activity, value);
                break;
            case "gcm_force_appUpdate":
                openStorePage(activity);
                break;
        }
    }

    /** Opens the app's page in the store. */
    static void openStorePage(Activity activity) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse(STORE_PAGE + activity.getPackageName())));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, "No app found", Toast.LENGTH_SHORT).show();
        }
    }

    private static View adView(Context context) {
        TextView view = new TextView(context);
        view.setText("Ad");
        view.setGravity(Gravity.CENTER);
        view.setBackgroundColor(Color.LTGRAY);
        view.setTextColor(Color.DKGRAY);
        int height = Math.round(AD_HEIGHT_DP * context.getResources().getDisplayMetrics().density);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        return view;
    }
}
