/* Stand-in for the WebObjects class com.webobjects.eocontrol.EOCustomObject, written from this project's callers. */
package com.webobjects.eocontrol;

import com.webobjects.eoaccess.EOEntity;
import com.webobjects.eoaccess.EOModelGroup;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSKeyValueCoding;
import com.webobjects.foundation.NSKeyValueCodingAdditions;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSValidation;

import java.lang.reflect.Method;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Base of the records. Holds the editing context and entity of the record, the fault state
 * (values are loaded from the object store on first access), key-value coding (accessor method
 * first, then the stored value), relationship maintenance through the model's inverse
 * relationships, snapshots and the hooks subclasses override. Where the values are kept is left
 * to the subclass (EOGenericRecord keeps them in a dictionary).
 */
public abstract class EOCustomObject implements EOEnterpriseObject {

	EOEditingContext _editingContext;
	String _entityName;
	boolean _isFault;

	public EOCustomObject() {
	}

	// ---- storage, provided by the subclass -------------------------------------------------

	/** The value kept for the key, without faulting or defaults. */
	abstract Object _rawValueForKey(String key);

	abstract void _setRawValueForKey(Object value, String key);

	/** Keys that have a value kept. */
	abstract Set<String> _rawKeys();

	// ---- identity ------------------------------------------------------------------------

	public EOEditingContext editingContext() {
		return _editingContext;
	}

	public String entityName() {
		if (_entityName == null) {
			EOEntity entity = EOModelGroup.defaultGroup()._entityForClass(getClass());
			_entityName = (entity == null) ? getClass().getSimpleName() : entity.name();
		}
		return _entityName;
	}

	/** The model entity of this record, or null when the model does not know it. */
	EOEntity _entity() {
		return EOModelGroup.defaultGroup().entityNamed(entityName());
	}

	// ---- faults and changes ------------------------------------------------------------------

	/** Loads the values of a fault from the object store. */
	public void willRead() {
		if (_isFault && _editingContext != null) {
			_editingContext._fireFault(this);
		}
	}

	/** Marks the record as changed in its editing context (loading it first if it is a fault). */
	public void willChange() {
		willRead();
		if (_editingContext != null) {
			_editingContext._objectWillChange(this);
		}
	}

	// ---- stored values -------------------------------------------------------------------------

	/**
	 * The kept value for the key. A to-many relationship without a value answers an empty array,
	 * which is then kept.
	 */
	public Object storedValueForKey(String key) {
		willRead();
		Object value = _rawValueForKey(key);
		if (value == null) {
			EOEntity entity = _entity();
			String definition = (entity == null) ? null : entity._relationshipDefinition(key);
			if (definition != null) {
				return _flattenedValue(definition);
			}
			if (entity != null && entity._isToManyRelationship(key)) {
				value = new _EOCheapCopyMutableArray();
				_setRawValueForKey(value, key);
			}
		}
		return value;
	}

	/** The objects reached from this one along the key path, arrays on the way flattened. */
	private NSMutableArray _flattenedValue(String keyPath) {
		NSMutableArray objects = new NSMutableArray(this);
		for (String key : keyPath.split("\\.")) {
			NSMutableArray next = new NSMutableArray();
			for (int i = 0; i < objects.count(); i++) {
				Object value = NSKeyValueCoding.Utility.valueForKey(objects.objectAtIndex(i), key);
				if (value instanceof NSArray) {
					next.addObjectsFromArray((NSArray)value);
				} else if (value != null && value != NSKeyValueCoding.NullValue) {
					next.addObject(value);
				}
			}
			objects = next;
		}
		return objects;
	}

	public void takeStoredValueForKey(Object value, String key) {
		willRead();
		_setRawValueForKey(_EOKeyValue._nonNull(value), key);
	}

	// ---- key-value coding ------------------------------------------------------------------------

	/**
	 * Accessor method (key, getKey, isKey, _key) or public field first, then the stored value of
	 * an attribute or relationship; any other key throws UnknownKeyException.
	 */
	public Object valueForKey(String key) {
		if (_EOKeyValue.hasGetter(getClass(), key)) {
			return _EOKeyValue.get(this, key);
		}
		_checkModelKey(key);
		return storedValueForKey(key);
	}

