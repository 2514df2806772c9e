/*
 * Checks AppUtils.getTimeRange for each SortEnum period against day starts computed with java.time
 * in the default zone. It also checks the text of formatDuration, formatHoursMinutes,
 * millisToHours and formatBytes for fixed inputs. Each test swaps the default time zone or locale
 * and restores it in a finally block, so later tests are unaffected.
 */
package app.pnd.fourg.appusages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;

/** The rules the usage screens and the limit alarm rest on: the periods and the formats. */
public class AppUtilsTest {
    /**
     * Gives the millis of local midnight of the date in the current default zone, which the period
     * test sets first.
     */
    private static long startOf(LocalDate date) {
        return date.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    /**
     * An end that should be now is accepted within 5 seconds of the current time.
     */
    private static void assertNow(long millis) {
        assertTrue(Math.abs(System.currentTimeMillis() - millis) < 5000);
    }

    /** Days of a zone without summer time, so that each day has 24 hours. */
    @Test
    public void eachPeriodCoversItsDays() {
        TimeZone before = TimeZone.getDefault();
        // The zone is set before any period is computed, because startOf and AppUtils both read
        // the default zone.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:30"));
        try {
            checkPeriods();
        } finally {
            TimeZone.setDefault(before);
        }
    }

    private static void checkPeriods() {
        LocalDate today = LocalDate.now();
        long[] range = AppUtils.getTimeRange(SortEnum.TODAY);
        assertEquals(startOf(today), range[0]);
        assertNow(range[1]);

        range = AppUtils.getTimeRange(SortEnum.YESTERDAY);
        assertEquals(startOf(today.minusDays(1)), range[0]);
        assertEquals(startOf(today), range[1]);

        range = AppUtils.getTimeRange(SortEnum.THIS_WEEK);
        // The week begins six days before now, at the current time of day rather than at midnight;
        // 5 s of slack covers the time between the calls.
        assertEquals(ZonedDateTime.now().minusDays(6).toInstant().toEpochMilli(), range[0], 5000);
        assertNow(range[1]);

        range = AppUtils.getTimeRange(SortEnum.MONTH);
        // The month is built the same way, as now minus 29 days, so it spans the last 30 days.
        assertEquals(ZonedDateTime.now().minusDays(29).toInstant().toEpochMilli(), range[0], 5000);

        range = AppUtils.getTimeRange(SortEnum.THIS_YEAR);
        // The year starts at midnight of January 1.
        assertEquals(startOf(today.withDayOfYear(1)), range[0]);
        assertNow(range[1]);
    }

    @Test
    public void durationsHoursAndBytesAreFormatted() {
        Locale before = Locale.getDefault();
        // The US locale makes formatBytes print its decimal as "." rather than ",".
        Locale.setDefault(Locale.US);
        try {
            // 59,999 ms shows as 59s, so partial seconds are dropped.
            assertEquals("59s", AppUtils.formatDuration(59_999));
            assertEquals("1m 5s", AppUtils.formatDuration(65_000));
            // 3,725,000 ms is 1 h + 2 min + 5 s.
            assertEquals("1h 2m 5s", AppUtils.formatDuration(3_725_000));
            assertEquals("1h 2m", AppUtils.formatHoursMinutes(3_725_000));
            // 9,000,000 / 3,600,000 gives 2.5 hours.
            assertEquals(2.5f, AppUtils.millisToHours(9_000_000), 0f);
            assertEquals("1023 B", AppUtils.formatBytes(1023));
            // 1536 / 1024 gives 1.5; 1023 stays in bytes, so KB begins at 1024.
            assertEquals("1.5 KB", AppUtils.formatBytes(1536));
            assertEquals("1.5 MB", AppUtils.formatBytes(1_572_864));
            // 5,368,709,120 is 5 × 1024³, shown with one decimal.
            assertEquals("5.0 GB", AppUtils.formatBytes(5_368_709_120L));
        } finally {
            Locale.setDefault(before);
        }
    }
}
