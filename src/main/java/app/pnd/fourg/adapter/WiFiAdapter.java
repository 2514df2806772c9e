package app.pnd.fourg.adapter;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.pnd.fourg.activities.KeyActivity;

import app.pnd.fourg.R;

import engine.app.adshandler.AHandler;

import java.util.Collections;
import java.util.List;

/**
 * Adapter class for WiFi List
 */
public class WiFiAdapter extends RecyclerView.Adapter<WiFiAdapter.MyViewHolder> {
    private final List<ScanResult> scanResults;
    private final Context context;

    /**
     * Provide a reference to the type of views you are using (custom ViewHolder)
     */
    protected static class MyViewHolder extends RecyclerView.ViewHolder {
        private final TextView titleView;
        private final TextView macView;
        private final ImageView lockIcon;
        private final RelativeLayout clickLayout;

        MyViewHolder(View view) {
            super(view);
            titleView = view.findViewById(R.id.title);
            macView = view.findViewById(R.id.tv_mac);
            lockIcon = view.findViewById(R.id.iv_lock);
            clickLayout = view.findViewById(R.id.rl_wifi_item);
        }
    }

    /**
     * The sort below reorders the caller's list in place. KeyActivity later receives this same
     * list, so a row position indexes the sorted order.
     */
    public WiFiAdapter(Context context, List<ScanResult> scanResults) {
        this.context = context;
        this.scanResults = scanResults;

        // Sort Wifi list by their SSID's
        Collections.sort(scanResults, (first, second) -> compareBySsid(first, second));
    }

    /**
     * This method compares two Wifi items by Wifi SSID
     *
     * @param item1 First Wifi item
     * @param item2 Second Wifi item
     * @return >0 if item1 > item 2 <0 if item1 < item2 0 if item1==item2
     */
    private static int compareBySsid(ScanResult item1, ScanResult item2) {
        // Ties keep their relative order, since Collections.sort is stable.
        return item1.SSID.compareToIgnoreCase(item2.SSID);
    }

    // Create new views (invoked by the layout manager)
    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // create a new view
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_wifi_network, parent, false);
        return new MyViewHolder(view);
    }

    private void openKeyActivity(int position, View view) {
        // Start Key Activity Method
        KeyActivity.launchKeyActivity(context, 1, scanResults, position);

        // The context must be an Activity for this cast. The full ad is requested only after
        // KeyActivity has been launched.
        AHandler.getInstance().showFullAds((Activity) context, false);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        // Holders are recycled, so the lock icon is made visible on every bind. Only open networks
        // hide it below; otherwise a reused row could stay hidden.
        holder.lockIcon.setVisibility(View.VISIBLE);
        holder.macView.setText("MAC " + scanResults.get(position).BSSID);
        // Add the security type to the title
        if (scanResults.get(position).capabilities.toUpperCase().contains("WEP")) {
            // WEP is tested first, so capabilities naming both WEP and WPA show WEP. Any string
            // containing WPA, or SAE (WPA3), is labelled WPA2.
            holder.titleView.setText("SID " + scanResults.get(position).SSID + " | WEP");
        } else if (scanResults.get(position).capabilities.toUpperCase().contains("WPA") || scanResults.get(position).capabilities.toUpperCase().contains("WPA2") || scanResults.get(position).capabilities.toUpperCase().contains("SAE")) {
            holder.titleView.setText("SID " + scanResults.get(position).SSID + " | WPA2");
        } else {
            // Capabilities without WEP, WPA or SAE are shown as open and the lock icon is hidden.
            holder.titleView.setText("SID " + scanResults.get(position).SSID + " | OPEN");
            holder.lockIcon.setVisibility(View.GONE);
        }
        holder.clickLayout.setOnClickListener(view -> openKeyActivity(position, view));
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return scanResults.size();
    }

}
