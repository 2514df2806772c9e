/*
 * initViews finds every view, fills the header from the DataHolder extra, attaches an empty
 * timeline adapter, shows the progress bar and then asks an AppUsagePresenter, given this activity
 * as its view, for the app's summary and its timeline with the same package and period index. The
 * presenter answers through the AppUsageContract.View methods: showAppData or showEmpty hides the
 * progress bar and shows either the usage block or the empty text, and showTimeline hands the
 * sessions to the adapter. The fields must be set before the two loads start, since the callbacks
 * write to them.
 */
package app.pnd.fourg.activities;

import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.pnd.fourg.R;
import app.pnd.fourg.appusages.AppData;
import app.pnd.fourg.appusages.AppTimeLineAdapter;
import app.pnd.fourg.appusages.AppUsageContract;
import app.pnd.fourg.appusages.AppUsagePresenter;
import app.pnd.fourg.appusages.AppUtils;
import app.pnd.fourg.appusages.DataHolder;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

/**
 * One app's usage in the period of the list it was opened from (the "dataholder" extra), and its
 * sessions in that period. An app without use in the period shows the empty text.
 */
public class DownLoadAppDetails extends BaseActivity implements AppUsageContract.View {

    private ProgressBar progressBar;
    private View usageLayout;
    private TextView emptyView;
    private TextView totalView, countView, mobileView, wifiView, lastUsedView;
    private AppTimeLineAdapter timeLineAdapter;

    @Override
    public int getLayoutResId() {
        return R.layout.activity_app_details;
    }

    @Override
    public void initViews() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        progressBar = findViewById(R.id.detailsProgress);
        usageLayout = findViewById(R.id.detailsUsage);
        emptyView = findViewById(R.id.detailsEmpty);
        totalView = findViewById(R.id.detailsTotal);
        countView = findViewById(R.id.detailsCount);
        mobileView = findViewById(R.id.detailsMobile);
        wifiView = findViewById(R.id.detailsWifi);
        lastUsedView = findViewById(R.id.detailsLastUsed);

        // The activity needs this extra; without it dataHolder is null and the next line throws.
        DataHolder dataHolder = (DataHolder) getIntent().getSerializableExtra("dataholder");
        String packageName = dataHolder.getPackageName();
        // type indexes uses_data for the period label below and is also the period both loads use,
        // so it must lie within that array.
        int type = dataHolder.getDataType();
        ((ImageView) findViewById(R.id.detailsIcon)).setImageDrawable(AppUtils.getAppIcon(this, packageName));
        ((TextView) findViewById(R.id.detailsName)).setText(dataHolder.getName());
        ((TextView) findViewById(R.id.detailsPackage)).setText(packageName);
        ((TextView) findViewById(R.id.detailsPeriod)).setText(getResources().getStringArray(R.array.uses_data)[type]);

        RecyclerView timelineView = findViewById(R.id.detailsTimeline);
        timelineView.setLayoutManager(new LinearLayoutManager(this));
        timeLineAdapter = new AppTimeLineAdapter(this);
        timelineView.setAdapter(timeLineAdapter);

        AppUsagePresenter presenter = new AppUsagePresenter(this);
        // Shown before the loads; of the callbacks, only showAppData and showEmpty hide it again.
        showLoading();
        presenter.loadAppSpecificData(this, packageName, type);
        presenter.loadTimeline(this, packageName, type);
    }

    @Override
    public void showAppData(AppData appData, int index, int type) {
        hideLoading();
        emptyView.setVisibility(View.GONE);
        usageLayout.setVisibility(View.VISIBLE);
        totalView.setText(AppUtils.formatDuration(appData.total));
        countView.setText(String.valueOf(appData.count));
        mobileView.setText(AppUtils.formatBytes(appData.mobile));
        wifiView.setText(AppUtils.formatBytes(appData.wifi));
        // time is read as milliseconds since the epoch and shown in the device's default locale
        // and time zone.
        lastUsedView.setText(DateFormat.getDateTimeInstance().format(new Date(appData.time)));
    }

    @Override
    public void showTimeline(List<List<AppData>> list) {
        // The progress bar is left as it is here; its state follows the summary load alone.
        timeLineAdapter.setData(list);
    }

    @Override
    public void showEmpty() {
        hideLoading();
        usageLayout.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
    }

    @Override
    public void showLoading() {
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideLoading() {
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The up arrow enabled in initViews acts as back; the call to super still follows.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
