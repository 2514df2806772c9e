package app.pnd.fourg.appusages;

import java.util.List;

/**
 * Contract for the usage list. The view gets every app used in the period, the summed time and the
 * period index it was asked for.
 */
public class UsageContracts {

    public interface View extends BaseView {
        void showUsages(List<AppData> usages, long totalTime, int selectedItemPosition);
    }

}
