/*
 * Opens the dashboard's App-usage tab through UsageFixture, with installed apps and sessions fed
 * to the usage stats shadow, then reads the totals and the RecyclerView rows. The AtNoon rule
 * places now at about midday, so sessions from a few hours ago fall within today. One test checks
 * the rows for Today and then Yesterday, ordered by time with session counts. The other sets usage
 * access to ignored and checks the denied panel and its settings button.
 */
package app.pnd.fourg.fragment;

import static app.pnd.fourg.appusages.UsageFixture.MIN;
import static app.pnd.fourg.TestDevice.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.provider.Settings;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.pnd.fourg.R;
import app.pnd.fourg.appusages.UsageFixture;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Job 15: the App-usage tab of the dashboard, opened by its deep link. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1280dp")
public class AppUseFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The rule runs around each test, so its zone and grants are in place before the dashboard
     * opens.
     */
    @Rule
    public final UsageFixture.AtNoon device = new UsageFixture.AtNoon();

    /**
     * Reads the text of one view inside a laid-out child row, so only rows the list has laid out
     * can be read.
     */
    static String rowText(RecyclerView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    @Test
    public void periodListsItsAppsByTimeWithTotals() throws Exception {
        UsageFixture.usageAccess(AppOpsManager.MODE_ALLOWED);
        UsageFixture.install("com.example.alpha", "Alpha");
        UsageFixture.install("com.example.beta", "Beta");
        UsageFixture.install("com.example.gamma", "Gamma");
        long now = System.currentTimeMillis();
        // This session started 24 hours ago; with now near noon, it falls yesterday as one hour
        // and is left out of today.
        UsageFixture.session("com.example.alpha", now - 24 * 60 * MIN, now - 23 * 60 * MIN);
        UsageFixture.session("com.example.alpha", now - 300 * MIN, now - 280 * MIN);
        UsageFixture.session("com.example.beta", now - 200 * MIN, now - 170 * MIN);
        UsageFixture.session("com.example.gamma", now - 150 * MIN, now - 145 * MIN);
        UsageFixture.session("com.example.beta", now - 60 * MIN, now - 45 * MIN);
        // This session is not counted: the totals below, 1h 10m and 4, come from the three
        // installed apps alone.
        UsageFixture.session("com.android.systemui", now - 40 * MIN, now - 30 * MIN);

        View tab = UsageFixture.openUsageTab();
        RecyclerView list = tab.findViewById(R.id.list);
        // The list fills after loading rather than at once, so the test waits for three rows.
        waitFor(() -> list.getChildCount() == 3);
        assertEquals("Today", ((TextView) ((Spinner) tab.findViewById(R.id.spinner)).getSelectedView()).getText().toString());
        // 20 + 45 + 5 minutes make 70, shown as 1h 10m.
        assertEquals("1h 10m", ((TextView) tab.findViewById(R.id.totalTime)).getText().toString());
        // The count is of sessions, not apps: Alpha 1, Beta 2 and Gamma 1.
        assertEquals("4", ((TextView) tab.findViewById(R.id.totalCount)).getText().toString());
        // Beta leads with 30 + 15 = 45 minutes, ahead of Alpha with 20 and Gamma with 5.
        assertEquals("Beta", rowText(list, 0, R.id.textName));
        assertEquals("45m 0s", rowText(list, 0, R.id.textTotal));
        assertEquals("2 Time", rowText(list, 0, R.id.textCount));
        assertEquals("Alpha", rowText(list, 1, R.id.textName));
        assertEquals("20m 0s", rowText(list, 1, R.id.textTotal));
        assertEquals("Gamma", rowText(list, 2, R.id.textName));

        ((Spinner) tab.findViewById(R.id.spinner)).setSelection(1);
        // Spinner position 1 is the second period; only Alpha's session from 24 to 23 hours ago
        // falls there.
        waitFor(() -> list.getChildCount() == 1);
        assertEquals("Alpha", rowText(list, 0, R.id.textName));
        assertEquals("1h 0m", ((TextView) tab.findViewById(R.id.totalTime)).getText().toString());
    }

    @Test
    public void withoutUsageAccessTheDeniedPanelOpensItsSettings() {
        // With usage access ignored, the tab shows its denied panel instead of the list and
        // spinner.
        UsageFixture.usageAccess(AppOpsManager.MODE_IGNORED);

        View tab = UsageFixture.openUsageTab();
        assertEquals(View.VISIBLE, tab.findViewById(R.id.second_view).getVisibility());
        assertEquals(View.GONE, tab.findViewById(R.id.first_view).getVisibility());
        assertEquals(View.GONE, tab.findViewById(R.id.spinner).getVisibility());
        tab.findViewById(R.id.settingsButton).performClick();
        // The settings button opens the system's usage access settings, checked by the intent's
        // action.
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }
}
