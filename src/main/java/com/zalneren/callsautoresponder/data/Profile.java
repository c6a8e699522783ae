/*
 * Holds one schedule entry with its times and dates kept as the stored strings, and converts them
 * on demand through Utils: the Arr getters parse them into int arrays, the Millis getters into
 * epoch milliseconds, and setStartTimeAndDate and setEndTimeAndDate write both strings at once
 * from a Time. setStatus links a loaded Status and copies its id and type into the profile's own
 * fields, which are the ones that are saved. Repeat days live in a seven-slot array that both the
 * copy and the row constructor clone, so a copy's days change without touching its source.
 */
package com.zalneren.callsautoresponder.data;

import android.text.format.Time;

import com.zalneren.callsautoresponder.utils.Utils;

/**
 * One profilers row: when a status runs. Times are stored as "H:M" (UiConst.TIME_DELIM, not
 * padded), dates as "monthDay,month,year" (UiConst.DAY_DELIM, month 0-based as in Time). A null
 * date means none. Repeat days are indexed 0 = Sunday .. 6 = Saturday.
 */
public class Profile {

    /**
     * Length of _repeatDays; valid day indexes are 0 to 6.
     */
    private static final int DAYS_IN_WEEK = 7;

    /**
     * Only the no-argument constructor leaves the id and status id at -1; the other two
     * constructors copy them in.
     */
    private int _id = -1;
    private int _statusId = -1;
    /**
     * Only setStatus and the copy constructor fill this; the row constructor leaves it null even
     * when _statusId is set.
     */
    private Status _status;
    private int _statusType;
    private boolean _isActive;
    private String _startTime;
    private String _endTime;
    private String _startDate;
    private String _endDate;
    private boolean _repeatWeekly;
    /**
     * Starts all false, so a profile made with the no-argument constructor has no repeat days and
     * hasRepeatByDays returns false.
     */
    private boolean[] _repeatDays = new boolean[DAYS_IN_WEEK];
    private boolean _needAlarm;
    private boolean _isDefault;
    private boolean _repeatMonthly;
    private boolean _repeatYearly;
    private int _runId;
    private boolean _workingNow;
    private int _senderType;
    private boolean _isTemporary;

    public Profile() {
    }

    /**
     * The day array is cloned but _status is the same object, so changes made to that Status show
     * through both profiles.
     */
    public Profile(Profile other) {
        _id = other._id;
        _statusId = other._statusId;
        _status = other._status;
        _statusType = other._statusType;
        _isActive = other._isActive;
        _startTime = other._startTime;
        _endTime = other._endTime;
        _startDate = other._startDate;
        _endDate = other._endDate;
        _repeatWeekly = other._repeatWeekly;
        _repeatDays = other._repeatDays.clone();
        _needAlarm = other._needAlarm;
        _isDefault = other._isDefault;
        _repeatMonthly = other._repeatMonthly;
        _repeatYearly = other._repeatYearly;
        _runId = other._runId;
        _workingNow = other._workingNow;
        _senderType = other._senderType;
        _isTemporary = other._isTemporary;
    }

    /**
     * A profile as read from a profilers row, without its Status.
     */
    public Profile(int id, int statusId, boolean isActive, String startTime, String endTime,
                   String startDate, String endDate, boolean repeatWeekly, boolean[] repeatDays,
                   boolean needAlarm, boolean isDefault, boolean repeatMonthly, boolean repeatYearly,
                   int runId, int statusType, boolean workingNow, int senderType, boolean isTemporary) {
        _id = id;
        _statusId = statusId;
        _isActive = isActive;
        _startTime = startTime;
        _endTime = endTime;
        _startDate = startDate;
        _endDate = endDate;
        _repeatWeekly = repeatWeekly;
        // Cloned so that later changes to the caller's array do not reach this profile; a null
        // array throws NullPointerException here, and the length is not checked, so a shorter
        // array makes getRepeatByDay throw for the higher indexes.
        _repeatDays = repeatDays.clone();
        _needAlarm = needAlarm;
        _isDefault = isDefault;
        _repeatMonthly = repeatMonthly;
        _repeatYearly = repeatYearly;
        _runId = runId;
        _statusType = statusType;
        _workingNow = workingNow;
        _senderType = senderType;
        _isTemporary = isTemporary;
    }

    public int getId() {
        return _id;
    }

    public void setId(int id) {
        _id = id;
    }

    public Status getStatus() {
        return _status;
    }

    /**
     * Also takes the status's id and type, so the profile saves the status it shows.
     */
    public void setStatus(Status status) {
        _status = status;
        // A null status clears _status but keeps the previous id and type, so the profile still
        // saves the old status id.
        if (status != null) {
            _statusId = status.getId();
            _statusType = status.getType();
        }
    }

    public int getStatusId() {
        return _statusId;
    }

    public void setStatusId(int statusId) {
        _statusId = statusId;
    }

    public int getStatusType() {
        return _statusType;
    }

    public void setStatusType(int statusType) {
        _statusType = statusType;
    }

    public boolean getIsActive() {
        return _isActive;
    }

    public boolean isActive() {
        return _isActive;
    }

    public boolean getIsDefault() {
        return _isDefault;
    }

    public boolean getHasAlarm() {
        return _needAlarm;
    }

    public void setHasAlarm(boolean needAlarm) {
        _needAlarm = needAlarm;
    }

