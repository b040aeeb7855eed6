/* Stand-in for the WebObjects class com.webobjects.eocontrol.EOKeyValueUnarchiver, written from this project's callers. */
package com.webobjects.eocontrol;

import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSSelector;

import java.lang.reflect.Constructor;

/**
 * Rebuilds the objects of an archive made by EOKeyValueArchiver. A qualifier subclass is
 * rebuilt through its constructor taking (key, selector, value), (key, value) or (qualifiers).
 */
public class EOKeyValueUnarchiver {

	private final NSDictionary _dictionary;

	public EOKeyValueUnarchiver(NSDictionary dictionary) {
		_dictionary = dictionary;
	}

	/** The object archived under the key, or null. */
	public Object decodeObjectForKey(String key) {
		return _decode(_dictionary.objectForKey(key));
	}

	/**
	 * Only fetch specifications, sort orderings, qualifier variables, and key-value, and, or and
	 * not qualifiers are rebuilt here. Any other dictionary is handed back as it stands, even one
	 * that names a class. WebObjects instead asks the named class to decode itself through its
	 * static decodeWithKeyValueUnarchiver method.
	 */
	static Object _decode(Object archived) {
		if (archived instanceof NSArray) {
			NSArray array = (NSArray)archived;
			NSMutableArray decoded = new NSMutableArray();
			for (int i = 0; i < array.count(); i++) decoded.addObject(_decode(array.objectAtIndex(i)));
			return decoded;
		}
		if (!(archived instanceof NSDictionary)) return archived;
		NSDictionary dict = (NSDictionary)archived;
		Object className = dict.objectForKey(EOKeyValueArchiver.CLASS_KEY);
		if (className == null) return archived;
		if ("EOQualifierVariable".equals(className)) return new _EOQualifierVariable((String)dict.objectForKey("_key"));
		Class cls;
		try {
			cls = Class.forName(className.toString());
		} catch (ClassNotFoundException e) {
			return archived;
		}
		if (EOFetchSpecification.class.isAssignableFrom(cls)) {
			EOFetchSpecification spec = new EOFetchSpecification((String)dict.objectForKey("entityName"),
					(EOQualifier)_decode(dict.objectForKey("qualifier")), (NSArray)_decode(dict.objectForKey("sortOrderings")));
			Object limit = dict.objectForKey("fetchLimit");
			if (limit != null) spec.setFetchLimit(Integer.parseInt(limit.toString().trim()));
			spec.setIsDeep(EOFetchSpecification._flag(dict.objectForKey("isDeep"), true));
			spec.setUsesDistinct(EOFetchSpecification._flag(dict.objectForKey("usesDistinct"), false));
			spec.setRefreshesRefetchedObjects(EOFetchSpecification._flag(dict.objectForKey("refreshesRefetchedObjects"), false));
			spec.setPrefetchingRelationshipKeyPaths((NSArray)_decode(dict.objectForKey("prefetchingRelationshipKeyPaths")));
			return spec;
		}
		if (EOSortOrdering.class.isAssignableFrom(cls)) {
			return new EOSortOrdering((String)dict.objectForKey("key"), _selector((String)dict.objectForKey("selectorName")));
		}
		if (EOKeyValueQualifier.class.isAssignableFrom(cls)) {
			String key = (String)dict.objectForKey("key");
			NSSelector selector = _selector((String)dict.objectForKey("selectorName"));
			Object value = _decode(dict.objectForKey("value"));
			Object made = _construct(cls, new Object[] { key, selector, value });
			if (made == null) made = _construct(cls, new Object[] { key, value });
			return (made != null) ? made : new EOKeyValueQualifier(key, selector, value);
		}
		if (EOAndQualifier.class.isAssignableFrom(cls) || EOOrQualifier.class.isAssignableFrom(cls)) {
			NSArray parts = (NSArray)_decode(dict.objectForKey("qualifiers"));
			Object made = _construct(cls, new Object[] { parts });
			if (made != null) return made;
			return EOAndQualifier.class.isAssignableFrom(cls) ? new EOAndQualifier(parts) : new EOOrQualifier(parts);
		}
		if (EONotQualifier.class.isAssignableFrom(cls)) {
			return new EONotQualifier((EOQualifier)_decode(dict.objectForKey("qualifier")));
		}
		return archived;
	}

	private static NSSelector _selector(String name) {
		NSSelector operator = EOQualifier.operatorSelectorForString(EOQualifier.stringForOperatorSelector(new NSSelector(name)));
		if (operator != null) return operator;
		if (name.equals(EOSortOrdering.CompareAscending.name())) return EOSortOrdering.CompareAscending;
		if (name.equals(EOSortOrdering.CompareDescending.name())) return EOSortOrdering.CompareDescending;
		if (name.equals(EOSortOrdering.CompareCaseInsensitiveAscending.name())) return EOSortOrdering.CompareCaseInsensitiveAscending;
		if (name.equals(EOSortOrdering.CompareCaseInsensitiveDescending.name())) return EOSortOrdering.CompareCaseInsensitiveDescending;
		return new NSSelector(name);
	}

	/** Calls a public constructor whose parameters accept the arguments, or answers null. */
	private static Object _construct(Class cls, Object[] arguments) {
		for (Constructor constructor : cls.getConstructors()) {
			Class[] types = constructor.getParameterTypes();
			if (types.length != arguments.length) continue;
			boolean fits = true;
			for (int i = 0; i < types.length; i++) {
				Object argument = _EOKeyValue._nonNull(arguments[i]);
				if (argument != null && !types[i].isInstance(argument)) fits = false;
				if (argument == null && types[i].isPrimitive()) fits = false;
			}
			if (!fits) continue;
			try {
				Object[] args = arguments.clone();
				for (int i = 0; i < args.length; i++) args[i] = (types[i] == Object.class) ? args[i] : _EOKeyValue._nonNull(args[i]);
				return constructor.newInstance(args);
			} catch (ReflectiveOperationException e) {
				return null;
			}
		}
		return null;
	}
}