	/** Setter method (setKey, _setKey) or public field first, then the stored value, as valueForKey. */
	public void takeValueForKey(Object value, String key) {
		if (!_EOKeyValue.set(this, value, key)) {
			_checkModelKey(key);
			takeStoredValueForKey(value, key);
		}
	}

	private void _checkModelKey(String key) {
		EOEntity entity = _entity();
		if (entity != null && entity.attributeNamed(key) == null && !entity._isRelationship(key)) {
			throw new NSKeyValueCoding.UnknownKeyException("No method, field, attribute or relationship '" + key
					+ "' in " + entityName(), this, key);
		}
	}

	public Object valueForKeyPath(String keyPath) {
		return _EOKeyValue.valueForKeyPath(this, keyPath);
	}

	public void takeValueForKeyPath(Object value, String keyPath) {
		int dot = keyPath.lastIndexOf('.');
		if (dot < 0) {
			takeValueForKey(value, keyPath);
			return;
		}
		Object target = valueForKeyPath(keyPath.substring(0, dot));
		String key = keyPath.substring(dot + 1);
		if (target instanceof NSKeyValueCoding) {
			((NSKeyValueCoding)target).takeValueForKey(value, key);
		} else if (target != null) {
			_EOKeyValue.set(target, value, key);
		}
	}

	/**
	 * Runs the record's validateKey(value) method when it has one and answers the value it
	 * returns (or the value given, for a void validation method).
	 */
	public Object validateValueForKey(Object value, String key) throws NSValidation.ValidationException {
		if (key == null || key.length() == 0) return value;
		String name = "validate" + Character.toUpperCase(key.charAt(0)) + key.substring(1);
		for (Method method : getClass().getMethods()) {
			if (method.getName().equals(name) && method.getParameterCount() == 1) {
				Object argument = _EOKeyValue.convert(value, method.getParameterTypes()[0]);
				Object result;
				try {
					result = method.invoke(this, argument);
				} catch (java.lang.reflect.InvocationTargetException e) {
					Throwable cause = e.getCause();
					if (cause instanceof RuntimeException) throw (RuntimeException)cause;
					throw new RuntimeException(cause);
				} catch (IllegalAccessException e) {
					throw new RuntimeException(e);
				}
				return (method.getReturnType() == void.class) ? argument : result;
			}
		}
		return value;
	}

	/** Validates the value for the last key of the path on its object, then sets it. */
	public Object validateTakeValueForKeyPath(Object value, String keyPath) throws NSValidation.ValidationException {
		int dot = keyPath.lastIndexOf('.');
		Object target = (dot < 0) ? this : valueForKeyPath(keyPath.substring(0, dot));
		String key = keyPath.substring(dot + 1);
		Object validated = value;
		if (target instanceof NSValidation) {
			validated = ((NSValidation)target).validateValueForKey(value, key);
		}
		if (target instanceof NSKeyValueCoding) {
			((NSKeyValueCoding)target).takeValueForKey(validated, key);
		}
		return validated;
	}

	// ---- model keys ------------------------------------------------------------------------------

	/** The attribute names of the entity (primary key included). */
	public NSArray attributeKeys() {
		EOEntity entity = _entity();
		return (entity == null) ? new NSArray() : entity._attributeKeys();
	}

	public NSArray toOneRelationshipKeys() {
		EOEntity entity = _entity();
		return (entity == null) ? new NSArray() : entity._toOneRelationshipKeys();
	}

	public NSArray toManyRelationshipKeys() {
		EOEntity entity = _entity();
		return (entity == null) ? new NSArray() : entity._toManyRelationshipKeys();
	}

	/** Attribute and relationship keys of the model plus every key that has a value kept. */
	Set<String> _allKeys() {
		Set<String> keys = new LinkedHashSet<String>();
		NSArray[] arrays = { attributeKeys(), toOneRelationshipKeys(), toManyRelationshipKeys() };
		for (NSArray array : arrays) {
			for (int i = 0; i < array.count(); i++) keys.add((String)array.objectAtIndex(i));
		}
		keys.addAll(_rawKeys());
		return keys;
	}

