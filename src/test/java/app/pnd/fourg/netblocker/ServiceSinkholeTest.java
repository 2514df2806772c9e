/*
 * Starts ServiceSinkhole through its static start and reload helpers, runs each captured intent in
 * a service built by Robolectric, and reads which packages ShadowVpnBuilder saw at establish().
 * With the blocker enabled but nothing blocked, establish() is never reached, so established stays
 * null. After Gamma is blocked on wifi and Alpha on other networks, an active Wi-Fi network leads
 * to routing Gamma only.
 */
package app.pnd.fourg.netblocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Collections;

/** Only the apps blocked on the current network are routed into the sinkhole, and none means no interface. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVpnBuilder.class)
public class ServiceSinkholeTest {

    @Test
    public void routesTheAppsBlockedOnTheCurrentNetworkOnly() {
        Application app = RuntimeEnvironment.getApplication();
        RuleTest.install("com.example.a", "Alpha", 10100);
        RuleTest.install("com.example.c", "Gamma", 10101);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("enabled", true).commit();
        // The field is static and survives between tests, so clearing it tells a skipped
        // establish() from an earlier one.
        ShadowVpnBuilder.established = null;

        ServiceSinkhole.start("test", app);
        // start() only sends an intent; the service does its work when that intent is delivered to
        // a built service.
        Robolectric.buildService(ServiceSinkhole.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        assertNull(ShadowVpnBuilder.established);

        app.getSharedPreferences("wifi", Context.MODE_PRIVATE).edit().putBoolean("com.example.c", true).commit();
        app.getSharedPreferences("other", Context.MODE_PRIVATE).edit().putBoolean("com.example.a", true).commit();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With Wi-Fi active the wifi file decides, so Alpha's block on other networks does not
        // apply.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        ServiceSinkhole.reload("test", app, false);
        Intent reload = shadowOf(app).getNextStartedService();
        // destroy() runs after the command, once the builder has recorded its list.
        Robolectric.buildService(ServiceSinkhole.class, reload).create().startCommand(0, 1).destroy();
        assertEquals(Collections.singletonList("com.example.c"), ShadowVpnBuilder.established);
    }
}
