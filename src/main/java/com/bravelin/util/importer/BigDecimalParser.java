/*
 * Converts decimal cells to BigDecimal for import and back to text for export, with blank cells
 * becoming null and null values becoming empty text.
 */
package com.bravelin.util.importer;

import com.webobjects.eocontrol.EOEnterpriseObject;

import java.math.BigDecimal;

/**
 * Decimal number cells ("1234.5", "1,234.50"; grouping commas are ignored). A blank cell gives
 * null.
 */
public class BigDecimalParser implements ObjectParser {
	public static final BigDecimalParser instance = new BigDecimalParser();

	public Object parse(String data) throws ImporterException {
		if (data == null || data.trim().length() == 0) {
			return null;
		}
		try {
			// Trimming and removing every comma first turns " 1,234.50 " into 1234.50, which the
			// BigDecimal constructor would otherwise reject.
			return new BigDecimal(data.trim().replace(",", ""));
		} catch (NumberFormatException e) {
			throw new ImporterException("'" + data + "' is not a number.");
		}
	}

	public String format(Object object, EOEnterpriseObject rootObject) throws ExporterException {
		if (object == null) {
			return "";
		}
		if (object instanceof BigDecimal) {
			// toPlainString avoids exponent notation, so 1E+3 is written as 1000.
			return ((BigDecimal) object).toPlainString();
		}
		return object.toString();
	}
}
