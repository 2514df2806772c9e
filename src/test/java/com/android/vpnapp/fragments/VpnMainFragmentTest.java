/*
 * Reaches VpnMainFragment through the app's MainActivity with a vpnpage deep link, with
 * Slave.isVpnAllowed shadowed to return true. Slave's package is listed as instrumented so that
 * the shadow applies. openTab grants location, phone state and the overlay, builds the host,
 * idles, and keeps the VpnMainFragment it finds; every view read goes through that fragment.
 * Consent, connecting and picker screens are started for result on the host, so the tests read and
 * answer them through the host's shadow. Counts come from UsageManager, both the total and a
 * per-day key.
 */
package com.android.vpnapp.fragments;

import static com.android.vpnapp.VpnTestSupport.grantConsent;
import static com.android.vpnapp.VpnTestSupport.idleFor;
import static app.pnd.fourg.TestDevice.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.view.LayoutInflater;
import android.widget.TextView;

import android.Manifest;
import android.os.AsyncTask;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.vpnapp.VpnTestSupport;
import com.android.vpnapp.activity.ConnectingActivity;
import com.android.vpnapp.activity.SelectServersActivity;
import com.android.vpnapp.managers.SessionManager;
import com.android.vpnapp.managers.UsageManager;
import com.android.vpnapp.models.Server;
import com.android.vpnapp.viewmodel.VpnServerListModel;
import com.apps.vpn.R;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.sun.net.httpserver.HttpServer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.FutureTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import stubservers.VpnListServer;

