/* Stand-in for the Project Wonder class er.extensions.eof.ERXQ, written from this project's callers. */
package er.extensions.eof;

import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.eocontrol.EOOrQualifier;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSSelector;

import er.extensions.qualifiers.ERXAndQualifier;
import er.extensions.qualifiers.ERXKeyValueQualifier;

/**
 * Short-hand builders of qualifiers and in-memory filtering. Key paths through to-many
 * relationships compare element by element, as EOQualifier evaluates them.
 */
public class ERXQ {
	private ERXQ() {
	}

	public static ERXKeyValueQualifier equals(String key, Object value) {
		return new ERXKeyValueQualifier(key, EOQualifier.QualifierOperatorEqual, value);
	}

	public static ERXKeyValueQualifier notEquals(String key, Object value) {
		return new ERXKeyValueQualifier(key, EOQualifier.QualifierOperatorNotEqual, value);
	}

	public static ERXKeyValueQualifier lessThan(String key, Object value) {
		return new ERXKeyValueQualifier(key, EOQualifier.QualifierOperatorLessThan, value);
	}

	public static ERXKeyValueQualifier greaterThan(String key, Object value) {
		return new ERXKeyValueQualifier(key, EOQualifier.QualifierOperatorGreaterThan, value);
	}

	/** key = null */
	public static ERXKeyValueQualifier isNull(String key) {
		return equals(key, null);
	}

	/** key = true (a number 1 counts as true) */
	public static ERXKeyValueQualifier isTrue(String key) {
		return equals(key, Boolean.TRUE);
	}

	/** key = false (a number 0 counts as false; null does not) */
	public static ERXKeyValueQualifier isFalse(String key) {
		return equals(key, Boolean.FALSE);
	}

	/** The text at key holds value, ignoring case (* and ? in value are wildcards). */
	public static ERXKeyValueQualifier contains(String key, String value) {
		return new ERXKeyValueQualifier(key, EOQualifier.QualifierOperatorCaseInsensitiveLike, "*" + (value == null ? "" : value) + "*");
	}

	/** The text at key holds every word of value (words are separated by blanks), ignoring case. */
	public static EOQualifier containsAll(String key, String value) {
		NSArray words = _words(value);
		if (words.count() == 0) {
			return contains(key, value == null ? "" : value);
		}
		NSMutableArray qualifiers = new NSMutableArray();
		for (int i = 0; i < words.count(); i++) {
			qualifiers.addObject(contains(key, (String) words.objectAtIndex(i)));
		}
		return new ERXAndQualifier(qualifiers);
	}

	/** The text at key holds at least one word of value (words are separated by blanks), ignoring case. */
	public static EOQualifier containsAny(String key, String value) {
		NSArray words = _words(value);
		if (words.count() == 0) {
			return contains(key, value == null ? "" : value);
		}
		NSMutableArray qualifiers = new NSMutableArray();
		for (int i = 0; i < words.count(); i++) {
			qualifiers.addObject(contains(key, (String) words.objectAtIndex(i)));
		}
		return new EOOrQualifier(qualifiers);
	}

	/** The value at key equals one of the values (never true for no values). */
	public static EOQualifier in(String key, NSArray values) {
		NSMutableArray qualifiers = new NSMutableArray();
		if (values != null) {
			for (int i = 0; i < values.count(); i++) {
				qualifiers.addObject(equals(key, values.objectAtIndex(i)));
			}
		}
		return new EOOrQualifier(qualifiers);
	}

	/**
	 * The to-many relationship (or array) at key holds every one of the values (always true for
	 * no values).
	 */
	public static EOQualifier hasValues(String key, NSArray values) {
		NSMutableArray qualifiers = new NSMutableArray();
		if (values != null) {
			for (int i = 0; i < values.count(); i++) {
				qualifiers.addObject(equals(key, values.objectAtIndex(i)));
			}
		}
		return new ERXAndQualifier(qualifiers);
	}

	public static ERXAndQualifier and(EOQualifier... qualifiers) {
		return new ERXAndQualifier(new NSArray(qualifiers));
	}

	public static EOOrQualifier or(EOQualifier... qualifiers) {
		return new EOOrQualifier(new NSArray(qualifiers));
	}

	/** @return a new array of the objects that meet the qualifier, in order */
	public static <T> NSArray<T> filtered(NSArray<T> array, EOQualifier qualifier) {
		return EOQualifier.filteredArrayWithQualifier(array, qualifier);
	}

	/** Removes, in place, the objects that do not meet the qualifier. */
	public static void filter(NSMutableArray array, EOQualifier qualifier) {
		if (array == null || qualifier == null) {
			return;
		}
		for (int i = array.count() - 1; i >= 0; i--) {
			if (!qualifier.evaluateWithObject(array.objectAtIndex(i))) {
				array.removeObjectAtIndex(i);
			}
		}
	}

	private static NSArray _words(String value) {
		NSMutableArray words = new NSMutableArray();
		if (value != null) {
			String[] parts = value.trim().split("\\s+");
			for (int i = 0; i < parts.length; i++) {
				if (parts[i].length() > 0) {
					words.addObject(parts[i]);
				}
			}
		}
		return words;
	}
}
