/*
 * Checks three after-call buttons in turn. Each round sends a PHONE_STATE broadcast and expects
 * CallerIdActivity to be started. It then builds that screen from the intent, clicks one button,
 * and checks that the dashboard starts with the matching click_value and the after-call screen
 * finishes. The buttons and deep link values are paired by index across two parallel arrays.
 */
package app.pnd.fourg.calldorado;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.calldorado.ui.aftercall.CallerIdActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.pnd.fourg.R;
import app.pnd.fourg.activities.MainActivity;

/** Job 22: after a call, each after-call button opens the dashboard on its deep link. */
@RunWith(RobolectricTestRunner.class)
public class SetupFragmentReceiverTest {

    @Test
    public void eachAfterCallButtonOpensTheDashboardOnItsDeepLink() {
        Application app = RuntimeEnvironment.getApplication();
        int[] buttons = {R.id.wifiListIv, R.id.speedTestIv, R.id.netBlockerIv};
        String[] links = {"DL_WIFI_LIST", "speedtest", "netblocker"};
        for (int i = 0; i < buttons.length; i++) {
            // A fresh broadcast is sent each round, because the previous round's after-call screen
            // was finished by its click.
            app.sendBroadcast(new Intent("android.intent.action.PHONE_STATE"));
            // Idling the main looper delivers the broadcast, so the receiver has run before the
            // started activity is read.
            shadowOf(Looper.getMainLooper()).idle();
            // getNextStartedActivity also removes the intent from the queue, so each read sees
            // only the latest start.
            Intent shown = shadowOf(app).getNextStartedActivity();
            assertEquals(CallerIdActivity.class.getName(), shown.getComponent().getClassName());

            CallerIdActivity afterCall = Robolectric.buildActivity(CallerIdActivity.class, shown).setup().get();
            afterCall.findViewById(buttons[i]).performClick();
            Intent dashboard = shadowOf(app).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), dashboard.getComponent().getClassName());
            // The button at index i must carry the link at the same index.
            assertEquals(links[i], dashboard.getStringExtra("click_value"));
            assertTrue(afterCall.isFinishing());
        }
    }
}
