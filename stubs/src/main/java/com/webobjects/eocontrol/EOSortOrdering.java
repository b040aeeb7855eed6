/* Stand-in for the WebObjects class com.webobjects.eocontrol.EOSortOrdering, written from this project's callers. */
package com.webobjects.eocontrol;

import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSSelector;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * A key path and a direction to sort by. Sorting is stable; null values come first in
 * ascending order; the case-insensitive selectors ignore case for strings.
 */
public class EOSortOrdering {

	public static final NSSelector CompareAscending = new NSSelector("compareAscending");
	public static final NSSelector CompareDescending = new NSSelector("compareDescending");
	public static final NSSelector CompareCaseInsensitiveAscending = new NSSelector("compareCaseInsensitiveAscending");
	public static final NSSelector CompareCaseInsensitiveDescending = new NSSelector("compareCaseInsensitiveDescending");

	private final String _key;
	private final NSSelector _selector;

	public EOSortOrdering(String key, NSSelector selector) {
		_key = key;
		_selector = (selector == null) ? CompareAscending : selector;
	}

	public static EOSortOrdering sortOrderingWithKey(String key, NSSelector selector) {
		return new EOSortOrdering(key, selector);
	}

	public String key() {
		return _key;
	}

	public NSSelector selector() {
		return _selector;
	}

	private boolean _isDescending() {
		return _selector.name().startsWith("compareDescending") || _selector.name().startsWith("compareCaseInsensitiveDescending");
	}

	private boolean _isCaseInsensitive() {
		return _selector.name().startsWith("compareCaseInsensitive");
	}

	/** A copy of the array sorted by the orderings, the first ordering deciding first. */
	public static NSArray sortedArrayUsingKeyOrderArray(NSArray array, NSArray sortOrderings) {
		NSMutableArray result = new NSMutableArray();
		if (array == null) return result;
		List<Object> objects = new ArrayList<Object>();
		for (int i = 0; i < array.count(); i++) objects.add(array.objectAtIndex(i));
		if (sortOrderings != null && sortOrderings.count() > 0) objects.sort(_comparator(sortOrderings));
		for (Object object : objects) result.addObject(object);
		return result;
	}

	/** Sorts the array in place by the orderings. */
	public static void sortArrayUsingKeyOrderArray(NSMutableArray array, NSArray sortOrderings) {
		if (array == null) return;
		NSArray sorted = sortedArrayUsingKeyOrderArray(array, sortOrderings);
		array.removeAllObjects();
		for (int i = 0; i < sorted.count(); i++) array.addObject(sorted.objectAtIndex(i));
	}

	private static Comparator<Object> _comparator(final NSArray sortOrderings) {
		return new Comparator<Object>() {
			public int compare(Object a, Object b) {
				for (int i = 0; i < sortOrderings.count(); i++) {
					EOSortOrdering ordering = (EOSortOrdering)sortOrderings.objectAtIndex(i);
					Object va = _EOKeyValue.valueForKeyPath(a, ordering._key);
					Object vb = _EOKeyValue.valueForKeyPath(b, ordering._key);
					int order = EOQualifier._compareValues(va, vb, ordering._isCaseInsensitive());
					if (order != 0) return ordering._isDescending() ? -order : order;
				}
				return 0;
			}
		};
	}

	public String toString() {
		return "(" + _key + ", " + _selector.name() + ")";
	}
}
