/*
 * Checks the Wi-Fi link screen against the state TestDevice sets: a connected network whose values
 * must all reach the screen, and no active network, which must swap in the not-connected view.
 */
package app.pnd.fourg.activities;

import static org.junit.Assert.*;
import static app.pnd.fourg.TestDevice.text;

import android.view.*;

import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

import app.pnd.fourg.R;
import app.pnd.fourg.TestDevice;
import app.pnd.fourg.utils.AppUtils;

/** Job 11: link info of the current Wi-Fi connection. */
@RunWith(RobolectricTestRunner.class)
public class IpInfoActivityTest {

    @Test
    public void linkInfoFromTheConnectionAndDhcpValues() throws Exception {
        TestDevice.connect("HomeNet", "192.168.1.23");
        IpInfoActivity activity = Robolectric.buildActivity(IpInfoActivity.class).setup().get();
        assertEquals(View.GONE, activity.findViewById(R.id.tv).getVisibility());
        // 72 Mbps is the link speed connect sets, and the gateway ends in .1 because connect
        // derives it from the address's /24; the MAC is whatever AppUtils reports, so the test
        // does not fix that value.
        assertEquals(Arrays.asList("HomeNet", "72 Mbps", "192.168.1.23", "192.168.1.1", "8.8.8.8", "8.8.4.4", AppUtils.getWlanMacAddress()),
                Arrays.asList(text(activity, R.id.tvSsid), text(activity, R.id.tvLinkSpeed), text(activity, R.id.tvIpAddress),
                        text(activity, R.id.tvGateway), text(activity, R.id.tvDns1), text(activity, R.id.tvDns2),
                        text(activity, R.id.tvMacAddress)));
    }

    /** Wi-Fi on but not connected: the system names no network, so the not-connected view shows. */
    @Test
    public void noNetworkNameShowsTheNotConnectedView() {
        // A type of -1 sets no active network at all; the Wi-Fi connection info is left unset.
        TestDevice.network(-1);
        IpInfoActivity activity = Robolectric.buildActivity(IpInfoActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layoutWifiInfo).getVisibility());
    }
}
