package com.zalneren.callsautoresponder.utils;

import com.zalneren.callsautoresponder.JobTestBase;
import com.zalneren.callsautoresponder.data.Profile;

import org.junit.Test;

import java.util.Calendar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/** Rules of a status's run time (jobs 5, 6): midnight, a start in the past, week days. */
public class RunTimeRulesTest extends JobTestBase {

    /** Wednesday 13 March 2030 (local time) plus days, at hour:minute. */
    private static long at(int days, int hour, int minute) {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(2030, Calendar.MARCH, 13 + days, hour, minute, 0);
        return cal.getTimeInMillis();
    }

    private static Profile profile(String start, String end) {
        Profile profile = new Profile();
        profile.setStartTime(start);
        profile.setEndTime(end);
        return profile;
    }

    @Test
    public void rangeOverMidnight() {
        Profile night = profile("22:0", "6:0");
        long[] tonight = {at(0, 22, 0), at(1, 6, 0)};
        assertArrayEquals(tonight, Utils.getCorrectStartAndEndStatusDay(night, at(0, 23, 0)));
        assertArrayEquals(tonight, Utils.getCorrectStartAndEndStatusDay(night, at(1, 2, 0)));
        assertArrayEquals(new long[] {at(1, 22, 0), at(2, 6, 0)}, Utils.getCorrectStartAndEndStatusDay(night, at(1, 6, 0)));
    }

    @Test
    public void startInThePastOrNow() {
        Profile byDate = profile("9:0", "10:0");
        byDate.setStartDate(Utils.getDateString(12, Calendar.MARCH, 2030));
        byDate.setEndDate(Utils.getDateString(12, Calendar.MARCH, 2030));
        StringBuilder wait = new StringBuilder();
        assertEquals(-1, Utils.getStartInString(app, wait, byDate, true, at(0, 12, 0)));
        assertEquals(0, Utils.getStartInString(app, wait, byDate, true, at(-1, 9, 30)));
        assertEquals(1, Utils.getStartInString(app, wait, byDate, true, at(-2, 8, 0)));
        assertEquals("1 d 1 h", wait.toString());
    }

    @Test
    public void weekDays() {
        Profile mondayFriday = profile("9:0", "17:0");
        mondayFriday.setRepeatByDay(Calendar.MONDAY - 1, true);
        mondayFriday.setRepeatByDay(Calendar.FRIDAY - 1, true);
        // Once: from the next chosen day to the end of the last chosen day within that week.
        assertArrayEquals(new long[] {at(2, 9, 0), at(5, 17, 0)}, Utils.getCorrectStartAndEndStatusDay(mondayFriday, at(0, 12, 0)));
        mondayFriday.setIsRepeateWeekly(true);
        assertArrayEquals(new long[] {at(2, 9, 0), at(2, 17, 0)}, Utils.getCorrectStartAndEndStatusDay(mondayFriday, at(0, 12, 0)));
        assertArrayEquals(new long[] {at(5, 9, 0), at(5, 17, 0)}, Utils.getProfileNextRunTime(mondayFriday, at(2, 17, 0)));
    }
}
