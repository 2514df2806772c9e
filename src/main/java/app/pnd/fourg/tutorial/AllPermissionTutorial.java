/*
 * Shows the last tutorial page, whose one button either closes the host screen or opens the
 * permission screen. Which one depends on a granted flag set from outside through
 * setAllPermissionsGranted.
 */
package app.pnd.fourg.tutorial;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.pnd.fourg.R;

import org.jetbrains.annotations.NotNull;

public class AllPermissionTutorial extends Fragment {

    /**
     * Read twice: once in onViewCreated to choose the button label, and again at click time to
     * choose the action. A change made after the view exists therefore alters the action but not
     * the label.
     */
    private boolean allPermissionsGranted = false;

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tutorial_permission, container, false);
    }

    @Override
    public void onViewCreated(@NonNull @NotNull View view, @Nullable @org.jetbrains.annotations.Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView tv_Done = view.findViewById(R.id.tv_Done);

        if (getContext() != null) {
            if (allPermissionsGranted) {
                tv_Done.setText(getContext().getResources().getString(R.string.txt_continue));
            } else {
                tv_Done.setText(getContext().getResources().getString(R.string.txt_go));
            }

            // Casts the host to TutorialActivity, so this fragment must only be hosted there. The
            // null check skips the click if the fragment is already detached.
            tv_Done.setOnClickListener(view1 -> {
                if (getActivity() != null) {
                    if (allPermissionsGranted) {
                        ((TutorialActivity)getActivity()).finish();
                    } else {
                        ((TutorialActivity)getActivity()).openPermissionScreen();
                    }
                }
            });
        }
    }

    public void setAllPermissionsGranted(boolean allGranted) {
        allPermissionsGranted = allGranted;
    }
}
