/*
 * Base record for these entities. It lets a subclass name "unstored" attribute keys, through
 * unstoredAttributeKeys, whose values go through plain key-value coding (valueForKey and
 * takeValueForKey) instead of the stored-value dictionary. storedValueForKey,
 * takeStoredValueForKey, attributeKeys and updateFromSnapshot all consult that list. Stored writes
 * also move enterprise objects into this record's editing context.
 */
package com.bravelin.whd;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.eocontrol.EOGenericRecord;
import com.webobjects.eocontrol._EOCheapCopyMutableArray;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;

import java.util.Enumeration;

import org.apache.log4j.Logger;

public class MDSGenericRecord extends EOGenericRecord {
	
	private static Logger _logger =
		LoggerUtils.getLogger(MDSGenericRecord.class);
	
    /**
     * Returns this record, so key paths and bindings can refer to the object itself.
     */
    public Object self() { return this; }
	/**
	 * Values for the keys returned by unstoredAttributeKeys() are taken out of the
	 * snapshot and set with takeValueForKey(); the remaining snapshot is passed
	 * on to the superclass.
	 */
	@Override
	public void updateFromSnapshot(NSDictionary snapshot) {
		NSArray unstoredKeys = unstoredAttributeKeys();
		// The check compares identity with the shared EmptyArray, so only the default
		// implementation takes the plain path; a subclass returning any other array, even an empty
		// one, goes through the copy.
		if (unstoredKeys != NSArray.EmptyArray) {
			NSMutableDictionary dict = snapshot.mutableClone();
			Enumeration objEnum = unstoredKeys.objectEnumerator();
			while (objEnum.hasMoreElements()) {
				String key = (String)objEnum.nextElement();
				// Removing each key from the copy keeps the superclass from applying that value a
				// second time through the stored path.
				Object value = dict.removeObjectForKey(key);
				_logger.debug("MDSGenericRecord.updateFromSnapshot(): using takeValueForKey() for key '"+key+"': ");
				takeValueForKey(value, key);
			}
			
			_logger.debug("MDSGenericRecord.updateFromSnapshot(): Calling super with snapshot keys: "+dict.allKeys());
			
			super.updateFromSnapshot(dict);
			
		} else {
			super.updateFromSnapshot(snapshot);
		}
	}
	
	public NSArray unstoredAttributeKeys() { return NSArray.EmptyArray; }
	
	@Override
	public NSArray attributeKeys() {
		NSMutableArray keys = super.attributeKeys().mutableClone();
		// Unstored keys are appended so they are listed alongside the regular attributes.
		keys.addObjectsFromArray(unstoredAttributeKeys());
		return keys;
	}
	
	@Override
	public Object storedValueForKey(String key) {
		Object object = null;
		// An unstored key is read through valueForKey, so the subclass's own accessor supplies the
		// value.
		if (unstoredAttributeKeys().containsObject(key)) {
			object = valueForKey(key);
		} else {
			object = super.storedValueForKey(key);
		}
		return object;
	}
	
	@Override
	public void takeStoredValueForKey(Object value, String key) {
		if (unstoredAttributeKeys().containsObject(key)) {
			takeValueForKey(value, key);
		} else {
			
			// Move EOs, and EOs inside arrays other than _EOCheapCopyMutableArray, into this record's editing context
			if ((editingContext() != null) &&
					(value != null)) {
				// Only an object that already belongs to an editing context is replaced with its
				// local instance; an object without one is stored as is.
				if ((value instanceof EOEnterpriseObject) && (((EOEnterpriseObject)value).editingContext() != null)) {
					value = MDSUtils.localInstanceOfObject(editingContext(), (EOEnterpriseObject)value);
				} else if (value instanceof NSArray && !(value instanceof _EOCheapCopyMutableArray)) {
					NSMutableArray localArray = new NSMutableArray(((NSArray)value).count());
					Enumeration eoEnum = ((NSArray)value).objectEnumerator();
					while (eoEnum.hasMoreElements()) {
						Object anObject = eoEnum.nextElement();
						if (anObject instanceof EOEnterpriseObject) anObject = MDSUtils.localInstanceOfObject(editingContext(), (EOEnterpriseObject)anObject);
						
						localArray.addObject(anObject);
					}
					value = localArray;
				} 
			}
			
			super.takeStoredValueForKey(value, key);
		}
	}

}
