package com.bravelin.util;

import com.webobjects.foundation.NSTimeZone;
import com.webobjects.foundation.NSTimestamp;

import java.util.Calendar;

import org.apache.log4j.Logger;

/**
 * Decides whether a recurring job is due. A schedule is either an interval in minutes since the
 * last run, or a set of week days (bit flags, bit 0 for Sunday through bit 6 for Saturday, so
 * 0x3e is Monday to Friday) with a minute of day, evaluated in a given time zone.
 */
public class ScheduleCalculator {
    private static Logger _logger = LoggerUtils.getLogger(ScheduleCalculator.class);

    /**
     * @param dayOfWeek a Calendar.DAY_OF_WEEK value (1 = Sunday)
     * @param daysFlags the day bit flags
     * @return true if the flags select that day
     */
    public static boolean isTriggerScheduledOnDayOfWeek(int dayOfWeek, int daysFlags) {
        return (daysFlags & (1 << (dayOfWeek - Calendar.SUNDAY))) != 0;
    }

    /**
     * An interval schedule is due when it never ran or when at least intervalMinutes minutes have
     * passed since lastTriggerDate. A missing or non-positive interval is never due.
     */
    public static boolean isTriggerDue(Number intervalMinutes, NSTimestamp lastTriggerDate) {
        if (intervalMinutes == null || intervalMinutes.intValue() <= 0) {
            return false;
        }
        if (lastTriggerDate == null) {
            return true;
        }
        long nextTime = lastTriggerDate.getTime() + intervalMinutes.longValue() * 60L * 1000L;
        return System.currentTimeMillis() >= nextTime;
    }

    /**
     * A day schedule is due when its latest scheduled time up to now (the minute of day on one of
     * the flagged days, in the given zone) is later than lastTriggerDate, or when it never ran and
     * such a time exists. No flags or no minute of day means never due.
     */
    public static boolean isTriggerDue(Number daysFlags, Number minuteOfDay, NSTimestamp lastTriggerDate, NSTimeZone timeZone) {
        NSTimestamp scheduled = latestScheduledTime(daysFlags, minuteOfDay, timeZone);
        if (scheduled == null) {
            return false;
        }
        boolean isDue = lastTriggerDate == null || lastTriggerDate.before(scheduled);
        _logger.debug("isTriggerDue: last scheduled time " + scheduled + ", last run " + lastTriggerDate + " -> " + isDue);
        return isDue;
    }

    /**
     * @return the latest time not after now that the day schedule selects, or null if it selects
     *         none
     */
    private static NSTimestamp latestScheduledTime(Number daysFlags, Number minuteOfDay, NSTimeZone timeZone) {
        if (daysFlags == null || minuteOfDay == null || (daysFlags.intValue() & 0x7f) == 0) {
            return null;
        }
        long now = System.currentTimeMillis();
        Calendar cal = MDSCalendarUtils.newGregorianCalendarFromNSTimeZone(timeZone);
        cal.setTimeInMillis(now);
        MDSCalendarUtils.setCalendarToMinuteOfDay(cal, minuteOfDay.intValue());
        // Today's slot may still lie ahead, so up to 7 earlier days are looked at as well.
        for (int i = 0; i <= 7; i++) {
            if (cal.getTimeInMillis() <= now
                    && isTriggerScheduledOnDayOfWeek(cal.get(Calendar.DAY_OF_WEEK), daysFlags.intValue())) {
                return new NSTimestamp(cal.getTimeInMillis());
            }
            cal.add(Calendar.DATE, -1);
            MDSCalendarUtils.setCalendarToMinuteOfDay(cal, minuteOfDay.intValue());
        }
        return null;
    }
}
