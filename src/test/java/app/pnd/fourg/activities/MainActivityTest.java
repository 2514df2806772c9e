/*
 * Exercises MainActivity through intents and keys: deep-link extras that pick a pager page or
 * start another screen, the bottom bar kept in step with the pager, back handling that returns to
 * the first page before an exit dialog, and a local broadcast that replays a deep link. Location,
 * phone-state and overlay access are granted before each test builds the activity.
 */
package app.pnd.fourg.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import app.pnd.fourg.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import app.pnd.fourg.TestDevice;

import engine.app.inapp.BillingListActivityNew;

/** Job 5: the dashboard's deep links, tabs, back key and exit-mapper broadcast. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Application app;

    @Before
    public void grantPermissions() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE);
        ShadowSettings.setCanDrawOverlays(true);
    }

    /**
     * Builds the dashboard as a deep link delivers it, with click_type deeplink and the given
     * click_value, then drains the main looper so any posted page change or launch has happened
     * before the caller asserts.
     */
    private MainActivity open(String clickValue) {
        Intent intent = new Intent(app, MainActivity.class).putExtra("click_type", "deeplink")
                .putExtra("click_value", clickValue);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void deepLinksSelectTheirPageOrOpenTheirScreen() {
        MainActivity activity = open("speedtest");
        ViewPager pager = activity.findViewById(R.id.pager);
        BottomNavigationView bar = activity.findViewById(R.id.bottom_navigation);
        // The speedtest link lands on page 2, which the bar shows as item_3, so pager index and
        // menu item are one apart.
        assertEquals(2, pager.getCurrentItem());
        assertEquals(R.id.item_3, bar.getSelectedItemId());

        // The VPN tab is premium: an unpaid user gets the notice and the billing list.
        open("vpnpage");
        assertEquals("VPN Feature is Available in Premium.", ShadowToast.getTextOfLatestToast());
        // nextStarted skips any other started activity and fails if the billing screen never
        // started.
        TestDevice.nextStarted(BillingListActivityNew.class);

        open("DL_WIFI_LIST");
        assertEquals(WifiListActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void bottomBarAndPagerStayInStepAndBackLeavesThroughTheExitPrompt() {
        MainActivity activity = open("appusage");
        ViewPager pager = activity.findViewById(R.id.pager);
        BottomNavigationView bar = activity.findViewById(R.id.bottom_navigation);
        // The appusage link maps to page 4.
        assertEquals(4, pager.getCurrentItem());

        bar.setSelectedItemId(R.id.item_4);
        shadowOf(Looper.getMainLooper()).idle();
        // Selecting item_4 moves the pager to page 3, the same one-apart mapping as above.
        assertEquals(3, pager.getCurrentItem());
        assertEquals(R.id.item_4, bar.getSelectedItemId());

        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        shadowOf(Looper.getMainLooper()).idle();
        // Away from page 0, the first back press returns to it instead of leaving.
        assertEquals(0, pager.getCurrentItem());
        assertEquals(R.id.item_1, bar.getSelectedItemId());

        // On page 0 a second back press shows the exit dialog; its positive button is what
        // finishes the activity.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void exitMapperBroadcastRunsTheKnownDeepLink() {
        open("wifimanager");
        // Sent while the dashboard opened above is still alive, with the same extras a launch deep
        // link carries.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("Exit_Mapper_For_App")
                .putExtra("click_type", "deeplink").putExtra("click_value", "gcm_removeads"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BillingListActivityNew.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
