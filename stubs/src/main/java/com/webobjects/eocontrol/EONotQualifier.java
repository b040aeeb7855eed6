/* Stand-in for the WebObjects class com.webobjects.eocontrol.EONotQualifier, written from this project's callers. */
package com.webobjects.eocontrol;

import com.webobjects.foundation.NSDictionary;

/** Holds when its qualifier does not (what the format parser makes of "not"). */
public class EONotQualifier extends EOQualifier {

	private final EOQualifier _qualifier;

	public EONotQualifier(EOQualifier qualifier) {
		_qualifier = qualifier;
	}

	public EOQualifier qualifier() {
		return _qualifier;
	}

	public boolean evaluateWithObject(Object object) {
		return !_qualifier.evaluateWithObject(object);
	}

	public EOQualifier qualifierWithBindings(NSDictionary bindings, boolean requiresAll) {
		EOQualifier bound = _qualifier.qualifierWithBindings(bindings, requiresAll);
		if (bound == _qualifier) return this;
		return (bound == null) ? null : new EONotQualifier(bound);
	}

	public String toString() {
		return "(not " + _qualifier + ")";
	}
}
