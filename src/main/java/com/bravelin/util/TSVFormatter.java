package com.bravelin.util;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParseException;
import java.text.ParsePosition;

/**
 * Formats one cell of a tab- or comma-separated file: a value holding a tab, comma, line break or
 * double quote is written in double quotes, with its double quotes doubled. Parsing turns such a
 * cell back into the plain value.
 */
public class TSVFormatter extends Format {

    public StringBuffer format(Object object, StringBuffer buffer, FieldPosition position) {
        if (object == null) {
            return buffer;
        }
        String value = object.toString();
        boolean needsQuotes = false;
        for (int i = 0; i < value.length() && !needsQuotes; i++) {
            char c = value.charAt(i);
            needsQuotes = c == '\t' || c == ',' || c == '\n' || c == '\r' || c == '"';
        }
        if (needsQuotes) {
            buffer.append('"').append(value.replace("\"", "\"\"")).append('"');
        } else {
            buffer.append(value);
        }
        return buffer;
    }

    /**
     * @return the value of a cell: unquoted text as it is, quoted text without its quotes and
     *         with doubled quotes made single
     * @throws ParseException if a quoted cell is not closed or holds a single quote character
     */
    public String parse(String cell) throws ParseException {
        ParsePosition position = new ParsePosition(0);
        String value = (String) parseObject(cell, position);
        if (value == null) {
            throw new ParseException("Improperly quoted value: " + cell, position.getErrorIndex());
        }
        return value;
    }

    public Object parseObject(String source, ParsePosition position) {
        int start = position.getIndex();
        String cell = source.substring(start);
        if (!cell.startsWith("\"")) {
            position.setIndex(source.length());
            return cell;
        }
        StringBuilder value = new StringBuilder();
        int i = 1;
        while (i < cell.length()) {
            char c = cell.charAt(i);
            if (c == '"') {
                if (i + 1 < cell.length() && cell.charAt(i + 1) == '"') {
                    value.append('"');
                    i += 2;
                    continue;
                }
                if (i == cell.length() - 1) {
                    position.setIndex(source.length());
                    return value.toString();
                }
                position.setErrorIndex(start + i);
                return null;
            }
            value.append(c);
            i++;
        }
        position.setErrorIndex(source.length());
        return null;
    }
}
