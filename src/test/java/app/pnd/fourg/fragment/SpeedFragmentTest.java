/*
 * Runs the speed tab's measurement against a local HTTP server inside a bare FragmentActivity and
 * checks what reaches the screen. host() attaches the fragment and swaps its private handler for a
 * wrapper that copies each result's rate into reportedKbps and then hands the message to the
 * original handler, so host() must run before any start. startAndRunUntilIdle() clicks Start and
 * pumps the main looper until the private running flag drops or 30 s pass. The tests cover two
 * runs in a row, a server that is down, and a slowed file on Wi-Fi.
 */
package app.pnd.fourg.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.pnd.fourg.R;
import app.pnd.fourg.TestDevice;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubservers.SpeedFileServer;

/** Job 13: the Speed tab's test from its Start button, against the local file server. */
@RunWith(RobolectricTestRunner.class)
public class SpeedFragmentTest {

    /**
     * One fragment per test instance; host() adds it and its view is read through requireView().
     */
    private final SpeedFragment fragment = new SpeedFragment();
    /** The rate each phase reported to the screen, in kbit/s (the network is not Wi-Fi here). */
    private final List<Double> reportedKbps = new ArrayList<>();

    private void host() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // Notes each phase's result on its way to the fragment's handler.
        Field field = SpeedFragment.class.getDeclaredField("handler");
        field.setAccessible(true);
        Handler handler = (Handler) field.get(fragment);
        // The wrapper overrides sendMessageAtTime, through which Handler's send methods route, so
        // both immediate and delayed results are seen.
        field.set(fragment, new Handler(Looper.getMainLooper()) {
            @Override
            public boolean sendMessageAtTime(Message message, long uptimeMillis) {
                // Only messages 1 and 2 carry a result object, whose private getSpeedKbps is read;
                // other messages pass through untouched.
                if (message.what == 1 || message.what == 2) {
                    try {
                        Method kbps = message.obj.getClass().getDeclaredMethod("getSpeedKbps");
                        kbps.setAccessible(true);
                        reportedKbps.add((Double) kbps.invoke(message.obj));
                    } catch (ReflectiveOperationException e) {
                        throw new AssertionError(e);
                    }
                }
                // Retargeting makes the original handler dispatch the message; left alone it would
                // go to the wrapper, which handles nothing itself.
                message.setTarget(handler);
                return handler.sendMessageAtTime(message, uptimeMillis);
            }
        });
    }

    /**
     * Reads the private running flag; a missing field turns into an AssertionError so the test
     * fails plainly.
     */
    private boolean running() {
        try {
            Field field = SpeedFragment.class.getDeclaredField("running");
            field.setAccessible(true);
            return field.getBoolean(fragment);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private void startAndRunUntilIdle() throws InterruptedException {
        fragment.requireView().findViewById(R.id.btnStart).performClick();
        // The flag must be set by the click itself, before any looper work.
        assertTrue(running());
        // Each pass advances the looper clock 50 ms and sleeps 20 ms of real time so worker
        // threads can post; the 30 s wall-clock limit ends a run that never stops.
        long end = System.currentTimeMillis() + 30000;
        while (running() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    /**
     * Parses a value view's text as a plain number, so any unit in the text would fail the test.
     */
    private double shown(int id) {
        return Double.parseDouble(((TextView) fragment.requireView().findViewById(id)).getText().toString());
    }

    @Test
    public void bothPhasesShowTheirRateInMbpsAndStartWorksAgainAfterTheReset() throws Exception {
        HttpServer server = SpeedFileServer.start();
        host();
        for (int run = 1; run <= 2; run++) {
            startAndRunUntilIdle();
            assertFalse(running());
            // Each run reports twice, so after run 2 the list holds four rates.
            assertEquals(2 * run, reportedKbps.size());
            // The screen shows Mbit/s, the reported kbit/s divided by 1024: 2048 reported shows as
            // 2.0, within a tolerance just over half of 0.01.
            assertEquals(reportedKbps.get(2 * run - 2) / 1024, shown(R.id.tvDownloadValue), 0.0051);
            assertEquals(reportedKbps.get(2 * run - 1) / 1024, shown(R.id.tvUploadValue), 0.0051);
        }
        server.stop(0);
    }

    @Test
    public void serverDownShowsTheNetworkErrorAndEndsTheRun() throws Exception {
        // A server started and stopped at once answers nothing, so the run must end with the
        // network toast and report no rate.
        SpeedFileServer.start().stop(0);
        host();
        startAndRunUntilIdle();
        assertEquals(fragment.getString(R.string.sorry_network_not_connected_yet), ShadowToast.getTextOfLatestToast());
        assertFalse(running());
        assertTrue(reportedKbps.isEmpty());
    }

    @Test
    public void onWifiBothPhasesShowTheMeasuredRate() throws Exception {
        // A slow file: 8 chunks of 32 KiB a quarter second apart, 2 Mbit in 1.75 s or more.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Declares 8 << 15 = 262144 bytes up front; a client closing early makes a write
            // throw, which the catch swallows.
            exchange.sendResponseHeaders(200, 8 << 15);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < 8; i++) {
                    Thread.sleep(i == 0 ? 0 : 250);
                    out.write(new byte[1 << 15]);
                    out.flush();
                }
            } catch (Exception closedByClient) {
                // The ping check reads no file.
            }
            exchange.close();
        });
        // A cached pool lets the slow transfer and other requests be served at the same time.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        // Port 0 bound a free port, so the URL is built from the server's actual address.
        System.setProperty("fourg.speedtest.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/file.bin");
        TestDevice.connect("HomeNet", "192.168.1.23");
        host();
        startAndRunUntilIdle();
        assertEquals(2, reportedKbps.size());
        // 262144 bytes is 2 Mbit taking at least 1.75 s, so any rate above 0 and below 2 Mbit/s is
        // accepted; the exact figure depends on timing.
        assertTrue(shown(R.id.tvDownloadValue) > 0 && shown(R.id.tvDownloadValue) < 2);
        assertTrue(shown(R.id.tvUploadValue) > 0 && shown(R.id.tvUploadValue) < 2);
        server.stop(0);
    }
}
