/*
 * Shows a full-screen launch ad, or a billing page first, before handing over to MainActivity.
 * initViews either starts the billing screen and waits for an OK result, or goes straight to
 * initAds. initAds reads the ad type from the starting intent and either shows the launch ad or
 * ends the activity. Opening MainActivity forwards any click_type and click_value extras this
 * activity received.
 */
package app.pnd.fourg.engine;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ProgressBar;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;

import app.pnd.fourg.activities.BaseActivity;
import app.pnd.fourg.activities.MainActivity;

import app.pnd.fourg.R;

import engine.app.adshandler.AHandler;
import engine.app.inapp.BillingListActivityNew;
import engine.app.server.v2.Slave;
import engine.app.serviceprovider.Utils;

public class TransLaunchFullAdsActivity extends BaseActivity {

    private AppMapperConstant mapperConstant;

    private String adsType;

    ProgressBar progressBar;


    /**
     * MainActivity is opened only when the ad type is Launch; for any other or missing type the
     * activity just finishes.
     */
    private void goToMainAndFinish(){

        if(mapperConstant.launchValue.equalsIgnoreCase(adsType)) {

            openActivityWithExtras(MainActivity.class);
        }
        finish();
    }

    private void openMainAndFinish(){

        finish();
        openActivityWithExtras(MainActivity.class);
    }

    private void startActivityWithClick(Class<?> classObj,String clickType,String clickValue){
        startActivity(new Intent(this,classObj)
                .putExtra("click_type",clickType)
                .putExtra("click_value",clickValue));
    }

    /**
     * Registered as a field initializer so it exists before the activity starts, which the
     * Activity Result API requires; only a RESULT_OK from billing continues to initAds.
     */
    ActivityResultLauncher<Intent> activityLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // Handle the Intent
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        // Intent was successful
                        initAds();
                    }
                }
            }
    );

    private void launchBilling() {
        Intent intent = new Intent(TransLaunchFullAdsActivity.this, BillingListActivityNew.class);
        intent.putExtra(BillingListActivityNew.EXTRA_FROM_LAUNCH, "true");
        activityLauncher.launch(intent);
    }


    @Override
    public void initViews() {

        // Must be set before initAds, goToMainAndFinish or onBackPressed run, since each of them
        // reads mapperConstant.
        mapperConstant = AppMapperConstant.getInstance();

        if(AHandler.getInstance().shouldShowBillingPage(TransLaunchFullAdsActivity.this)){
            launchBilling();
        }else {
            initAds();
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.trans_full_ads_activity);

    }

    @Override
    public int getLayoutResId() {
        return R.layout.trans_full_ads_activity;
    }

    private void initAds(){
        Intent intent = getIntent();
        if (intent != null) {
            // With no intent or no extra under full_ads_type, adsType stays null, equalsIgnoreCase
            // returns false, and the activity finishes without opening MainActivity.
            adsType = intent.getStringExtra(mapperConstant.adsTypeKey);
        }

        progressBar = findViewById(R.id.progress_bar);

        // With no purchase and a connection, only the Launch type starts an ad; other types just
        // close.
        if (!Slave.hasPurchased(TransLaunchFullAdsActivity.this) && Utils.isNetworkConnected(TransLaunchFullAdsActivity.this)) {
            System.out.println("TransLaunchFullAdsActivity.onCreate..."+adsType);
            if(mapperConstant.launchValue.equalsIgnoreCase(adsType)) {
                // Opening MainActivity is left to the callback handed to showLaunchFullAds.
                AHandler.getInstance().showLaunchFullAds(TransLaunchFullAdsActivity.this, () -> {
                    openMainAndFinish();

                });
            } else {
                goToMainAndFinish();
            }
        }else {

            goToMainAndFinish();
        }
    }

    @Override
    public void onBackPressed() {
        goToMainAndFinish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Forwards click_type and click_value only when both are present; if either is missing, or
     * building or starting that intent throws, a plain intent for the class is started instead.
     */
    private void openActivityWithExtras(Class<?> classObj){
        Intent callingIntent = getIntent();
        String clickType = callingIntent.getStringExtra("click_type");
        String clickValue = callingIntent.getStringExtra("click_value");
        try {
            if(clickType != null && clickValue != null){
                startActivityWithClick(classObj,clickType,clickValue);
            }else {
                startActivity(new Intent(TransLaunchFullAdsActivity.this, classObj));
            }
        }catch (Exception e){
            startActivity(new Intent(TransLaunchFullAdsActivity.this, classObj));
        }
    }
}
