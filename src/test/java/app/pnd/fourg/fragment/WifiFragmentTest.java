package app.pnd.fourg.fragment;

import static org.junit.Assert.*;
import static app.pnd.fourg.TestDevice.text;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.net.*;
import android.net.wifi.*;
import android.os.*;

import java.time.Duration;
import java.util.*;

import androidx.fragment.app.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import app.pnd.fourg.R;
import app.pnd.fourg.TestDevice;
import app.pnd.fourg.activities.MainActivity;

/** Job 6: the Wi-Fi tab of the dashboard. */
@RunWith(RobolectricTestRunner.class)
public class WifiFragmentTest {

    @Test
    public void statusFollowsTheNetworkAndSpeedsComeFromTheMeasuredTraffic() throws Exception {
        TestDevice.connect("HomeNet", "192.168.1.23");
        ShadowTrafficStats.setTotalTxBytes(1000);
        ShadowTrafficStats.setTotalRxBytes(5000);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertEquals("Connected to \"HomeNet\"", text(activity, R.id.wifi_status));

        // The tab samples every 500 ms on a timer of its own: wait until it has reported once (a
        // baseline), then 1 KB goes out and 10 KB come in while half a second passes.
        awaitUpload(activity, "0 B/s", true);
        Thread.sleep(600);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowTrafficStats.setTotalTxBytes(1000 + 1024);
        ShadowTrafficStats.setTotalRxBytes(5000 + 10240);
        ShadowSystemClock.advanceBy(Duration.ofMillis(500));
        awaitUpload(activity, "0 B/s", false);
        // Half a second or a little more (the timer runs on its own thread): about 2 KB/s up and
        // ten times that down, each under its own label.
        double up = kilobytes(text(activity, R.id.txt_upload_speed));
        double down = kilobytes(text(activity, R.id.txt_download_speed));
        assertTrue(up >= 1.7 && up <= 2.0);
        assertEquals(10 * up, down, 0.5);

        Context app = RuntimeEnvironment.getApplication();
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        TestDevice.network(ConnectivityManager.TYPE_MOBILE);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Connected to Mobile data", text(activity, R.id.wifi_status));

        TestDevice.network(-1);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Not connected", text(activity, R.id.wifi_status));
        controller.destroy();
    }

    @Test
    public void backFromAnotherScreenLeavesOneTimerSampling() throws Exception {
        TestDevice.connect("HomeNet", "192.168.1.23");
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        FragmentManager fm = controller.get().getSupportFragmentManager();
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        fm.beginTransaction().add(android.R.id.content, new WifiFragment()).commitNow();
        // Three times another screen opens over the tab and Back returns: the tab's view goes and
        // comes again.
        for (int i = 0; i < 3; i++) {
            fm.beginTransaction().replace(android.R.id.content, new Fragment()).addToBackStack(null).commit();
            fm.executePendingTransactions();
            fm.popBackStackImmediate();
        }
        int timers = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread) && thread.getName().startsWith("Timer-")) {
                thread.join(1000);
                timers += thread.isAlive() ? 1 : 0;
            }
        }
        assertEquals(1, timers);
        controller.destroy();
    }

    private static double kilobytes(String speed) {
        assertTrue(speed, speed.endsWith(" KB/s"));
        return Double.parseDouble(speed.substring(0, speed.length() - 5));
    }

    /** Lets the tab's timer post its samples until the upload text is (or is no longer) the given one. */
    private static void awaitUpload(MainActivity activity, String value, boolean equal) throws InterruptedException {
        for (int i = 0; i < 100 && value.equals(text(activity, R.id.txt_upload_speed)) != equal; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(equal ? 1 : 0));
        }
    }
}
