/*
 * Pairs the presenter calls that load one app's usage or timeline with the view callbacks that
 * show the results or an empty state.
 */
package app.pnd.fourg.appusages;

import android.content.Context;

import java.util.List;

public class AppUsageContract {
    public interface Presenter {
        void loadAppSpecificData(Context context, String packageName, int type);
        void loadTimeline(Context context, String packageName, int type);
    }

    public interface View extends BaseView {
        void showAppData(AppData appData, int index, int type);
        void showTimeline(List<List<AppData>> list);
        void showEmpty();
    }

}
