/*
 * Binds one usage row per AppData: name, total time, launch count, combined mobile and Wi-Fi
 * bytes, an icon, and a progress bar scaled against a caller-given maximum. updateData replaces
 * the list, the maximum and the data type together and redraws every row. Once the user policy
 * flag is set in preferences, a row tap goes straight to the app details screen. Otherwise it
 * opens the scan prompt from AppUtils, which sets that flag when accepted while online.
 */
package app.pnd.fourg.appusages;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.pnd.fourg.R;
import app.pnd.fourg.activities.DownLoadAppDetails;
import app.pnd.fourg.listeners.ScanPromptListener;
import app.pnd.fourg.utils.AppSharedPreferences;

import engine.app.adshandler.AHandler;

import java.util.List;

public class AppUsesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private List<AppData> data;
    /**
     * Reference value for the progress bars: a row whose total equals it fills the bar, and 0
     * leaves every bar empty.
     */
    private long maxTotal;
    private Activity activity;
    private AppSharedPreferences preferences;
    /**
     * Copied into each DataHolder on bind, alongside the row's own values.
     */
    private int dataType;

    private ScanPromptListener listener;

    public AppUsesAdapter(Context context, AppSharedPreferences preferences, Activity activity, ScanPromptListener listener) {
        this.context = context;
        this.preferences = preferences;
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * Returns null for a position past the end; it reads data directly, so it relies on
     * getItemCount having returned a positive count, which needs a non-null list.
     */
    private AppData getItem(int position) {
        if (data.size() > position) {
            return data.get(position);
        }
        return null;
    }

    @Override
    public int getItemCount() {
        if (data != null) {
            return data.size();
        }
        return 0;
    }


    public void updateData(List<AppData> list, long maxTotal, int dataType) {
        this.data = list;
        this.maxTotal = maxTotal;

        this.dataType = dataType;
        System.out.println("AppUsesAdapter.updateData " + this.maxTotal);


        this.notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        AppData item = getItem(position);
        // On Android 10 (Q) and later the hidden marker views are collapsed; on older versions
        // their visibility is left as the layout sets it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ((ViewHolder) holder).hiddenView.setVisibility(View.GONE);
            ((ViewHolder) holder).hiddenLayout.setVisibility(View.GONE);
        }
        if (item != null) {
            ((ViewHolder) holder).nameView.setText(item.name);
            ((ViewHolder) holder).totalView.setText(AppUtils.formatHoursMinutes(item.total));
            ((ViewHolder) holder).countView.setText(item.count + " " + "Time");
            ((ViewHolder) holder).dataView.setVisibility(View.VISIBLE);
            ((ViewHolder) holder).dataView.setText(AppUtils.formatBytes(item.mobile+item.wifi));


            // Integer percentage of maxTotal: a total of 30 minutes against 120 minutes gives
            // 1800000*100/7200000 = 25. The zero check avoids dividing by zero.
            if (maxTotal > 0) {
                ((ViewHolder) holder).progressBar.setProgress((int) (item.total * 100 / maxTotal));
            } else
                ((ViewHolder) holder).progressBar.setProgress(0);


            ((ViewHolder) holder).iconView.setImageDrawable(AppUtils.getAppIcon(context, item.packageName));
            ((ViewHolder) holder).bind(item, dataType);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_data_usage, parent, false);
        return new ViewHolder(view);
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private TextView nameView, totalView, countView,dataView;
        private ImageView iconView;
        private ProgressBar progressBar;
        private RelativeLayout rootLayout;
        private View hiddenView;
        private RelativeLayout hiddenLayout;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            rootLayout = itemView.findViewById(R.id.parent);
            nameView = itemView.findViewById(R.id.textName);
            totalView = itemView.findViewById(R.id.textTotal);
            countView = itemView.findViewById(R.id.textCount);
            dataView=itemView.findViewById(R.id.dataUsageTextView);
            iconView = itemView.findViewById(R.id.imageView);
            progressBar = itemView.findViewById(R.id.progressBar);

            hiddenView = itemView.findViewById(R.id.textHidden);
            hiddenLayout = itemView.findViewById(R.id.layoutHidden);

        }

        /**
         * Once the policy is accepted, fromPrompt is cleared before the details screen opens, and
         * a full-screen ad is requested with context cast to Activity, so the adapter needs an
         * Activity context here.
         */
        private void onItemClick(DataHolder dataHolder, View view) {
            if (preferences.isUserPolicy()) {
                preferences.setFromPrompt(false);
                context.startActivity(new Intent(context, DownLoadAppDetails.class).putExtra("dataholder", dataHolder));
                AHandler.getInstance().showFullAds((Activity) context,false);
            } else
                AppUtils.showScanDialog(activity, preferences, dataHolder);
        }

        /**
         * Snapshots the row's values and adapter position into a DataHolder at bind time; the
         * click listener captures that object, and it is replaced each time the holder is rebound.
         */
        public void bind(AppData data, int dataType) {
            DataHolder dataHolder = new DataHolder(data.name, data.packageName, data.className, data.time, data.total, data.type, data.count,data.mobile,data.foreground,data.wifi, dataType, getAdapterPosition());
            dataHolder.setPackageName(data.packageName);
            dataHolder.setName(data.name);
            dataHolder.setClassName(data.className);
            dataHolder.setTime(data.time);
            dataHolder.setTotal(data.total);
            dataHolder.setType(data.type);
            dataHolder.setCount(data.count);
            dataHolder.setMobile(data.mobile);
            dataHolder.setForeground(data.foreground);
            dataHolder.setWifi(data.wifi);
            dataHolder.setDataType(dataType);
            dataHolder.setPosition(getAdapterPosition());
            rootLayout.setOnClickListener(view -> onItemClick(dataHolder, view));
        }
    }
}
