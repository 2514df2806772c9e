/*
 * Drives the tutorial from its Go tap to the permission screen, then walks that screen through a
 * denied and a granted location result, and ends with usage access and the overlay granted before
 * a resume. One test holds every step in order. Each later step relies on the screen and
 * controller built earlier, and on the activities recorded by the application's shadow. Permission
 * answers are delivered by calling onRequestPermissionsResult directly, so the test decides each
 * answer itself.
 */
package app.pnd.fourg.tutorial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Process;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import app.pnd.fourg.R;
import app.pnd.fourg.engine.TransLaunchFullAdsActivity;

/** Job 2: the tutorial's Go leads to the permission rows, which ask, show Allowed, and move on. */
@RunWith(RobolectricTestRunner.class)
public class AskPermissionTutorialTest {

    @Test
    public void goOpensThePermissionScreenWhoseRowsAskShowAllowedAndProceed() {
        Application app = RuntimeEnvironment.getApplication();
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        // Runs the work posted during setup, so the views reach their final visibility before the
        // isShown checks.
        shadowOf(Looper.getMainLooper()).idle();
        // The three-step tutorial's Skip and Next are not this screen's.
        assertFalse(tutorial.findViewById(R.id.tvSkip).isShown());
        assertFalse(tutorial.findViewById(R.id.tvTitle1).isShown());
        // The tutorial starts the next screen itself, so its intent is read back from the
        // application's shadow rather than from a return value.
        tutorial.findViewById(R.id.tv_Done).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(AskPermissionTutorial.class.getName(), next.getComponent().getClassName());
        // After starting the permission screen the tutorial finishes, so it is not left behind
        // that screen.
        assertTrue(tutorial.isFinishing());

        // The controller is kept, not just the activity, because the last step pauses and resumes
        // this same screen.
        ActivityController<AskPermissionTutorial> controller = Robolectric.buildActivity(AskPermissionTutorial.class, next).setup();
        AskPermissionTutorial screen = controller.get();
        // The layout of the dialog that Continue shows while a grant is missing inflates here.
        LayoutInflater.from(screen).inflate(R.layout.layout_ask_permission_dialog, null);
        Button location = screen.findViewById(R.id.btLocation);
        // Before any grant, the location row shows txt_check and tv_continue stays GONE.
        assertEquals(app.getString(R.string.txt_check), location.getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.tv_continue).getVisibility());

        screen.findViewById(R.id.layoutLocation).performClick();
        // The row click must record a request whose first permission is fine location. Only index
        // 0 is checked.
        assertTrue(shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]
                .equals(Manifest.permission.ACCESS_FINE_LOCATION));
        // Denied: the dialog with Grant and Deny in the app's colour, not white on white.
        screen.onRequestPermissionsResult(87, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        // getLatestDialog returns the most recently created dialog, which is the one raised by the
        // denied result just above.
        AlertDialog denied = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.denie_msg_disable_permission), ((TextView) denied.findViewById(android.R.id.message)).getText().toString());
        assertEquals(app.getColor(R.color.colorPrimary), denied.getButton(AlertDialog.BUTTON_POSITIVE).getCurrentTextColor());
        // Deny dismisses the dialog. Idling lets the dismissal run before isShowing is checked.
        denied.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(denied.isShowing());
        // Both permissions are granted on the shadow before the granted result arrives. After that
        // result, the location and usage buttons both read Allowed and continue becomes VISIBLE.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE);
        screen.onRequestPermissionsResult(87, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("Allowed", location.getText().toString());
        assertEquals("Allowed", ((Button) screen.findViewById(R.id.btnUsage)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tv_continue).getVisibility());

        // Data access (usage access) and the overlay granted in settings: the next resume moves on.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        ShadowSettings.setCanDrawOverlays(true);
        // Drops earlier recorded starts, so the next read returns only what this resume launches.
        shadowOf(app).clearNextStartedActivities();
        // Pause then resume is how the screen learns of grants made outside it. With every grant
        // in place, it moves on without a tap.
        controller.pause().resume();
        Intent launched = shadowOf(app).getNextStartedActivity();
        assertEquals(TransLaunchFullAdsActivity.class.getName(), launched.getComponent().getClassName());
        // The launched screen is told which ads flow to run through the full_ads_type extra.
        assertEquals("Launch", launched.getStringExtra("full_ads_type"));
    }
}
