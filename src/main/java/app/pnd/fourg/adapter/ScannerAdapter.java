/*
 * Lists network scan results as rows showing a device name, or the IP address when no name is
 * known, plus the MAC, and opens DeviceDetailsActivity when a row is tapped. A device counts as
 * unknown when it is null or equals N/A in any case, and such rows pass the literal N/A as the
 * name.
 */
package app.pnd.fourg.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.pnd.fourg.activities.DeviceDetailsActivity;
import app.pnd.fourg.model.WifiScan;

import app.pnd.fourg.R;

import java.util.List;

public class ScannerAdapter extends RecyclerView.Adapter<ScannerAdapter.MyViewHolder> {
    private List<WifiScan> scans;
    private Context context;

    class MyViewHolder extends RecyclerView.ViewHolder {
        private TextView macText, deviceText;
        private RelativeLayout rootLayout;

        MyViewHolder(final View view) {
            super(view);
            deviceText = view.findViewById(R.id.tv_device);
            macText = view.findViewById(R.id.tv_mac);
            rootLayout = view.findViewById(R.id.rl);
        }
    }

    public ScannerAdapter(Context context, List<WifiScan> scans) {
        this.scans = scans;
        this.context = context;
    }

    @NonNull
    @Override
    public ScannerAdapter.MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_scanner_device, parent, false);
        return new MyViewHolder(view);
    }

    /**
     * Both open helpers ignore view and read device, MAC and address from scans at click time.
     */
    private void openDeviceDetails(int position, View view) {
        DeviceDetailsActivity.start(context, scans.get(position).getDevice(), scans.get(position).getMac(), scans.get(position).getAddress());
    }

    private void openUnknownDeviceDetails(int position, View view) {
        DeviceDetailsActivity.start(context, "N/A", scans.get(position).getMac(), scans.get(position).getAddress());
    }

    @Override
    public void onBindViewHolder(@NonNull ScannerAdapter.MyViewHolder holder, int position) {
        // With null data or an out-of-range position, the recycled holder keeps whatever text and
        // listener it had before.
        if (scans == null || (position < 0 || position >= scans.size())) {
            return;
        }

        System.out.println("ScannerAdapter.onBindViewHolder " + scans.get(position).getDevice() + " " + scans.get(position).getAddress());
        //Set host name as device name when available, otherwise set IP as device identifier.
        if (scans.get(position).getDevice() == null || scans.get(position).getDevice().equalsIgnoreCase("N/A")) {
            holder.deviceText.setText(scans.get(position).getAddress());
        } else {
            holder.deviceText.setText(scans.get(position).getDevice());
        }

        holder.macText.setText(scans.get(position).getMac());

        try {
            // scans.size() > 0 always holds here because the guard above passed, so the choice
            // rests on the device name alone.
            if (scans.get(position).getDevice() != null && !scans.get(position).getDevice().equalsIgnoreCase("N/A") && scans.size() > 0) {
                // The lambda captures the bind-time position and reads scans again on tap, so it
                // opens whichever item sits at that index then.
                holder.rootLayout.setOnClickListener(view -> openDeviceDetails(position, view));
            } else {
                holder.rootLayout.setOnClickListener(view -> openUnknownDeviceDetails(position, view));
            }
        } catch (Exception e) {
            // Shown if reading the item or setting the listener throws, in which case the row
            // keeps its previous listener.
            Toast.makeText(context, "Something went wrong", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return scans.size();
    }
}
