/* Stand-in for the WebObjects class com.webobjects.foundation.NSNumberFormatter, written from this project's callers. */
package com.webobjects.foundation;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.util.Locale;

/**
 * Formats and parses numbers with a pattern such as "#,##0.00", "00" or "$#,##0.00": '0' a digit
 * always shown, '#' a digit shown when needed, ',' grouping, '.' the decimal point and '$' the
 * currency symbol (see {@link #setCurrencySymbol}). Parsing answers a java.math.BigDecimal.
 */
public class NSNumberFormatter extends Format {

    private final String _pattern;
    private String _currencySymbol = "$";

    /** A formatter with the pattern "#,##0.##". */
    public NSNumberFormatter() {
        this("#,##0.##");
    }

    public NSNumberFormatter(String pattern) {
        _pattern = pattern;
    }

    /** The text written in place of '$' in the pattern. */
    public void setCurrencySymbol(String symbol) {
        _currencySymbol = symbol == null ? "" : symbol;
    }

    private DecimalFormat _decimalFormat() {
        DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(Locale.US);
        symbols.setCurrencySymbol(_currencySymbol);
        DecimalFormat format = new DecimalFormat(_pattern.replace('$', '\u00A4'), symbols);
        format.setParseBigDecimal(true);
        return format;
    }

    /** Formats a Number, or a string holding a number. */
    public StringBuffer format(Object object, StringBuffer buffer, FieldPosition position) {
        Object number = object;
        if (object instanceof String) {
            try {
                number = new BigDecimal(((String) object).trim());
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("NSNumberFormatter cannot format '" + object + "'");
            }
        }
        if (!(number instanceof Number)) {
            throw new IllegalArgumentException("NSNumberFormatter cannot format " + object);
        }
        return _decimalFormat().format(number, buffer, position);
    }

    /** The formatted number (see {@link #format(Object, StringBuffer, FieldPosition)}). */
    public String stringForObjectValue(Object object) {
        return format(object);
    }

    /** A BigDecimal, or null (with the error index set) when the text holds no number. */
    public Object parseObject(String text, ParsePosition position) {
        if (text == null) {
            position.setErrorIndex(position.getIndex());
            return null;
        }
        return _decimalFormat().parse(text, position);
    }
}
