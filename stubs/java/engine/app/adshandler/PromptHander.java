package engine.app.adshandler;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * Stand-in for the engine's rate prompt (stubs/, see the README): a plain dialog whose Rate
 * button opens the app's page in the store.
 */
public class PromptHander {

    public void showRateDialog(boolean value, Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle("Rate app")
                .setMessage("Do you like this app? Rate it in the store.")
                .setPositiveButton("Rate", (dialog, which) -> AHandler.openStorePage(activity))
                .setNegativeButton("Later", null)
                .show();
    }
}
