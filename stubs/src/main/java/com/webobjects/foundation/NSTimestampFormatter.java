/* Stand-in for the WebObjects class com.webobjects.foundation.NSTimestampFormatter, written from this project's callers. */
package com.webobjects.foundation;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formats and parses timestamps with a strftime-style pattern such as "%m/%d/%Y %I:%M %p".
 * Conversions: %a %A (weekday short/long), %b %B (month name short/long), %d (day, 2 digits),
 * %e (day), %j (day of year), %m (month, 2 digits), %y %Y (year, 2/4 digits), %H (hour 00-23),
 * %I (hour 01-12), %M (minute), %S (second), %F (milliseconds), %p (AM/PM), %Z (zone name),
 * %z (zone offset), %U (week of year), %% (a percent sign); other characters stand for
 * themselves. Formats in the default format time zone, parses in the default parse time zone.
 */
public class NSTimestampFormatter extends Format {

    private String _pattern;
    private NSTimeZone _defaultFormatTimeZone;
    private NSTimeZone _defaultParseTimeZone;

    public NSTimestampFormatter(String pattern) {
        setPattern(pattern);
    }

    public String pattern() {
        return _pattern;
    }

    public void setPattern(String pattern) {
        if (pattern == null) {
            throw new IllegalArgumentException("NSTimestampFormatter: null pattern");
        }
        _pattern = pattern;
    }

    public NSTimeZone defaultFormatTimeZone() {
        return _defaultFormatTimeZone != null ? _defaultFormatTimeZone : NSTimeZone.defaultTimeZone();
    }

    public void setDefaultFormatTimeZone(NSTimeZone zone) {
        _defaultFormatTimeZone = zone;
    }

    public NSTimeZone defaultParseTimeZone() {
        return _defaultParseTimeZone != null ? _defaultParseTimeZone : NSTimeZone.defaultTimeZone();
    }

    public void setDefaultParseTimeZone(NSTimeZone zone) {
        _defaultParseTimeZone = zone;
    }

    /** Formats a java.util.Date (an NSTimestamp); anything else is refused. */
    public StringBuffer format(Object object, StringBuffer buffer, FieldPosition position) {
        if (!(object instanceof Date)) {
            throw new IllegalArgumentException("NSTimestampFormatter cannot format " + object);
        }
        SimpleDateFormat format = _simpleDateFormat(defaultFormatTimeZone());
        return format.format((Date) object, buffer, new FieldPosition(0));
    }

    /** An NSTimestamp, or null (with the error index set) when the text does not fit the pattern. */
    public Object parseObject(String text, ParsePosition position) {
        if (text == null) {
            position.setErrorIndex(position.getIndex());
            return null;
        }
        SimpleDateFormat format = _simpleDateFormat(defaultParseTimeZone());
        Date date = format.parse(text, position);
        return date == null ? null : new NSTimestamp(date.getTime());
    }

    private SimpleDateFormat _simpleDateFormat(NSTimeZone zone) {
        SimpleDateFormat format = new SimpleDateFormat(_simpleDateFormatPattern(_pattern), Locale.US);
        format.setTimeZone(zone);
        format.setLenient(false);
        return format;
    }

    /** The java.text.SimpleDateFormat pattern equivalent to a strftime-style pattern. */
    private static String _simpleDateFormatPattern(String pattern) {
        StringBuilder result = new StringBuilder();
        StringBuilder literal = new StringBuilder();
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            String field = null;
            if (c == '%' && i + 1 < pattern.length()) {
                field = _field(pattern.charAt(i + 1));
                if (field != null) {
                    i++;
                } else if (pattern.charAt(i + 1) == '%') {
                    i++;
                }
            }
            if (field == null) {
                literal.append(c);
                continue;
            }
            _appendLiteral(result, literal);
            result.append(field);
        }
        _appendLiteral(result, literal);
        return result.toString();
    }

    private static void _appendLiteral(StringBuilder result, StringBuilder literal) {
        if (literal.length() > 0) {
            result.append('\'').append(literal.toString().replace("'", "''")).append('\'');
            literal.setLength(0);
        }
    }

    private static String _field(char conversion) {
        switch (conversion) {
        case 'a': return "EEE";
        case 'A': return "EEEE";
        case 'b': return "MMM";
        case 'B': return "MMMM";
        case 'd': return "dd";
        case 'e': return "d";
        case 'j': return "DDD";
        case 'm': return "MM";
        case 'y': return "yy";
        case 'Y': return "yyyy";
        case 'H': return "HH";
        case 'I': return "hh";
        case 'M': return "mm";
        case 'S': return "ss";
        case 'F': return "SSS";
        case 'p': return "a";
        case 'Z': return "z";
        case 'z': return "Z";
        case 'U': return "ww";
        default: return null;
        }
    }
}