	boolean _isToManyKey(String key) {
		EOEntity entity = _entity();
		return entity != null && entity._isToManyRelationship(key);
	}

	// ---- snapshots ---------------------------------------------------------------------------------

	/** The current values of all keys; null values as NSKeyValueCoding.NullValue. */
	public NSDictionary snapshot() {
		NSMutableDictionary snapshot = new NSMutableDictionary();
		for (String key : _allKeys()) {
			Object value = storedValueForKey(key);
			if (value instanceof NSArray) value = new NSArray((NSArray)value);
			snapshot.setObjectForKey((value == null) ? NSKeyValueCoding.NullValue : value, key);
		}
		return snapshot;
	}

	/** Sets every key of the snapshot through takeStoredValueForKey. */
	public void updateFromSnapshot(NSDictionary snapshot) {
		NSArray keys = snapshot.allKeys();
		for (int i = 0; i < keys.count(); i++) {
			String key = (String)keys.objectAtIndex(i);
			takeStoredValueForKey(_EOKeyValue._nonNull(snapshot.objectForKey(key)), key);
		}
	}

	/** The keys whose current value differs from the snapshot, with their current values. */
	public NSDictionary changesFromSnapshot(NSDictionary snapshot) {
		NSMutableDictionary changes = new NSMutableDictionary();
		NSDictionary current = snapshot();
		NSArray keys = current.allKeys();
		for (int i = 0; i < keys.count(); i++) {
			String key = (String)keys.objectAtIndex(i);
			Object now = _EOKeyValue._nonNull(current.objectForKey(key));
			Object then = (snapshot == null) ? null : _EOKeyValue._nonNull(snapshot.objectForKey(key));
			if (!EOQualifier._valuesEqual(now, then)) {
				changes.setObjectForKey((now == null) ? NSKeyValueCoding.NullValue : now, key);
			}
		}
		return changes;
	}

	// ---- life cycle hooks --------------------------------------------------------------------------

	/** Called once when the record is inserted into an editing context; subclasses set defaults. */
	public void awakeFromInsertion(EOEditingContext ec) {
		_editingContext = ec;
	}

	/**
	 * Called by saveChanges for inserted and changed records, before their values are handed to
	 * the store; subclasses check and complete their values here and throw to refuse the save.
	 * A record is only saved when it belongs to the editing context that saves it.
	 */
	public void validateForSave() throws NSValidation.ValidationException {
		if (_editingContext != null && _editingContext.globalIDForObject(this) == null) {
			throw new NSValidation.ValidationException("The " + entityName() + " is not registered in its editing context.");
		}
	}

	/** Called by saveChanges for deleted records; a subclass throws to refuse the deletion. */
	public void validateForDelete() throws NSValidation.ValidationException {
		if (_editingContext != null && _editingContext.globalIDForObject(this) == null) {
			throw new NSValidation.ValidationException("The " + entityName() + " is not registered in its editing context.");
		}
	}

	// ---- relationships -----------------------------------------------------------------------------

	private boolean _isToManyValueKey(String key) {
		return _isToManyKey(key) || (_rawValueForKey(key) instanceof NSArray);
	}

	/** Adds to a to-many relationship through addToKey(object) when the class has it, else sets a to-one. */
	public void addObjectToPropertyWithKey(Object object, String key) {
		willRead();
		if (_isToManyValueKey(key)) {
			if (!_invokeRelationshipMethod("addTo", key, object)) includeObjectIntoPropertyWithKey(object, key);
		} else {
			takeValueForKey(object, key);
		}
	}

	/** Removes from a to-many relationship through removeFromKey(object), or clears a to-one holding the object. */
	public void removeObjectFromPropertyWithKey(Object object, String key) {
		willRead();
		if (_isToManyValueKey(key)) {
			if (!_invokeRelationshipMethod("removeFrom", key, object)) excludeObjectFromPropertyWithKey(object, key);
		} else if (valueForKey(key) == object) {
			takeValueForKey(null, key);
		}
	}

