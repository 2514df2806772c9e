package app.pnd.fourg.netblocker;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.util.Log;

import app.pnd.fourg.R;
import app.pnd.fourg.utils.AppSharedPreferences;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * The blocker: while on, it holds a VPN interface into which only the blocked apps are routed,
 * and drops every packet that arrives there. Each start or reload builds it again from the rules.
 */
public class ServiceSinkhole extends VpnService {
    private static final String TAG = "NetGuard.Service";
    private static final String EXTRA_COMMAND = "Command";
    private static final String EXTRA_REASON = "Reason";

    private ParcelFileDescriptor vpn = null;
    private Thread sinkThread = null;

    public static void start(String reason, Context context) {
        context.startService(command(context, "start", reason));
    }

    /**
     * Builds the interface again from the rules, only while the blocker is enabled.
     */
    public static void reload(String reason, Context context, boolean interactive) {
        Log.i(TAG, "Reload reason=" + reason + " interactive=" + interactive);
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("enabled", false))
            context.startService(command(context, "reload", reason));
    }

    /**
     * With vpnonly the interface is closed and the service kept; otherwise the service stops.
     */
    public static void stop(String reason, Context context, boolean vpnonly) {
        if (vpnonly)
            context.startService(command(context, "stop", reason));
        else {
            Log.i(TAG, "Stop reason=" + reason);
            context.stopService(new Intent(context, ServiceSinkhole.class));
        }
    }

    private static Intent command(Context context, String command, String reason) {
        Intent intent = new Intent(context, ServiceSinkhole.class);
        intent.putExtra(EXTRA_COMMAND, command);
        intent.putExtra(EXTRA_REASON, reason);
        return intent;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is the system restarting the service it had killed
        String command = (intent == null ? "start" : intent.getStringExtra(EXTRA_COMMAND));
        Log.i(TAG, "Command " + command + " reason=" + (intent == null ? null : intent.getStringExtra(EXTRA_REASON)));
        if ("stop".equals(command))
            closeVpn();
        else
            rebuild();
        return START_STICKY;
    }

    private void rebuild() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        boolean wifi = (ni != null && ni.getType() == ConnectivityManager.TYPE_WIFI);

        // With no allowed application every app would be routed in, so nothing blocked means no
        // interface. establish() returns null when the VPN is not prepared (consent gone).
        ParcelFileDescriptor next = null;
        int blocked = 0;
        try {
            Builder builder = new Builder();
            builder.setSession(getString(R.string.app_name));
            builder.addAddress(InetAddress.getByName("10.1.10.1"), 32);
            builder.addAddress(InetAddress.getByName("fd00:1:fd00:1:fd00:1:fd00:1"), 128);
            builder.addRoute(InetAddress.getByName("0.0.0.0"), 0);
            builder.addRoute(InetAddress.getByName("::"), 0);
            for (Rule rule : Rule.getRules(true, this))
                if (rule.apply && (wifi ? rule.wifi_blocked : rule.other_blocked))
                    try {
                        builder.addAllowedApplication(rule.packageName);
                        blocked++;
                    } catch (PackageManager.NameNotFoundException ex) {
                        Log.w(TAG, ex.toString());
                    }
            if (blocked > 0)
                next = builder.establish();
        } catch (Throwable ex) {
            Log.e(TAG, ex + "\n" + Log.getStackTraceString(ex));
        }
        Log.i(TAG, "Blocked apps=" + blocked + " wifi=" + wifi + " interface=" + next);

        closeVpn();
        if (next != null) {
            final ParcelFileDescriptor sink = next;
            vpn = next;
            sinkThread = new Thread(() -> sink(sink), "sinkhole");
            sinkThread.start();
        }
    }

    /**
     * Reads and drops the packets. The interface is non-blocking, so a read of 0 means none yet;
     * closeVpn ends the loop by interrupting the thread.
     */
    private static void sink(ParcelFileDescriptor pfd) {
        FileChannel in = new FileInputStream(pfd.getFileDescriptor()).getChannel();
        ByteBuffer packet = ByteBuffer.allocate(32767);
        try {
            while (true) {
                packet.clear();
                int length = in.read(packet);
                if (length < 0)
                    break;
                if (length == 0)
                    Thread.sleep(100);
            }
        } catch (InterruptedException | IOException ex) {
            Log.i(TAG, "Sink ended: " + ex);
        }
    }

    private void closeVpn() {
        if (sinkThread != null) {
            sinkThread.interrupt();
            sinkThread = null;
        }
        if (vpn != null) {
            try {
                vpn.close();
            } catch (IOException ex) {
                Log.w(TAG, ex.toString());
            }
            vpn = null;
        }
    }

    /**
     * Another VPN took over or the user withdrew the consent: the blocker is off.
     */
    @Override
    public void onRevoke() {
        Log.i(TAG, "Revoked");
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("enabled", false).apply();
        new AppSharedPreferences(this).setServiceSwitch(false);
        closeVpn();
        super.onRevoke();
    }

    @Override
    public void onDestroy() {
        closeVpn();
        super.onDestroy();
    }
}
