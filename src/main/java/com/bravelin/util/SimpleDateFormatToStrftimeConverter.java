/*
 * Translates a SimpleDateFormat pattern into a strftime pattern in one left-to-right pass.
 * toStrftimeFormat splits the pattern into quoted text, runs of one repeated letter and other
 * characters. Each letter run goes to _strftimeToken, which picks a token by letter and run
 * length, while other characters pass through _appendLiteral. No state is kept between calls.
 */
package com.bravelin.util;

/**
 * Converts a java.text.SimpleDateFormat pattern (e.g. "M/d/yy h:mm a") into the equivalent
 * strftime-style pattern ("%m/%d/%y %I:%M %p"), for date pickers that take strftime patterns. A
 * pattern that already holds '%' tokens is returned unchanged.
 */
public class SimpleDateFormatToStrftimeConverter {

    public static String toStrftimeFormat(String pattern) {
        // A '%' anywhere marks the pattern as already strftime, so the pattern comes back as
        // given, as does null.
        if (pattern == null || pattern.indexOf('%') != -1) {
            return pattern;
        }
        StringBuilder result = new StringBuilder();
        int i = 0;
        int length = pattern.length();
        while (i < length) {
            char c = pattern.charAt(i);
            if (c == '\'') {
                // quoted literal text; two single quotes stand for one quote
                int end = i + 1;
                // Two quotes in a row outside quoted text yield one quote, so "h''" gives "%I'".
                if (end < length && pattern.charAt(end) == '\'') {
                    result.append('\'');
                    i = end + 1;
                    continue;
                }
                // An unclosed quote takes the rest of the pattern as literal text and ends the
                // scan.
                while (end < length) {
                    if (pattern.charAt(end) == '\'') {
                        if (end + 1 < length && pattern.charAt(end + 1) == '\'') {
                            result.append('\'');
                            end += 2;
                            continue;
                        }
                        break;
                    }
                    _appendLiteral(result, pattern.charAt(end));
                    end++;
                }
                // Moves past the closing quote so it is not read as an opening one.
                i = end + 1;
            } else if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
                int count = 1;
                // Counts the run of one letter, since run length picks the token: "MMM" has count
                // 3 and gives "%b".
                while (i + count < length && pattern.charAt(i + count) == c) {
                    count++;
                }
                result.append(_strftimeToken(c, count));
                i += count;
            } else {
                _appendLiteral(result, c);
                i++;
            }
        }
        return result.toString();
    }

    private static void _appendLiteral(StringBuilder result, char c) {
        if (c == '%') {
            result.append("%%");
        } else {
            result.append(c);
        }
    }

    /**
     * @return the strftime token for count repetitions of the SimpleDateFormat letter c; letters
     *         without an equivalent are dropped
     */
    private static String _strftimeToken(char c, int count) {
        switch (c) {
            case 'y':
            case 'Y':
                // Only a two-letter run gives the two-digit year; "y", "yyy" and "yyyy" all give
                // "%Y".
                return count == 2 ? "%y" : "%Y";
            case 'u':
                return "%u";
            case 'M':
            case 'L':
                if (count >= 4) return "%B";
                if (count == 3) return "%b";
                return "%m";
            case 'd':
                return "%d";
            case 'D':
                return "%j";
            case 'E':
                return count >= 4 ? "%A" : "%a";
            case 'H':
            case 'k':
                return "%H";
            case 'h':
            case 'K':
                return "%I";
            case 'm':
                return "%M";
            case 's':
                return "%S";
            case 'a':
                return "%p";
            case 'z':
                return "%Z";
            case 'Z':
            case 'X':
                return "%z";
            case 'w':
                return "%U";
            default:
                // A dropped letter leaves its neighbours in place, so "h:mm:ss.SSS" becomes
                // "%I:%M:%S.".
                return "";
        }
    }
}
