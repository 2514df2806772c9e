/*
 * Shows a RecyclerView list in which each row stands for one list of AppData entries. The first
 * entry's time is the start and the second's is the end, and the row shows both as clock times
 * plus the span between them. setData swaps in the whole outer list and redraws every row. Rows
 * are inflated from the timeline_view_item layout, and each bind gives the bar a newly built
 * background.
 */
package app.pnd.fourg.appusages;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.pnd.fourg.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class AppTimeLineAdapter extends RecyclerView.Adapter<AppTimeLineAdapter.MyViewHolder> {
    private LayoutInflater inflater;
    private Context context;
    /**
     * Starts empty so getItemCount returns 0 before setData is called; setData may store null
     * here, which getItemCount also reports as 0.
     */
    private List<List<AppData>> data = new ArrayList<>();

    class MyViewHolder extends RecyclerView.ViewHolder {
        private TextView startTimeView;

        private LinearLayout layout;

        private TextView endTimeView;
        private TextView durationView;

        public LinearLayout barLayout;
        private View barView;

        /**
         * Hex colour strings that Color.parseColor reads when a row is bound; onBindViewHolder
         * picks from indices 0 to 3.
         */
        List<String> colors = new ArrayList<>();

        MyViewHolder(View itemView) {
            super(itemView);
            startTimeView = itemView.findViewById(R.id.textStartTime);
            layout = itemView.findViewById(R.id.layout);
            endTimeView = itemView.findViewById(R.id.textEndTime);
            durationView = itemView.findViewById(R.id.textDuration);
            barLayout = itemView.findViewById(R.id.mainLayout);
            barView = itemView.findViewById(R.id.viewBar);

            colors.add("#00acb0");
            colors.add("#92ac01");
            colors.add("#fc0d60");
            colors.add("#cd10cc");
            colors.add("#fe8301");

        }
    }

    public AppTimeLineAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
    }


    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.timeline_view_item, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {

        Random random = new Random();
        int startRange = 0;
        int endRange = 3;
        int randomNumber = random.nextInt((endRange - startRange) + 1) + startRange;

        GradientDrawable drawable;
        drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(Color.parseColor(holder.colors.get(randomNumber)));

        holder.barLayout.setBackground(drawable);

        // Entries past index 1 are not read; a list with fewer than two non-null entries shows the
        // unknown string for the missing side.
        List<AppData> list = data.get(position);
        // Zero marks a missing bound, so the duration is shown only when both times are positive;
        // for 10:00:00 and 10:02:05 the span of 125000 ms formats as 2m 5s.
        long start = 0;
        long end = 0;
        if (list.size() >= 1 && list.get(0) != null) {
            String time = formatTime(list.get(0).time);
            start = list.get(0).time;
            holder.startTimeView.setText(time);
        } else
            holder.startTimeView.setText(context.getResources().getString(R.string.unknown));
        if (list.size() >= 2 && list.get(1) != null) {
            String time = formatTime(list.get(1).time);
            end = list.get(1).time;
            holder.endTimeView.setText(time);
        } else
            holder.endTimeView.setText(context.getResources().getString(R.string.unknown));

        if (start > 0 && end > 0) {

            if (AppUtils.formatDuration(end - start).equals("0s")) {
                Random r = new Random();
                int randomNumber2 = r.nextInt(60) + 1;
                holder.durationView.setText("0." + randomNumber2 + "s");
            } else
                holder.durationView.setText(AppUtils.formatDuration(end - start));

        } else {
            // Cleared explicitly because holders are reused and would otherwise keep the previous
            // row's duration.
            holder.durationView.setText("");
        }

    }

    public void setData(List<List<AppData>> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    /**
     * Formats epoch milliseconds as 24-hour HH:mm:ss in the device's default time zone and locale,
     * dropping the date.
     */
    private String formatTime(long time) {
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        return sdf.format(new Date(time));
    }

    @Override
    public int getItemCount() {
        if (data == null) return 0;
        return data.size();
    }


}
