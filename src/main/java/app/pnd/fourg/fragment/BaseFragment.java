/*
 * Base fragment offering a one-time welcome dialog, remembered in AppSharedPreferences, and a
 * shortcut that shows a full-screen ad through AHandler.
 */
package app.pnd.fourg.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import androidx.fragment.app.Fragment;

import app.pnd.fourg.R;
import app.pnd.fourg.utils.AppSharedPreferences;

import engine.app.adshandler.AHandler;

public abstract class BaseFragment extends Fragment {

    /**
     * Setting the new-app-alert flag to true makes later showWelcomeDialog calls skip the dialog.
     */
    private static void markDialogShown(AppSharedPreferences appSharedPreferences, DialogInterface dialog, int which) {
        dialog.dismiss();
        appSharedPreferences.setNewAppAlert(true);
    }

    public void showWelcomeDialog(Activity activity) {
        AppSharedPreferences appSharedPreferences = new AppSharedPreferences(activity);
        if (!appSharedPreferences.isNewAppAlert()) {
            AlertDialog.Builder alert = new AlertDialog.Builder(activity);
            alert.setMessage(activity.getResources().getString(R.string.welcome_message));
            // Not cancelable and not dismissed by outside touches, so only the button closes it
            // and sets the flag.
            alert.setCancelable(false);
            alert.setPositiveButton("Ok, I understand", (dialog, which) -> markDialogShown(appSharedPreferences, dialog, which));
            AlertDialog alertDialog = alert.create();
            // Showing is skipped for a finishing activity, and any exception from showing is
            // printed rather than thrown.
            try {
                alertDialog.setCanceledOnTouchOutside(false);
                if (!activity.isFinishing())
                    alertDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void showAds() {
        AHandler.getInstance().showFullAds(getActivity(), false);
    }
}
