/*
 * Escapes the four characters &, <, > and " for HTML and turns each line break into a <br> tag
 * followed by a newline. Parsing strips the tags and undoes the escapes.
 */
package com.bravelin.util;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;

/**
 * Formats plain text for display in HTML: the characters &amp;, &lt;, &gt; and &quot; are
 * escaped and every line break becomes a &lt;br&gt; tag. Parsing reverses both.
 */
public class MDSHtmlFormatter extends Format {

    /**
     * A null object appends nothing and leaves the buffer as it was.
     */
    public StringBuffer format(Object object, StringBuffer buffer, FieldPosition position) {
        if (object == null) {
            return buffer;
        }
        String text = object.toString();
        int length = text.length();
        for (int i = 0; i < length; i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&':
                    buffer.append("&amp;");
                    break;
                case '<':
                    buffer.append("&lt;");
                    break;
                case '>':
                    buffer.append("&gt;");
                    break;
                case '"':
                    buffer.append("&quot;");
                    break;
                case '\r':
                    // A CR followed by LF is consumed as one break. For example, "a\r\nb" gives
                    // "a<br>\nb", not two tags.
                    if (i + 1 < length && text.charAt(i + 1) == '\n') {
                        i++;
                    }
                    buffer.append("<br>\n");
                    break;
                case '\n':
                    buffer.append("<br>\n");
                    break;
                default:
                    buffer.append(c);
            }
        }
        return buffer;
    }

    /**
     * Consumes the whole rest of the source string. Breaks come back as "\n", so CR LF input reads
     * back as LF.
     */
    public Object parseObject(String source, ParsePosition position) {
        String html = source.substring(position.getIndex());
        position.setIndex(source.length());
        // Matches <br>, <BR>, <br/> and <br />, taking one following newline with the tag so a
        // formatted break does not turn into two.
        html = html.replaceAll("(?i)<br\\s*/?>\\n?", "\n");
        // &amp; is decoded last so that text like "&amp;lt;" becomes "&lt;" rather than "<".
        return html.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&");
    }
}
