package com.bravelin.util;

import com.webobjects.foundation.NSTimeZone;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * 
 * Provides some convenience methods for Calendar objects.
 * 
 */
public class MDSCalendarUtils {

  /**
   * @return a new GregorianCalendar using given time zone.
   * 
   * @param tz
   *          time zone
   */
  public static Calendar newGregorianCalendarFromNSTimeZone(final NSTimeZone tz) {
    return new GregorianCalendar(calendarSafeTimeZone(tz));
  }

  /**
   * Creates a safe time zone for a calendar from given nstimezone.
   * 
   * @param tz
   *          nstimezone
   * @return a safe time zone for a calendar from given nstimezone
   */
  public static TimeZone calendarSafeTimeZone(final NSTimeZone tz) {
    if (tz == null)
      return TimeZone.getDefault();
    // An ID the JDK does not know yields GMT rather than an error.
    return TimeZone.getTimeZone(tz.getID());
  }

  /**
   * Set calendar c to minute of day.
   * 
   * @param c
   *          calendar
   * @param minuteOfDay
   *          e.g. 90 means 1h 30min, i.e. 01:30
   */
  public static void setCalendarToMinuteOfDay(final Calendar c, final int minuteOfDay) {
    // Example: 90 gives 01:30. Values outside 0..1439 rely on the calendar's leniency, e.g. 1500
    // sets hour 25, which rolls to 01:00 next day.
    c.set(Calendar.HOUR_OF_DAY, minuteOfDay / 60);
    c.set(Calendar.MINUTE, minuteOfDay % 60);
    c.set(Calendar.SECOND, 0);
    c.set(Calendar.MILLISECOND, 0);

  }

  /**
   * @return extract minute of day from calendar object.
   * @param c
   *          calendar object
   */
  public static int minuteOfDay(final Calendar c) {
    final int hod = c.get(Calendar.HOUR_OF_DAY);
    final int min = c.get(Calendar.MINUTE);
    // Seconds are dropped, e.g. 13:45:59 gives 825.
    return hod * 60 + min;
  }
}
