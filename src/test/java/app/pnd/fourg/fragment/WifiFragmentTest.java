package app.pnd.fourg.fragment;

import static org.junit.Assert.*;
import static app.pnd.fourg.TestDevice.text;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.net.*;
import android.net.wifi.*;
import android.os.*;

import java.time.Duration;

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

        // The tab samples every 500 ms: after a first sample, 1 KB goes out and 10 KB come in.
        awaitSample();
        ShadowTrafficStats.setTotalTxBytes(1000 + 1024);
        ShadowTrafficStats.setTotalRxBytes(5000 + 10240);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        awaitSample();
        assertEquals("2 KB/s", text(activity, R.id.txt_upload_speed));
        assertEquals("20 KB/s", text(activity, R.id.txt_download_speed));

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

    /** The tab's timer posts its samples to the main thread. */
    private static void awaitSample() throws InterruptedException {
        Thread.sleep(600);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
