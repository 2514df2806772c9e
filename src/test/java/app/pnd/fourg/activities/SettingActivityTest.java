/*
 * Reaches the settings screen from the dashboard's settings button, then checks that each flip of
 * the switch writes its value to AppSharedPreferences and starts or stops TrafficStatusService.
 */
package app.pnd.fourg.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;

import androidx.appcompat.widget.SwitchCompat;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

import app.pnd.fourg.R;
import app.pnd.fourg.TestDevice;
import app.pnd.fourg.services.TrafficStatusService;
import app.pnd.fourg.utils.AppSharedPreferences;

/** Job 21: the settings screen, opened from the dashboard's drawer. */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void switchPersistsTheSettingAndStartsAndStopsTheSpeedNotification() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.setting).performClick();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class,
                TestDevice.nextStarted(SettingActivity.class)).setup().get();
        SwitchCompat toggle = settings.findViewById(R.id.muteSwitch);
        assertFalse(toggle.isChecked());
        // Empties the queue of services started while the two screens were built, so the next read
        // sees the switch's service.
        while (shadowOf(app).getNextStartedService() != null) {
            // Only what the switch starts counts.
        }

        // The switch starts off, so the first click turns it on and the second turns it back off.
        toggle.performClick();
        assertTrue(new AppSharedPreferences(app).isWifiEnable());
        assertEquals(TrafficStatusService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        toggle.performClick();
        assertFalse(new AppSharedPreferences(app).isWifiEnable());
        // Stops are read from a separate queue from starts.
        assertEquals(TrafficStatusService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
