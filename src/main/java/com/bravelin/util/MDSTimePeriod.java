package com.bravelin.util;

import com.webobjects.foundation.NSTimestamp;

import java.util.Calendar;

import org.apache.log4j.Logger;

/**
 * An amount of a time unit, e.g. 3 DAYS or 4 WORK_HOURS, as stored in an amount and a unit
 * attribute. Calendar units (MINUTES to YEARS) are plain clock and calendar time in the zone of
 * the WorkCalendar they are applied to; WORK_HOURS and WORK_DAYS count only that calendar's work
 * time and work days. A period without amount or unit, or with the unit NEVER, is never reached.
 */
public class MDSTimePeriod {
    private static Logger _logger = LoggerUtils.getLogger(MDSTimePeriod.class);

    public static final Integer NEVER = new Integer(0);
    public static final Integer DAYS = new Integer(1);
    public static final Integer WEEKS = new Integer(2);
    public static final Integer MONTHS = new Integer(3);
    public static final Integer YEARS = new Integer(4);
    public static final Integer HOURS = new Integer(5);
    public static final Integer MINUTES = new Integer(6);
    public static final Integer WORK_HOURS = new Integer(7);
    public static final Integer WORK_DAYS = new Integer(8);

    private Integer _amount;
    private Integer _unit;

    public MDSTimePeriod(Integer amount, Integer unit) {
        _amount = amount;
        _unit = unit;
    }

    public Integer amount() {
        return _amount;
    }

    public Integer unit() {
        return _unit;
    }

    public boolean isNever() {
        return _amount == null || _unit == null || NEVER.equals(_unit);
    }

    /**
     * @return the time this period after the calendar's time, or DistantFuture for a period that
     *         is never reached. The calendar itself is not changed.
     */
    public NSTimestamp timeFromCalendarDate(WorkCalendar cal) {
        if (isNever()) {
            return NSTimestamp.DistantFuture;
        }
        WorkCalendar work = (WorkCalendar) cal.clone();
        _addToCalendar(work, _amount.intValue());
        return new NSTimestamp(work.getTimeInMillis());
    }

    /**
     * @return the time this period before the calendar's time, or DistantPast for a period that
     *         is never reached. The calendar itself is not changed.
     */
    public NSTimestamp timeBeforeCalendarDate(WorkCalendar cal) {
        if (isNever()) {
            return NSTimestamp.DistantPast;
        }
        WorkCalendar work = (WorkCalendar) cal.clone();
        _addToCalendar(work, -_amount.intValue());
        return new NSTimestamp(work.getTimeInMillis());
    }

    /**
     * Like timeBeforeCalendarDate, then moved back to the start of its unit: the start of the
     * minute, hour, day, week (the calendar's first day of week), month or year. So 2 MONTHS
     * before 15 March 10:00 give 1 January 00:00.
     */
    public NSTimestamp timeRoundedToBeginningOfTimePeriodBeforeCalendarDate(WorkCalendar cal) {
        if (isNever()) {
            return NSTimestamp.DistantPast;
        }
        WorkCalendar work = (WorkCalendar) cal.clone();
        _addToCalendar(work, -_amount.intValue());
        work.set(Calendar.MILLISECOND, 0);
        work.set(Calendar.SECOND, 0);
        if (!MINUTES.equals(_unit)) {
            work.set(Calendar.MINUTE, 0);
            if (!HOURS.equals(_unit) && !WORK_HOURS.equals(_unit)) {
                work.set(Calendar.HOUR_OF_DAY, 0);
                if (WEEKS.equals(_unit)) {
                    int daysBack = (work.get(Calendar.DAY_OF_WEEK) - work.getFirstDayOfWeek() + 7) % 7;
                    work.add(Calendar.DATE, -daysBack);
                } else if (MONTHS.equals(_unit)) {
                    work.set(Calendar.DAY_OF_MONTH, 1);
                } else if (YEARS.equals(_unit)) {
                    work.set(Calendar.DAY_OF_YEAR, 1);
                }
            }
        }
        return new NSTimestamp(work.getTimeInMillis());
    }

    /**
     * @return the work minutes of the calendar that lie between its time and the end of this
     *         period, or Long.MAX_VALUE for a period that is never reached
     */
    public long minutesFromCalendarDate(WorkCalendar cal) {
        if (isNever()) {
            return Long.MAX_VALUE;
        }
        return cal.minutesOfWorkTimeUntilDate(timeFromCalendarDate(cal));
    }

    private void _addToCalendar(WorkCalendar cal, int amount) {
        if (MINUTES.equals(_unit)) {
            cal.add(Calendar.MINUTE, amount);
        } else if (HOURS.equals(_unit)) {
            cal.add(Calendar.HOUR_OF_DAY, amount);
        } else if (DAYS.equals(_unit)) {
            cal.add(Calendar.DATE, amount);
        } else if (WEEKS.equals(_unit)) {
            cal.add(Calendar.WEEK_OF_YEAR, amount);
        } else if (MONTHS.equals(_unit)) {
            cal.add(Calendar.MONTH, amount);
        } else if (YEARS.equals(_unit)) {
            cal.add(Calendar.YEAR, amount);
        } else if (WORK_HOURS.equals(_unit)) {
            cal.addWorkMinutes(amount * 60L);
        } else if (WORK_DAYS.equals(_unit)) {
            cal.addWorkDays(amount);
        } else {
            throw new IllegalArgumentException("Unknown time period unit: " + _unit);
        }
    }
}
