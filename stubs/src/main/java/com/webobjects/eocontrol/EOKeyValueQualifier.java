/* Stand-in for the WebObjects class com.webobjects.eocontrol.EOKeyValueQualifier, written from this project's callers. */
package com.webobjects.eocontrol;

import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSKeyValueCoding;
import com.webobjects.foundation.NSSelector;

/**
 * Compares the value at a key path of the object with a value, using an operator selector
 * (see EOQualifier).
 */
public class EOKeyValueQualifier extends EOQualifier {

	private final String _key;
	private final NSSelector _selector;
	private final Object _value;

	public EOKeyValueQualifier(String key, NSSelector selector, Object value) {
		_key = key;
		_selector = (selector == null) ? QualifierOperatorEqual : selector;
		_value = (value == null) ? NSKeyValueCoding.NullValue : value;
	}

	public String key() {
		return _key;
	}

	public NSSelector selector() {
		return _selector;
	}

	/** The value compared with (NSKeyValueCoding.NullValue for null). */
	public Object value() {
		return _value;
	}

	public boolean evaluateWithObject(Object object) {
		if (_value instanceof _EOQualifierVariable) {
			throw new IllegalStateException("Qualifier " + this + " has an unbound variable");
		}
		return _evaluate(_EOKeyValue.valueForKeyPath(object, _key), _selector, _value);
	}

	public EOQualifier qualifierWithBindings(NSDictionary bindings, boolean requiresAll) {
		if (!(_value instanceof _EOQualifierVariable)) return this;
		String name = ((_EOQualifierVariable)_value).key();
		Object bound = (bindings == null) ? null : _EOQualifierParser._bindingValue(bindings, name);
		if (bound == null) {
			if (requiresAll) throw new IllegalStateException("No value for the binding $" + name + " of " + this);
			return null;
		}
		return new EOKeyValueQualifier(_key, _selector, bound);
	}

	public String toString() {
		return "(" + _key + " " + stringForOperatorSelector(_selector) + " " + _valueText(_value) + ")";
	}
}
