package com.bravelin.util;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.apache.log4j.Logger;

/**
 * A Gregorian calendar that also knows a business's working hours: a work day runs from the work
 * time start minute to the end minute (minutes after midnight; an end at or before the start runs
 * into the next day, equal values give a whole 24-hour day), on every day or on Monday to Friday
 * only. It counts work time between dates and adds work time to its date.
 */
public class WorkCalendar extends GregorianCalendar {
    private static Logger _logger = LoggerUtils.getLogger(WorkCalendar.class);

    private static final long _MILLIS_PER_MINUTE = 60L * 1000L;

    private boolean _includeWeekends = true;
    private int _workTimeStartMinute = 0;
    private int _workTimeEndMinute = 0;

    /**
     * A calendar at the current time in the default zone, working around the clock every day
     * until its work settings are changed.
     */
    public WorkCalendar() {
        super();
    }

    public void setIncludeWeekends(boolean value) {
        _includeWeekends = value;
    }

    public void setWorkTimeStartMinute(int value) {
        _workTimeStartMinute = value;
    }

    public void setWorkTimeEndMinute(int value) {
        _workTimeEndMinute = value;
    }

    /**
     * @return the length of one work day in minutes, e.g. 480 for 08:00 to 16:00 or for 22:00 to
     *         06:00; equal start and end give 1440
     */
    private int _minutesInWorkDay() {
        int end = _workTimeEndMinute;
        if (end <= _workTimeStartMinute) {
            end += 24 * 60;
        }
        return end - _workTimeStartMinute;
    }

    /**
     * @return the minutes after local midnight of the calendar's time, e.g. 570 for 09:30
     */
    public int timeOfDayInMinutes() {
        return MDSCalendarUtils.minuteOfDay(this);
    }

    /**
     * Moves the calendar to the given minute of its current day, with seconds cleared.
     */
    public void setTimeOfDayInMinutes(int minuteOfDay) {
        MDSCalendarUtils.setCalendarToMinuteOfDay(this, minuteOfDay);
        // reading the time makes the calendar resolve its fields now
        getTimeInMillis();
    }

    /**
     * @return true if work happens on the day the given calendar is on
     */
    private boolean _isWorkDay(Calendar day) {
        if (_includeWeekends) {
            return true;
        }
        int dayOfWeek = day.get(Calendar.DAY_OF_WEEK);
        return dayOfWeek != Calendar.SATURDAY && dayOfWeek != Calendar.SUNDAY;
    }

    /**
     * @return a calendar in this calendar's zone at the start of the work period of the day that
     *         contains the given time
     */
    private Calendar _workDayAtTime(long millis) {
        Calendar day = new GregorianCalendar(getTimeZone());
        day.setTimeInMillis(millis);
        MDSCalendarUtils.setCalendarToMinuteOfDay(day, _workTimeStartMinute);
        return day;
    }

    /** @return the end, in milliseconds, of the work period starting at the given day calendar */
    private long _workPeriodEnd(Calendar periodStart) {
        Calendar end = (Calendar) periodStart.clone();
        end.add(Calendar.MINUTE, _minutesInWorkDay());
        return end.getTimeInMillis();
    }

    /** Moves a work day calendar to the start of the work period on the next (or previous) day. */
    private void _moveWorkDay(Calendar day, int days) {
        day.add(Calendar.DATE, days);
        MDSCalendarUtils.setCalendarToMinuteOfDay(day, _workTimeStartMinute);
    }

    /**
     * @return the work time in minutes from the calendar's time until the given date, or 0 if the
     *         date is not later
     */
    public long minutesOfWorkTimeUntilDate(Date date) {
        long from = getTimeInMillis();
        long to = date.getTime();
        if (to <= from) {
            return 0;
        }
        long workMillis = 0;
        // A period that began on the previous day may still be running at the start time.
        Calendar day = _workDayAtTime(from);
        _moveWorkDay(day, -1);
        while (day.getTimeInMillis() < to) {
            if (_isWorkDay(day)) {
                long start = Math.max(day.getTimeInMillis(), from);
                long end = Math.min(_workPeriodEnd(day), to);
                if (end > start) {
                    workMillis += end - start;
                }
            }
            _moveWorkDay(day, 1);
        }
        return workMillis / _MILLIS_PER_MINUTE;
    }

    /**
     * Moves the calendar's time forward by the given minutes of work time (backward when
     * negative). Time outside the work periods is skipped, so 60 minutes added at 16:30 on a
     * 08:00-17:00 Friday without weekends give Monday 08:30.
     */
    public void addWorkMinutes(long minutes) {
        long time = getTimeInMillis();
        long remaining = Math.abs(minutes) * _MILLIS_PER_MINUTE;
        if (minutes > 0) {
            Calendar day = _workDayAtTime(time);
            _moveWorkDay(day, -1);
            while (remaining > 0) {
                long periodEnd = _workPeriodEnd(day);
                if (_isWorkDay(day) && periodEnd > time) {
                    long start = Math.max(day.getTimeInMillis(), time);
                    long available = periodEnd - start;
                    if (available >= remaining) {
                        time = start + remaining;
                        remaining = 0;
                    } else {
                        remaining -= available;
                        time = periodEnd;
                    }
                }
                _moveWorkDay(day, 1);
            }
        } else if (minutes < 0) {
            Calendar day = _workDayAtTime(time);
            while (remaining > 0) {
                long periodStart = day.getTimeInMillis();
                if (_isWorkDay(day) && periodStart < time) {
                    long end = Math.min(_workPeriodEnd(day), time);
                    long available = end - periodStart;
                    if (available >= remaining) {
                        time = end - remaining;
                        remaining = 0;
                    } else {
                        remaining -= available;
                        time = periodStart;
                    }
                }
                _moveWorkDay(day, -1);
            }
        }
        setTimeInMillis(time);
    }

    /**
     * Moves the calendar by the given number of work days (backward when negative), keeping the
     * time of day: days off are not counted, so one work day after a Friday without weekends is
     * the Monday.
     */
    public void addWorkDays(int days) {
        int step = days < 0 ? -1 : 1;
        for (int i = 0; i < Math.abs(days); i++) {
            add(Calendar.DATE, step);
            while (!_isWorkDay(this)) {
                add(Calendar.DATE, step);
            }
        }
    }

    /**
     * Writes a number of work minutes as days, hours and minutes, counting a day as one work day
     * of this calendar, e.g. 1000 minutes with an 8-hour work day give "2 days 1 hour 20 minutes".
     */
    public String minutesToPrettyString(long minutes) {
        StringBuilder str = new StringBuilder();
        if (minutes < 0) {
            str.append("-");
            minutes = -minutes;
        }
        long minutesPerDay = _minutesInWorkDay();
        long days = minutes / minutesPerDay;
        long hours = (minutes % minutesPerDay) / 60;
        long mins = (minutes % minutesPerDay) % 60;
        if (days > 0) {
            _appendAmount(str, days, "day");
        }
        if (hours > 0) {
            _appendAmount(str, hours, "hour");
        }
        if (mins > 0 || (days == 0 && hours == 0)) {
            _appendAmount(str, mins, "minute");
        }
        return str.toString();
    }

    private static void _appendAmount(StringBuilder str, long amount, String unit) {
        if (str.length() > 0 && str.charAt(str.length() - 1) != '-') {
            str.append(' ');
        }
        str.append(amount).append(' ').append(unit);
        if (amount != 1) {
            str.append('s');
        }
    }
}