    public int getRunId() {
        return _runId;
    }

    /**
     * 1 = runs by explicit dates, 2 = runs by time / week days.
     */
    public int getSenderType() {
        return _senderType;
    }

    public void setSenderType(int senderType) {
        _senderType = senderType;
    }

    public boolean isWorkingNow() {
        return _workingNow;
    }

    public boolean getIsTemporary() {
        return _isTemporary;
    }

    public void setIsTemporary(boolean isTemporary) {
        _isTemporary = isTemporary;
    }

    public String getStartTimeStr() {
        return _startTime;
    }

    public String getEndTimeStr() {
        return _endTime;
    }

    public void setStartTime(String startTime) {
        _startTime = startTime;
    }

    public void setEndTime(String endTime) {
        _endTime = endTime;
    }

    public String getStartDate() {
        return _startDate;
    }

    public String getEndDate() {
        return _endDate;
    }

    public void setStartDate(String startDate) {
        _startDate = startDate;
    }

    public void setEndDate(String endDate) {
        _endDate = endDate;
    }

    /**
     * {hour, minute} of the start time, or null when there is none.
     */
    public int[] getStartTimeArr() {
        return Utils.parseTime(_startTime);
    }

    public int[] getEndTimeArr() {
        return Utils.parseTime(_endTime);
    }

    /**
     * {monthDay, month (0-based), year} of the start date, or null when there is none.
     */
    public int[] getStartDateArr() {
        return Utils.parseDate(_startDate);
    }

    public int[] getEndDateArr() {
        return Utils.parseDate(_endDate);
    }

    /**
     * Millis of the start time on the start date (today when there is no date), or -1 without a
     * start time.
     */
    public long getStartTimeMillis() {
        return Utils.getTimeMillisec(_startTime, _startDate);
    }

    /**
     * Millis of the end time on the end date (today when there is no date), or -1 without an end
     * time.
     */
    public long getEndTimeMillis() {
        return Utils.getTimeMillisec(_endTime, _endDate);
    }

    /**
     * Writes the time and the date from one Time in a single step, so both strings describe the
     * same moment; Time's month is already 0-based, which matches the stored date format.
     */
    public void setStartTimeAndDate(Time time) {
        _startTime = Utils.getTimeString(time.hour, time.minute);
        _startDate = Utils.getDateString(time.monthDay, time.month, time.year);
    }

    public void setEndTimeAndDate(Time time) {
        _endTime = Utils.getTimeString(time.hour, time.minute);
        _endDate = Utils.getDateString(time.monthDay, time.month, time.year);
    }

    /**
     * An index outside 0 to 6 throws ArrayIndexOutOfBoundsException.
     */
    public boolean getRepeatByDay(int day) {
        return _repeatDays[day];
    }

    public void setRepeatByDay(int day, boolean repeat) {
        _repeatDays[day] = repeat;
    }

    public void setRepeatByDays(boolean sunday, boolean monday, boolean tuesday, boolean wednesday,
                                boolean thursday, boolean friday, boolean saturday) {
        // Replaces the array with a fresh one in Sunday-first order, so the argument order must
        // match the day indexes.
        _repeatDays = new boolean[]{sunday, monday, tuesday, wednesday, thursday, friday, saturday};
    }

    /**
     * True when any week day is set.
     */
    public boolean hasRepeatByDays() {
        // Reads only the day flags, not _repeatWeekly, so a profile can report days set while
        // hasRepeat is false, or the reverse.
        for (boolean day : _repeatDays) {
            if (day) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the profile repeats weekly, monthly or yearly.
     */
    public boolean hasRepeat() {
        // Ignores the day array; weekly repeat is true here even when no day is set.
        return _repeatWeekly || _repeatMonthly || _repeatYearly;
    }

    public boolean getRepeateWeekly() {
        return _repeatWeekly;
    }

    public void setIsRepeateWeekly(boolean repeatWeekly) {
        _repeatWeekly = repeatWeekly;
    }

    public boolean getRepeatMonthly() {
        return _repeatMonthly;
    }

    public boolean getRepeatYearly() {
        return _repeatYearly;
    }

    public String descString() {
        StringBuilder buf = new StringBuilder();
        buf.append("Profile : id=").append(_id)
                .append(" statusId=").append(_statusId)
                .append(" statusType=").append(_statusType)
                .append(" status=").append(_status == null ? null : _status.getName())
                .append(" isActive=").append(_isActive)
                .append(" isDefault=").append(_isDefault)
                .append(" workingNow=").append(_workingNow)
                .append(" start=").append(_startTime).append(" ").append(_startDate)
                .append(" end=").append(_endTime).append(" ").append(_endDate)
                .append(" senderType=").append(_senderType)
                .append(" weekly=").append(_repeatWeekly)
                .append(" monthly=").append(_repeatMonthly)
                .append(" yearly=").append(_repeatYearly)
                .append(" days=");
        // Prints the days as seven 0 or 1 digits, Sunday first, so Monday to Friday shows as
        // 0111110.
        for (boolean day : _repeatDays) {
            buf.append(day ? '1' : '0');
        }
        buf.append(" needAlarm=").append(_needAlarm)
                .append(" runId=").append(_runId)
                .append(" isTemporary=").append(_isTemporary);
        return buf.toString();
    }

    @Override
    public String toString() {
        return descString();
    }
}
