/*
 * Supplies the five pages of a FragmentStatePagerAdapter from fragments built once in the
 * constructor and returned again on each getItem call. Page 1 is the VPN screen unless
 * shouldShowVpnTab returns true, in which case a blank Fragment takes its place.
 */
package app.pnd.fourg.adapter;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import app.pnd.fourg.fragment.AppUseFragment;
import app.pnd.fourg.fragment.BlockerFragment;
import app.pnd.fourg.fragment.SpeedFragment;
import app.pnd.fourg.fragment.WifiFragment;

import com.android.vpnapp.fragments.VpnMainFragment;

import engine.app.server.v2.Slave;

public class ViewPagerAdapter extends FragmentStatePagerAdapter {
    private BlockerFragment blockerFragment;
    private AppUseFragment appUseFragment;
    private SpeedFragment speedFragment;
    private WifiFragment wifiFragment;
    private VpnMainFragment vpnMainFragment;
    private Fragment emptyFragment;
    private Context context;

    public ViewPagerAdapter(Context context, FragmentManager fm, int behavior) {
        super(fm, behavior);
        this.context = context;
        wifiFragment = new WifiFragment();
        speedFragment = new SpeedFragment();
        blockerFragment = new BlockerFragment();
        appUseFragment = new AppUseFragment();
        vpnMainFragment = new VpnMainFragment();
        emptyFragment = new Fragment();
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        if (position == 0) {
            return wifiFragment;
        } else if (position == 1) {
            if(shouldShowVpnTab(context)){
                return emptyFragment;
            } else {
                return vpnMainFragment;
            }
        } else if (position == 2) {
            return speedFragment;
        } else if (position == 3) {
            return blockerFragment;
        } else {
            // Reached only for position 4, since getCount caps positions at 4, though any larger
            // index would also get appUseFragment.
            return appUseFragment;
        }
    }

    public boolean shouldShowVpnTab(Context context){
        // Returns true only when HIDE_VPN equals 1 and isVpnAllowed is false, so for example
        // HIDE_VPN 0 keeps the VPN page. The result is read again on each getItem call for page 1.
        if(Slave.HIDE_VPN.length()>0 && Slave.HIDE_VPN.equalsIgnoreCase("1") && !Slave.isVpnAllowed(context)){
            return true;
        } else {
            return false;
        }
    }

    @Override
    public int getCount() {
        // A fixed page count, so adding a page also means extending the chain in getItem.
        return 5;
    }
}
