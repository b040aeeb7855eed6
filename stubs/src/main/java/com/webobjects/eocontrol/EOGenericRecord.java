/* Stand-in for the WebObjects class com.webobjects.eocontrol.EOGenericRecord, written from this project's callers. */
package com.webobjects.eocontrol;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * A record that keeps its values in a dictionary: attribute values, to-one relationships as
 * object references and to-many relationships as arrays of objects, each under its key.
 */
public class EOGenericRecord extends EOCustomObject {

	private final Map<String, Object> _values = new HashMap<String, Object>();

	public EOGenericRecord() {
	}

	Object _rawValueForKey(String key) {
		synchronized (_values) {
			return _values.get(key);
		}
	}

	void _setRawValueForKey(Object value, String key) {
		synchronized (_values) {
			_values.put(key, value);
		}
	}

	Set<String> _rawKeys() {
		synchronized (_values) {
			return new LinkedHashSet<String>(_values.keySet());
		}
	}
}
