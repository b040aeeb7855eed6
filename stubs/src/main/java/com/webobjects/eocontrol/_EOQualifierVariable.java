/* Part of the stand-in for the WebObjects EOControl framework, written from this project's callers. */
package com.webobjects.eocontrol;

/** A $name placeholder in a qualifier, replaced by qualifierWithBindings. */
final class _EOQualifierVariable {

	private final String _key;

	_EOQualifierVariable(String key) {
		_key = key;
	}

	String key() {
		return _key;
	}

	public boolean equals(Object other) {
		return other instanceof _EOQualifierVariable && ((_EOQualifierVariable)other)._key.equals(_key);
	}

	public int hashCode() {
		return _key.hashCode();
	}

	public String toString() {
		return "$" + _key;
	}
}