	/** Stores a new array holding the old elements and the object (earlier arrays stay as they were). */
	public void includeObjectIntoPropertyWithKey(Object object, String key) {
		if (object == null) return;
		willChange();
		NSArray old = (NSArray)storedValueForKey(key);
		_EOCheapCopyMutableArray array = (old == null) ? new _EOCheapCopyMutableArray() : new _EOCheapCopyMutableArray(old);
		if (!array.containsObject(object)) array.addObject(object);
		takeStoredValueForKey(array, key);
	}

	/** Stores a new array without the object. */
	public void excludeObjectFromPropertyWithKey(Object object, String key) {
		if (object == null) return;
		willChange();
		NSArray old = (NSArray)storedValueForKey(key);
		_EOCheapCopyMutableArray array = (old == null) ? new _EOCheapCopyMutableArray() : new _EOCheapCopyMutableArray(old);
		array.removeObject(object);
		takeStoredValueForKey(array, key);
	}

	/**
	 * Sets the relationship and its inverse (from the model), at the level of stored values so
	 * that addToKey / setKey methods that call back here do not recurse. Replacing a to-one also
	 * removes this record from the inverse of the object it pointed to before.
	 */
	public void addObjectToBothSidesOfRelationshipWithKey(EOEnterpriseObject object, String key) {
		willRead();
		String inverse = _inverseKey(key);
		if (!_isToManyValueKey(key)) {
			Object old = storedValueForKey(key);
			if (old == object) return;
			if (old instanceof EOEnterpriseObject && inverse != null) {
				_removeStored((EOEnterpriseObject)old, inverse, this);
			}
		}
		_addStored(this, key, object);
		if (object != null && inverse != null) {
			_addStored(object, inverse, this);
		}
	}

	public void removeObjectFromBothSidesOfRelationshipWithKey(EOEnterpriseObject object, String key) {
		if (object == null) return;
		_removeStored(this, key, object);
		String inverse = _inverseKey(key);
		if (inverse != null) {
			_removeStored(object, inverse, this);
		}
	}

	private static boolean _isToManyOn(EOEnterpriseObject owner, String key) {
		if (owner instanceof EOCustomObject) return ((EOCustomObject)owner)._isToManyValueKey(key);
		return owner.storedValueForKey(key) instanceof NSArray;
	}

	private static void _addStored(EOEnterpriseObject owner, String key, Object object) {
		if (_isToManyOn(owner, key)) {
			owner.includeObjectIntoPropertyWithKey(object, key);
		} else {
			owner.willChange();
			owner.takeStoredValueForKey(object, key);
		}
	}

	private static void _removeStored(EOEnterpriseObject owner, String key, Object object) {
		if (_isToManyOn(owner, key)) {
			owner.excludeObjectFromPropertyWithKey(object, key);
		} else if (owner.storedValueForKey(key) == object) {
			owner.willChange();
			owner.takeStoredValueForKey(null, key);
		}
	}

	private String _inverseKey(String key) {
		EOEntity entity = _entity();
		return (entity == null) ? null : entity._inverseRelationshipKey(key);
	}

	private boolean _invokeRelationshipMethod(String prefix, String key, Object object) {
		String name = prefix + Character.toUpperCase(key.charAt(0)) + key.substring(1);
		for (Method method : getClass().getMethods()) {
			if (method.getName().equals(name) && method.getParameterCount() == 1
					&& (object == null || method.getParameterTypes()[0].isInstance(object))) {
				try {
					method.invoke(this, object);
				} catch (java.lang.reflect.InvocationTargetException e) {
					Throwable cause = e.getCause();
					if (cause instanceof RuntimeException) throw (RuntimeException)cause;
					throw new RuntimeException(cause);
				} catch (IllegalAccessException e) {
					throw new RuntimeException(e);
				}
				return true;
			}
		}
		return false;
	}

	public String toString() {
		EOGlobalID gid = (_editingContext == null) ? null : _editingContext.globalIDForObject(this);
		return "<" + getClass().getName() + " " + entityName() + " " + ((gid == null) ? "(not registered)" : String.valueOf(gid.keyValue())) + ">";
	}
}
