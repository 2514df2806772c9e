/*
 * Tests the RAM booster with launchable apps installed through the package manager shadow. The
 * list loads after setup, so openWithApps polls for the adapter. An optimize click then removes
 * rows over simulated time while an observer records when each removal happens, and a completion
 * dialog follows. A second opening right after is expected to show the dialog at once and build no
 * list.
 */
package app.pnd.fourg.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.os.*;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import app.pnd.fourg.R;

/** Job 20: the RAM booster. */
@RunWith(RobolectricTestRunner.class)
public class RAMActivityTest {

    /** Installs count launchable apps, opens the booster and waits for its list. */
    private static RAMActivity openWithApps(int count) throws Exception {
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        for (int i = 0; i < count; i++) {
            PackageInfo app = new PackageInfo();
            app.packageName = "com.example.app" + i;
            ResolveInfo launcher = new ResolveInfo();
            launcher.activityInfo = new ActivityInfo();
            launcher.activityInfo.packageName = app.packageName;
            launcher.activityInfo.name = "Main";
            packages.installPackage(app);
            // Besides installing the package, a launcher activity is registered so the app
            // resolves for a MAIN/LAUNCHER intent naming its package.
            packages.addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName), launcher);
        }
        RAMActivity activity = Robolectric.buildActivity(RAMActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.listView);
        // Polls up to 100 times with 50 ms sleeps, about 5 s, and stops early once the adapter is
        // set; it does not fail by itself, leaving that to the test's asserts.
        for (int i = 0; i < 100 && list.getAdapter() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }

    @Test
    public void optimizeRemovesTwelveAppsOneByOneThenCompletesAndAReopenCompletesAtOnce() throws Exception {
        RAMActivity activity = openWithApps(14);
        RecyclerView list = activity.findViewById(R.id.listView);
        // Fourteen apps plus this app itself would make 15 rows, so 12 shows the list is capped at
        // twelve.
        assertEquals(12, list.getAdapter().getItemCount());
        List<Long> removedAt = new ArrayList<>();
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                // Uptime follows the shadow looper's simulated clock, so gaps between removals
                // measure the scheduled delays rather than real time.
                removedAt.add(SystemClock.uptimeMillis());
            }
        });
        activity.findViewById(R.id.optimize).performClick();
        // Five simulated seconds cover twelve removals at least 300 ms apart (11 gaps, 3.3 s or
        // more) and the dialog after them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(12, removedAt.size());
        for (int i = 1; i < 12; i++) {
            assertTrue(removedAt.get(i) - removedAt.get(i - 1) >= 300);
        }
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(done.isShowing());

        // Reopened within a minute: the completion dialog at once, and no list.
        RAMActivity again = Robolectric.buildActivity(RAMActivity.class).setup().get();
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        // A new dialog, not the first one, which would still be reported if the reopened screen
        // showed none.
        assertNotSame(done, shown);
        assertTrue(shown.isShowing());
        assertNull(((RecyclerView) again.findViewById(R.id.listView)).getAdapter());
        shown.findViewById(R.id.complete).performClick();
        assertTrue(again.isFinishing());
    }

    @Test
    public void optimizeWithFewerThanTwelveAppsEmptiesTheListThenCompletes() throws Exception {
        RAMActivity activity = openWithApps(5);
        RecyclerView list = activity.findViewById(R.id.listView);
        // The five apps and this app itself.
        assertEquals(6, list.getAdapter().getItemCount());
        activity.findViewById(R.id.optimize).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(0, list.getAdapter().getItemCount());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
