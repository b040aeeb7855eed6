package com.bravelin.util;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;

import org.apache.log4j.Logger;

/**
 * Formats text written with BBCode markup as plain text, e.g. for plain-text e-mail: the markup
 * is removed or turned into plain equivalents (links keep their address, list items become
 * bullets, quotes are set apart), following the definitions of bb_config_text.xml. Parsing is not
 * supported.
 */
public class BBCodeTextFormatter extends Format {
    private static Logger _logger = LoggerUtils.getLogger(BBCodeTextFormatter.class);

    private transient BBCodeRenderer _renderer;

    /** Renders with the plain-text definitions. */
    private static class _TextRenderer extends BBCodeRenderer {
        public _TextRenderer() throws Exception {
            super();
        }

        protected String configFilename() {
            return "bb_config_text.xml";
        }
    }

    private synchronized BBCodeRenderer _renderer() {
        if (_renderer == null) {
            try {
                _renderer = new _TextRenderer();
            } catch (Exception e) {
                _logger.error("Unable to read the BBCode definitions: " + e, e);
                throw new RuntimeException("INTERNAL ERROR: unable to read the BBCode definitions: " + e, e);
            }
        }
        return _renderer;
    }

    public StringBuffer format(Object object, StringBuffer buffer, FieldPosition position) {
        if (object != null) {
            buffer.append(_renderer().render(object.toString()));
        }
        return buffer;
    }

    public Object parseObject(String source, ParsePosition position) {
        position.setErrorIndex(position.getIndex());
        return null;
    }
}
