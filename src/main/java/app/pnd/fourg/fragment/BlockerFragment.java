/*
 * Shows the per-app network rule list and a switch that turns the VPN-based blocking service on
 * and off. onViewCreated wires up preferences, receivers, the list, the switch and
 * pull-to-refresh, and onDestroyView undoes those registrations. Turning the switch on runs the
 * always-on VPN checks and then VpnService.prepare, which may show a consent dialog and the system
 * consent screen. Either way, control reaches onActivityResult with request code 1. That stores
 * the "enabled" preference, starts the service and offers the battery and data-saver dialogs in
 * turn. Rule lists load off the main thread in reloadRules, triggered by refresh, package changes,
 * preference changes and permission checks.
 */
package app.pnd.fourg.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.net.VpnService;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.pnd.fourg.adapter.NetBlockerAdapter;
import app.pnd.fourg.appusages.Monitor;
import app.pnd.fourg.netblocker.Rule;
import app.pnd.fourg.netblocker.ServiceSinkhole;
import app.pnd.fourg.netblocker.Util;
import app.pnd.fourg.utils.AppSharedPreferences;

import app.pnd.fourg.R;

import engine.app.analytics.AppAnalyticsKt;
import engine.app.openads.AppOpenAdsHandler;

import java.util.List;

/**
 * Registered as a preference listener in onViewCreated. Writes to "enabled" made by the switch,
 * the receivers or onActivityResult come back to onSharedPreferenceChanged, which keeps the switch
 * in step with the stored value.
 */
