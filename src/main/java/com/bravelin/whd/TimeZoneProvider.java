package com.bravelin.whd;

import com.bravelin.util.WorkCalendar;
import com.webobjects.foundation.NSTimeZone;
import com.webobjects.foundation.NSTimestamp;
import com.webobjects.foundation.NSTimestampFormatter;

/**
 * Source of the time zone, the date/time formats and the work calendar in which a user or a
 * business zone shows and computes times (implemented by BusinessZone).
 */
public interface TimeZoneProvider {

    /** A work calendar of this zone set to the given time. */
    public WorkCalendar newWorkCalendarForTimestamp(NSTimestamp time);

    /** Formatter for date and time in this zone. */
    public NSTimestampFormatter dateTimeFormatter();

    /** Formatter for the time of day in this zone. */
    public NSTimestampFormatter timeFormatter();

    /** The time zone itself. */
    public NSTimeZone timeZoneObject();
}
