package app.pnd.fourg.appusages;

/**
 * Periods of AppUtils.getTimeRange. The first five follow the uses_data array, so a period index
 * picks its value by position.
 */
public enum SortEnum {
    TODAY,
    YESTERDAY,
    THIS_WEEK,
    MONTH,
    THIS_YEAR,
    ITERATE_WEEKLY,
    ITERATE_MONTHLY
}
