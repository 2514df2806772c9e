/*
 * Drives the dashboard's blocker tab end to end under Robolectric, with VpnService.Builder
 * shadowed so the packages routed into the sinkhole can be read back. The first test opens
 * MainActivity through deeplink extras, takes the BlockerFragment's view into root, and reads app
 * rows through row(), which scans the list's laid-out children by title. It turns the blocker on
 * through the notice and the consent result, blocks an app, checks the saved preferences and the
 * routed packages, adds packages by broadcast, and turns the blocker off. The second test checks
 * the permission panel left when phone state is not granted.
 */
package app.pnd.fourg.fragment;

import static app.pnd.fourg.TestDevice.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.pnd.fourg.R;
import app.pnd.fourg.activities.MainActivity;
import app.pnd.fourg.netblocker.RuleTest;
import app.pnd.fourg.netblocker.ServiceSinkhole;
import app.pnd.fourg.netblocker.ShadowVpnBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Job 14: the dashboard's Blocker tab. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVpnBuilder.class)
public class BlockerFragmentTest {
    /**
     * View of the BlockerFragment that row() searches; it must be set before any row() call and
     * looked up again whenever the pager recreates the page.
     */
    private View root;

    @Test
    public void blockingSavesTheRuleCountsAndReachesTheSinkholeAndOffUnblocksAll() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Both packages share uid 10100, so the rules treat them as related and blocking one
        // blocks the other.
        RuleTest.install("com.example.a", "Alpha", 10100);
        RuleTest.install("com.example.b", "Beta", 10100);
        // Location and phone state are granted and usage access allowed, unlike the second test,
        // where a missing phone state leaves the permission panel up.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE);
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // The deeplink extras open the dashboard on the blocker tab, and setup() runs the activity
        // through create, start and resume.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)
                .putExtra("click_type", "deeplink").putExtra("click_value", "netblocker")).setup().get();
        // The pager hosts several fragments, so the blocker page is picked out by type.
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof BlockerFragment)
                root = f.getView();
        // The list fills asynchronously, so waitFor polls until Beta's row has been laid out.
        waitFor(() -> row("Beta") != null);
        TextView status = root.findViewById(R.id.statusText);
        assertEquals("Apps blocked: 0", status.getText().toString());
        // The battery and data-saver prompts' layouts inflate in the tab's theme.
        LayoutInflater.from(activity).inflate(R.layout.doze, null);
        LayoutInflater.from(activity).inflate(R.layout.data, null);

        // Blocker on: the VPN notice, then the system's consent
        CompoundButton enable = root.findViewById(R.id.enable_switch);
        enable.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work posted by the positive button, which starts the consent activity
        // for a result.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        // Answering with RESULT_OK, using the intent that was started, is what starts the blocker.
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Blocker started", ShadowToast.getTextOfLatestToast());
        assertEquals("start", shadowOf(app).getNextStartedService().getStringExtra("Command"));

        // Blocking Alpha blocks Beta too (same uid), counts one app and reloads the sinkhole
        row("Alpha").performClick();
        // Idling lets the click's save and status update finish before the count is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The status reads 1 although both Alpha and Beta end up checked.
        assertEquals("Apps blocked: 1", status.getText().toString());
        assertTrue(row("Beta").isChecked());
        // Each of the wifi and other files holds two entries, so the click saved Alpha and its
        // related Beta for both networks.
        for (String file : new String[]{"wifi", "other"})
            assertEquals(2, app.getSharedPreferences(file, Context.MODE_PRIVATE).getAll().size());
        // The last started intent is the reload sent by the click; running it through a new
        // ServiceSinkhole makes the shadow builder record the routed packages.
        List<Intent> started = shadowOf(app).getAllStartedServices();
        Robolectric.buildService(ServiceSinkhole.class, started.get(started.size() - 1)).create().startCommand(0, 1);
        assertEquals(Arrays.asList("com.example.a", "com.example.b"), ShadowVpnBuilder.established);

        // An app installed meanwhile shows up
        RuleTest.install("com.example.c", "Gamma", 10101);
        // The package-added broadcast makes the tab reload its list, which is how Gamma's row
        // appears.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.c")));
        waitFor(() -> row("Gamma") != null);

        // Blocker off: service stopped, every app unblocked
        enable.performClick();
        // Turning off shows no dialog; idling lets the service stop and the unblocking run.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(shadowOf(app).getNextStoppedService());
        assertEquals("Apps blocked: 0", status.getText().toString());
        assertFalse(row("Alpha").isChecked() || row("Beta").isChecked());
        // Turning off leaves the wifi file empty rather than filled with false values.
        assertEquals(0, app.getSharedPreferences("wifi", Context.MODE_PRIVATE).getAll().size());

        // Away on the Wi-Fi tab the Blocker page is gone: an app installed then reaches no old page
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        // A failure from the broadcast may be thrown on another thread, so the default handler is
        // swapped to collect it and restored afterwards.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        ViewPager pager = activity.findViewById(R.id.pager);
        // Switching without smooth scrolling moves the pager off the blocker page, letting its
        // view go.
        pager.setCurrentItem(0, false);
        shadowOf(Looper.getMainLooper()).idle();
        RuleTest.install("com.example.d", "Delta", 10102);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.d")));
        shadowOf(Looper.getMainLooper()).idle();
        // The sleep gives any background reload a second to fail before the handler is restored
        // and crashes are checked.
        Thread.sleep(1000);
        Thread.setDefaultUncaughtExceptionHandler(handler);
        assertEquals(Collections.emptyList(), crashes);
        // Returning to page 3 recreates the blocker view, so root is looked up again before row()
        // is used.
        pager.setCurrentItem(3, false);
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof BlockerFragment)
                root = f.getView();
        // Delta, installed while the page was away, must appear in the new page.
        waitFor(() -> row("Delta") != null);
    }

    @Test
    public void aDeniedPhoneStateLeavesThePanelWhoseButtonAsksAgain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Phone state is left ungranted, so the activity requests it during setup.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)
                .putExtra("click_type", "deeplink").putExtra("click_value", "netblocker")).setup();
        ShadowActivity activity = shadowOf(controller.get());
        // The request made during setup is kept so it can be compared by identity after resume.
        ShadowActivity.PermissionsRequest asked = activity.getLastRequestedPermission();
        // Phone state is asked for and the user denies it: the permission screen closes and the
        // dashboard comes back
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        // The same object means pausing and resuming made no second request; the panel stays
        // instead.
        assertSame(asked, activity.getLastRequestedPermission());
        View panel = controller.get().findViewById(R.id.permissionLayout);
        assertEquals(View.VISIBLE, panel.getVisibility());
        panel.findViewById(R.id.btnEnable).performClick();
        // The panel's button asks again under request code 171.
        assertEquals(171, activity.getLastRequestedPermission().requestCode);
    }

    /** The block switch of the row titled name, or null. */
    private CompoundButton row(String name) {
        RecyclerView list = root.findViewById(R.id.rvBlocker);
        // Only rows currently attached to the RecyclerView are searched, so a row scrolled out of
        // view reads as null.
        for (int i = 0; i < list.getChildCount(); i++) {
            ViewGroup item = (ViewGroup) list.getChildAt(i);
            TextView title = item.findViewById(R.id.title);
            // Children without a title view are skipped; contentEquals compares with the
            // CharSequence without converting it.
            if (title != null && name.contentEquals(title.getText()))
                return item.findViewById(R.id.theSwitch);
        }
        return null;
    }
}
