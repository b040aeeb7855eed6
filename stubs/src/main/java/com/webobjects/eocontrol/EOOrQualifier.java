/* Stand-in for the WebObjects class com.webobjects.eocontrol.EOOrQualifier, written from this project's callers. */
package com.webobjects.eocontrol;

import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;

/** Holds when any of its qualifiers holds (false for none). */
public class EOOrQualifier extends EOQualifier {

	private final NSArray _qualifiers;

	public EOOrQualifier(NSArray qualifiers) {
		_qualifiers = (qualifiers == null) ? new NSArray() : new NSArray(qualifiers);
	}

	public NSArray qualifiers() {
		return _qualifiers;
	}

	public boolean evaluateWithObject(Object object) {
		for (int i = 0; i < _qualifiers.count(); i++) {
			EOQualifier q = (EOQualifier)_qualifiers.objectAtIndex(i);
			if (q.evaluateWithObject(object)) return true;
		}
		return false;
	}

	/** The parts with their bindings applied; parts left without a binding are dropped. */
	public EOQualifier qualifierWithBindings(NSDictionary bindings, boolean requiresAll) {
		NSMutableArray bound = new NSMutableArray();
		boolean changed = false;
		for (int i = 0; i < _qualifiers.count(); i++) {
			EOQualifier q = (EOQualifier)_qualifiers.objectAtIndex(i);
			EOQualifier b = q.qualifierWithBindings(bindings, requiresAll);
			if (b != q) changed = true;
			if (b != null) bound.addObject(b);
		}
		if (!changed) return this;
		if (bound.count() == 0) return null;
		if (bound.count() == 1) return (EOQualifier)bound.objectAtIndex(0);
		return new EOOrQualifier(bound);
	}

	public String toString() {
		StringBuilder text = new StringBuilder("(");
		for (int i = 0; i < _qualifiers.count(); i++) {
			if (i > 0) text.append(" or ");
			text.append(_qualifiers.objectAtIndex(i));
		}
		return text.append(")").toString();
	}
}
