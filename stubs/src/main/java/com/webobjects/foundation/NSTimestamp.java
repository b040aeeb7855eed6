/* Stand-in for the WebObjects class com.webobjects.foundation.NSTimestamp, written from this project's callers. */
package com.webobjects.foundation;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * A moment in time: a java.sql.Timestamp.
 */
public class NSTimestamp extends Timestamp {

    /** A moment long before any date the application handles (January 1st, year 1, GMT). */
    public static final NSTimestamp DistantPast = new NSTimestamp(java.time.Instant.parse("0001-01-01T00:00:00Z").toEpochMilli());

    /** A moment long after any date the application handles (January 1st, year 4001, GMT). */
    public static final NSTimestamp DistantFuture = new NSTimestamp(java.time.Instant.parse("4001-01-01T00:00:00Z").toEpochMilli());

    /** The current moment. */
    public NSTimestamp() {
        this(System.currentTimeMillis());
    }

    /** The moment that many milliseconds after January 1st 1970, GMT. */
    public NSTimestamp(long milliseconds) {
        super(milliseconds);
    }

    /** The same moment as the date (with its nanoseconds when it is a Timestamp). */
    public NSTimestamp(Date date) {
        super(date.getTime());
        if (date instanceof Timestamp) {
            setNanos(((Timestamp) date).getNanos());
        }
    }

    /**
     * This moment moved by the given calendar units in the default time zone, e.g.
     * (0, 1, 0, 0, 0, 0) is the same time of day one month later; negative values move back.
     */
    public NSTimestamp timestampByAddingGregorianUnits(int years, int months, int days, int hours, int minutes,
            int seconds) {
        Calendar cal = new GregorianCalendar(TimeZone.getDefault());
        cal.setTimeInMillis(getTime());
        cal.add(Calendar.YEAR, years);
        cal.add(Calendar.MONTH, months);
        cal.add(Calendar.DAY_OF_MONTH, days);
        cal.add(Calendar.HOUR_OF_DAY, hours);
        cal.add(Calendar.MINUTE, minutes);
        cal.add(Calendar.SECOND, seconds);
        return new NSTimestamp(cal.getTimeInMillis());
    }

    /** Negative, zero or positive as this moment is before, equal to or after the other. */
    public int compare(Date other) {
        return compareTo(other);
    }
}
