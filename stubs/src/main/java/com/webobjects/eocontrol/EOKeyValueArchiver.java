/* Stand-in for the WebObjects class com.webobjects.eocontrol.EOKeyValueArchiver, written from this project's callers. */
package com.webobjects.eocontrol;

import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;

/**
 * Turns fetch specifications, qualifiers and sort orderings into a dictionary of dictionaries,
 * arrays and leaf values; EOKeyValueUnarchiver turns it back. Each archived object is a
 * dictionary with a "class" entry (the Java class name) and its parts; leaf values (strings,
 * numbers, dates, records...) are kept as they are.
 */
public class EOKeyValueArchiver {

	static final String CLASS_KEY = "class";

	private final NSMutableDictionary _dictionary = new NSMutableDictionary();

	public EOKeyValueArchiver() {
	}

	/** Archives the object under the key. */
	public void encodeObject(Object object, String key) {
		Object encoded = _encode(object);
		if (encoded != null) _dictionary.setObjectForKey(encoded, key);
	}

	/** The archive built so far. */
	public NSDictionary dictionary() {
		return _dictionary;
	}

	/**
	 * Only the classes tested here become class dictionaries; any other qualifier throws and any
	 * other value passes through unchanged. WebObjects instead has each object that implements
	 * EOKeyValueArchiving encode itself.
	 */
	static Object _encode(Object object) {
		if (object == null) return null;
		if (object instanceof EOFetchSpecification) {
			EOFetchSpecification spec = (EOFetchSpecification)object;
			NSMutableDictionary dict = _classDictionary(object);
			_put(dict, "entityName", spec.entityName());
			_put(dict, "qualifier", _encode(spec.qualifier()));
			_put(dict, "sortOrderings", _encode(spec.sortOrderings()));
			dict.setObjectForKey(String.valueOf(spec.fetchLimit()), "fetchLimit");
			dict.setObjectForKey(spec.isDeep() ? "Y" : "N", "isDeep");
			dict.setObjectForKey(spec.usesDistinct() ? "Y" : "N", "usesDistinct");
			dict.setObjectForKey(spec.refreshesRefetchedObjects() ? "Y" : "N", "refreshesRefetchedObjects");
			_put(dict, "prefetchingRelationshipKeyPaths", _encode(spec.prefetchingRelationshipKeyPaths()));
			return dict;
		}
		if (object instanceof EOKeyValueQualifier) {
			EOKeyValueQualifier q = (EOKeyValueQualifier)object;
			NSMutableDictionary dict = _classDictionary(object);
			dict.setObjectForKey(q.key(), "key");
			dict.setObjectForKey(q.selector().name(), "selectorName");
			_put(dict, "value", _encode(q.value()));
			return dict;
		}
		if (object instanceof EOAndQualifier || object instanceof EOOrQualifier) {
			NSMutableDictionary dict = _classDictionary(object);
			NSArray parts = (object instanceof EOAndQualifier) ? ((EOAndQualifier)object).qualifiers() : ((EOOrQualifier)object).qualifiers();
			dict.setObjectForKey(_encode(parts), "qualifiers");
			return dict;
		}
		if (object instanceof EONotQualifier) {
			NSMutableDictionary dict = _classDictionary(object);
			dict.setObjectForKey(_encode(((EONotQualifier)object).qualifier()), "qualifier");
			return dict;
		}
		if (object instanceof EOSortOrdering) {
			NSMutableDictionary dict = _classDictionary(object);
			dict.setObjectForKey(((EOSortOrdering)object).key(), "key");
			dict.setObjectForKey(((EOSortOrdering)object).selector().name(), "selectorName");
			return dict;
		}
		if (object instanceof _EOQualifierVariable) {
			NSMutableDictionary dict = new NSMutableDictionary();
			dict.setObjectForKey("EOQualifierVariable", CLASS_KEY);
			dict.setObjectForKey(((_EOQualifierVariable)object).key(), "_key");
			return dict;
		}
		if (object instanceof NSArray) {
			NSArray array = (NSArray)object;
			NSMutableArray encoded = new NSMutableArray();
			for (int i = 0; i < array.count(); i++) {
				Object element = _encode(array.objectAtIndex(i));
				if (element != null) encoded.addObject(element);
			}
			return encoded;
		}
		if (object instanceof EOQualifier) {
			throw new IllegalArgumentException("Cannot archive a qualifier of class " + object.getClass().getName());
		}
		return object;
	}

	private static NSMutableDictionary _classDictionary(Object object) {
		NSMutableDictionary dict = new NSMutableDictionary();
		dict.setObjectForKey(object.getClass().getName(), CLASS_KEY);
		return dict;
	}

	private static void _put(NSMutableDictionary dict, String key, Object value) {
		if (value != null) dict.setObjectForKey(value, key);
	}
}
