/*
 * Generates random AES keys as Base64 text and lets the user copy the key or open the Wi-Fi IP and
 * tethering settings. The key length is chosen from a spinner whose labels and bit sizes come from
 * two parallel string arrays. When the screen is launched through launchKeyActivity with key_where
 * set to 1, it also shows the details of one scanned network, taken from the passed list and
 * index. In that case its connect button either joins an open network directly or asks for a
 * password, depending on the network's security. initViews wires the views first and sets up the
 * spinner last, because the spinner listener writes keySize and keyText.
 */
package app.pnd.fourg.activities;

import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.os.Parcelable;
import android.provider.Settings;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;

import app.pnd.fourg.utils.AppUtils;
import app.pnd.fourg.utils.OnWifiConnected;

import app.pnd.fourg.R;

import engine.app.analytics.AppAnalyticsKt;
import engine.app.openads.AppOpenAdsHandler;

import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.KeyGenerator;

public class KeyActivity extends BaseActivity {

    /**
     * Holds the current key. The copy button reads it, and both the spinner listener and the
     * generate button rewrite it.
     */
    private TextView keyText;
    private Button btnConnect;

    /**
     * @param text This is used for coping to clipboard
     */
    private void clip(String text) {
        // Replaces whatever is on the primary clipboard with the text under the label "Copied
        // Text". Copying an empty key still succeeds and still shows the toast.
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        android.content.ClipData clip = android.content.ClipData.newPlainText("Copied Text", text);
        clipboard.setPrimaryClip(clip);
        Toast.makeText(this, "Text Copied", Toast.LENGTH_SHORT).show();
    }


