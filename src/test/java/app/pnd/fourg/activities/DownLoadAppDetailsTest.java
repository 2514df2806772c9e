/*
 * Checks the app-details screen two ways: reached from the App-usage tab through a row's prompt,
 * and built straight from a DataHolder extra that carries no usage. UsageFixture supplies the
 * clock rule, usage access, an installed app and recorded sessions. The screen fills its views
 * after setup rather than during it, so each test polls with waitFor until they settle before
 * asserting.
 */
package app.pnd.fourg.activities;

import static app.pnd.fourg.appusages.UsageFixture.MIN;
import static app.pnd.fourg.TestDevice.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.pnd.fourg.R;
import app.pnd.fourg.appusages.DataHolder;
import app.pnd.fourg.appusages.UsageFixture;

import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Job 16: an app's details, opened from its row of the App-usage tab through the scan prompt. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1280dp")
public class DownLoadAppDetailsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    @Rule
    public final UsageFixture.AtNoon device = new UsageFixture.AtNoon();

    @Before
    public void setUp() {
        UsageFixture.usageAccess(AppOpsManager.MODE_ALLOWED);
        UsageFixture.install("com.example.beta", "Beta");
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Formats an instant as the timeline rows are expected to show it, in the JVM's default zone;
     * for example, an instant at 09:05:07 local time becomes "09:05:07".
     */
    private static String clock(long millis) {
        return LocalTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault())
                .format(DateTimeFormatter.ofPattern("HH:mm:ss"));
    }

    @Test
    public void showsTheAppsUsageAndItsSessions() throws Exception {
        long now = System.currentTimeMillis();
        // Two sessions, 30 minutes (200 to 170 minutes ago) and 15 minutes (60 to 45 minutes ago),
        // so the expected total is 45m 0s and the count is 2.
        UsageFixture.session("com.example.beta", now - 200 * MIN, now - 170 * MIN);
        UsageFixture.session("com.example.beta", now - 60 * MIN, now - 45 * MIN);
        View tab = UsageFixture.openUsageTab();
        RecyclerView list = tab.findViewById(R.id.list);
        // Beta is the only app installed in setUp, so one bound row means the list has loaded.
        waitFor(() -> list.getChildCount() == 1);
        list.getChildAt(0).performClick();
        // Tapping the row opens a prompt dialog rather than the details; the prompt's scan button
        // is what starts DownLoadAppDetails.
        Dialog prompt = ShadowDialog.getLatestDialog();
        prompt.findViewById(R.id.scan).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(DownLoadAppDetails.class.getName(), next.getComponent().getClassName());

        DownLoadAppDetails details = Robolectric.buildActivity(DownLoadAppDetails.class, next).setup().get();
        RecyclerView timeline = details.findViewById(R.id.detailsTimeline);
        // Both timeline rows and the usage block are waited for together, since either may appear
        // first.
        waitFor(() -> timeline.getChildCount() == 2
                && details.findViewById(R.id.detailsUsage).getVisibility() == View.VISIBLE);
        assertEquals("Beta", text(details.getWindow().getDecorView(), R.id.detailsName));
        assertEquals("Today", text(details.getWindow().getDecorView(), R.id.detailsPeriod));
        assertEquals("45m 0s", text(details.getWindow().getDecorView(), R.id.detailsTotal));
        assertEquals("2", text(details.getWindow().getDecorView(), R.id.detailsCount));
        assertEquals(View.GONE, details.findViewById(R.id.detailsProgress).getVisibility());
        View first = timeline.getChildAt(0);
        assertEquals(clock(now - 200 * MIN), text(first, R.id.textStartTime));
        assertEquals(clock(now - 170 * MIN), text(first, R.id.textEndTime));
        // Rows are expected oldest first: the first is the session from 200 to 170 minutes ago,
        // giving 30m 0s.
        assertEquals("30m 0s", text(first, R.id.textDuration));
        assertEquals(clock(now - 60 * MIN), text(timeline.getChildAt(1), R.id.textStartTime));
        assertEquals("15m 0s", text(timeline.getChildAt(1), R.id.textDuration));
    }

    @Test
    public void anAppWithoutUseInThePeriodShowsTheEmptyState() throws Exception {
        // Built by hand, with zero values and no sessions recorded for Beta in this test; the
        // expected "This week" period can only come from this holder, as the intent carries
        // nothing else.
        DataHolder holder = new DataHolder("Beta", "com.example.beta", null, 0, 0, 0, 0, 0, 0, 0, 2, 0);
        Intent intent = new Intent(app, DownLoadAppDetails.class).putExtra("dataholder", holder);
        DownLoadAppDetails details = Robolectric.buildActivity(DownLoadAppDetails.class, intent).setup().get();
        View empty = details.findViewById(R.id.detailsEmpty);
        // The empty view is polled for; once it shows, the usage block and the progress spinner
        // must both be gone.
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals("This week", ((TextView) details.findViewById(R.id.detailsPeriod)).getText().toString());
        assertEquals(View.GONE, details.findViewById(R.id.detailsUsage).getVisibility());
        assertEquals(View.GONE, details.findViewById(R.id.detailsProgress).getVisibility());
    }
}
