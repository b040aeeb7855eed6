/*
 * Reads and writes date cells with the one formatter given at construction, so parsing and export
 * use the same pattern; blank cells give null and null values give empty text.
 */
package com.bravelin.util.importer;

import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.foundation.NSTimestampFormatter;

import java.text.ParseException;

/**
 * Date cells read and written with the given formatter (the business zone's date format). A blank
 * cell gives null.
 */
public class DateParser implements ObjectParser {
	private NSTimestampFormatter _formatter;

	public DateParser(NSTimestampFormatter formatter) {
		_formatter = formatter;
	}

	public Object parse(String data) throws ImporterException {
		if (data == null || data.trim().length() == 0) {
			return null;
		}
		try {
			return _formatter.parseObject(data.trim());
		} catch (ParseException e) {
			// The error names the formatter's pattern so the user learns which date format the
			// cell must follow.
			throw new ImporterException("'" + data + "' is not a date in the format " + _formatter.pattern() + ".");
		}
	}

	public String format(Object object, EOEnterpriseObject rootObject) throws ExporterException {
		if (object == null) {
			return "";
		}
		try {
			return _formatter.format(object);
		} catch (IllegalArgumentException e) {
			throw new ExporterException("Value '" + object + "' is not a date.", e);
		}
	}
}
