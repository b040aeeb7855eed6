/* Stand-in for the WebObjects class com.webobjects.foundation.NSTimeZone, written from this project's callers. */
package com.webobjects.foundation;

import java.time.ZoneId;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A time zone: a java.util.TimeZone that answers for the JDK zone of the same ID.
 */
public class NSTimeZone extends TimeZone {

    private final TimeZone _zone;

    private NSTimeZone(TimeZone zone) {
        _zone = (TimeZone) zone.clone();
        super.setID(zone.getID());
    }

    /** The process's default time zone. */
    public static NSTimeZone defaultTimeZone() {
        return new NSTimeZone(TimeZone.getDefault());
    }

    /**
     * The zone of the given ID ("America/New_York", "GMT", "UTC"...); with tryAbbreviation, also
     * of an abbreviation ("EST", "PST", "CET"...). Null when the name names no zone.
     */
    public static NSTimeZone timeZoneWithName(String name, boolean tryAbbreviation) {
        if (name == null) {
            return null;
        }
        String id = name.trim();
        for (String known : TimeZone.getAvailableIDs()) {
            if (known.equals(id)) {
                return new NSTimeZone(TimeZone.getTimeZone(known));
            }
        }
        if (tryAbbreviation) {
            String full = ZoneId.SHORT_IDS.get(id);
            if (full != null) {
                return new NSTimeZone(TimeZone.getTimeZone(ZoneId.of(full)));
            }
            for (String known : TimeZone.getAvailableIDs()) {
                TimeZone zone = TimeZone.getTimeZone(known);
                if (id.equals(zone.getDisplayName(false, TimeZone.SHORT, Locale.US))
                        || id.equals(zone.getDisplayName(true, TimeZone.SHORT, Locale.US))) {
                    return new NSTimeZone(zone);
                }
            }
        }
        return null;
    }

    public int getOffset(int era, int year, int month, int day, int dayOfWeek, int milliseconds) {
        return _zone.getOffset(era, year, month, day, dayOfWeek, milliseconds);
    }

    public int getOffset(long date) {
        return _zone.getOffset(date);
    }

    public void setRawOffset(int offsetMillis) {
        throw new UnsupportedOperationException("An NSTimeZone cannot be changed");
    }

    public void setID(String id) {
        throw new UnsupportedOperationException("An NSTimeZone cannot be changed");
    }

    public int getRawOffset() {
        return _zone.getRawOffset();
    }

    public boolean useDaylightTime() {
        return _zone.useDaylightTime();
    }

    public boolean inDaylightTime(Date date) {
        return _zone.inDaylightTime(date);
    }

    public int getDSTSavings() {
        return _zone.getDSTSavings();
    }

    public boolean equals(Object other) {
        return other instanceof NSTimeZone && ((NSTimeZone) other).getID().equals(getID());
    }

    public int hashCode() {
        return getID().hashCode();
    }

    public String toString() {
        return getID();
    }
}
