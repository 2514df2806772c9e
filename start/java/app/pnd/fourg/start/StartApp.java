package app.pnd.fourg.start;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWifiInfo;

import stubservers.MacVendorServer;
import stubservers.SpeedFileServer;
import stubservers.VersionServer;
import stubservers.VpnListServer;

/**
 * The app's start in its host: starts the stand-in servers from stubs/, opens the launcher activity
 * under Robolectric as the launcher would, lets the main looper run, and follows each screen the
 * app opens. For every screen it prints the activity and its visible texts and saves a PNG under
 * app/target/screens. Run it with the README's start command.
 *
 * A first run shows the privacy screen; the runner then does what a new user does (ticks the box
 * and taps, taps Go in the tutorial, allows the permissions the permission screen asks for) and
 * follows the app to the dashboard. Then it opens the launcher activity again, as a returning
 * user, which reaches the dashboard by itself.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    private int step;
    private Activity current;
    private ActivityController<? extends Activity> controller;

    @Test
    public void start() throws Exception {
        MacVendorServer.start();
        SpeedFileServer.start();
        VersionServer.start();
        VpnListServer.start();
        // The host installs the app's content providers, as Android does when the app starts.
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class);
        Application app = RuntimeEnvironment.getApplication();
        joinHomeWifi(app);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launcher, 0);
        String name = found.get(0).activityInfo.name;
        Class<? extends Activity> first = Class.forName(name).asSubclass(Activity.class);
        Intent intent = new Intent(launcher).setClassName(app, name);

        System.out.println("START: first run");
        open(first, intent);
        follow(app);
        System.out.println("START: the user ticks the privacy box and taps");
        ((CheckBox) current.findViewById(id(app, "cbPrivacy"))).setChecked(true);
        current.findViewById(id(app, "rlSplashLayout")).performClick();
        follow(app);
        System.out.println("START: the user taps Go");
        current.findViewById(id(app, "tv_Done")).performClick();
        follow(app);
        System.out.println("START: the user allows location, phone state, usage access and the overlay, and comes back");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE);
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        ShadowSettings.setCanDrawOverlays(true);
        controller.pause().resume();
        follow(app);

        System.out.println("START: returning user");
        open(first, intent);
        follow(app);
    }

    /** The host device is on a Wi-Fi network, 192.168.1.23/24 behind 192.168.1.1. */
    private static void joinHomeWifi(Application app) {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("HomeWifi");
        shadowOf(info).setBSSID("02:11:22:33:44:55");
        shadowOf(info).setLinkSpeed(72);
        shadowOf(wifi).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x1701A8C0;
        dhcp.gateway = 0x0101A8C0;
        dhcp.netmask = 0x00FFFFFF;
        dhcp.dns1 = 0x0101A8C0;
        dhcp.dns2 = 0x08080808;
        shadowOf(wifi).setDhcpInfo(dhcp);
    }

    private static int id(Context context, String name) {
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }

    private void open(Class<? extends Activity> cls, Intent intent) {
        controller = Robolectric.buildActivity(cls, intent).setup();
        current = controller.get();
    }

    /**
     * Lets the main looper run for 10 s of app time after the last screen opened, opening each
     * screen the app starts, and shows each screen as it stands when it leads on, or at the end.
     */
    private void follow(Application app) throws Exception {
        for (int tick = 0; tick < 20; tick++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                show(current, step++);
                open(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
                tick = 0;
            }
        }
        show(current, step++);
    }

    private static void show(Activity activity, int step) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        System.out.println("START: screen " + step + ": " + activity.getClass().getName()
                + (activity.isFinishing() ? " (finishing)" : ""));
        System.out.println("START:   texts " + texts);
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        File png = new File(dir, String.format("%02d-%s.png", step, activity.getClass().getSimpleName()));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("START:   picture " + png.getAbsolutePath());
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }
}
