/* Stand-in for the WebObjects class com.webobjects.eocontrol._EOCheapCopyMutableArray, written from this project's callers. */
package com.webobjects.eocontrol;

import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

/**
 * The array class of to-many relationships as editing contexts fill them: its elements are
 * already objects of the record's editing context.
 */
public class _EOCheapCopyMutableArray extends NSMutableArray {

	public _EOCheapCopyMutableArray() {
		super();
	}

	public _EOCheapCopyMutableArray(NSArray objects) {
		super(objects);
	}
}
