package app.pnd.fourg.activities;

import static org.junit.Assert.*;
import static app.pnd.fourg.TestDevice.text;
import static org.robolectric.Shadows.shadowOf;

import android.database.*;
import android.os.*;

import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

import app.pnd.fourg.R;
import app.pnd.fourg.TestDevice;
import app.pnd.fourg.database.MyDataBase;

import stubservers.MacVendorServer;

/**
 * Job 9: connected devices. At address 127.0.0.1 the scan runs over loopback hosts, which answer
 * on any Linux machine; stubs/bin/ip gives the MACs of 127.0.0.2-4, the vendor stand-in their names.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiScannerActivityTest {

    @Test
    public void scanListsTheHostsWithTheirVendorsAndSavesThem() throws Exception {
        // The vendor server starts before the activity, so lookups made during the scan can reach
        // it.
        HttpServer vendors = MacVendorServer.start();
        TestDevice.connect("HomeNet", "127.0.0.1");
        WifiScannerActivity activity = Robolectric.buildActivity(WifiScannerActivity.class).setup().get();
        // The scan does not finish within setup, so scanUntil polls for the completed status.
        scanUntil(activity, "Scan completed");
        // The server is stopped only after completion, so no lookup is cut off; a delay of 0 stops
        // it at once.
        vendors.stop(0);
        assertEquals("Scan completed", text(activity, R.id.status_text));
        assertEquals("HomeNet", text(activity, R.id.ssid_text));
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        TestDevice.layOut(list);
        // The count text follows the adapter's item count, whatever number of hosts answered.
        assertEquals(list.getAdapter().getItemCount() + " devices", text(activity, R.id.count_text));
        Map<String, String> rows = new HashMap<>();
        // Rows are keyed by MAC, so the vendor checks below do not depend on row order.
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.put(text(list.getChildAt(i), R.id.tv_mac), text(list.getChildAt(i), R.id.tv_device));
        }
        // The first row is this device itself, named by Build.MODEL.
        assertEquals(Build.MODEL, text(list.getChildAt(0), R.id.tv_device));
        assertEquals("Google, Inc.", rows.get("00:1a:11:3c:5d:02"));
        assertEquals("Raspberry Pi Foundation", rows.get("b8:27:eb:12:34:03"));
        // When the vendor is not known, the row shows the host's address in place of a name.
        assertEquals("127.0.0.4", rows.get("02:42:ac:11:00:04"));   // a prefix the service does not know

        // A saved row holds the vendor name and the MAC; N/A marks an unknown vendor.
        assertEquals("Google, Inc.|00:1a:11:3c:5d:02", saved("127.0.0.2"));
        assertEquals("N/A|02:42:ac:11:00:04", saved("127.0.0.4"));
        assertEquals("N/A|Not Found", saved("127.0.0.5"));
    }

    /** A second tap on Scan while a scan runs starts it over, so each host is listed once. */
    @Test
    public void scanTappedAgainWhileScanningListsEachHostOnce() throws Exception {
        HttpServer vendors = MacVendorServer.start();
        TestDevice.connect("HomeNet", "127.0.0.1");
        WifiScannerActivity activity = Robolectric.buildActivity(WifiScannerActivity.class).setup().get();
        // Waits only until scanning has begun, so the tap below lands while the scan is still
        // running.
        scanUntil(activity, "Scanning…");
        activity.findViewById(R.id.scan).performClick();
        scanUntil(activity, "Scan completed");
        vendors.stop(0);
        // The query has no WHERE clause, so the count covers every saved row.
        try (Cursor rows = new MyDataBase(RuntimeEnvironment.getApplication()).getReadableDatabase()
                .rawQuery("SELECT wifi_address FROM wifi_password", null)) {
            // This device's own row comes first; its address is also among the hosts found.
            assertEquals((rows.getCount() + 1) + " devices", text(activity, R.id.count_text));
        }
    }

    /** Wi-Fi on but not connected: the system names no network, and no scan starts. */
    @Test
    public void noNetworkNameMeansNotConnected() {
        // No scan starts in this test, so no vendor server is started.
        TestDevice.network(-1);
        WifiScannerActivity activity = Robolectric.buildActivity(WifiScannerActivity.class).setup().get();
        assertEquals("Not connected to Wi-Fi", text(activity, R.id.status_text));
    }

    /**
     * Polls every 20 ms until the status text matches or 90 seconds pass, idling the main looper
     * each time so posted view updates land; the final assert then fails with the last text seen.
     */
    private static void scanUntil(WifiScannerActivity activity, String status) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 90_000;
             !text(activity, R.id.status_text).equals(status) && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(status, text(activity, R.id.status_text));
    }

    /**
     * Returns wifi_device and wifi_mac joined by "|", or null when no row has that wifi_address;
     * try-with-resources closes the cursor.
     */
    private static String saved(String address) {
        try (Cursor row = new MyDataBase(RuntimeEnvironment.getApplication()).getReadableDatabase().query("wifi_password",
                new String[]{"wifi_device", "wifi_mac"}, "wifi_address = ?", new String[]{address}, null, null, null)) {
            return row.moveToFirst() ? row.getString(0) + "|" + row.getString(1) : null;
        }
    }
}