public class BlockerFragment extends BaseFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    private NetBlockerAdapter adapter;
    /**
     * Holds the VPN explanation dialog only while it is showing; its dismiss listener sets this
     * back to null.
     */
    private AlertDialog vpnDialog;
    private AppSharedPreferences appPrefs;
    private TextView statusText;
    /**
     * Set to true in onViewCreated; the consent dialog's yes button and reloadRules' onPostExecute
     * check it before touching the fragment or its views.
     */
    private boolean viewReady = false;

    private SwipeRefreshLayout swipeRefresh;
    private RelativeLayout permissionLayout;
    private SharedPreferences prefs;
    private SwitchCompat enableSwitch;
    /**
     * Shared by the battery and data-saver dialogs. The data-saver dialog is only reached on the
     * branches where the battery dialog is not shown, so the two never occupy it at once.
     */
    private AlertDialog optionDialog = null;

    /**
     * Handles the in-app "custom-message" broadcast. The "status" extra must be a decimal integer
     * string because it is parsed with Integer.parseInt. The count is stored through
     * setBlockedApps and shown in the status text.
     */
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("status");
            appPrefs.setBlockedApps(Integer.parseInt(message));
            statusText.setText("Apps blocked: " + message);

        }
    };

    /**
     * Handles the in-app "unblock_message" broadcast by running the same enabling steps as the
     * switch: always-on check, then prepare, then the consent dialog. Unlike the switch, the
     * lockdown check here has no Android version condition. Any Exception from the whole sequence
     * is caught and printed.
     */
    private BroadcastReceiver unblockReceiver = new BroadcastReceiver() {
        @Override
        @RequiresApi
        public void onReceive(Context context, Intent intent) {
            try {

                // This secure setting holds the package name of the app chosen as always-on VPN;
                // null or empty means none is set.
                String always_on_vpn_app = Settings.Secure.getString(getActivity().getContentResolver(), "always_on_vpn_app");
                Log.i("NetGuard.Main", "Always-on=" + always_on_vpn_app);
                if (!TextUtils.isEmpty(always_on_vpn_app)) {
                    // Another app owns always-on VPN, so enabling is refused. Unchecking the
                    // switch fires its listener, which writes "enabled" as false and stops the
                    // service.
                    if (!getActivity().getPackageName().equals(always_on_vpn_app)) {
                        enableSwitch.setChecked(false);
                        Toast.makeText(getContext(), R.string.msg_always_on, Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        // Lockdown mode is only checked when the "filter" preference is on.
                        if (prefs.getBoolean("filter", false)) {
                            int always_on_vpn_lockdown = Settings.Secure.getInt(getActivity().getContentResolver(), "always_on_vpn_lockdown", 0);
                            Log.i("NetGuard.Main", "Lockdown=" + always_on_vpn_lockdown);
                            if (always_on_vpn_lockdown != 0) {
                                enableSwitch.setChecked(false);
                                Toast.makeText(getContext(), R.string.msg_always_on_lockdown, Toast.LENGTH_LONG).show();
                                return;
                            }
                        }
                    }
                }

                try {
                    // prepare returns null when this app already holds VPN consent, so the
                    // approval path runs at once. Otherwise it returns the intent for the system
                    // consent screen.
                    final Intent prepare = VpnService.prepare(getContext());
                    if (prepare == null) {
                        Log.i("NetGuard.Main", "Prepare done");
                        // Calls the result handler directly with request code 1 and RESULT_OK, as
                        // if the consent screen had returned approval.
                        onActivityResult(1, Activity.RESULT_OK, null);
                    } else {
                        // Show dialog
                        LayoutInflater inflater = LayoutInflater.from(getContext());
                        View view = inflater.inflate(R.layout.vpn, null, false);
                        // The dialog cannot be cancelled and sets no negative button, so the yes
                        // button is its only action.
                        vpnDialog = new AlertDialog.Builder(getContext())
                                .setView(view)
                                .setCancelable(false)
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // Checks viewReady before starting the consent screen from
                                        // the fragment.
                                        if (viewReady) {
                                            Log.i("NetGuard.Main", "Start intent=" + prepare);
                                            try {
                                                // Request code 1 routes the consent result to the
                                                // VPN branch of onActivityResult.
                                                startActivityForResult(prepare, 1);
                                            } catch (Throwable ex) {
                                                // Prepare failed
                                                Log.e("NetGuard.Main", ex.toString() + "\n" + Log.getStackTraceString(ex));
                                                // Reports the failure through the same handler,
                                                // which stores "enabled" as false and shows the
                                                // failure toast; the next line writes false again
                                                // explicitly.
                                                onActivityResult(1, Activity.RESULT_CANCELED, null);
                                                prefs.edit().putBoolean("enabled", false).apply();
                                            }
                                        }
                                    }
                                })
                                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialogInterface) {
                                        // Drops the reference once the dialog is gone, so the
                                        // field only points at a dialog that is showing.
                                        vpnDialog = null;
                                    }
                                })
                                .create();
                        vpnDialog.show();
                    }
                } catch (Throwable ex) {
                    // Prepare failed
                    Log.e("NetGuard.Main", ex.toString() + "\n" + Log.getStackTraceString(ex));
                    // Storing false reaches onSharedPreferenceChanged, which unchecks the switch
                    // if it is on.
                    prefs.edit().putBoolean("enabled", false).apply();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Registered on the activity for package added and removed broadcasts; it reloads the rule
     * list so installed and removed apps show up.
     */
    private BroadcastReceiver packageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("NetGuard.Main", "Received " + intent);
            Util.logExtras(intent);
            reloadRules(null);
        }
    };

    /**
     * Only runs on Android N and later. It shows the dialog only when data saving is active, the
     * per-package background-data settings screen resolves, and "nodata" (the don't-ask flag) is
     * false.
     */
    private void showDataSaverDialog() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            final Intent settings = new Intent(
                    Settings.ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS,
                    Uri.parse("package:" + getContext().getPackageName()));

            // Checking resolveActivity first means startActivity is only offered when some
            // activity can handle the settings intent.
            if (Util.dataSaving(getContext()) && getContext().getPackageManager().resolveActivity(settings, 0) != null) {

                try {
                    final SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
                    final boolean nodata = defaultSharedPreferences.getBoolean("nodata", false);
                    if (!nodata) {

                        LayoutInflater inflater = LayoutInflater.from(getContext());
                        View view = inflater.inflate(R.layout.data, null, false);
                        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                                .setView(view)
                                .setCancelable(true);

                        final CheckBox cbDontAsk = view.findViewById(R.id.cbDontAsk);

                        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Clears the static AppOpenAdsHandler.canShowAd flag before
                                // handing control to the settings screen.
                                AppOpenAdsHandler.canShowAd = false;
                                // Both buttons save the checkbox state, so ticking it and pressing
                                // either button stops the dialog from appearing again.
                                defaultSharedPreferences.edit().putBoolean("nodata", cbDontAsk.isChecked()).apply();
                                startActivity(settings);
                            }
                        }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                defaultSharedPreferences.edit().putBoolean("nodata", cbDontAsk.isChecked()).apply();
                            }
                        });

                        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                optionDialog = null;
                            }
                        });

                        optionDialog = builder.create();
                        optionDialog.show();
                    }
                } catch (Throwable ex) {
                    // Any failure while building or showing the dialog is logged and the dialog is
                    // skipped.
                    Log.e("NetGuard.Main", ex + "\n" + ex.getStackTrace());
                }
            }
        }
    }

    /**
     * Uses the Activity's own checkSelfPermission, which exists from API 23, for READ_PHONE_STATE
     * only.
     */
    private boolean hasPhonePermission() {
        return (getActivity().checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Prompting path, run from the button. Missing usage access opens the request through Monitor
     * and shows the permission layout. Missing phone permission starts a runtime request. When
     * both are present, the rules are reloaded.
     */
    private void updateState() {
        // Check state
        if (Monitor.hasUsageAccess()) {
            permissionLayout.setVisibility(View.GONE);
            if (!hasPhonePermission()) {
                // The request is made on the activity, so its result goes to the activity and
                // nothing here reloads the rules on grant. The next testPermissions call, from
                // onResume, does that.
                requestPermissions();
            } else
                reloadRules(null);
        } else {
            Monitor.requestUsageAccess();

            permissionLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same checks as updateState, but a missing Monitor or phone permission only shows the
     * permission layout, without prompting. This keeps onResume and view creation from opening a
     * request screen.
     */
    private void testPermissions() {
        Log.d(BlockerFragment.class.getSimpleName(), "Test permissions..." + hasPhonePermission() + "  " + Monitor.hasUsageAccess());
        if (Monitor.hasUsageAccess()) {
            permissionLayout.setVisibility(View.GONE);
            if (!hasPhonePermission()) {
                permissionLayout.setVisibility(View.VISIBLE);
            } else
                reloadRules(null);
        } else {
            permissionLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Uses request code 171. ACCESS_WIFI_STATE is a normal permission granted at install time, so
     * in practice only READ_PHONE_STATE prompts the user.
     */
    private void requestPermissions() {
        Log.d(BlockerFragment.class.getSimpleName(), "Test permissions.3333.." + hasPhonePermission() + "  " + Monitor.hasUsageAccess());
        ActivityCompat.requestPermissions(getActivity(),
                new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_WIFI_STATE},
                171);

    }

    /**
     * The search argument is only logged. Rule.getRules(false, context) builds the list on a pool
     * thread, and the result replaces the adapter's rules on the main thread.
     */
    @SuppressLint("StaticFieldLeak")
    private void reloadRules(final String search) {
        Log.i("NetGuard.Main", "Update search=" + search);
        new AsyncTask<Object, Object, List<Rule>>() {
            // Per-task flag that stops the posted spinner call from switching the spinner on after
            // this task has already finished.
            private boolean refreshing = true;

            @Override
            protected void onPreExecute() {
                // Posting delays the spinner. If onPostExecute has already cleared refreshing when
                // the post runs, showRefreshing does nothing, so a fast load never leaves the
                // spinner stuck on.
                swipeRefresh.post(() -> showRefreshing());
            }

            private void showRefreshing() {
                if (refreshing)
                    swipeRefresh.setRefreshing(true);
            }

            @Override
            protected List<Rule> doInBackground(Object... arg) {
                // With THREAD_POOL_EXECUTOR several reloads can run at once. Each result
                // overwrites the adapter's rules in the order the tasks finish.
                return Rule.getRules(false, getContext());

            }

            @Override
            protected void onPostExecute(List<Rule> result) {
                System.out.println("ActivityMain.onPostExecute" + result.size());
                // Checks viewReady before touching the adapter or spinner.
                if (viewReady) {
                    if (adapter != null)
                        adapter.setRules(result);

                    if (swipeRefresh != null) {
                        // Cleared before stopping the spinner so that a still-pending
                        // showRefreshing post will not turn it back on.
                        refreshing = false;
                        swipeRefresh.setRefreshing(false);
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Pull-to-refresh handler. It clears the rule cache so getRules rebuilds from scratch and asks
     * the service to reload with reason "pull". It then reloads the list and reshows the stored
     * count.
     */
    private void onRefresh() {
        Rule.clearCache(getActivity());
        ServiceSinkhole.reload("pull", getActivity(), false);
        reloadRules(null);
        System.out.println("ActivityMain.onRefresh");
        statusText.setText("Apps blocked: " + appPrefs.getWifiBlocked());
    }

    /**
     * First step of the post-approval chain. When battery optimisation applies, its settings
     * screen resolves and "nodoze" is false, the doze dialog is shown. In every other case the
     * data-saver dialog is tried instead, so one approval shows at most one of the two.
     */
    public void showBatteryDialog() {
        final Intent settings = new Intent(
                Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        if (Rule.batteryOptimizing(getContext()) && getContext().getPackageManager().resolveActivity(settings, 0) != null) {

            final SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
            final boolean nodoze = defaultSharedPreferences.getBoolean("nodoze", false);
            if (!nodoze) {

                LayoutInflater inflater = LayoutInflater.from(getContext());
                View view = inflater.inflate(R.layout.doze, null, false);
                final AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                        .setView(view)
                        .setCancelable(true);

                final CheckBox cbDontAsk = view.findViewById(R.id.cbDontAsk);

                builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Same static flag cleared as in the data-saver dialog before opening
                        // settings.
                        AppOpenAdsHandler.canShowAd = false;
                        defaultSharedPreferences.edit().putBoolean("nodoze", cbDontAsk.isChecked()).apply();
                        startActivity(settings);
                    }
                }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        defaultSharedPreferences.edit().putBoolean("nodoze", cbDontAsk.isChecked()).apply();
                        // The explicit dismiss triggers the dismiss listener, which releases
                        // optionDialog.
                        dialog.dismiss();
                    }
                });

                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        optionDialog = null;
                    }
                });

                optionDialog = builder.create();
                optionDialog.show();
            } else {
                showDataSaverDialog();
            }
        } else {
            showDataSaverDialog();
        }
    }

    /**
     * Request code 1 is the VPN consent result, code 3 a chosen export location that is only
     * logged, and any other code goes to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handle activity result
        Log.i("DashboardActivityNew", "onActivityResult request=" + requestCode
                + " result=" + resultCode + " ok=" + (resultCode == Activity.RESULT_OK));

        if (requestCode == 1) {
            // Handle VPN approval
            PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putBoolean("enabled", resultCode == Activity.RESULT_OK).apply();
            Log.d("NetGuard.Main", "onCheckedChanged: >>>11" + resultCode);
            if (resultCode == Activity.RESULT_OK) {
                // Starts the service with reason "prepared", then continues into the battery and
                // data-saver dialogs.
                ServiceSinkhole.start("prepared", getContext());
                Toast.makeText(getContext(), R.string.msg_started, Toast.LENGTH_SHORT).show();

                showBatteryDialog();
            } else if (resultCode == Activity.RESULT_CANCELED)
                Toast.makeText(getContext(), R.string.msg_failed, Toast.LENGTH_LONG).show();
        } else if (requestCode == 3) {
            if (resultCode == Activity.RESULT_OK) {
                // With RESULT_OK the returned intent must carry data here. When the picker reports
                // a directory through DIR_PATH, a file name is appended: a target ending in
                // "/exports" becomes ".../exports/logcat.txt".
                Uri target = data.getData();
                if (data.hasExtra("org.openintents.extra.DIR_PATH")) {
                    target = Uri.parse(target + "/logcat.txt");
                }
                Log.i("DashboardActivityNew", "Export URI=" + target);
            }
        } else {
            Log.w("DashboardActivityNew", "Unknown activity result request=" + requestCode);
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * On every resume the count is reshown from stored preferences and the non-prompting check
     * runs. That check reloads the rules when both permissions are present.
     */
    @Override
    public void onResume() {
        super.onResume();
        statusText.setText("Apps blocked: " + appPrefs.getWifiBlocked());
        testPermissions();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Only inflates the layout; all view lookup and wiring happens in onViewCreated.
        return inflater.inflate(R.layout.fragment_net_block, container, false);
    }

    /**
     * Reads values from the field prefs rather than the parameter; both are the default
     * preferences used throughout this class.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String name) {
        Log.i("NetGuard.Main", "Preference " + name + "=" + this.prefs.getAll().get(name));

        if ("enabled".equals(name)) {
            // Get enabled
            boolean enabled = this.prefs.getBoolean(name, false);
            // Calls setChecked only when the switch differs from the stored value, which skips a
            // redundant set. A real change still fires the switch listener.
            if (enableSwitch.isChecked() != enabled)
                enableSwitch.setChecked(enabled);
        } else if ("whitelist_wifi".equals(name) ||
                "screen_on".equals(name) ||
                "screen_wifi".equals(name) ||
                "whitelist_other".equals(name) ||
                "screen_other".equals(name) ||
                "whitelist_roaming".equals(name) ||
                "show_user".equals(name) ||
                "show_system".equals(name) ||
                "show_nointernet".equals(name) ||
                "show_disabled".equals(name) ||
                "sort".equals(name) ||
                "imported".equals(name)) {
            // These keys change which apps are listed, how they are filtered or sorted, or were
            // set by an import, so the list is rebuilt.
            reloadRules(null);

            this.prefs.getBoolean("screen_on", true);
            this.prefs.getBoolean("whitelist_wifi", false);
            this.prefs.getBoolean("whitelist_other", false);
            this.prefs.getBoolean("hint_whitelist", true);
        }
    }

    @Override
    public void onViewCreated(@NonNull View rootView, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);

        // Assigned first because the switch setup and listeners below read it.
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // Set before any receiver or task could deliver results to this view.
        viewReady = true;

        permissionLayout = rootView.findViewById(R.id.permissionLayout);

        appPrefs = new AppSharedPreferences(getActivity());
        statusText = rootView.findViewById(R.id.statusText);

        RecyclerView recyclerView = rootView.findViewById(R.id.rvBlocker);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setAutoMeasureEnabled(true);
        adapter = new NetBlockerAdapter(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(adapter);

        Button btnEnable = rootView.findViewById(R.id.btnEnable);

        // Local broadcasts only reach receivers in this app's own process.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver((statusReceiver),
                new IntentFilter("custom-message"));

        LocalBroadcastManager.getInstance(getContext()).registerReceiver(unblockReceiver,
                new IntentFilter("unblock_message"));

        enableSwitch = rootView.findViewById(R.id.enable_switch);
        statusText.setText("Apps blocked: " + appPrefs.getWifiBlocked());

        // The stored state is applied before the listener is attached, so this initial setChecked
        // does not run the enabling or stopping logic.
        boolean enabled = this.prefs.getBoolean("enabled", false);
        this.prefs.getBoolean("initialized", false);
        enableSwitch.setChecked(enabled);
        enableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            @RequiresApi
            public void onCheckedChanged(CompoundButton compoundButton, final boolean checked) {
                Log.i("NetGuard.Main", "Switch=" + checked);
                // The preference and appPrefs are written before the checks below. A refused check
                // unchecks the switch, and the listener then writes false again.
                prefs.edit().putBoolean("enabled", checked).apply();
                appPrefs.setServiceSwitch(checked);
                if (checked) {
                    try {
                        // Same always-on VPN check as in unblockReceiver.
                        String always_on_vpn_app = Settings.Secure.getString(getActivity().getContentResolver(), "always_on_vpn_app");
                        Log.i("NetGuard.Main", "Always-on=" + always_on_vpn_app);
                        if (!TextUtils.isEmpty(always_on_vpn_app)) {
                            if (!getActivity().getPackageName().equals(always_on_vpn_app)) {

                                enableSwitch.setChecked(false);
                                Toast.makeText(getActivity(), R.string.msg_always_on, Toast.LENGTH_LONG).show();
                                return;
                            } else {
                                // Here lockdown mode is only checked on versions below Android Q.
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                                    if (prefs.getBoolean("filter", false)) {
                                        int always_on_vpn_lockdown = Settings.Secure.getInt(getActivity().getContentResolver(), "always_on_vpn_lockdown", 0);
                                        Log.i("NetGuard.Main", "Lockdown=" + always_on_vpn_lockdown);
                                        if (always_on_vpn_lockdown != 0) {
                                            enableSwitch.setChecked(false);
                                            Toast.makeText(getActivity(), R.string.msg_always_on_lockdown, Toast.LENGTH_LONG).show();
                                            return;
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Throwable ex) {
                        Log.e("NetGuard.Main", ex.toString() + "\n" + Log.getStackTraceString(ex));
                    }

                    // The private DNS message is only a warning; enabling continues after it.
                    if (prefs.getBoolean("filter", false)) {
                        if (Util.isPrivateDns(getActivity()))
                            Toast.makeText(getActivity(), R.string.msg_private_dns, Toast.LENGTH_LONG).show();
                    }

                    try {
                        // Same prepare and consent-dialog flow as in unblockReceiver, using the
                        // activity as context.
                        final Intent prepare = VpnService.prepare(getActivity());
                        if (prepare == null) {
                            Log.i("NetGuard.Main", "Prepare done");
                            onActivityResult(1, Activity.RESULT_OK, null);
                        } else {
                            // Show dialog
                            LayoutInflater inflater = LayoutInflater.from(getActivity());
                            View view = inflater.inflate(R.layout.vpn, null, false);
                            vpnDialog = new AlertDialog.Builder(getActivity())
                                    .setView(view)
                                    .setCancelable(false)
                                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            if (viewReady) {
                                                Log.i("NetGuard.Main", "Start intent=" + prepare);
                                                try {
                                                    startActivityForResult(prepare, 1);
                                                } catch (Throwable ex) {
                                                    // Prepare failed
                                                    Log.e("NetGuard.Main", ex.toString() + "\n" + Log.getStackTraceString(ex));
                                                    onActivityResult(1, Activity.RESULT_CANCELED, null);
                                                    prefs.edit().putBoolean("enabled", false).apply();
                                                }
                                            }
                                        }
                                    })
                                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialogInterface) {
                                            vpnDialog = null;
                                        }
                                    })
                                    .create();
                            vpnDialog.show();
                        }
                    } catch (Throwable ex) {
                        // Prepare failed
                        Log.e("NetGuard.Main", ex.toString() + "\n" + Log.getStackTraceString(ex));
                        // Storing false unchecks the switch through onSharedPreferenceChanged,
                        // which fires this listener's off branch.
                        prefs.edit().putBoolean("enabled", false).apply();
                    }
                } else {
                    // Off branch: logs an analytics event, stops the service and tells the adapter
                    // to unblock all. It runs only while the fragment still has a context.
                    if (getContext() != null) {
                        AppAnalyticsKt.logEvent(getContext(), "FIREBASE_NET_BLOCKER__Main_Services_Off");
                        ServiceSinkhole.stop("switch off", getActivity(), false);
                        adapter.unblockAll();
                    }
                }
            }
        });

        // Unless the launching intent carries "Approve", the service is brought in line with the
        // stored switch state when the view is created.
        if (!getActivity().getIntent().hasExtra("Approve")) {
            if (enabled)
                ServiceSinkhole.start("UI", getContext());
            else {
                ServiceSinkhole.stop("UI", getContext(), false);
            }
        }

        TypedValue typedValue = new TypedValue();
        getActivity().getTheme().resolveAttribute(R.attr.colorPrimary, typedValue, true);

        swipeRefresh = rootView.findViewById(R.id.swipeRefreshLayout);
        // All three spinner arrow colours are white. The background
        // uses the theme's colorPrimary resolved above.
        swipeRefresh.setColorSchemeColors(Color.WHITE, Color.WHITE, Color.WHITE);
        swipeRefresh.setProgressBackgroundColorSchemeColor(typedValue.data);
        swipeRefresh.setOnRefreshListener(() -> onRefresh());

        // Listen for preference changes
        this.prefs.registerOnSharedPreferenceChangeListener(this);

        // Listen for package changes
        IntentFilter intentFilter = new IntentFilter();
        // Package broadcasts carry a package: data URI. Without the "package" data scheme the
        // filter would not match them.
        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        intentFilter.addDataScheme("package");
        // Registered on the activity rather than locally because these are system broadcasts;
        // onDestroyView unregisters it.
        getActivity().registerReceiver(packageReceiver, intentFilter);
        // The button runs the prompting path, updateState.
        btnEnable.setOnClickListener(v -> onButtonClick(v));

        // Runs last because it can call reloadRules, which posts to swipeRefresh; swipeRefresh is
        // only assigned a few lines above.
        testPermissions();
    }

    @Override
    public void onDestroyView() {
        // Pairs with the registrations in onViewCreated, which a recreated view makes again.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(statusReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(unblockReceiver);
        this.prefs.unregisterOnSharedPreferenceChangeListener(this);
        // Unregisters the system package receiver from the same activity it was registered on in
        // onViewCreated.
        getActivity().unregisterReceiver(packageReceiver);
        super.onDestroyView();
    }

    /**
     * Each time the fragment becomes visible with an attached activity, the inherited
     * showWelcomeDialog is called.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && getActivity() != null) {
            showWelcomeDialog(getActivity());
        }

    }

    /**
     * Delegates to updateState, so pressing the button may open the usage-access or runtime
     * permission prompts.
     */
    private void onButtonClick(View v) {
        updateState();
    }
}
