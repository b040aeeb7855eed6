/*
 * Turns a value's text into a UTF-8, form-encoded URL piece when formatting, and decodes the text
 * back when parsing. A malformed escape makes the parse fail instead of throwing.
 */
package com.bravelin.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;

/**
 * URL-encodes a value (UTF-8, form encoding) for use in links; parsing decodes it again.
 */
public class MDSUrlEncoderFormatter extends Format {

    public StringBuffer format(Object object, StringBuffer buffer, FieldPosition position) {
        if (object != null) {
            try {
                // A space becomes "+", and "a&b" becomes "a%26b".
                buffer.append(URLEncoder.encode(object.toString(), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException("UTF-8 is not supported: " + e, e);
            }
        }
        return buffer;
    }

    public Object parseObject(String source, ParsePosition position) {
        // Everything from the parse position to the end is decoded, so "a+b%20c" gives "a b c".
        String text = source.substring(position.getIndex());
        try {
            String decoded = URLDecoder.decode(text, "UTF-8");
            position.setIndex(source.length());
            return decoded;
        } catch (IllegalArgumentException e) {
            // malformed %-escape
            position.setErrorIndex(position.getIndex());
            return null;
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException("UTF-8 is not supported: " + e, e);
        }
    }
}
