package com.calldorado.ui.settings;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Stand-in for the caller-ID SDK's settings screen (stubs/, see the README): a plain screen,
 * built in code, with its title only; the stand-in has no caller-ID settings.
 */
public class CallerIdSettingsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView title = new TextView(this);
        title.setText("Caller ID settings");
        title.setTextSize(20);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        title.setPadding(padding, padding, padding, padding);
        setContentView(title);
        setTitle("Caller ID settings");
    }
}
