/* Stand-in for the WebObjects class com.webobjects.eocontrol.EOGlobalID, written from this project's callers. */
package com.webobjects.eocontrol;

/**
 * Identifies a record across editing contexts: its entity name and primary key value. An
 * object inserted without a key the store can assign (for instance a String key set by the
 * caller) has a temporary ID until it is saved.
 */
public class EOGlobalID {

	private static long _temporaryCounter = 0;

	private final String _entityName;
	private final Object _keyValue;
	private final boolean _isTemporary;

	EOGlobalID(String entityName, Object keyValue) {
		_entityName = entityName;
		// Whole numbers of any class name the same key.
		if (keyValue instanceof Number && !(keyValue instanceof Double) && !(keyValue instanceof Float)) {
			keyValue = Integer.valueOf(((Number)keyValue).intValue());
		}
		_keyValue = keyValue;
		_isTemporary = false;
	}

	private EOGlobalID(String entityName, long temporaryNumber) {
		_entityName = entityName;
		_keyValue = Long.valueOf(temporaryNumber);
		_isTemporary = true;
	}

	static synchronized EOGlobalID _temporaryGlobalID(String entityName) {
		return new EOGlobalID(entityName, ++_temporaryCounter);
	}

	public String entityName() {
		return _entityName;
	}

	public boolean isTemporary() {
		return _isTemporary;
	}

	/** The primary key value (for a temporary ID, a number unique in the process). */
	public Object keyValue() {
		return _keyValue;
	}

	public boolean equals(Object other) {
		if (!(other instanceof EOGlobalID)) return false;
		EOGlobalID gid = (EOGlobalID)other;
		return gid._isTemporary == _isTemporary && gid._entityName.equals(_entityName) && gid._keyValue.equals(_keyValue);
	}

	public int hashCode() {
		return _entityName.hashCode() * 31 + _keyValue.hashCode() + (_isTemporary ? 1 : 0);
	}

	public String toString() {
		return "<" + (_isTemporary ? "EOTemporaryGlobalID " : "EOKeyGlobalID ") + _entityName + " " + _keyValue + ">";
	}
}
