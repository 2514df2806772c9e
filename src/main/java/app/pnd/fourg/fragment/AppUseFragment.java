/*
 * Shows per-app usage statistics in a list, with a period spinner, totals and a loading state,
 * gated on phone-state permission and usage access. onResume fills the spinner and checks access;
 * when both are granted, Monitor is attached to this fragment and asked to load usages for a
 * spinner position. The fragment implements UsageContracts.View, whose showLoading, showUsages and
 * hideLoading switch between the progress bar, the list and an empty message. Without access, a
 * settings button opens either the permission request or the usage-access settings. The welcome
 * dialog from BaseFragment appears when the fragment becomes visible.
 */
package app.pnd.fourg.fragment;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.pnd.fourg.R;
import app.pnd.fourg.appusages.AppData;
import app.pnd.fourg.appusages.AppUsesAdapter;
import app.pnd.fourg.appusages.AppUtils;
import app.pnd.fourg.appusages.Monitor;
import app.pnd.fourg.appusages.UsageContracts;
import app.pnd.fourg.listeners.ScanPromptListener;
import app.pnd.fourg.utils.AppSharedPreferences;

import engine.app.openads.AppOpenAdsHandler;

import java.util.Collections;
import java.util.List;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class AppUseFragment extends BaseFragment implements UsageContracts.View, AdapterView.OnItemSelectedListener, ScanPromptListener {

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    private RecyclerView recyclerView;
    private AppUsesAdapter usesAdapter;
    private Spinner spinner;
    private TextView totalTimeView;
    private TextView totalCountView;
    private TextView emptyView;
    /**
     * Last spinner position the user picked; showUsages passes it to the adapter.
     */
    private int selectedPosition;
    private CardView parentCard;
    private CardView listCard;
    private RelativeLayout grantedLayout, deniedLayout;
    private Button settingsButton;
    private ProgressBar progressBar;
    private AppSharedPreferences appSharedPreferences;

    /**
     * Three outcomes: without phone-state permission, the denied layout shows with the button
     * requesting permission; with permission but no usage access, it shows with the button opening
     * usage settings; with both, the list shows and usages load for position 0.
     */
    private void updateAccessState() {

        if (AppUtils.hasPhoneStatePermission(getActivity())) {
            spinner.setVisibility(View.VISIBLE);
            grantedLayout.setVisibility(View.VISIBLE);
            deniedLayout.setVisibility(View.GONE);

            if (Monitor.hasUsageAccess()) {
                Monitor.getInstance().attach(this).loadUsages(0);
            } else {
                grantedLayout.setVisibility(View.GONE);
                deniedLayout.setVisibility(View.VISIBLE);
                spinner.setVisibility(View.GONE);
                // The button's listener is reassigned on each check, so it matches whichever
                // access is currently missing.
                settingsButton.setOnClickListener(this::openUsageSettings);
            }

        } else {
            spinner.setVisibility(View.GONE);
            grantedLayout.setVisibility(View.GONE);
            deniedLayout.setVisibility(View.VISIBLE);
            settingsButton.setOnClickListener(this::requestPhoneStatePermission);
        }
    }

    /**
     * Adds up each item's count, for example counts 3, 5 and 2 give 10; an empty list gives 0.
     */
    private int sumUsageCounts(List<AppData> items) {
        int sum = 0;
        for (int i = 0; i < items.size(); i++) {
            AppData item = items.get(i);
            sum += item.count;
        }
        return sum;
    }

    /**
     * Must run before onResume, which uses the spinner, grantedLayout, deniedLayout and
     * settingsButton found here.
     */
    private void bindViews(View rootView) {
        recyclerView = rootView.findViewById(R.id.list);
        totalTimeView = rootView.findViewById(R.id.totalTime);
        totalCountView = rootView.findViewById(R.id.totalCount);
        emptyView = rootView.findViewById(R.id.empty);
        parentCard=rootView.findViewById(R.id.parent);
        listCard=rootView.findViewById(R.id.listParent);


        spinner = rootView.findViewById(R.id.spinner);
        progressBar=rootView.findViewById(R.id.progress_bar);
        appSharedPreferences = new AppSharedPreferences(getContext());
        usesAdapter = new AppUsesAdapter(getContext(), appSharedPreferences,getActivity(),this);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(usesAdapter);

        grantedLayout = rootView.findViewById(R.id.first_view);
        deniedLayout = rootView.findViewById(R.id.second_view);
        settingsButton = rootView.findViewById(R.id.settingsButton);
    }

    private void openUsageSettings(View view) {
        // Clears the static canShowAppOpenAd flag in AppOpenAdsHandler before leaving for the
        // system usage-access screen.
        AppOpenAdsHandler.canShowAppOpenAd = false;
        startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
    }

    @Override
    public void showLoading() {
        listCard.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void showUsages(List<AppData> usages, long totalTime, int selectedItemPosition) {
        if (usages.size() > 0) {

            Collections.sort(usages, (appData1, appData2) -> compareByTotalDescending(appData1, appData2));

            listCard.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.VISIBLE);
            usesAdapter.updateData(usages, totalTime, selectedPosition);
            // The empty-string concatenation turns the formatted time and the summed count into
            // text for the views.
            totalTimeView.setText("" + AppUtils.formatHoursMinutes(totalTime));
            totalCountView.setText("" + sumUsageCounts(usages));
            emptyView.setVisibility(View.GONE);
            parentCard.setVisibility(View.VISIBLE);
        } else {
            listCard.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            parentCard.setVisibility(View.GONE);
        }
    }

    @Override
    public void hideLoading() {
        listCard.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.app_usage_fragment, container, false);
        bindViews(rootView);
        return rootView;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Each spinner change records the chosen position for showUsages and reloads usages for
        // it.
        selectedPosition = position;
        Monitor.getInstance().attach(this).loadUsages(position);
    }

    @Override
    public void onResume() {
        super.onResume();
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.custom_spinner, getResources().getStringArray(R.array.uses_data));
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(this);
        // Runs on every resume, so access granted in settings or through the permission dialog is
        // picked up when the user returns.
        updateAccessState();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            // The activity check guards against the hint arriving while the fragment is not
            // attached.
            if (getActivity() != null) {
                showWelcomeDialog(getActivity());
            }
        }
    }

    private void requestPhoneStatePermission(View view) {
        AppUtils.requestPhoneStatePermissions(getActivity(), 171);
    }

    private static int compareByTotalDescending(AppData appUsage1, AppData appUsage2) {
        // Comparing the second total to the first gives descending order, for example totals 10
        // and 40 put 40 first; Long.compareTo avoids the overflow that subtracting two longs into
        // an int could cause.
        return Long.valueOf(appUsage2.total).compareTo(appUsage1.total);
    }


}