/**
 * Job 18: the VPN tab of a paid user, reached through the dashboard's vpnpage deep link, against
 * the local server-list service.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = VpnTestSupport.PaidUser.class, instrumentedPackages = "engine.app.server.v2")
public class VpnMainFragmentTest {

    private HttpServer server;
    /**
     * Kept so tests can drive the host through pause, resume, stop and destroy.
     */
    private ActivityController<app.pnd.fourg.activities.MainActivity> controller;
    private FragmentActivity host;
    /**
     * Stays null if no VpnMainFragment is found, and text then fails with a NullPointerException.
     */
    private VpnMainFragment fragment;

    @Before
    public void setUp() throws Exception {
        server = VpnListServer.start();
        VpnTestSupport.resetApiClient();
        VpnTestSupport.picasso();
        // The fragment's server list lives on its companion object and outlives each test, so it
        // is emptied here.
        VpnMainFragment.Companion.getServerList().clear();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void openTab() {
        // Granted before the host is built, so these grants are already in place when the host
        // starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE);
        ShadowSettings.setCanDrawOverlays(true);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), app.pnd.fourg.activities.MainActivity.class)
                .putExtra("click_type", "deeplink").putExtra("click_value", "vpnpage");
        controller = Robolectric.buildActivity(app.pnd.fourg.activities.MainActivity.class, intent).setup();
        host = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        // If several pages match, the last one wins. A second openTab replaces the reference with
        // the new host's fragment.
        for (Fragment page : host.getSupportFragmentManager().getFragments()) {
            if (page instanceof VpnMainFragment) fragment = (VpnMainFragment) page;
        }
    }

    private String text(int id) {
        return ((TextView) fragment.requireView().findViewById(id)).getText().toString();
    }

    private void openTabWithList() throws InterruptedException {
        openTab();
        // The selected server's name appearing is taken as the list answer having been applied.
        waitFor(() -> !text(R.id.serverNameText).isEmpty());
    }

    private long count(String key) {
        return new UsageManager(host).getLong(key);
    }

    @Test
    public void connectsToTheDefaultServerCountsOnceAndDisconnects() throws Exception {
        openTabWithList();
        assertEquals("United States", text(R.id.serverNameText));
        assertEquals("United States", new SessionManager(host).getSelectedServer().getCountry());

        fragment.requireView().findViewById(R.id.statusText).performClick();
        // The action text changes on the tap itself, before consent is answered.
        assertEquals("Connecting...", text(R.id.actionText));
        grantConsent(host);
        ShadowActivity shadow = shadowOf(host);
        waitFor(() -> shadow.peekNextStartedActivityForResult() != null);
        Intent connectingScreen = shadow.getNextStartedActivityForResult().intent;
        assertEquals(new ComponentName(host, ConnectingActivity.class), connectingScreen.getComponent());
        // The connecting screen is built from the recorded intent so it can run and finish on its
        // own once the tunnel is up.
        ConnectingActivity connecting = Robolectric.buildActivity(ConnectingActivity.class, connectingScreen).setup().get();
        // The progress dialog's layout inflates in the tab's theme.
        LayoutInflater.from(host).inflate(R.layout.dialog_progress, null);

        idleFor(1000);
        assertEquals("Connected", text(R.id.actionText));
        // After 1000 ms of looper time the tunnel is up and the connecting screen has finished
        // itself.
        assertTrue(connecting.isFinishing());
        assertEquals("Connected", text(R.id.statusText));
        idleFor(3000);
        // Several ticks have come (the animations move the clock on as well).
        assertTrue(text(R.id.durationText), text(R.id.durationText).matches("00:00:0[3-9]"));
        assertEquals("0 B", text(R.id.byteInText));
        // One connection, not one a tick.
        String today = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH).format(new Date());
        assertEquals(1, count(today + "_connections"));
        assertEquals(1, count("totalConnections"));

        fragment.requireView().findViewById(R.id.statusText).performClick();
        BottomSheetDialog sheet = (BottomSheetDialog) ShadowDialog.getLatestDialog();
        // Disconnecting goes through the bottom sheet that the tap on a connected status opens.
        sheet.findViewById(R.id.btnDisconnect).performClick();
        idleFor(100);
        assertEquals("Disconnected", text(R.id.actionText));
        assertEquals("Tap to connect", text(R.id.statusText));
    }

    @Test
    public void serverPickedWhileConnectedIsSavedShownAndConnected() throws Exception {
        openTabWithList();
        fragment.requireView().findViewById(R.id.statusText).performClick();
        grantConsent(host);
        waitFor(() -> shadowOf(host).peekNextStartedActivityForResult() != null);
        // Consumes the connecting screen's intent, so the next read returns the picker opened
        // below.
        shadowOf(host).getNextStartedActivityForResult();
        idleFor(1000);
        assertEquals("Connected", text(R.id.actionText));

        fragment.requireView().findViewById(R.id.connectLayout).performClick();
        ShadowActivity.IntentForResult open = shadowOf(host).getNextStartedActivityForResult();

        // The calling activity is set before setup, so the picker sees a caller and its result
        // code can be read.
        ActivityController<SelectServersActivity> picker = Robolectric.buildActivity(SelectServersActivity.class, open.intent);
        shadowOf(picker.get()).setCallingActivity(host.getComponentName());
        picker.setup();
        RecyclerView list = picker.get().findViewById(R.id.serverRecycler);
        assertEquals(3, list.getAdapter().getItemCount());
        // The second row is Germany. Clicking it saves the choice and sets RESULT_OK.
        list.getChildAt(1).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker.get()).getResultCode());
        assertEquals("Germany", new SessionManager(host).getSelectedServer().getCountry());

        // The picker's result is handed to the host explicitly, with the same intent it was
        // started with.
        shadowOf(host).receiveResult(open.intent, Activity.RESULT_OK, new Intent());
        assertEquals("Germany", text(R.id.serverNameText));
        // Picking a server drops the live tunnel and connects to the new one.
        assertEquals("Connecting...", text(R.id.actionText));
        grantConsent(host);
        waitFor(() -> shadowOf(host).peekNextStartedActivityForResult() != null);
        idleFor(1000);
        assertEquals("Connected", text(R.id.actionText));
        // Two connections in all, one for each server, so the switch counted exactly one more.
        assertEquals(2, count("totalConnections"));
    }

    @Test
    public void tabOpenedAgainListsEachServerOnce() throws Exception {
        openTabWithList();
        openTab();
        // Reads the list LiveData through the fragment's own ViewModelStore, so this is the
        // response the reopened tab requested.
        LiveData<?> response = new ViewModelProvider(fragment).get(VpnServerListModel.class).getServerListLiveData();
        waitFor(() -> response.getValue() != null);
        // The list task runs on the serial executor: once a task queued after it has run, so has it.
        FutureTask<Void> after = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(after);
        // get blocks until the queued task has run. Idling then runs any main-thread work that
        // task posted.
        after.get();
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly three after opening the tab twice: the second fetch must not add copies.
        assertEquals(3, VpnMainFragment.Companion.getServerList().size());
    }

    @Test
    public void tabResumedAgainCountsAConnectionOnce() throws Exception {
        openTabWithList();
        // Two extra pause/resume cycles must leave a single connection counted.
        controller.pause().resume().pause().resume();
        fragment.requireView().findViewById(R.id.statusText).performClick();
        grantConsent(host);
        waitFor(() -> shadowOf(host).peekNextStartedActivityForResult() != null);
        idleFor(1000);
        assertEquals("Connected", text(R.id.actionText));
        assertEquals(1, count("totalConnections"));
    }

    @Test
    public void leavingTheTabWhileNoNetworkIsPendingDoesNotCrash() throws Exception {
        openTabWithList();
        // A NONETWORK state is sent on the connectionState local broadcast. The host is then
        // destroyed and 10 s of looper time run, so any delayed work for that state runs with the
        // view gone. The test passes if nothing throws.
        LocalBroadcastManager.getInstance(host).sendBroadcast(new Intent("connectionState").putExtra("state", "NONETWORK"));
        idleFor(1000);
        controller.pause().stop().destroy();
        idleFor(10000);
    }

    @Test
    public void serverListServiceDownShowsItsError() throws Exception {
        // With the service down before the tab opens, a toast starting with Failed to connect
        // appears, the name stays empty, and the list stays empty.
        server.stop(0);
        openTab();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Failed to connect"));
        assertEquals("", text(R.id.serverNameText));
        assertEquals(0, VpnMainFragment.Companion.getServerList().size());
    }

    @Test
    public void configDownloadFailureShowsErrorAndDoesNotConnect() throws Exception {
        openTabWithList();
        // The list has already loaded, so only the config download fails. No screen is started and
        // nothing is counted.
        server.stop(0);
        fragment.requireView().findViewById(R.id.statusText).performClick();
        grantConsent(host);
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Error", ShadowToast.getTextOfLatestToast());
        idleFor(2000);
        assertNull(shadowOf(host).getNextStartedActivityForResult());
        assertEquals(0, count("totalConnections"));
    }

    @Test
    public void malformedConfigUrlShowsErrorAndDoesNotConnect() throws Exception {
        // The saved server carries a config URL that cannot be parsed, and the tab opens on this
        // saved choice.
        new SessionManager(RuntimeEnvironment.getApplication())
                .setSelectedServer(new Server("Nowhere", null, "no url", "vpnuser", "vpnpass"));
        openTabWithList();
        fragment.requireView().findViewById(R.id.statusText).performClick();
        grantConsent(host);
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Error", ShadowToast.getTextOfLatestToast());
        idleFor(2000);
        assertNull(shadowOf(host).getNextStartedActivityForResult());
    }
}
