package com.bravelin.util.importer;

import com.webobjects.eocontrol.EOEnterpriseObject;

/**
 * Converts the text of an import cell into the value stored on the object, and a stored value
 * back into the text of an export cell.
 */
public interface ObjectParser {
	/** @return the value for the cell text (null for a blank cell) */
	public Object parse(String data) throws ImporterException;

	/**
	 * @param object the value read from the exported object for the column
	 * @param rootObject the exported object itself
	 * @return the cell text ("" for no value)
	 */
	public String format(Object object, EOEnterpriseObject rootObject) throws ExporterException;
}
