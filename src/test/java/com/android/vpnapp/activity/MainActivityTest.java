/*
 * Runs MainActivity against a local server-list service started fresh for each test, covering
 * connect, disconnect, server choice and failure paths. setUp clears the cached API client and the
 * static serverList, because both outlive one activity and would otherwise carry the previous
 * test's URL or entries. Fetches finish on other threads, so the tests poll with waitFor and then
 * move the main looper's clock with idleFor. Views are found by their short ids and compared with
 * the texts they show.
 */
package com.android.vpnapp.activity;

import static com.android.vpnapp.VpnTestSupport.grantConsent;
import static com.android.vpnapp.VpnTestSupport.idleFor;
import static app.pnd.fourg.TestDevice.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.vpnapp.VpnTestSupport;
import com.android.vpnapp.managers.SessionManager;
import com.android.vpnapp.managers.UsageManager;
import com.android.vpnapp.models.Server;
import com.apps.vpn.R;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import stubservers.VpnListServer;

/** Job 19: the VPN screen against the local server-list service (its texts are hidden names). */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * One test swaps this for its own server, and tearDown stops whichever server is current at
     * the end.
     */
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        server = VpnListServer.start();
        VpnTestSupport.resetApiClient();
        VpnTestSupport.picasso();
        // serverList is static. Emptying it here lets the count checks see only this test's
        // fetches.
        MainActivity.serverList.clear();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Blocks until U has non-empty text, which the tests take as the list answer having been
     * applied. Passing null builds the activity with no extras.
     */
    private static MainActivity open(Intent intent) throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        waitFor(() -> !text(activity, R.id.U).isEmpty());
        return activity;
    }

    @Test
    public void connectsToTheDefaultServerCountsOnceAndDisconnects() throws Exception {
        MainActivity activity = open(null);
        assertEquals("United States", text(activity, R.id.U));

        activity.findViewById(R.id.Z).performClick();
        // grantConsent reads the next started-for-result intent, so it must come after the click
        // that asks for consent.
        grantConsent(activity);
        // peek leaves the intent recorded, so the get below can still read and consume it.
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        assertEquals(new ComponentName(activity, ConnectingActivity.class),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent());
        // Moves looper time by 3000 ms so the connecting flow completes before the status texts
        // are read.
        idleFor(3000);
        assertEquals("a2", text(activity, R.id.p0));
        assertEquals("P1", text(activity, R.id.Z));
        // The timer counts wall-clock time.
        Thread.sleep(1100);
        // The sleep lets a real second pass and the idle runs the pending ticks. The pattern
        // accepts 1 to 9 seconds, because the exact count depends on scheduling.
        idleFor(600);
        assertTrue(text(activity, R.id.t), text(activity, R.id.t).matches("00:00:0[1-9]"));
        assertEquals("0 B", text(activity, R.id.W));
        // One connection after several ticks shows the count is not raised on each tick.
        assertEquals(1, new UsageManager(activity).getLong("totalConnections"));

        activity.findViewById(R.id.Z).performClick();
        // The second tap on Z opens a bottom sheet rather than disconnecting at once. Its n view
        // is what ends the tunnel.
        BottomSheetDialog sheet = (BottomSheetDialog) ShadowDialog.getLatestDialog();
        sheet.findViewById(R.id.n).performClick();
        idleFor(100);
        assertEquals("L1", text(activity, R.id.Z));
        assertEquals("f0", text(activity, R.id.p0));
        // The timer stops with the tunnel.
        String stopped = text(activity, R.id.t);
        Thread.sleep(1100);
        idleFor(600);
        // The displayed time stays equal to the value read before the real second passed.
        assertEquals(stopped, text(activity, R.id.t));
    }

    @Test
    public void screenResumedAgainCountsAConnectionOnce() throws Exception {
        // Two extra pause/resume cycles before connecting must still leave totalConnections at 1,
        // so resuming must not register the connection handling twice.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        waitFor(() -> !text(activity, R.id.U).isEmpty());
        controller.pause().resume().pause().resume();

        activity.findViewById(R.id.Z).performClick();
        grantConsent(activity);
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        idleFor(3000);
        assertEquals("a2", text(activity, R.id.p0));
        assertEquals(1, new UsageManager(activity).getLong("totalConnections"));
    }

    @Test
    public void emptyServerListShowsNoServerAndConnectStartsNoDownload() throws Exception {
        // Replaces the shared server with one on a free loopback port (port 0) that answers with
        // an empty countries list. The system property points the client at it, and setUp reset
        // the client so it reads the property on this fetch.
        server.stop(0);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/response", exchange -> {
            byte[] body = "{\"countries\": [], \"msz\": \"success\"}".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.setProperty("fourg.vpnserver.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits until a dialog has been created and is no longer showing, which the test takes as
        // the list load having ended.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("", text(activity, R.id.U));

        // Consent was given before: the tap goes straight to the download.
        ShadowVpnService.setPrepareResult(null);
        activity.findViewById(R.id.Z).performClick();
        idleFor(2000);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void malformedConfigUrlShowsErrorAndDoesNotConnect() throws Exception {
        // The saved server's config URL cannot be parsed, and the screen opens on this saved
        // choice rather than the list's first entry.
        new SessionManager(RuntimeEnvironment.getApplication())
                .setSelectedServer(new Server("Nowhere", null, "no url", "vpnuser", "vpnpass"));
        MainActivity activity = open(null);
        activity.findViewById(R.id.Z).performClick();
        grantConsent(activity);
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Error", ShadowToast.getTextOfLatestToast());
        idleFor(2000);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void pickedServerIsSavedAndTheScreenReopensOnIt() throws Exception {
        MainActivity activity = open(null);
        activity.findViewById(R.id.F).performClick();
        SelectServersActivity picker = Robolectric.buildActivity(SelectServersActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        ((RecyclerView) picker.findViewById(R.id.serverRecycler)).getChildAt(2).performClick();
        assertEquals("Japan", new SessionManager(activity).getSelectedServer().getCountry());
        assertTrue(picker.isFinishing());

        Intent reopen = shadowOf(picker).getNextStartedActivity();
        MainActivity reopened = open(reopen);
        assertEquals("Japan", text(reopened, R.id.U));
        // The reopened screen fetched the list again: the picker still lists each server once.
        waitFor(() -> MainActivity.serverList.size() >= 3);
        idleFor(100);
        assertEquals(3, MainActivity.serverList.size());
    }

    @Test
    public void configDownloadFailureShowsErrorAndDoesNotConnect() throws Exception {
        MainActivity activity = open(null);
        // The server is stopped only after the list has loaded, so only the config download fails.
        // The connection count stays at 0.
        server.stop(0);
        activity.findViewById(R.id.Z).performClick();
        grantConsent(activity);
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Error", ShadowToast.getTextOfLatestToast());
        idleFor(2000);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(0, new UsageManager(activity).getLong("totalConnections"));
    }
}
