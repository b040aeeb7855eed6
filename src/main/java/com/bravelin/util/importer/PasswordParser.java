package com.bravelin.util.importer;

import com.bravelin.util.MD5;
import com.webobjects.eocontrol.EOEnterpriseObject;

/**
 * Password cells: a plain password is stored as its MD5 digest; a cell that already holds a
 * digest ("{MD5}...", as exports write it) is stored as it is. A blank cell gives null.
 */
public class PasswordParser implements ObjectParser {
	public static final PasswordParser instance = new PasswordParser();

	public Object parse(String data) throws ImporterException {
		if (data == null || data.trim().length() == 0) {
			return null;
		}
		return MD5.encryptIfUnencrypted(data.trim());
	}

	/** Exports the stored digest, never a plain password. */
	public String format(Object object, EOEnterpriseObject rootObject) throws ExporterException {
		return object == null ? "" : MD5.encryptIfUnencrypted(object.toString());
	}
}
