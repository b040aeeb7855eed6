/* Stand-in for the WebObjects interface com.webobjects.eocontrol.EOEnterpriseObject, written from this project's callers. */
package com.webobjects.eocontrol;

import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSKeyValueCoding;
import com.webobjects.foundation.NSKeyValueCodingAdditions;
import com.webobjects.foundation.NSValidation;

/**
 * A record managed by an editing context: key-value coding over its stored values, relationship
 * maintenance, snapshots and the insertion / validation hooks that subclasses override.
 */
public interface EOEnterpriseObject extends NSKeyValueCoding, NSKeyValueCodingAdditions, NSValidation {

	EOEditingContext editingContext();

	String entityName();

	Object storedValueForKey(String key);

	void takeStoredValueForKey(Object value, String key);

	NSArray attributeKeys();

	NSArray toOneRelationshipKeys();

	NSArray toManyRelationshipKeys();

	void willRead();

	void willChange();

	NSDictionary snapshot();

	void updateFromSnapshot(NSDictionary snapshot);

	NSDictionary changesFromSnapshot(NSDictionary snapshot);

	void awakeFromInsertion(EOEditingContext ec);

	void validateForSave() throws NSValidation.ValidationException;

	void validateForDelete() throws NSValidation.ValidationException;

	void addObjectToPropertyWithKey(Object object, String key);

	void removeObjectFromPropertyWithKey(Object object, String key);

	void includeObjectIntoPropertyWithKey(Object object, String key);

	void excludeObjectFromPropertyWithKey(Object object, String key);

	void addObjectToBothSidesOfRelationshipWithKey(EOEnterpriseObject object, String key);

	void removeObjectFromBothSidesOfRelationshipWithKey(EOEnterpriseObject object, String key);
}
