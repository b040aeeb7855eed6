/* Stand-in for the WebObjects class com.webobjects.eoaccess.EOAttribute, written from this project's callers. */
package com.webobjects.eoaccess;

import com.webobjects.foundation.NSDictionary;

/**
 * An attribute of an entity, read from the attribute dictionary of the model resource
 * (type, width, optional columnName).
 */
public class EOAttribute {

	private final String _name;
	private final NSDictionary _plist;

	EOAttribute(String name, NSDictionary plist) {
		_name = name;
		_plist = (plist == null) ? new NSDictionary() : plist;
	}

	public String name() {
		return _name;
	}

	/** The column name given in the model, or the attribute name. */
	public String columnName() {
		Object column = _plist.objectForKey("columnName");
		return (column == null) ? _name : column.toString();
	}

	/** The value type named in the model (String, Integer, BigDecimal, Double, Timestamp, Data, Boolean). */
	public String valueType() {
		Object type = _plist.objectForKey("type");
		return (type == null) ? "String" : type.toString();
	}

	/** Maximum width of the value, 0 when the model gives none. */
	public int width() {
		Object width = _plist.objectForKey("width");
		if (width == null) return 0;
		try {
			return Integer.parseInt(width.toString().trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public String toString() {
		return "<EOAttribute " + _name + " " + valueType() + ">";
	}
}
