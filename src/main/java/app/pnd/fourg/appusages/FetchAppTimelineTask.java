package app.pnd.fourg.appusages;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads one app's sessions in a period from the usage events, oldest first, as AppTimeLineAdapter
 * shows them: each session is a list whose element 0 holds the start and element 1 the end in its
 * time field. A session already running when the period began has a null start; one still running
 * has no end. Run with the package name; type is the period index (the order of uses_data).
 */
public class FetchAppTimelineTask extends AsyncTask<String, Void, List<List<AppData>>> {

    public interface OnTimeLineCallback {
        void onTimeLineFetched(List<List<AppData>> list);
    }

    private Context context;
    private OnTimeLineCallback callback;
    private int type;

    public FetchAppTimelineTask(Context context, OnTimeLineCallback callback, int type) {
        this.context = context.getApplicationContext();
        this.callback = callback;
        this.type = type;
    }

    @Override
    protected List<List<AppData>> doInBackground(String... params) {
        String packageName = params[0];
        long[] range = AppUtils.getTimeRange(SortEnum.values()[type]);
        UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);

        List<List<AppData>> sessions = new ArrayList<>();
        List<AppData> session = null;
        UsageEvents events = usageStatsManager.queryEvents(range[0], range[1]);
        UsageEvents.Event event = new UsageEvents.Event();
        while (events != null && events.hasNextEvent()) {
            events.getNextEvent(event);
            if (!packageName.equals(event.getPackageName())) {
                continue;
            }
            if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                if (session == null) {
                    session = new ArrayList<>();
                    session.add(toPoint(packageName, event.getTimeStamp()));
                }
            } else if (event.getEventType() == UsageEvents.Event.MOVE_TO_BACKGROUND) {
                if (session == null) {
                    session = new ArrayList<>();
                    session.add(null);
                }
                session.add(toPoint(packageName, event.getTimeStamp()));
                sessions.add(session);
                session = null;
            }
        }
        if (session != null) {
            sessions.add(session);
        }
        return sessions;
    }

    @Override
    protected void onPostExecute(List<List<AppData>> list) {
        callback.onTimeLineFetched(list);
    }

    private AppData toPoint(String packageName, long time) {
        AppData point = new AppData();
        point.packageName = packageName;
        point.time = time;
        point.type = type;
        return point;
    }
}
