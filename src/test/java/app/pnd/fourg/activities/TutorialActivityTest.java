/*
 * Drives TutorialActivity under Robolectric through its three fragment steps in the flTutorial
 * container by clicking the tvTitle1 view, and checks what the last click does. The first test
 * grants phone state, fine location and usage-stats access before the screen is built, so the last
 * click marks the tutorial done in AppSharedPreferences, finishes the screen and starts
 * TransLaunchFullAdsActivity. The second test grants nothing before the last click. It catches the
 * permission request that click raises, recreates the activity and delivers the result to the new
 * instance.
 */
package app.pnd.fourg.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.os.Process;
import android.widget.TextView;

import app.pnd.fourg.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import app.pnd.fourg.fragment.BlockerTutorial;
import app.pnd.fourg.fragment.DataTutorial;
import app.pnd.fourg.fragment.WifiTutorial;
import app.pnd.fourg.utils.AppSharedPreferences;

/** Job 3: the three-step tutorial; Proceed with every grant marks it completed. */
@RunWith(RobolectricTestRunner.class)
public class TutorialActivityTest {

    @Test
    public void threeStepsThenProceedMarksTheTutorialCompleted() {
        Application app = RuntimeEnvironment.getApplication();
        // Both runtime permissions are granted before the activity is built, so they are already
        // in place when the last step is reached.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION);
        // Usage access is an app-op, not a runtime permission, so it is allowed through the
        // AppOpsManager shadow for this app's uid and package.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // setup() takes the activity through create, start and resume and makes its views visible,
        // so the first fragment is already in the container.
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        TextView next = tutorial.findViewById(R.id.tvTitle1);
        assertTrue(tutorial.getSupportFragmentManager().findFragmentById(R.id.flTutorial) instanceof WifiTutorial);
        // The permission tutorial's two-bar indicator is not this screen's.
        assertFalse(tutorial.findViewById(R.id.iv_first_horizontal).isShown());

        next.performClick();
        // Idling the main looper runs the fragment change queued by the click before the container
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(tutorial.getSupportFragmentManager().findFragmentById(R.id.flTutorial) instanceof BlockerTutorial);

        next.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(tutorial.getSupportFragmentManager().findFragmentById(R.id.flTutorial) instanceof DataTutorial);
        // On the last step the same view's text reads as the proceed string.
        assertEquals(app.getString(R.string.proceed), next.getText().toString());
        // The flag is still unset before the final click.
        assertFalse(new AppSharedPreferences(app).isNavigationDashboard());

        // No looper idle follows this click, so the flag, the finish and the next start must all
        // happen within the click itself.
        next.performClick();
        assertTrue(new AppSharedPreferences(app).isNavigationDashboard());
        assertTrue(tutorial.isFinishing());
        // The next screen is the launch ad screen, not the dashboard directly.
        assertEquals(app.pnd.fourg.engine.TransLaunchFullAdsActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** The screen is recreated (rotated) while the permission prompt is open; then the user allows. */
    @Test
    public void permissionsAllowedAfterTheScreenWasRecreatedAreTaken() {
        // The controller is kept so the activity can be recreated later; this test grants neither
        // permissions nor usage access.
        ActivityController<TutorialActivity> controller = Robolectric.buildActivity(TutorialActivity.class).setup();
        TextView next = controller.get().findViewById(R.id.tvTitle1);
        next.performClick();
        next.performClick();
        // The first two clicks come before a single idle, which brings the screen to its last step
        // before the third click.
        shadowOf(Looper.getMainLooper()).idle();
        next.performClick();
        // Without the grants, the third click raises a permission request, read back from the
        // activity's shadow.
        ShadowActivity.PermissionsRequest asked = shadowOf(controller.get()).getLastRequestedPermission();
        // The result below is sent with this same request code.
        assertEquals(101, asked.requestCode);

        // recreate() destroys the activity and builds a new instance, as a rotation would;
        // controller.get() now returns the new one.
        controller.recreate();
        // The grant is applied to the application, so the recreated activity's checks see it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        // A fresh int array is all zeros, and PERMISSION_GRANTED is 0, so every entry reads as
        // granted.
        controller.get().onRequestPermissionsResult(101, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        // The new instance handles the result and stays open.
        assertFalse(controller.get().isFinishing());
    }
}
