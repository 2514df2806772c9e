/*
 * Drives the device-details screen end to end: a scanned device row is saved, the screen is
 * started the way the app starts it, and the test checks its fields and what the save button
 * writes to the database. The expected subnet mask, gateway and DNS values come from the DHCP info
 * that TestDevice.connect sets, not from the saved row.
 */
package app.pnd.fourg.activities;

import static org.junit.Assert.*;
import static app.pnd.fourg.TestDevice.text;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.database.*;
import android.os.*;
import android.widget.*;

import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

import app.pnd.fourg.R;
import app.pnd.fourg.TestDevice;
import app.pnd.fourg.database.MyDataBase;
import app.pnd.fourg.model.WifiScan;

/** Job 10: the details of a device the scan saved. */
@RunWith(RobolectricTestRunner.class)
public class DeviceDetailsActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void saveWithAPasswordUpdatesTheRow() throws Exception {
        TestDevice.connect("HomeNet", "192.168.1.23");
        WifiScan scan = new WifiScan();
        scan.setAddress("192.168.1.40");
        scan.setDevice("Google, Inc.");
        scan.setMac("00:1a:11:3c:5d:02");
        new MyDataBase(app).saveScan(scan);
        // start is called on a throwaway host activity; its intent is then taken back from the
        // application's started list and fed to a real controller, so the screen sees exactly the
        // extras start put in.
        DeviceDetailsActivity.start(Robolectric.buildActivity(Activity.class).setup().get(), "Google, Inc.", scan.getMac(), scan.getAddress());
        DeviceDetailsActivity activity = Robolectric.buildActivity(DeviceDetailsActivity.class,
                TestDevice.nextStarted(DeviceDetailsActivity.class)).setup().get();
        assertEquals(Arrays.asList("Google, Inc.", "192.168.1.40", "00:1a:11:3c:5d:02", "255.255.255.0", "192.168.1.1", "8.8.8.8", "8.8.4.4"),
                Arrays.asList(text(activity, R.id.tv_details_ssid), text(activity, R.id.tv_details_ip),
                        text(activity, R.id.tv_details_mac), text(activity, R.id.tv_details_subnetmask),
                        text(activity, R.id.tv_details_getway), text(activity, R.id.tv_details_dns1), text(activity, R.id.tv_details_dns2)));
        ((EditText) activity.findViewById(R.id.et_details_password)).setText("secret1");
        activity.findViewById(R.id.btn_save).performClick();
        // Drains the main looper before the table is read, so any work the click posted has run.
        shadowOf(Looper.getMainLooper()).idle();
        try (Cursor row = new MyDataBase(app).getReadableDatabase().query("wifi_password", new String[]{"wifi_device", "wifi_mac"},
                "wifi_address = ?", new String[]{"192.168.1.40"}, null, null, null)) {
            assertTrue(row.moveToFirst());
            // The row is found by its address, and the typed password is expected in the
            // wifi_device column, beside the unchanged MAC.
            assertEquals("secret1|00:1a:11:3c:5d:02", row.getString(0) + "|" + row.getString(1));
        }
        assertTrue(activity.isFinishing());
    }
}
