/*
 * Checks the Wi-Fi list screen from end to end. The dashboard, opened with a DL_WIFI_LIST deep
 * link, starts WifiListActivity, and the test then fires that screen's scan-results receiver by
 * hand. The RecyclerView rows are read back with their title and lock icon and compared with the
 * three results given to the WifiManager shadow. The network count and the connection status texts
 * are checked as well.
 */
package app.pnd.fourg.activities;

import static org.junit.Assert.*;
import static app.pnd.fourg.TestDevice.text;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.net.wifi.*;
import android.view.*;

import androidx.recyclerview.widget.RecyclerView;

import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import app.pnd.fourg.R;
import app.pnd.fourg.TestDevice;

/** Job 7: the Wi-Fi list, opened by the dashboard's DL_WIFI_LIST deep link. */
@RunWith(RobolectricTestRunner.class)
public class WifiListActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void scanResultsSortedBySsidWithTheirSecurityAndCount() throws Exception {
        // Both location permissions are granted before either activity starts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        TestDevice.connect("HomeNet", "192.168.1.23");
        // The results are given out of order so the sort is tested; the expected rows run Alpha,
        // mid, zeta.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(new ArrayList<>(Arrays.asList(
                scan("zeta", "[WPA2-PSK-CCMP][ESS]"), scan("Alpha", "[WEP][ESS]"), scan("mid", "[ESS]"))));
        // Only the dashboard is launched here; its deep link extras make it start the list screen.
        Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)
                .putExtra("click_type", "deeplink").putExtra("click_value", "DL_WIFI_LIST")).setup();
        // The list screen is built from the intent the dashboard started, so it receives the same
        // extras.
        WifiListActivity activity = Robolectric.buildActivity(WifiListActivity.class,
                TestDevice.nextStarted(WifiListActivity.class)).setup().get();
        // A device hands the results to the screen's receiver with the screen as its context.
        for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
            // Each receiver registered for scan results gets the broadcast, with the activity
            // passed as its context.
            if (receiver.intentFilter.hasAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                receiver.broadcastReceiver.onReceive(activity, new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            }
        }
        RecyclerView list = activity.findViewById(R.id.wifiList);
        // A RecyclerView has no child rows until it is laid out, so layOut comes before the
        // children are read.
        TestDevice.layOut(list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // " (lock)" is added only when the lock icon is VISIBLE; the open network "mid" should
            // show none.
            rows.add(text(row, R.id.title) + (row.findViewById(R.id.iv_lock).getVisibility() == View.VISIBLE ? " (lock)" : ""));
        }
        // The capabilities map to the shown type: [WEP] gives WEP, [WPA2-PSK-CCMP] gives WPA2, and
        // [ESS] alone gives OPEN.
        assertEquals(Arrays.asList("SID Alpha | WEP (lock)", "SID mid | OPEN", "SID zeta | WPA2 (lock)"), rows);
        assertEquals("3 WiFi networks", text(activity, R.id.networkCountText));
        assertEquals("Connected: \"HomeNet\"", text(activity, R.id.statusText));
    }

    /**
     * Builds a ScanResult from the given SSID and capabilities; the BSSID, the level of -61 and
     * the frequency of 2437 are the same for every result.
     */
    static ScanResult scan(String ssid, String capabilities) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.BSSID = "00:11:22:33:44:55";
        result.capabilities = capabilities;
        result.level = -61;
        result.frequency = 2437;
        return result;
    }
}
