/* Stand-in for the WebObjects class com.webobjects.eocontrol.EOAndQualifier, written from this project's callers. */
package com.webobjects.eocontrol;

import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;

/** Holds when all of its qualifiers hold (true for none). */
public class EOAndQualifier extends EOQualifier {

	private final NSArray _qualifiers;

	public EOAndQualifier(NSArray qualifiers) {
		_qualifiers = (qualifiers == null) ? new NSArray() : new NSArray(qualifiers);
	}

	public NSArray qualifiers() {
		return _qualifiers;
	}

	/**
	 * Parts whose key paths go through the same to-many relationship must hold for one same
	 * destination object, as the single join of a database fetch makes them.
	 */
	public boolean evaluateWithObject(Object object) {
		java.util.Map<String, NSMutableArray> joined = new java.util.LinkedHashMap<String, NSMutableArray>();
		for (int i = 0; i < _qualifiers.count(); i++) {
			EOQualifier q = (EOQualifier)_qualifiers.objectAtIndex(i);
			String key = (q instanceof EOKeyValueQualifier) ? ((EOKeyValueQualifier)q).key() : null;
			int dot = (key == null) ? -1 : key.indexOf('.');
			if (dot > 0 && _EOKeyValue.valueForKey(object, key.substring(0, dot)) instanceof NSArray) {
				if (!joined.containsKey(key.substring(0, dot))) joined.put(key.substring(0, dot), new NSMutableArray());
				joined.get(key.substring(0, dot)).addObject(q);
			} else if (!q.evaluateWithObject(object)) return false;
		}
		for (java.util.Map.Entry<String, NSMutableArray> e : joined.entrySet()) {
			NSMutableArray parts = e.getValue();
			if (parts.count() == 1) {
				if (!((EOQualifier)parts.objectAtIndex(0)).evaluateWithObject(object)) return false;
				continue;
			}
			NSMutableArray rest = new NSMutableArray();
			for (int i = 0; i < parts.count(); i++) {
				EOKeyValueQualifier q = (EOKeyValueQualifier)parts.objectAtIndex(i);
				rest.addObject(new EOKeyValueQualifier(q.key().substring(e.getKey().length() + 1), q.selector(), q.value()));
			}
			EOQualifier each = new EOAndQualifier(rest);
			boolean found = false;
			for (Object destination : (NSArray)_EOKeyValue.valueForKey(object, e.getKey())) {
				if (each.evaluateWithObject(destination)) { found = true; break; }
			}
			if (!found) return false;
		}
		return true;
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
		return new EOAndQualifier(bound);
	}

	public String toString() {
		StringBuilder text = new StringBuilder("(");
		for (int i = 0; i < _qualifiers.count(); i++) {
			if (i > 0) text.append(" and ");
			text.append(_qualifiers.objectAtIndex(i));
		}
		return text.append(")").toString();
	}
}
