/*
 * Tutorial page that walks the user through two grants: usage access, checked and requested
 * through Monitor, and the runtime phone-state and location permissions. onViewCreated shows each
 * tick icon only when its grant already holds, and wires the two rows to their click handlers.
 * Tapping the monitor row requests usage access and sets awaitingMonitor, so that onResume
 * re-checks access when the user comes back. Once both grants hold, the hosting TutorialActivity
 * is told to set its proceed title.
 */
package app.pnd.fourg.fragment;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.pnd.fourg.R;
import app.pnd.fourg.activities.TutorialActivity;
import app.pnd.fourg.appusages.Monitor;

public class DataTutorial extends BaseFragment {
    private ImageView monitorIcon;
    public ImageView permissionIcon;
    /**
     * Set once usage access has been requested from the monitor row. onResume acts only while it
     * is set, so returning to the page before any request changes nothing.
     */
    private boolean awaitingMonitor = false;

    /**
     * If the runtime permissions are already held, the permission icon is marked selected.
     * Otherwise the system request is raised and the icon is left as it is.
     */
    private void handlePermissionClick() {
        if (hasPermissions()) {
            permissionIcon.setSelected(true);
        } else {
            requestPermissions();
        }
    }

    /**
     * Only READ_PHONE_STATE and ACCESS_FINE_LOCATION decide the result; the coarse-location and
     * Wi-Fi-state results are only logged. It needs an attached activity, because getActivity() is
     * dereferenced.
     */
    private boolean hasPermissions() {
        int phoneStateResult = ContextCompat.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.READ_PHONE_STATE);
        int fineLocationResult = ContextCompat.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION);
        int coarseLocationResult = ContextCompat.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION);
        int wifiStateResult = ContextCompat.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.ACCESS_WIFI_STATE);
        Log.d("Card5", "TutorialActivity.onClick permission111.." + phoneStateResult + "  " + fineLocationResult + " " + coarseLocationResult + "  " + wifiStateResult);
        return phoneStateResult == PackageManager.PERMISSION_GRANTED && fineLocationResult == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (awaitingMonitor) {
            // If access was granted while the user was away, the tick is shown, but the proceed
            // title is set only when the runtime permissions also hold. The host must be
            // TutorialActivity, or the cast throws ClassCastException.
            if (Monitor.hasUsageAccess()) {
                monitorIcon.setVisibility(View.VISIBLE);
                if (hasPermissions()) {
                    ((TutorialActivity) requireActivity()).setProceedTitle();
                }
            } else {
                awaitingMonitor = true;
                monitorIcon.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        monitorIcon = view.findViewById(R.id.monitor_icon);
        permissionIcon = view.findViewById(R.id.permission_icon);
        RelativeLayout monitorLayout = view.findViewById(R.id.monitor_layout);
        RelativeLayout permissionLayout = view.findViewById(R.id.permission_layout);

        // The initial ticks mirror the grants at creation time. permissionIcon's visibility is set
        // only here; the click handler changes only its selected state.
        if (Monitor.hasUsageAccess()) {
            monitorIcon.setVisibility(View.VISIBLE);
        } else {
            monitorIcon.setVisibility(View.GONE);
        }
        if (hasPermissions()) {
            permissionIcon.setVisibility(View.VISIBLE);
        } else {
            permissionIcon.setVisibility(View.GONE);
        }


        permissionLayout.setOnClickListener(this::onPermissionLayoutClick);
        monitorLayout.setOnClickListener(this::onMonitorLayoutClick);
    }

    /**
     * When access is missing, the wait flag is set before the request is made, so that onResume
     * re-checks access on return; the tick stays hidden until then.
     */
    public void refreshMonitorState() {
        if (Monitor.hasUsageAccess()) {
            monitorIcon.setVisibility(View.VISIBLE);
            if (hasPermissions()) {
                ((TutorialActivity) requireActivity()).setProceedTitle();
            }
        } else {
            awaitingMonitor = true;
            Monitor.requestUsageAccess();
            monitorIcon.setVisibility(View.GONE);
        }
    }

    private void onPermissionLayoutClick(View view) {
        handlePermissionClick();
    }

    private void onMonitorLayoutClick(View view) {
        refreshMonitorState();
    }

    /**
     * Requests all four permissions under request code 101. Because the activity is passed to
     * ActivityCompat.requestPermissions, the result goes to the activity's callback, not to this
     * fragment.
     */
    public void requestPermissions() {
        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_WIFI_STATE}, 101);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the view to container itself.
        return inflater.inflate(R.layout.fragment_tutorial_data, container, false);

    }
}
