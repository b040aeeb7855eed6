package com.bravelin.util;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;

import org.apache.log4j.Logger;

/**
 * Formats text written with BBCode markup as XSL-FO inline content, for PDF output: the text is
 * XML-escaped and the markup becomes fo:inline, fo:basic-link and fo:block elements following the
 * definitions of bb_config_fo.xml. The result goes inside an fo:block of the page. Parsing is not
 * supported.
 */
public class BBCodeFOFormatter extends Format {
    private static Logger _logger = LoggerUtils.getLogger(BBCodeFOFormatter.class);

    private transient BBCodeRenderer _renderer;

    /** Renders with the XSL-FO definitions. */
    private static class _FORenderer extends BBCodeRenderer {
        public _FORenderer() throws Exception {
            super();
        }

        protected String configFilename() {
            return "bb_config_fo.xml";
        }
    }

    private synchronized BBCodeRenderer _renderer() {
        if (_renderer == null) {
            try {
                _renderer = new _FORenderer();
            } catch (Exception e) {
                _logger.error("Unable to read the BBCode definitions: " + e, e);
                throw new RuntimeException("INTERNAL ERROR: unable to read the BBCode definitions: " + e, e);
            }
        }
        return _renderer;
    }

    public StringBuffer format(Object object, StringBuffer buffer, FieldPosition position) {
        if (object != null) {
            buffer.append(_renderer().render(BBCodeFormatter.escapeMarkup(object.toString())));
        }
        return buffer;
    }

    public Object parseObject(String source, ParsePosition position) {
        position.setErrorIndex(position.getIndex());
        return null;
    }
}
