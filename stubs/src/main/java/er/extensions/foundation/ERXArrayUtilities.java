/* Stand-in for the Project Wonder class er.extensions.foundation.ERXArrayUtilities, written from this project's callers. */
package er.extensions.foundation;

import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

/**
 * Array helpers.
 */
public class ERXArrayUtilities {
	private ERXArrayUtilities() {
	}

	/**
	 * @return the objects of the first array followed by those of the second that are not already
	 *         in the result (by equals), in order; a null array counts as empty
	 */
	public static NSArray arrayByAddingObjectsFromArrayWithoutDuplicates(NSArray first, NSArray second) {
		NSMutableArray result = new NSMutableArray();
		NSArray[] arrays = new NSArray[] { first, second };
		for (int a = 0; a < arrays.length; a++) {
			if (arrays[a] == null) {
				continue;
			}
			for (int i = 0; i < arrays[a].count(); i++) {
				Object object = arrays[a].objectAtIndex(i);
				if (!result.containsObject(object)) {
					result.addObject(object);
				}
			}
		}
		return result;
	}

	/** @return a new array of the objects sorted ascending by the value at the key path */
	public static NSArray sortedArraySortedWithKey(NSArray array, String key) {
		if (array == null) {
			return new NSArray();
		}
		return EOSortOrdering.sortedArrayUsingKeyOrderArray(array,
				new NSArray(EOSortOrdering.sortOrderingWithKey(key, EOSortOrdering.CompareAscending)));
	}
}
