package de.blinkt.openvpn.core;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.util.Locale;

/**
 * Stand-in for the VPN tunnel engine's status reporter (stubs/, see the README). It holds the
 * stand-in's one session and reports it as the app listens: LocalBroadcastManager broadcasts with
 * action "connectionState", extra "state" (WAIT, AUTH, CONNECTED, AUTH_FAILED, DISCONNECTED) and,
 * once a second while connected, "duration" (HH:mm:ss since connect), "byteIn" and "byteOut"
 * ("<arrow><total>-<rate>/s"; no tunnel carries traffic, so both stay at 0 B). Every report is
 * posted to the main looper, never sent inside the caller's call.
 */
public class VpnStatus {

    private static final long STEP_MS = 300;
    private static final long TICK_MS = 1000;

    private static Handler handler;
    private static Context appContext;
    private static boolean active;
    private static long connectedAt;
    private static File directory;

    /** Keeps the directory the app gives (its cache directory). */
    public static void k(File dir) {
        directory = dir;
    }

    /** Starts a session: WAIT, AUTH and CONNECTED follow, then the ticks. */
    public static void begin(Context context) {
        stopReports();
        appContext = context.getApplicationContext();
        active = true;
        handler.postDelayed(() -> sendState("WAIT"), STEP_MS);
        handler.postDelayed(() -> sendState("AUTH"), 2 * STEP_MS);
        handler.postDelayed(() -> {
            sendState("CONNECTED");
            connectedAt = SystemClock.elapsedRealtime();
            handler.postDelayed(VpnStatus::tick, TICK_MS);
        }, 3 * STEP_MS);
    }

    /** Refuses a config that names no server: AUTH_FAILED follows and no session runs. */
    public static void refuse(Context context) {
        stopReports();
        appContext = context.getApplicationContext();
        active = false;
        handler.postDelayed(() -> sendState("AUTH_FAILED"), STEP_MS);
    }

    /** Ends the running session, if any: the ticks stop and DISCONNECTED follows. */
    public static void end() {
        if (!active) {
            return;
        }
        active = false;
        stopReports();
        handler.post(() -> sendState("DISCONNECTED"));
    }

    /** Drops the reports still to come and takes a fresh handler on the main looper. */
    private static void stopReports() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        handler = new Handler(Looper.getMainLooper());
    }

    private static void tick() {
        long seconds = (SystemClock.elapsedRealtime() - connectedAt) / 1000;
        Intent intent = new Intent("connectionState");
        intent.putExtra("duration", String.format(Locale.US, "%02d:%02d:%02d",
                seconds / 3600, (seconds / 60) % 60, seconds % 60));
        intent.putExtra("byteIn", "\u21930 B-0 B/s");
        intent.putExtra("byteOut", "\u21910 B-0 B/s");
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
        handler.postDelayed(VpnStatus::tick, TICK_MS);
    }

    private static void sendState(String state) {
        LocalBroadcastManager.getInstance(appContext)
                .sendBroadcast(new Intent("connectionState").putExtra("state", state));
    }
}
