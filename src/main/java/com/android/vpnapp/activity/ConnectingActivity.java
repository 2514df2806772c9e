package com.android.vpnapp.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.apps.vpn.R;

/**
 * Shown while the VPN connects. It closes by itself when the VPN screens report that the attempt
 * has ended ("connectionStateAnim", sent on CONNECTED and AUTH_FAILED), leaving the connection as
 * it is; its cancel returns RESULT_OK, which the screens turn into a disconnect.
 */
public class ConnectingActivity extends AppCompatActivity {

    private final BroadcastReceiver stateAnimReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connecting);
        LocalBroadcastManager.getInstance(this).registerReceiver(stateAnimReceiver,
                new IntentFilter("connectionStateAnim"));
        findViewById(R.id.connectingCancel).setOnClickListener(v -> {
            setResult(RESULT_OK);
            finish();
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(stateAnimReceiver);
    }
}
