package com.zalneren.callsautoresponder.utils;

import com.zalneren.callsautoresponder.AppTestBase;
import com.zalneren.callsautoresponder.data.Profile;

import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/**
 * Rules of a status's run time: midnight, a start in the past, week days, and the next
 * run across days (Utils.getProfileNextRunTime). 1 January 2024 is a Monday.
 */
public class RunTimeRulesTest extends AppTestBase {

    @Before
    public void gmt() {
        // GMT, so t() and Utils agree and no daylight saving shift moves the hours.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT"));
    }

    @Test
    public void rangeOverMidnight() {
        Profile night = profile("22:0", "6:0", null, null, false);
        // For 3 January, 22:00 to 06:00 the next day, since t(3, 30) is 4 January at 06:00.
        long[] tonight = {t(3, 22), t(3, 30)};
        assertArrayEquals(tonight, Utils.getCorrectStartAndEndStatusDay(night, t(3, 23)));
        // At 02:00 on the 4th, the range begun on the 3rd is still the current one.
        assertArrayEquals(tonight, Utils.getCorrectStartAndEndStatusDay(night, t(4, 2)));
        // At 06:00 the night range has ended, so the next one, starting at 22:00 that day, is
        // returned.
        assertArrayEquals(new long[] {t(4, 22), t(4, 30)}, Utils.getCorrectStartAndEndStatusDay(night, t(4, 6)));
    }

    @Test
    public void startInThePastOrNow() {
        Profile byDate = profile("9:0", "10:0", "2,0,2024", "2,0,2024", false);
        StringBuilder wait = new StringBuilder();
        // Returns -1 when the run is past, 0 while it runs, and 1 when it is still ahead.
        assertEquals(-1, Utils.getStartInString(app, wait, byDate, true, t(3, 12)));
        assertEquals(0, Utils.getStartInString(app, wait, byDate, true, t(2, 9) + 30 * 60000L));
        assertEquals(1, Utils.getStartInString(app, wait, byDate, true, t(1, 8)));
        // From 1 January 08:00 to 2 January 09:00 is 25 h. Only this last call wrote to the
        // buffer.
        assertEquals("1 d 1 h", wait.toString());
    }

    @Test
    public void weekDays() {
        // Days start from Sunday, so index 1 is Monday and index 5 is Friday. t(3, 12) is
        // Wednesday noon.
        Profile mondayFriday = profile("9:0", "17:0", null, null, false, false, true, false, false, false, true);
        mondayFriday.setIsRepeateWeekly(false);
        // Once: from the next chosen day to the end of the last chosen day within that week.
        assertArrayEquals(new long[] {t(5, 9), t(8, 17)}, Utils.getCorrectStartAndEndStatusDay(mondayFriday, t(3, 12)));
        mondayFriday.setIsRepeateWeekly(true);
        // Weekly: only Friday 5 January, from 09:00 to 17:00.
        assertArrayEquals(new long[] {t(5, 9), t(5, 17)}, Utils.getCorrectStartAndEndStatusDay(mondayFriday, t(3, 12)));
    }

    @Test
    public void nextRunFollowsWeekdaysOvernightHoursMonthEndsAndEndDates() {
        // Mondays and Wednesdays 9-17, weekly
        Profile days = profile("9:0", "17:0", "1,0,2024", null, false, false, true, false, true);
        // From Monday evening the next run is Wednesday.
        assertRun(days, t(1, 18), t(3, 9), t(3, 17));
        // During a run, that same run is returned.
        assertRun(days, t(3, 10), t(3, 9), t(3, 17));
        // After Wednesday's run the next one is Monday, 8 January.
        assertRun(days, t(3, 18), t(8, 9), t(8, 17));
        // every day 22-2: the run begun yesterday is still on after midnight
        Profile nights = profile("22:0", "2:0", "1,0,2024", null, false, true, true, true, true, true, true, true);
        // t(1, 26) is 2 January at 02:00, the end of the run begun on 1 January.
        assertRun(nights, t(2, 1), t(1, 22), t(1, 26));
        assertRun(nights, t(2, 3), t(2, 22), t(2, 26));
        // monthly on the 31st skips February
        Profile monthly = profile("9:0", "10:0", "31,0,2024", null, true);
        // t(32, 0) is 1 February. 2024 has no 31 February, so the next run is on day 31 + 29 + 31
        // = 91, which is 31 March.
        assertRun(monthly, t(32, 0), t(31 + 29 + 31, 9), t(31 + 29 + 31, 10));
        // once, on 1 January: nothing after it
        Profile once = profile("9:0", "10:0", "1,0,2024", "1,0,2024", false);
        // -1 for both start and end when no run is left.
        assertRun(once, t(2, 0), -1, -1);
    }

    private static void assertRun(Profile p, long from, long start, long end) {
        assertEquals(Arrays.toString(new long[]{start, end}), Arrays.toString(Utils.getProfileNextRunTime(p, from)));
    }

    /** Millis of hour o'clock on that day of 2024 (day 1 = 1 January; hours past 23 run into the next day). */
    private static long t(int dayOfYear, int hour) {
        Calendar c = Calendar.getInstance();
        // Clears the current time, so only the date set below counts.
        c.clear();
        c.set(2024, Calendar.JANUARY, 1);
        c.add(Calendar.DAY_OF_YEAR, dayOfYear - 1);
        // Adding hours rolls into the next day, so hour 26 is 02:00 the next day.
        c.add(Calendar.HOUR_OF_DAY, hour);
        return c.getTimeInMillis();
    }

    /** A responder profile by time; with week days (from Sunday) it repeats weekly. */
    private static Profile profile(String start, String end, String startDate, String endDate, boolean monthly,
                                   boolean... days) {
        // Week days are padded with false to 7. The profile repeats weekly only when any days are
        // given.
        return new Profile(1, 1, true, start, end, startDate, endDate, days.length > 0, Arrays.copyOf(days, 7),
                false, false, monthly, false, 0, 1, false, 2, false);
    }
}
