/*
 * Checks that the dashboard starts TrafficStatusService while the Wi-Fi setting is on, then runs
 * that service and reads its notification. Byte totals come from ShadowTrafficStats: the first
 * sample shows zero speeds, and after 3 KB up and 1.5 MB down over one simulated second the text
 * shows those rates. The title carries the connected SSID.
 */
package app.pnd.fourg.services;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.os.*;

import java.time.Duration;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.*;

import app.pnd.fourg.TestDevice;
import app.pnd.fourg.activities.MainActivity;
import app.pnd.fourg.utils.AppSharedPreferences;

/** Job 12: the speed notification, started by the Wi-Fi tab while its setting is on. */
@RunWith(RobolectricTestRunner.class)
public class TrafficStatusServiceTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void postsTheConnectedSsidWithTheMeasuredSpeeds() throws Exception {
        TestDevice.connect("HomeNet", "192.168.1.23");
        new AppSharedPreferences(app).setWifiEnable(true);
        // Setting up and destroying the activity at once is enough, as the start request stays
        // recorded on the application.
        Robolectric.buildActivity(MainActivity.class).setup().destroy();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(TrafficStatusService.class.getName(), started.getComponent().getClassName());

        ShadowTrafficStats.setTotalTxBytes(1000);
        ShadowTrafficStats.setTotalRxBytes(5000);
        ServiceController<TrafficStatusService> service =
                Robolectric.buildService(TrafficStatusService.class, started).create().startCommand(0, 1);
        // Its timer registers the service with the measurer, which then samples once a second.
        for (int i = 0; i < 100 && text() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertEquals("Upload: 0 B/s Download: 0 B/s", text());

        // 3 * 1024 bytes up and 1536 * 1024 bytes down in one second read as 3 KB/s and 1.5 MB/s,
        // units stepping by 1024.
        ShadowTrafficStats.setTotalTxBytes(1000 + 3 * 1024);
        ShadowTrafficStats.setTotalRxBytes(5000 + 1536 * 1024);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Connected to \"HomeNet\"", notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Upload: 3 KB/s Download: 1.5 MB/s", text());
        service.destroy();
    }

    private Notification notification() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1101);
    }

    private String text() {
        CharSequence text = notification().extras.getCharSequence(Notification.EXTRA_TEXT);
        return text == null ? null : text.toString();
    }
}
