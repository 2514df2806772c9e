/*
 * Runs the usage and timeline loaders on AsyncTask's thread pool and routes their results to the
 * attached view. The usage load scans the fetched list for the requested package and shows each
 * match, or shows the empty state when nothing matches. The timeline load hands its result through
 * unchanged.
 */
package app.pnd.fourg.appusages;

import android.content.Context;
import android.os.AsyncTask;

import androidx.annotation.RequiresApi;

import java.util.List;

@RequiresApi
public class AppUsagePresenter implements AppUsageContract.Presenter {

    private AppUsageContract.View view;
    private int notMatchedCount, totalCount;

    public AppUsagePresenter(AppUsageContract.View view) {
        this.view = view;
    }

    @Override
    public void loadAppSpecificData(Context context, String packageName, int type) {
        // These counters are reset on each load, and again in each callback, which counts into
        // these fields, so that an overlapping load's callback starts from zero.
        notMatchedCount=0;
        totalCount=0;
        FetchAppUsageTask appUsageTask = new FetchAppUsageTask(context, new FetchAppUsageTask.OnDataFetched() {
            @Override
            public void onDataFetched(List<AppData> list, long totalMillis) {
                // An empty list leaves both counts at 0, so they are equal and showEmpty is
                // called.
                totalCount = list.size();
                notMatchedCount = 0;
                for (int i = 0; i < list.size(); i++) {
                    System.out.println("Package bbbbb" + list.get(i).packageName);
                    if (list.get(i).packageName.equals(packageName)) {

                        // Called for every entry whose package matches, with its position in the
                        // fetched list, so duplicates produce several calls.
                        view.showAppData(list.get(i), i, type);
                        System.out.println("Package bbbbb gfhs" + list.get(i).packageName);

                    } else
                        notMatchedCount++;
                }
                if (notMatchedCount == totalCount) {
                    view.showEmpty();

                }

                System.out.println("AppUsagePresenter.fetchAppSpecificData " + notMatchedCount + " " + totalCount);
            }

        });
        // Passes 0 and the period type as task parameters, the same pair Monitor.loadUsages sends.
        appUsageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0, type);

    }

    @Override
    public void loadTimeline(Context context, String packageName, int type) {
        FetchAppTimelineTask task = new FetchAppTimelineTask(context, new FetchAppTimelineTask.OnTimeLineCallback() {
            @Override
            public void onTimeLineFetched(List<List<AppData>> list) {
                view.showTimeline(list);
            }
        }, type);
        // The package name goes in as the task parameter, while type goes through the constructor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, packageName);
    }


}
