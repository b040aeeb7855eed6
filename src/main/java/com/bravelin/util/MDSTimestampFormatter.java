package com.bravelin.util;

import com.webobjects.foundation.NSTimestamp;
import com.webobjects.foundation.NSTimestampFormatter;

import java.text.FieldPosition;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * A timestamp formatter that takes either a strftime-style pattern ("%m/%d/%Y %H:%M", handled by
 * NSTimestampFormatter) or a java.text.SimpleDateFormat pattern ("M/d/yy h:mm a", as locales and
 * business zones store them). A pattern without '%' is the SimpleDateFormat kind; it formats in
 * the default format time zone and parses in the default parse time zone.
 */
public class MDSTimestampFormatter extends NSTimestampFormatter {
    private static Logger _logger = LoggerUtils.getLogger(MDSTimestampFormatter.class);

    public MDSTimestampFormatter(String pattern) {
        super(pattern);
    }

    private boolean _isSimpleDateFormatPattern() {
        String pattern = pattern();
        return pattern != null && pattern.indexOf('%') == -1;
    }

    public StringBuffer format(Object object, StringBuffer buffer, FieldPosition position) {
        if (!_isSimpleDateFormatPattern()) {
            return super.format(object, buffer, position);
        }
        if (!(object instanceof Date)) {
            throw new IllegalArgumentException("Cannot format " + object + " as a timestamp.");
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern());
        format.setTimeZone(MDSCalendarUtils.calendarSafeTimeZone(defaultFormatTimeZone()));
        return format.format((Date) object, buffer, position);
    }

    public Object parseObject(String text, ParsePosition position) {
        if (!_isSimpleDateFormatPattern()) {
            return super.parseObject(text, position);
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern());
        format.setTimeZone(MDSCalendarUtils.calendarSafeTimeZone(defaultParseTimeZone()));
        Date date = format.parse(text, position);
        if (date == null) {
            _logger.debug("Could not parse '" + text + "' with pattern '" + pattern() + "'.");
            return null;
        }
        return new NSTimestamp(date.getTime());
    }
}
