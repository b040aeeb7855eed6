package com.bravelin.util.importer;

import com.webobjects.eocontrol.EOEnterpriseObject;

/**
 * Yes/no cells stored as the integers 1 and 0: Y, Yes, T, True, X and 1 give 1; N, No, F, False
 * and 0 give 0 (case is ignored); a blank cell gives null. Exports write Y or N.
 */
public class BooleanIntegerParser implements ObjectParser {
	public static final BooleanIntegerParser instance = new BooleanIntegerParser();

	private static final Integer _YES = Integer.valueOf(1);
	private static final Integer _NO = Integer.valueOf(0);

	public Object parse(String data) throws ImporterException {
		if (data == null || data.trim().length() == 0) {
			return null;
		}
		String value = data.trim().toLowerCase();
		if (value.equals("y") || value.equals("yes") || value.equals("t") || value.equals("true") || value.equals("x")
				|| value.equals("1")) {
			return _YES;
		}
		if (value.equals("n") || value.equals("no") || value.equals("f") || value.equals("false") || value.equals("0")) {
			return _NO;
		}
		throw new ImporterException("'" + data + "' is not a yes/no value (use Y or N).");
	}

	public String format(Object object, EOEnterpriseObject rootObject) throws ExporterException {
		if (object == null) {
			return "";
		}
		if (object instanceof Boolean) {
			return ((Boolean) object).booleanValue() ? "Y" : "N";
		}
		if (object instanceof Number) {
			return ((Number) object).intValue() != 0 ? "Y" : "N";
		}
		throw new ExporterException("Value '" + object + "' is not a yes/no value.");
	}
}
