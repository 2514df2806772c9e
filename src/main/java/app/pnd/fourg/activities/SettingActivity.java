/*
 * Settings screen with an up-arrow toolbar, a button that passes this activity to Calldorado.c, a
 * switch that mirrors the stored Wi-Fi flag, and a banner from createAdView. Flipping the switch
 * stores the new value in AppSharedPreferences and then calls the matching AppUtils enable or
 * disable hook with this activity.
 */
package app.pnd.fourg.activities;

import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;

import app.pnd.fourg.utils.AppSharedPreferences;
import app.pnd.fourg.utils.AppUtils;

import com.calldorado.Calldorado;
import app.pnd.fourg.R;

public class SettingActivity extends BaseActivity {

    private AppSharedPreferences prefs;

    @Override
    public int getLayoutResId() {
        return R.layout.activity_setting;
    }

    @Override
    public void initViews() {

        setSupportActionBar(findViewById(R.id.toolbar));
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        prefs = new AppSharedPreferences(this);
        findViewById(R.id.btnCallerId).setOnClickListener(this::openCallerId);
        SwitchCompat muteSwitch = findViewById(R.id.muteSwitch);
        // The stored state is applied before the listener is attached, so restoring the switch on
        // screen does not call applyToggle or the AppUtils hooks.
        muteSwitch.setChecked(prefs.isWifiEnable());
        muteSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> applyToggle(buttonView, isChecked));

        LinearLayout layout = findViewById(R.id.adsBanner);
        layout.addView(createAdView());
    }

    private void applyToggle(CompoundButton buttonView, boolean isChecked) {

        // The preference is written before the AppUtils hook runs, in both branches.
        if (isChecked) {

            prefs.setWifiEnable(true);
            AppUtils.onSettingEnabled(this);

        } else {

            prefs.setWifiEnable(false);
            AppUtils.onSettingDisabled(this);

        }

    }

    private void openCallerId(View view) {
        Calldorado.c(this);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {

        int id = item.getItemId();
        // The toolbar up arrow acts as Back, and the item is still passed on to the superclass
        // afterwards.
        if (android.R.id.home == id) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);

    }

}
