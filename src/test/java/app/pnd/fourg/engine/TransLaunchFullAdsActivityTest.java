/*
 * Starts TransLaunchFullAdsActivity with different full_ads_type extras and checks where it goes
 * next. With Launch, it starts MainActivity carrying the incoming click_type and click_value
 * extras, then finishes. With Exit, online over Wi-Fi, it finishes and starts nothing.
 */
package app.pnd.fourg.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.pnd.fourg.TestDevice;
import app.pnd.fourg.activities.MainActivity;

/** Job 4: the launch ad screen hands the click extras on to the dashboard. */
@RunWith(RobolectricTestRunner.class)
public class TransLaunchFullAdsActivityTest {

    @Test
    public void launchTypeOpensTheDashboardWithTheClickExtras() {
        Application app = RuntimeEnvironment.getApplication();
        // The click extras travel with the type; they are what the dashboard should receive.
        Intent intent = new Intent(app, TransLaunchFullAdsActivity.class).putExtra("full_ads_type", "Launch")
                .putExtra("click_type", "deeplink").putExtra("click_value", "netblocker");
        TransLaunchFullAdsActivity screen = Robolectric.buildActivity(TransLaunchFullAdsActivity.class, intent).setup().get();
        // Idling after setup runs anything posted to the main looper before the started activity
        // is read.
        shadowOf(Looper.getMainLooper()).idle();

        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("deeplink", next.getStringExtra("click_type"));
        assertEquals("netblocker", next.getStringExtra("click_value"));
        assertTrue(screen.isFinishing());
    }

    /** Online and unpaid, a type other than Launch shows no ad and closes the screen. */
    @Test
    public void exitTypeClosesTheScreen() {
        Application app = RuntimeEnvironment.getApplication();
        // TestDevice.network is given TYPE_WIFI, so the screen runs online.
        TestDevice.network(ConnectivityManager.TYPE_WIFI);
        Intent intent = new Intent(app, TransLaunchFullAdsActivity.class).putExtra("full_ads_type", "Exit");
        TransLaunchFullAdsActivity screen = Robolectric.buildActivity(TransLaunchFullAdsActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        // Null means the screen started no activity, not even the dashboard.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
