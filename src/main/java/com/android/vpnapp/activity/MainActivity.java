/*
 * Runs a VPN connect screen. A view model supplies the server list, and a background task turns it
 * into Server objects in a shared static list, then shows the selected server's name and flag. A
 * connect tap asks for VPN permission, downloads the selected server's config into the cache on a
 * second task, passes its text and credentials to the OpenVPN API, and opens a connecting screen.
 * "connectionState" local broadcasts drive onStateChanged, which updates labels, animations, an
 * elapsed timer, connection counters and byte counts. The isConnected and vpnStarted flags, shared
 * by startVpn, stopVpn and onStateChanged, decide whether a tap connects or disconnects.
 */
package com.android.vpnapp.activity;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.VpnService;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.airbnb.lottie.LottieAnimationView;
import com.android.vpnapp.managers.SessionManager;
import com.android.vpnapp.managers.UsageManager;
import com.android.vpnapp.models.Server;
import com.android.vpnapp.utils.ActivityUtils;
import com.android.vpnapp.utils.AppAnalytics;
import com.android.vpnapp.viewmodel.VpnServerListModel;
import com.apps.vpn.R;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.squareup.picasso.Picasso;

import de.blinkt.openvpn.OpenVpnApi;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.OpenVPNThread;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

import engine.app.adshandler.AHandler;
import engine.app.analytics.AppAnalyticsKt;
import engine.app.server.v2.Slave;
import engine.app.serviceprovider.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import network.response.VpnServerItem;
import network.response.VpnServerListResponse;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Static, so it is shared across instances. It is refilled on the main thread when the list
     * task finishes. onClick opens the server chooser when it holds entries and reloads the list
     * when it is empty.
     */
    public static ArrayList<Server> serverList = new ArrayList<>();
    /**
     * Static so the static helpers and both background tasks reach it. showLoadingDialog returns
     * early while it is non-null, so overlapping tasks share one dialog and the first to finish
     * dismisses it.
     */
    private static Dialog loadingDialog;
    /**
     * Today's date in English "dd-MMM-yyyy" form. It is computed once in init, so connections are
     * counted against the day the screen was created.
     */
    private String todayKey;
    /**
     * Comes from the session manager in loadSelectedServer, onResume and the list task. Its config
     * URL, country and credentials feed the connect step.
     */
    private Server selectedServer;
    private Toolbar toolbar;
    /**
     * Set when CONNECTED arrives; the timer measures elapsed time from it.
     */
    private long connectionStartTime;
    private TextView timerText;
    private TextView bytesInText;
    private TextView bytesOutText;
    private TextView statusLabel;
    private LottieAnimationView connectedAnimation;
    /**
     * Becomes true on a CONNECTED broadcast, and also on a denied permission so that the forced
     * DISCONNECTED runs its full reset. It is cleared only inside the DISCONNECTED branch.
     */
    private boolean isConnected = false;

    private TextView connectLabel;
    private VpnServerListModel serverListModel;
    private ConstraintLayout connectLayout;
    private View pulseView;
    private AppCompatButton connectButton;

    /**
     * Both animators are created together by startVpn and torn down together by stopAnimations.
     */
    private ValueAnimator scaleUpAnimator;
    private ValueAnimator scaleDownAnimator;
    private ImageView flagImage;
    private TextView serverNameText;

    private Activity activity;

    /**
     * Set once the config is handed over and again on CONNECTED. It is cleared on DISCONNECTED or
     * by the stop path of startVpn. startVpn treats either flag as "running" and stops instead of
     * connecting.
     */
    private boolean vpnStarted = false;
    /**
     * While non-null, onServerListLoaded starts no new conversion. onClick clears it before a
     * reload, and onDestroy cancels and clears it.
     */
    private MyVpnListAysntask serverListTask;


    private SessionManager sessionManager;
    /**
     * Kept so the delayed showNoNetwork acts only if no other state has arrived in the 10 seconds
     * since NONETWORK.
     */
    private String lastState = "";
    private LottieAnimationView outerAnimation;
    private LottieAnimationView innerAnimation;

    /**
     * Created during field initialisation on the main thread, so its posts, including the timer
     * ticks, run on the main looper.
     */
    private final Handler handler = new Handler();
    private final Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {

            try {
                // The elapsed milliseconds are formatted as a UTC time of day, so zero shows
                // 00:00:00. For example, 3,725,000 ms shows 01:02:05. HH wraps at 24 hours, so
                // 90,000,000 ms (25 h) shows 01:00:00.
                long millis = System.currentTimeMillis() - connectionStartTime;
                Date date = new Date(millis);
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);
                simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                timerText.setText(simpleDateFormat.format(date));
                // Reposts every 500 ms, so the seconds display never lags by a full second. Only
                // resetAnimationsAndTimer removes it.
                handler.postDelayed(this, 500);
            } catch (Exception ignored) {

            }
        }
    };

    /**
     * Gives each server its list position, 0 to n-1, in order. The index is written on the passed
     * objects themselves, so any list holding them sees the index.
     */
    private List<Server> indexServers(List<Server> servers) {
        List<Server> indexedList = new ArrayList<>();
        int index = 0;
        for (int i = 0; i < servers.size(); i++) {
            Server server = servers.get(i);
            server.setIndex(index);
            indexedList.add(server);
            index++;
        }
        return indexedList;
    }

    /**
     * Fetching only triggers the load. The observer registered next forwards each delivered
     * response to onServerListLoaded.
     */
    private void loadServerList() {
        serverListModel.fetchServerList();
        observeServerList();
    }

    private void stopAnimations() {
        timerText.setVisibility(View.GONE);
        // startVpn sets both animators and they are nulled here. A second call (stopVpn, then the
        // DISCONNECTED broadcast) finds them null and returns.
        if (scaleUpAnimator == null) return;
        // Listeners go before end(), so the jump to the end value is not applied and the views
        // keep their current scale.
        scaleUpAnimator.removeAllUpdateListeners();
        scaleUpAnimator.end();
        scaleUpAnimator.cancel();
        scaleUpAnimator = null;

        // No null check is needed here: startVpn always creates this animator together with
        // scaleUpAnimator.
        scaleDownAnimator.removeAllUpdateListeners();
        scaleDownAnimator.end();
        scaleDownAnimator.cancel();
        scaleDownAnimator = null;
    }

    /**
     * Dismissing is guarded because the window may already be gone. The field is always cleared so
     * the next showLoadingDialog builds a fresh dialog.
     */
    private static void dismissLoadingDialog() {
        try {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        loadingDialog = null;

    }

    private void initViewModel() {
        // The provider returns the same model for this activity across configuration changes.
        // initialize must run before the list is fetched.
        serverListModel = new ViewModelProvider(this).get(VpnServerListModel.class);
        serverListModel.initialize(this);
        loadServerList();

    }

    /**
     * On RESULT_OK the config download starts. On any other result, isConnected is forced true so
     * that the DISCONNECTED branch of onStateChanged stops the scale animations and resets the
     * labels that startVpn had already switched to connecting.
     */
    private void onVpnPermissionResult(ActivityResult result) {
        if (result.getResultCode() == RESULT_OK) {
            try {
                startConfigDownload();
            } catch (Exception e) {
                Utils.logException(e);
            }
        } else {
            isConnected = true;
            onStateChanged("DISCONNECTED");
            Utils.printLog(getString(R.string.A1));
        }
    }

    /**
     * Receives the connecting screen's result. Only RESULT_OK stops the VPN; any other code leaves
     * the connection as it is.
     */
    private void onStopVpnResult(ActivityResult result) {
        if (result.getResultCode() == RESULT_OK) {
            try {
                stopVpn();
            } catch (Exception e) {
                Utils.logException(e);
            }
        }
    }

    private void onServerListLoaded(VpnServerListResponse response) {

        List<VpnServerItem> vpnServerItems = new ArrayList<>();
        vpnServerItems.addAll(response.getCountries());
        // A delivery is ignored while a task object is held, even a finished one, until onClick
        // clears the field.
        if (serverListTask == null) {
            serverListTask = new MyVpnListAysntask(new WeakReference<>(MainActivity.this), vpnServerItems);
            serverListTask.execute();
        }
        Log.d("VpnFragment", "checking serverlist Test observeVpnServerList..222  " + vpnServerItems.size() + "  " + serverList.size());
    }

    /**
     * Registered in onResume for "connectionState" intents. One intent carries both the state and
     * the byte counters.
     */
    final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @SuppressLint("SetTextI18n")
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("MainActivity", "Test onReceive status..." + intent.getStringExtra("state"));

            // The state is handled in its own try so that a failure there still lets the byte
            // counters update.
            try {
                onStateChanged(intent.getStringExtra("state"));
            } catch (Exception e) {
                Utils.logException(e);
            }


            try {
                String byteInString = intent.getStringExtra("byteIn");
                String byteOutString = intent.getStringExtra("byteOut");

                // Keeps the text before the first "-" and drops its first character. For example,
                // "#10 kB-3 kB/s" shows "10 kB". A missing extra uses the K1 string instead. An
                // empty head before the dash makes substring throw, so neither counter changes.
                String inByte = (byteInString == null ? getString(R.string.K1) : byteInString.split("-")[0])
                        .substring(1);
                String outByte = (byteOutString == null ? getString(R.string.K1) : byteOutString.split("-")[0])
                        .substring(1);
                updateByteCounts(inByte, outByte);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    /**
     * Runs 10,000 ms after a NONETWORK state. If CONNECTED or any other state came in meanwhile,
     * lastState differs and nothing changes.
     */
    private void showNoNetwork() {

        if (lastState.equalsIgnoreCase("NONETWORK")) {
            statusLabel.setText(getString(R.string.x1));
            statusLabel.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            showConnectButton(true);
            resetAnimationsAndTimer();

        }
    }

    private void startScaleUp(View view) {
        // Grows from 1 to 1.5 over 2000 ms, then reverses, giving a 4-second pulse that repeats
        // until stopAnimations ends it.
        scaleUpAnimator = ValueAnimator.ofFloat(1f, 1.5f);
        scaleUpAnimator.setDuration(2000);
        scaleUpAnimator.addUpdateListener(animation -> {
            view.setScaleX((float) animation.getAnimatedValue());
            view.setScaleY((float) animation.getAnimatedValue());
        });

        scaleUpAnimator.setRepeatCount(ValueAnimator.INFINITE);
        scaleUpAnimator.setRepeatMode(ValueAnimator.REVERSE);
        scaleUpAnimator.start();
    }

    private void startScaleDown(View view) {
        // Shrinks from 1 to 0.8 on the same 2000 ms reversing cycle, so this view contracts while
        // the connect label grows.
        scaleDownAnimator = ValueAnimator.ofFloat(1f, 0.8f);
        scaleDownAnimator.setDuration(2000);
        scaleDownAnimator.addUpdateListener(animation -> {
            view.setScaleX((float) animation.getAnimatedValue());
            view.setScaleY((float) animation.getAnimatedValue());
        });

        scaleDownAnimator.setRepeatCount(ValueAnimator.INFINITE);
        scaleDownAnimator.setRepeatMode(ValueAnimator.REVERSE);
        scaleDownAnimator.start();
    }

    private void broadcastConnectionState() {
        // An intent with no extras, sent on CONNECTED and on AUTH_FAILED.
        Intent intent = new Intent("connectionStateAnim");
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
    }

    private void startVpn() {

        // This is a toggle: if neither flag is set, it tries to connect; otherwise it stops.
        if (!isConnected && !vpnStarted) {
            if (com.android.vpnapp.utils.Utils.isNetworkAvailable(activity)) {
                // prepare returns an intent when the user must grant VPN permission and null when
                // permission is already held. In the null case the download starts at once.
                Intent intent = VpnService.prepare(activity);
                if (intent != null) {
                    vpnPermissionLauncher.launch(intent);
                } else startConfigDownload();

                // The connecting look is applied straight away, before any permission answer
                // arrives. A denial undoes it through onVpnPermissionResult.
                statusLabel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.f, 0, 0, 0);
                statusLabel.setText(getString(R.string.b2));
                startScaleUp(connectLabel);
                startScaleDown(pulseView);
                showConnectButton(true);
            } else {
                // With no network, nothing starts and neither flag changes.
                Utils.showToast(activity, getString(R.string.y1));
            }
        } else {
            // vpnStarted is cleared before stopping, so the next tap tries to connect even if a
            // DISCONNECTED broadcast never arrives.
            vpnStarted = false;
            stopVpn();

        }
    }

    /**
     * Launchers must be registered before the activity is started; creating them as field
     * initialisers satisfies that.
     */
    final ActivityResultLauncher<Intent> vpnPermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> onVpnPermissionResult(result));

    private static void showLoadingDialog(Context context) {
        // Returns early while a dialog is held, so a second task does not stack another dialog.
        if (loadingDialog != null) return;

        try {
            loadingDialog = new Dialog(context, R.style.a);
            loadingDialog.setContentView(R.layout.p);
            loadingDialog.setCancelable(true);
            loadingDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Launches the connecting screen from connectWithConfig; its result goes to onStopVpnResult.
     */
    final ActivityResultLauncher<Intent> connectingLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> onStopVpnResult(result));


    private void startConfigDownload() {
        // Its file location is the URL that gets downloaded. Without a server (an empty list)
        // nothing is downloaded.
        if (selectedServer == null) return;
        // The task reads the weak reference once, in its constructor, and keeps the activity
        // itself from then on.
        new WriteVpnFileToCacheAynstask(new WeakReference<>(MainActivity.this), selectedServer.getOvpnUrl()).execute();
    }

    // Counts connections for the current day and in total
    private void recordConnection() {

        // Each counter is read, incremented and written back under the keys
        // "<todayKey>_connections" and "totalConnections". This runs once per CONNECTED broadcast,
        // so a repeated CONNECTED counts again.
        long todayCount = usageManager.getLong(todayKey + "_connections");
        long totalCount = usageManager.getLong("totalConnections");

        usageManager.putLong(todayKey + "_connections", todayCount + 1);
        usageManager.putLong("totalConnections", totalCount + 1);
    }

    /**
     * Created in onCreate before init runs, so it exists before any CONNECTED state can be
     * handled.
     */
    private UsageManager usageManager;

    /**
     * Cancels both Lottie animations and rewinds them to frame 0, then stops the timer ticks. It
     * is called on DISCONNECTED, from showNoNetwork, and in onDestroy.
     */
    private void resetAnimationsAndTimer() {
        try {
            outerAnimation.cancelAnimation();
            innerAnimation.cancelAnimation();
            outerAnimation.setFrame(0);
            innerAnimation.setFrame(0);
            if (timerRunnable != null)
                handler.removeCallbacks(timerRunnable);
        } catch (Exception e) {
            Utils.printLog(e.getMessage());
        }
    }


    /**
     * Shows the loading dialog first. It then downloads the server's config into the cache file
     * "VpnServer.ovpn" off the main thread. Back on the main thread it dismisses the dialog and
     * connects only when a file came back.
     */
    private static class WriteVpnFileToCacheAynstask extends AsyncTask<Void, Void, File> {
        private MainActivity activity;
        private String configUrl;


        public WriteVpnFileToCacheAynstask(WeakReference<MainActivity> weakReference, String configUrl) {
            this.activity = weakReference.get();
            this.configUrl = configUrl;
        }

        /**
         * Returns null for a malformed address; doInBackground turns that null into an exception.
         */
        private URL toUrl(String configUrl) {
            URL url = null;
            try {
                url = new URL(configUrl);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            return url;
        }

        /**
         * Rebuilds the file's text line by line, ending each line with "\n". It passes the text,
         * the server's country and its username and password to OpenVpnApi.a, then updates the
         * screen and opens the connecting screen.
         */
        private void connectWithConfig(File file) {
            try {

                FileInputStream input = new FileInputStream(file);
                InputStreamReader inputReader = new InputStreamReader(input);
                BufferedReader reader = new BufferedReader(inputReader);
                StringBuilder config = new StringBuilder();

                String line;
                while ((line = reader.readLine()) != null) {

                    config.append(line).append("\n");
                }

                reader.readLine();
                reader.close();

                OpenVpnApi.a(activity.activity,
                        config.toString(), activity.selectedServer.getCountry(), activity.selectedServer.getVpnUsername(),
                        activity.selectedServer.getVpnPassword());

                // Set only after the hand-off succeeded. From here a further connect tap takes the
                // stop path in startVpn.
                activity.vpnStarted = true;
                activity.serverNameText.setText(activity.selectedServer.getCountry());
                Picasso.get().load(activity.selectedServer.getFlagUrl()).into(activity.flagImage);
                activity.connectLabel.setText(activity.getString(R.string.b2));
                activity.connectingLauncher.launch(new Intent(activity.activity, ConnectingActivity.class));

            } catch (IOException | RemoteException e) {
                e.printStackTrace();
            }

        }

        @Override
        protected File doInBackground(Void... voids) {
            File configFile = new File(activity.activity.getCacheDir(), "VpnServer.ovpn");
            // The old file is removed first, so the file only ever holds bytes from this download.
            if (configFile.exists()) configFile.delete();
            InputStream is = null;
            OutputStream os = null;
            try {

                URL url = toUrl(configUrl);
                try {
                    // A null URL is turned into an exception, so bad addresses and connection
                    // failures share one catch.
                    if (url == null) throw new MalformedURLException(configUrl);
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.connect();
                    is = urlConnection.getInputStream();
                } catch (IOException e) {
                    e.printStackTrace();
                    // Toasts can only be shown from the main thread
                    new Handler(Looper.getMainLooper()).post(
                            () -> Toast.makeText(activity.activity, "Error", Toast.LENGTH_LONG).show());
                }
                // A null stream means the URL was bad or the connection failed. onPostExecute then
                // only dismisses the dialog.
                if (is == null) {
                    return null;
                }

                // The copy runs in 4096-byte chunks until read returns -1. urlLength is the length
                // of the URL string and appears only in the log line.
                byte[] buffer = new byte[4096];
                int bytesRead;
                long urlLength = configUrl.length();
                os = new FileOutputStream(configFile);
                long total = 0;
                while ((bytesRead = is.read(buffer)) != -1) {
                    os.write(buffer, 0, bytesRead);
                    total += bytesRead;
                    Log.d("TAG", "file download: " + total + " of " + urlLength);
                }
                os.flush();
                return configFile;
            } catch (IOException e) {
                return null;
            } finally {
                // A close failure also returns null, and a return inside finally replaces the
                // value already returned by the try.
                try {
                    if (is != null) {
                        is.close();
                    }
                    if (os != null) {
                        os.close();
                    }
                } catch (IOException e) {
                    return null;
                }
            }
        }

        @Override
        protected void onPostExecute(File file) {
            super.onPostExecute(file);
            dismissLoadingDialog();
            if (file != null) connectWithConfig(file);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showLoadingDialog(activity.activity);
        }
    }

    /**
     * A bottom sheet with a banner ad placed in its ad container. Cancel only dismisses it.
     * Disconnect stops the VPN, dismisses the sheet and shows a full ad, passing true when
     * Slave.FULL_ADS_MODE equals "1", ignoring case.
     */
    public void showOptionsSheet() {
        BottomSheetDialog dialog = new BottomSheetDialog(this);
        dialog.setContentView(R.layout.h);
        LinearLayoutCompat llAd = dialog.findViewById(R.id.H);
        llAd.removeAllViews();
        llAd.addView(AHandler.getInstance().getBannerView(this));
        TextView tvCancel = dialog.findViewById(R.id.m);
        TextView tvDisconnect = dialog.findViewById(R.id.n);
        tvDisconnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stopVpn();
                dialog.dismiss();
                if (Slave.FULL_ADS_MODE.equalsIgnoreCase("1")) {
                    AHandler.getInstance().showFullAds(MainActivity.this, true);
                } else {
                    AHandler.getInstance().showFullAds(MainActivity.this, false);
                }
            }
        });
        tvCancel.setOnClickListener(view -> dialog.dismiss());
        dialog.show();
    }

    /**
     * Only whether the argument is null matters; its value is never read. A non-null value, such
     * as the "key_server" intent extra, asks for a connect with the saved server, stopping first
     * when connected.
     */
    public void loadSelectedServer(String server) {


        try {
            selectedServer = sessionManager.getSelectedServer();


            if (server != null) {
                if (isConnected) stopVpn();
                startVpn();
            }
            // With no saved server this throws; the exception is logged and the header is left
            // unchanged.
            serverNameText.setText(selectedServer.getCountry());
            Picasso.get().load(selectedServer.getFlagUrl()).into(flagImage);
        } catch (Exception e) {
            Utils.logException(e);
        }
        // Runs whether or not the block above failed.
        VpnStatus.k(activity.getCacheDir());

    }

    /**
     * The server row and the connect label share onClick. The toolbar's navigation icon closes the
     * screen through onBackPressed.
     */
    public void setListeners() {
        connectLayout.setOnClickListener(this);
        connectLabel.setOnClickListener(this);
        toolbar.setNavigationOnClickListener(this::onNavigationClick);
    }

    public void init() {
        Date date = Calendar.getInstance().getTime();
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);
         todayKey = sdf.format(date);

        // Views are bound before initViewModel and loadSelectedServer, because the list task and
        // the connect path write to these fields.
        toolbar = findViewById(R.id.Q);
        connectLabel = findViewById(R.id.Z);
        statusLabel = findViewById(R.id.p0);
        connectLayout = findViewById(R.id.F);
        pulseView = findViewById(R.id.d);
        connectButton = findViewById(R.id.s);
        connectedAnimation = findViewById(R.id.x);
        timerText = findViewById(R.id.t);
        flagImage = findViewById(R.id.v);
        serverNameText = findViewById(R.id.U);
        outerAnimation = findViewById(R.id.y);
        innerAnimation = findViewById(R.id.C);
        bytesInText = findViewById(R.id.W);
        bytesOutText = findViewById(R.id.c0);

        // The action bar exists right after setSupportActionBar, which the three calls below rely
        // on.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        onDataSetChanged();
        initViewModel();
        if (activity.getIntent() != null) {
            loadSelectedServer(activity.getIntent().getStringExtra("key_server"));
        }
        setListeners();
    }

    /**
     * Handles each state string from the broadcast. Null is ignored and leaves lastState as it
     * was. An unknown string updates lastState but changes nothing else on screen.
     */
    public void onStateChanged(String state) {


        Log.d("MainActivity", "Test onReceive status 111..." + state);
        if (state == null) {
            return;
        }
        lastState = state;
        switch (state) {
            case "CONNECTED":
                // Both flags are set here, so a later tap on the connect label opens the
                // disconnect sheet instead of connecting.
                isConnected = true;
                vpnStarted = true;
                connectLabel.setText(getString(R.string.P1));
                statusLabel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.e, 0, 0, 0);
                statusLabel.setText(getString(R.string.a2));
                connectButton.setVisibility(View.GONE);
                connectedAnimation.setVisibility(View.VISIBLE);
                showConnectButton(false);
                outerAnimation.playAnimation();
                innerAnimation.playAnimation();

                connectButton.setVisibility(View.GONE);
                timerText.setVisibility(View.VISIBLE);
                recordConnection();
                connectionStartTime = System.currentTimeMillis();
                // A zero delay makes the first tick run on the next loop pass, showing 00:00:00
                // almost at once.
                handler.postDelayed(timerRunnable, 0);
                broadcastConnectionState();
                break;
            case "USERPAUSE":
                statusLabel.setText(getString(R.string.p0));
                statusLabel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.c, 0, 0, 0);
                break;
            case "DISCONNECTED":
                // vpnStarted is always cleared. The teardown below runs only when isConnected was
                // true, so repeated DISCONNECTED broadcasts reset the screen just once.
                vpnStarted = false;
                if (isConnected) {
                    isConnected = false;
                    OpenVPNService.Y0();
                    connectedAnimation.setVisibility(View.GONE);
                    connectLabel.setText(getString(R.string.L1));
                    statusLabel.setText(getString(R.string.f0));
                    statusLabel.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    stopAnimations();
                    resetAnimationsAndTimer();
                }
                // The connect button is restored on every DISCONNECTED, even when the teardown was
                // skipped.
                connectButton.setVisibility(View.VISIBLE);
                connectedAnimation.setVisibility(View.GONE);
                showConnectButton(false);
                break;
            case "RECONNECTING":
                statusLabel.setText(getString(R.string.D1));
                statusLabel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.f, 0, 0, 0);
                showConnectButton(true);
                break;
            case "AUTH":
                statusLabel.setText(getString(R.string.b2));
                statusLabel.setText(getString(R.string.o1));
                showConnectButton(true);
                break;
            case "WAIT":
                statusLabel.setText(getString(R.string.b2));
                statusLabel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.f, 0, 0, 0);
                showConnectButton(true);
                break;
            case "AUTH_FAILED":
                statusLabel.setText(getString(R.string.n1));
                statusLabel.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                broadcastConnectionState();
                break;
            case "NONETWORK":
                // The check is deferred 10,000 ms. For example, NONETWORK followed by CONNECTED
                // within 10 seconds makes the delayed check a no-op.
                new Handler(Looper.getMainLooper()).postDelayed(this::showNoNetwork, 10000);
                break;
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        System.out.println("Onactivity reuslt checking.. " + resultCode + "  " + requestCode);
        // Request code 200 with any result other than RESULT_OK stops the VPN.
        if (requestCode == 200 && resultCode != RESULT_OK) {
            stopVpn();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.F) {
            AppAnalyticsKt.logEvent(activity, AppAnalytics.SERVER_LIST_CLICK);
            Log.d("VpnFragment", "Test onClick sjdcgjs...111 " + serverList.size());

            // With an empty list, a tap reloads instead of opening the chooser. The model is
            // created first if it is missing.
            if (serverList.size() <= 0) {
                Log.d("VpnFragment", "Test onClick sjdcgjs...111 " + serverListModel);
                if (serverListModel == null) {
                    serverListModel = new ViewModelProvider(this).get(VpnServerListModel.class);
                    serverListModel.initialize(this);
                }
                // Cleared so that the next delivered list starts a new conversion task;
                // onServerListLoaded skips while the field is set.
                serverListTask = null;
                loadServerList();
            } else {
                Log.d("VpnFragment", "Test onClick sjdcgjs...3333 " + serverList.size());
                // The full ad follows the same "1" rule on Slave.FULL_ADS_MODE as the disconnect
                // sheet.
                ActivityUtils.getInstance().openActivity(activity, SelectServersActivity.class, false);
                if (Slave.FULL_ADS_MODE.equalsIgnoreCase("1")) {
                    AHandler.getInstance().showFullAds(this, true);
                } else {
                    AHandler.getInstance().showFullAds(this, false);
                }


            }

        } else {
            if (id == R.id.Z) {
                // A connected tap asks for confirmation in the sheet. Any other tap goes to
                // startVpn, which itself stops when vpnStarted is set.
                if (isConnected) {
                    showOptionsSheet();
                    AppAnalyticsKt.logEvent(activity, AppAnalytics.DISCONNECT_CLICK);
                } else {
                    startVpn();
                    AppAnalyticsKt.logEvent(activity, AppAnalytics.CONNECT_CLICK);
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.i);
        // activity, sessionManager and usageManager must be set before init, which reaches them
        // through loadSelectedServer and the list task.
        activity = this;
        sessionManager = new SessionManager(this);
        usageManager = new UsageManager(activity);
        init();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the timer and Lottie animations, cancels the list conversion, and drops the
        // receiver registered in onResume.
        resetAnimationsAndTimer();
        if (serverListTask != null) {
            serverListTask.cancel(true);
            serverListTask = null;
        }
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(stateReceiver);

    }

    @Override
    public void onResume() {

        // The receiver is dropped before it is registered, so however often the screen resumes it
        // is registered once; onDestroy unregisters it.
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(stateReceiver);
        LocalBroadcastManager.getInstance(activity).registerReceiver(stateReceiver, new IntentFilter("connectionState"));
        // Keeps a server already chosen by init or the list task; it reads the saved one only when
        // none is set.
        if (selectedServer == null) {
            selectedServer = sessionManager.getSelectedServer();
        }
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // Finishes the screen directly.
        finish();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Sets OpenVPNService.e0 and calls ProfileManager.s and OpenVPNThread.d, then resets the
     * labels and stops the scale animations. The flags stay as they are. The DISCONNECTED
     * broadcast clears isConnected and stops the Lottie animations and the timer.
     */
    public void stopVpn() {
        try {
            showConnectButton(false);
            OpenVPNService.e0 = true;
            ProfileManager.s(this);
            OpenVPNThread.d();
            connectLabel.setText(getString(R.string.L1));
            statusLabel.setText(getString(R.string.f0));
            statusLabel.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

            stopAnimations();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The strings are shown exactly as the receiver trimmed them.
     */
    public void updateByteCounts(String inByte, String outByte) {

        bytesInText.setText(inByte);
        bytesOutText.setText(outByte);

    }

    private void onNavigationClick(View view) {
        onBackPressed();
    }

    private void observeServerList() {

        // The observation is tied to this activity's lifecycle, so responses reach
        // onServerListLoaded only while it is active.
        serverListModel.getServerListLiveData().observe(this, response -> onServerListLoaded(response));
    }

    public void showConnectButton(boolean showing) {
        // false makes the button visible; true leaves it as it is. The button is hidden only in
        // the CONNECTED branch.
        if (!showing) connectButton.setVisibility(View.VISIBLE);
    }

    @SuppressLint("NotifyDataSetChanged")
    public void onDataSetChanged() {

    }


    /**
     * Converts view model items to Server objects off the main thread. It saves the first server
     * as the selection when none is saved, then publishes the result into serverList and refreshes
     * the header on the main thread.
     */
    private static class MyVpnListAysntask extends AsyncTask<Void, Void, ArrayList<Server>> {

        private ArrayList<Server> servers = new ArrayList<>();
        private final List<VpnServerItem> vpnServerItems = new ArrayList<>();

        private MainActivity activity;

        public MyVpnListAysntask(WeakReference<MainActivity> weakReference, List<VpnServerItem> serverItemList) {
            // The items are copied, so the task works on its own list whatever the caller does
            // with its list later.
            this.vpnServerItems.addAll(serverItemList);
            this.activity = weakReference.get();
        }

        @Override
        protected ArrayList<Server> doInBackground(Void... voids) {
            Log.d("VpnFragment", "checking serverlist Test observeVpnServerList..  " + vpnServerItems.size());
            if (servers == null) {
                servers = new ArrayList<>();
            }
            // Each run starts from an empty result before the items are converted in order.
            servers.clear();
            for (VpnServerItem data : vpnServerItems) {
                addServer(data);
            }
            // The shared static list is refilled with the results in onPostExecute, on the main
            // thread that reads it. onClick only reloads when that list is empty.
            if (serverList == null) {
                serverList = new ArrayList<>();
            }
            // Writes positions onto the Server objects in servers itself.
            activity.indexServers(servers);
            try {
                // The first server becomes the saved selection only when none is saved. An empty
                // list makes get(0) throw; the exception is logged and nothing is saved.
                if (activity.sessionManager.getSelectedServer() == null) {
                    activity.sessionManager.setSelectedServer(servers.get(0));
                }
            } catch (Exception e) {
                Utils.logException(e);
            }
            return servers;
        }

        @Override
        protected void onPostExecute(ArrayList<Server> loadedServers) {
            super.onPostExecute(loadedServers);
            // serverList is replaced on the main thread, which is where onClick reads its size.
            serverList.clear();
            serverList.addAll(loadedServers);
            Log.d("VpnFragment", "checking serverlist Test observeVpnServerList..333  " + vpnServerItems.size() + "  " + serverList.size());
            // The saved selection wins, so a server chosen earlier stays selected after a reload.
            if (activity.sessionManager != null) {
                activity.selectedServer = activity.sessionManager.getSelectedServer();
            } else {
                activity.selectedServer = serverList.get(0);
            }
            // An empty list with nothing saved leaves no server to show.
            if (activity.selectedServer != null) {
                activity.serverNameText.setText(activity.selectedServer.getCountry());
                Picasso.get().load(activity.selectedServer.getFlagUrl()).into(activity.flagImage);
            }
            // Closes the dialog opened in onPreExecute, unless another task has already closed it.
            dismissLoadingDialog();
            Log.d("VpnFragment", "checking serverlist Test observeVpnServerList..333  " + vpnServerItems.size() + "  " + serverList.size());

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showLoadingDialog(activity.activity);
        }

        private void addServer(VpnServerItem data) {
            // Builds a Server from the item's name, flag, file location, username and password, in
            // the constructor's argument order.
            servers.add(new Server(data.getVpnname(), data.getVpn_flag(), data.getFile_location(), data.getUsername(), data.getPassword()));
        }
    }


}
