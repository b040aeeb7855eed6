package com.bravelin.util;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;

/**
 * Shows a value in upper case, and turns entered text into upper case when parsing.
 */
public class MDSUpperCaseFormatter extends Format {

    public StringBuffer format(Object object, StringBuffer buffer, FieldPosition position) {
        if (object != null) {
            buffer.append(object.toString().toUpperCase());
        }
        return buffer;
    }

    public Object parseObject(String source, ParsePosition position) {
        String text = source.substring(position.getIndex());
        position.setIndex(source.length());
        return text.toUpperCase();
    }
}
