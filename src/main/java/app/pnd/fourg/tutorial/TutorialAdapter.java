/*
 * Gives the tutorial pager the same AllPermissionTutorial instance for every position and forwards
 * the granted flag to it.
 */
package app.pnd.fourg.tutorial;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

public class TutorialAdapter extends FragmentPagerAdapter {

    private final int count;
    /**
     * Created once in the constructor, so setAllPermissionsGranted always reaches the instance
     * that getItem returns.
     */
    private final AllPermissionTutorial permissionFragment;

    public TutorialAdapter(FragmentManager fm, int behavior) {
        super(fm, behavior);
        // The page count comes from the behavior argument rather than from a separate value.
        count = behavior;

        permissionFragment = new AllPermissionTutorial();
    }

    public void setAllPermissionsGranted(boolean allPermissions){
        permissionFragment.setAllPermissionsGranted(allPermissions);
    }

    @Override
    public int getCount() {
        return count;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return permissionFragment;
    }
}