    /**
     * Used to generate AES Key by random code
     *
     * @return Base64 encoded AES Key
     */
    public static String generateAesKey(int keySize) {
        // A fresh SecureRandom seeds the generator. keySize is in bits and must be a size AES
        // accepts, which the spinner's values supply. If the AES algorithm is unavailable, the
        // exception is printed and the empty initial string is returned. Base64.DEFAULT wraps
        // lines and ends the output with a newline, so the shown text carries a trailing line
        // break.
        SecureRandom random = new SecureRandom();
        KeyGenerator keyGen = null;
        String encodedKey = "";
        try {
            keyGen = KeyGenerator.getInstance("AES");
            keyGen.init(keySize, random);
            Key key = keyGen.generateKey();
            encodedKey = Base64.encodeToString(key.getEncoded(), Base64.DEFAULT);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return encodedKey;
    }

    /**
     * keySize holds the bit length last picked in the spinner and stays 0 until the listener first
     * fires.
     */
    private Spinner spStrength;
    private int keySize;
    private void setupKeySizeSpinner() {
        try {
            // The arrays are parallel: the label at a position pairs with the number at the same
            // position in key_size_array, which Integer.parseInt reads. Both arrays must have
            // matching lengths, and the second must hold plain integers. Any failure during setup,
            // such as a missing resource, is only printed.
            String[] spinnerItems = getResources().getStringArray(R.array.key_size_spinner);
            String[] keySizes = getResources().getStringArray(R.array.key_size_array);
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, spinnerItems);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spStrength.setAdapter(adapter);
            // The listener attached next receives this initial selection, which sets keySize and
            // shows a first key.
            spStrength.setSelection(2);
            spStrength.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    keySize = Integer.parseInt(keySizes[position]);
                    keyText.setText(generateAesKey(keySize));
                }
                @Override public void onNothingSelected(AdapterView<?> parent) { }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void openWifiSettings(View v) {
        try {
            // The shared static flag is cleared before leaving for system settings. It stays
            // cleared even when no activity handles the intent, and the analytics event below is
            // logged in both cases.
            AppOpenAdsHandler.showAppOpenAd = false;
            Intent intent = new Intent(Settings.ACTION_WIFI_IP_SETTINGS);
            startActivity(intent);
        } catch (Exception e) {
            showMessageDialog("This feature does not support on your device");
        }
        AppAnalyticsKt.logEvent(this,"FIREBASE_KEY_IP_SETTING");
    }

    private void openTetherSettings(View v) {
        try {
            AppOpenAdsHandler.showAppOpenAd = false;
            Intent intent = new Intent();
            // This targets an explicit component in the system Settings package. Where that
            // activity does not exist, startActivity throws and the catch shows a message instead.
            intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.TetherSettings"));
            startActivity(intent);
        } catch (Exception e) {
            showMessageDialog("This feature does not support on your device");
        }
        AppAnalyticsKt.logEvent(this,"FIREBASE_KEY_TETHER_HOSTSPOT");
    }

    private void onNetworkClicked(List<ScanResult> scanResultList, int position, View view) {
        // A null or empty SSID ends in the generic toast. Otherwise the security string from
        // AppUtils decides the path: OPEN, in any letter case, connects directly, and anything
        // else asks for a password first.
        if (scanResultList.get(position).SSID != null && scanResultList.get(position).SSID.length() > 0) {
            if (AppUtils.getWifiSecurity(scanResultList.get(position)).equalsIgnoreCase("OPEN")) {
                connectOpenNetwork(this, scanResultList.get(position).SSID, new OnWifiConnected() {
                    @Override
                    public void onWifiConnected() {

                    }

                    @Override
                    public void onWifiDisconnected() {

                    }
                });
            } else {
                showPasswordDialog(this, scanResultList.get(position).SSID, new OnWifiConnected() {
                    @Override
                    public void onWifiConnected() {

                    }

                    @Override
                    public void onWifiDisconnected() {

                    }
                });
            }
        } else {
            Toast.makeText(this, "Something went wrong", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * value is cast to ArrayList, so callers must pass an ArrayList of ScanResult, and pos must be
     * a valid index into it. A key of 1 turns on the network detail section, and any other value
     * hides it.
     */
    public static void launchKeyActivity(Context context, int key, List<ScanResult> value, int pos) {
        Intent intent = new Intent(context, KeyActivity.class);
        intent.putExtra("key_where", key);
        intent.putParcelableArrayListExtra("key_list_value", (ArrayList<? extends Parcelable>) value);
        intent.putExtra("key_list_pos", pos);
        context.startActivity(intent);
    }

    @Override
    public int getLayoutResId() {
        return R.layout.keygeneretor;
    }
    @Override
    public void initViews() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        spStrength = findViewById(R.id.spinner);
        keyText = findViewById(R.id.textView);
        btnConnect = findViewById(R.id.btnConnect);
        findViewById(R.id.MyButton).setOnClickListener(this::onGenerateClicked);
        findViewById(R.id.RemoveButton).setOnClickListener(this::onCopyClicked);
        findViewById(R.id.btnIpSettings).setOnClickListener(this::openWifiSettings);
        findViewById(R.id.btnTetherSettings).setOnClickListener(this::openTetherSettings);



        // The default of 0 means a plain launch without extras shows only the key generator.
        if (getIntent().getIntExtra("key_where", 0) == 1) {
            findViewById(R.id.ll).setVisibility(View.VISIBLE);
            btnConnect.setVisibility(View.VISIBLE);
            List<ScanResult> scanResultList = getIntent().getParcelableArrayListExtra("key_list_value");
            if (scanResultList != null) {
                // The index comes from the caller, defaults to 0 and is used unchecked for every
                // field below. Frequency is shown in MHz, as ScanResult reports it.
                int position = getIntent().getIntExtra("key_list_pos", 0);
                ((TextView) findViewById(R.id.txtSsid)).setText(scanResultList.get(position).SSID);
                ((TextView) findViewById(R.id.tvMacAddress)).setText(String.valueOf(scanResultList.get(position).BSSID));
                ((TextView) findViewById(R.id.txtSignalLevel)).setText(scanResultList.get(position).level + " dB");
                ((TextView) findViewById(R.id.txtFrequency)).setText(scanResultList.get(position).frequency + " MHz");
                ((TextView) findViewById(R.id.txtChannelWidth)).setText(String.valueOf(scanResultList.get(position).channelWidth));
                ((TextView) findViewById(R.id.txtCapabilities)).setText(AppUtils.getWifiSecurity(scanResultList.get(position)));
                btnConnect.setText(getResources().getString(R.string.connect_to, scanResultList.get(position).SSID));
                // The lambda captures the list and index read here, so the button connects to the
                // same network whose details are shown.
                btnConnect.setOnClickListener((View v) -> onNetworkClicked(scanResultList, position, v));
            }
        } else {
            findViewById(R.id.ll).setVisibility(View.GONE);
            btnConnect.setVisibility(View.GONE);
        }
        // Runs after keyText is assigned, because the spinner listener writes to it.
        setupKeySizeSpinner();
        ((LinearLayout) findViewById(R.id.adsBanner)).addView(createAdView());
    }
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void onGenerateClicked(View view) {
        // Uses the size last chosen in the spinner, so each press gives a new key of the same
        // length.
        keyText.setText(generateAesKey(keySize));
    }

    private void onCopyClicked(View view) {
        // Copies exactly what is displayed, including the trailing newline from the Base64
        // encoding.
        clip(keyText.getText().toString());
    }
}
