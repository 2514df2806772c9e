package app.pnd.fourg.netblocker;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Test shadow of VpnService.Builder: on the host the framework's builder can neither look up
 * packages nor create an interface. It records the allowed apps asked for and answers null, as
 * establish() does when the VPN is not prepared.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    /** The allowed apps of the last establish(); null when there was none. */
    public static List<String> established;

    private final List<String> allowed = new ArrayList<>();
    @RealObject
    private VpnService.Builder real;

    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName) {
        allowed.add(packageName);
        return real;
    }

    @Implementation
    protected ParcelFileDescriptor establish() {
        established = new ArrayList<>(allowed);
        return null;
    }
}
