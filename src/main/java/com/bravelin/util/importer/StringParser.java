package com.bravelin.util.importer;

import com.webobjects.eocontrol.EOEnterpriseObject;

/**
 * Text cells: the value is the cell text without surrounding blanks; a blank cell gives null.
 */
public class StringParser implements ObjectParser {
	public static final StringParser instance = new StringParser();

	public Object parse(String data) throws ImporterException {
		if (data == null) {
			return null;
		}
		String value = data.trim();
		return value.length() == 0 ? null : value;
	}

	public String format(Object object, EOEnterpriseObject rootObject) throws ExporterException {
		return object == null ? "" : object.toString();
	}
}
