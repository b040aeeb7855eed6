package com.bravelin.util;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;

/**
 * Makes the whitespace of a text show in HTML while leaving all other characters, tags included,
 * as they are: line breaks become &lt;br&gt; tags, tabs become four non-breaking spaces, and in
 * a run of spaces every space after the first becomes &amp;nbsp;. Parsing reverses this.
 */
public class MDSWhitespaceOnlyHtmlFormatter extends Format {

    public StringBuffer format(Object object, StringBuffer buffer, FieldPosition position) {
        if (object == null) {
            return buffer;
        }
        String text = object.toString();
        int length = text.length();
        for (int i = 0; i < length; i++) {
            char c = text.charAt(i);
            switch (c) {
                case '\r':
                    if (i + 1 < length && text.charAt(i + 1) == '\n') {
                        i++;
                    }
                    buffer.append("<br>\n");
                    break;
                case '\n':
                    buffer.append("<br>\n");
                    break;
                case '\t':
                    buffer.append("&nbsp;&nbsp;&nbsp;&nbsp;");
                    break;
                case ' ':
                    if (i > 0 && text.charAt(i - 1) == ' ') {
                        buffer.append("&nbsp;");
                    } else {
                        buffer.append(' ');
                    }
                    break;
                default:
                    buffer.append(c);
            }
        }
        return buffer;
    }

    public Object parseObject(String source, ParsePosition position) {
        String html = source.substring(position.getIndex());
        position.setIndex(source.length());
        html = html.replaceAll("(?i)<br\\s*/?>\\n?", "\n");
        return html.replace("&nbsp;", " ");
    }
}
