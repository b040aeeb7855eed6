/* Stand-in for the WebObjects class com.webobjects.eoaccess.EOUtilities, written from this project's callers. */
package com.webobjects.eoaccess;

import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.eocontrol.EOFetchSpecification;
import com.webobjects.eocontrol.EOGlobalID;
import com.webobjects.eocontrol.EOKeyValueQualifier;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;

/**
 * Shortcuts over editing contexts and the model: making and inserting records, fetching by
 * named fetch specification, by key and value or by primary key, and moving records between
 * editing contexts.
 */
public class EOUtilities {

	/** Thrown when a single record is asked for and several match. */
	public static class MoreThanOneException extends RuntimeException {
		public MoreThanOneException(String message) {
			super(message);
		}
	}

	private EOUtilities() {
	}

	private static EOEntity _entity(String entityName) {
		EOEntity entity = EOModelGroup.defaultGroup().entityNamed(entityName);
		if (entity == null) throw new IllegalArgumentException("No entity named " + entityName + " in the model");
		return entity;
	}

	/** A new record of the entity's class, inserted into the editing context. */
	public static EOEnterpriseObject createAndInsertInstance(EOEditingContext ec, String entityName) {
		EOEnterpriseObject object = EOEditingContext._newInstance(entityName);
		ec.insertObject(object);
		return object;
	}

	/** The instance in the editing context of the same record (the object itself when already there). */
	public static EOEnterpriseObject localInstanceOfObject(EOEditingContext ec, EOEnterpriseObject object) {
		if (object == null) return null;
		EOEditingContext source = object.editingContext();
		if (source == ec || source == null) return object;
		EOGlobalID gid = source.globalIDForObject(object);
		if (gid == null) {
			throw new IllegalStateException("Cannot find a local instance of " + object + ": it is not registered in its editing context");
		}
		return ec.faultForGlobalID(gid, ec);
	}

	public static NSArray localInstancesOfObjects(EOEditingContext ec, NSArray objects) {
		NSMutableArray local = new NSMutableArray();
		if (objects == null) return local;
		for (int i = 0; i < objects.count(); i++) {
			local.addObject(localInstanceOfObject(ec, (EOEnterpriseObject)objects.objectAtIndex(i)));
		}
		return local;
	}

	private static EOFetchSpecification _namedSpec(String entityName, String fetchSpecName) {
		EOFetchSpecification spec = EOFetchSpecification.fetchSpecificationNamed(fetchSpecName, entityName);
		if (spec == null) {
			throw new IllegalArgumentException("No fetch specification " + fetchSpecName + " for entity " + entityName + " in the model");
		}
		return spec;
	}

	/** The records of the entity's named fetch specification with the bindings applied. */
	public static NSArray objectsWithFetchSpecificationAndBindings(EOEditingContext ec, String entityName,
			String fetchSpecName, NSDictionary bindings) {
		EOFetchSpecification spec = _namedSpec(entityName, fetchSpecName);
		return ec.objectsWithFetchSpecification(spec.fetchSpecificationWithQualifierBindings(
				(bindings == null) ? new NSDictionary() : bindings));
	}

	public static EOEnterpriseObject objectWithFetchSpecificationAndBindings(EOEditingContext ec, String entityName,
			String fetchSpecName, NSDictionary bindings) {
		return _single(objectsWithFetchSpecificationAndBindings(ec, entityName, fetchSpecName, bindings),
				entityName + " of fetch specification " + fetchSpecName + " with " + bindings);
	}

	public static NSArray objectsMatchingKeyAndValue(EOEditingContext ec, String entityName, String key, Object value) {
		EOQualifier qualifier = new EOKeyValueQualifier(key, EOQualifier.QualifierOperatorEqual, value);
		return ec.objectsWithFetchSpecification(new EOFetchSpecification(entityName, qualifier, null));
	}

	public static EOEnterpriseObject objectMatchingKeyAndValue(EOEditingContext ec, String entityName, String key, Object value) {
		return _single(objectsMatchingKeyAndValue(ec, entityName, key, value), entityName + " with " + key + " = " + value);
	}

	/** The record of the entity (or a sub-entity) whose primary key has the value. */
	public static EOEnterpriseObject objectWithPrimaryKeyValue(EOEditingContext ec, String entityName, Object value) {
		String pkName = _entity(entityName)._primaryKeyName();
		if (pkName == null) throw new IllegalArgumentException("Entity " + entityName + " has no primary key in the model");
		return objectMatchingKeyAndValue(ec, entityName, pkName, value);
	}

	public static NSArray objectsForEntityNamed(EOEditingContext ec, String entityName) {
		return ec.objectsWithFetchSpecification(new EOFetchSpecification(entityName, null, null));
	}

	/** The record named by the primary key value of a raw row (a dictionary of attribute values). */
	public static EOEnterpriseObject objectFromRawRow(EOEditingContext ec, String entityName, NSDictionary row) {
		String pkName = _entity(entityName)._primaryKeyName();
		Object value = (pkName == null) ? null : row.objectForKey(pkName);
		if (value == null) throw new IllegalArgumentException("The raw row " + row + " has no primary key " + pkName + " of " + entityName);
		return objectWithPrimaryKeyValue(ec, entityName, value);
	}

	/** The primary key of the record: its primary key attribute name and value. */
	public static NSDictionary primaryKeyForObject(EOEditingContext ec, EOEnterpriseObject object) {
		NSMutableDictionary key = new NSMutableDictionary();
		EOGlobalID gid = ec.globalIDForObject(object);
		String pkName = _entity(object.entityName())._primaryKeyName();
		if (gid != null && !gid.isTemporary() && pkName != null) key.setObjectForKey(gid.keyValue(), pkName);
		return key;
	}

	private static EOEnterpriseObject _single(NSArray objects, String description) {
		if (objects.count() == 0) throw new EOObjectNotAvailableException("No " + description);
		if (objects.count() > 1) throw new MoreThanOneException("More than one " + description);
		return (EOEnterpriseObject)objects.objectAtIndex(0);
	}
}
