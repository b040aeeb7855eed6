package com.bravelin.util;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.jforum.util.bbcode.BBCode;

import org.apache.log4j.Logger;

/**
 * Formats text written with BBCode markup ([b], [url=...], [quote], [list], [code]...) as HTML. The
 * text is HTML-escaped first, so only the markup the BBCode definitions of bb_config.xml make
 * turns into tags. Parsing is not supported: the markup cannot be recovered from the HTML.
 */
public class BBCodeFormatter extends Format {
    private static Logger _logger = LoggerUtils.getLogger(BBCodeFormatter.class);

    private transient BBCodeRenderer _renderer;

    /** Renders with the HTML definitions; lists become HTML lists. */
    private static class _HtmlRenderer extends BBCodeRenderer {
        public _HtmlRenderer() throws Exception {
            super();
        }

        protected String configFilename() {
            return "bb_config.xml";
        }

        /**
         * [list] becomes an unordered list, [list=1|a|A|i|I] an ordered one of that type, and each
         * [*] an item.
         */
        protected String processList(BBCode bb, String text) {
            Pattern pattern = Pattern.compile(bb.getRegex());
            Matcher matcher = pattern.matcher(text);
            while (matcher.find()) {
                String type = matcher.group(1);
                String contents = matcher.group(2);
                boolean isOrdered = type != null && type.length() == 1 && "1aAiI".indexOf(type) != -1;
                StringBuilder list = new StringBuilder(isOrdered ? "<ol type=\"" + type + "\">" : "<ul>");
                String[] items = contents.split("\\[\\*\\]", -1);
                for (int i = 0; i < items.length; i++) {
                    // line breaks around the items come from the text's own line ends
                    String item = items[i].replaceAll("^(\\s|<br>)+|(\\s|<br>)+$", "");
                    // text before the first [*] is an item of its own only when there is some
                    if (i == 0 && item.length() == 0 && items.length > 1) {
                        continue;
                    }
                    list.append("<li>").append(item).append("</li>");
                }
                list.append(isOrdered ? "</ol>" : "</ul>");
                text = text.substring(0, matcher.start()) + list + text.substring(matcher.end());
                matcher = pattern.matcher(text);
            }
            return text;
        }
    }

    private synchronized BBCodeRenderer _renderer() {
        if (_renderer == null) {
            try {
                _renderer = new _HtmlRenderer();
            } catch (Exception e) {
                _logger.error("Unable to read the BBCode definitions: " + e, e);
                throw new RuntimeException("INTERNAL ERROR: unable to read the BBCode definitions: " + e, e);
            }
        }
        return _renderer;
    }

    public StringBuffer format(Object object, StringBuffer buffer, FieldPosition position) {
        if (object != null) {
            buffer.append(_renderer().render(escapeMarkup(object.toString())));
        }
        return buffer;
    }

    /**
     * @return the text with &amp;, &lt;, &gt; and &quot; escaped, so that it is plain text in
     *         HTML or XML
     */
    static String escapeMarkup(String text) {
        StringBuilder escaped = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&':
                    escaped.append("&amp;");
                    break;
                case '<':
                    escaped.append("&lt;");
                    break;
                case '>':
                    escaped.append("&gt;");
                    break;
                case '"':
                    escaped.append("&quot;");
                    break;
                default:
                    escaped.append(c);
            }
        }
        return escaped.toString();
    }

    public Object parseObject(String source, ParsePosition position) {
        position.setErrorIndex(position.getIndex());
        return null;
    }
}
