package com.bravelin.util.importer;

import com.bravelin.util.LoggerUtils;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableDictionary;

import java.util.Enumeration;

import org.apache.log4j.Logger;

/**
 * The state of one import run shared by the importer, locators and post-processors: the editing
 * contexts (cacheEc holds the existing objects looked up, changesEc the changes of the current
 * batch), the import options, the cache of base objects by sync value, and the state of the row
 * being processed (its object, whether it is new, its raw cells and the values parsed so far).
 */
public class ImporterContext {
	private static Logger _logger = LoggerUtils.getLogger(ImporterContext.class);

	private EOEditingContext _cacheEc;
	private EOEditingContext _changesEc;
	private NSDictionary _entityFilter = new NSDictionary();
	private boolean _ignoreBlanks;
	private boolean _errIfRelationshipNotFound;
	private String _baseObjectEntityName;
	private ImporterAttribute _syncAttribute;
	private NSMutableDictionary _baseObjectCache;
	private NSMutableDictionary _newUnsavedBaseObjectsCache = new NSMutableDictionary();
	private boolean _isNewObject;
	private NSMutableDictionary _recordCache = new NSMutableDictionary();
	private EOEnterpriseObject _currentBaseObject;
	private boolean _colWasIgnored;
	private NSDictionary _rawColumnData = new NSDictionary();

	public EOEditingContext cacheEc() {
		return _cacheEc;
	}

	public void setCacheEc(EOEditingContext ec) {
		_cacheEc = ec;
	}

	public EOEditingContext changesEc() {
		return _changesEc;
	}

	public void setChangesEc(EOEditingContext ec) {
		_changesEc = ec;
	}

	/** Key-value pairs every imported object belongs to (subscriber, deleted = 0...). */
	public NSDictionary entityFilter() {
		return _entityFilter;
	}

	public void setEntityFilter(NSDictionary filter) {
		_entityFilter = filter == null ? new NSDictionary() : filter;
	}

	public boolean ignoreBlanks() {
		return _ignoreBlanks;
	}

	public void setIgnoreBlanks(boolean value) {
		_ignoreBlanks = value;
	}

	/** Whether a related object named in a cell must exist (else locators may create it). */
	public boolean errIfRelationshipNotFound() {
		return _errIfRelationshipNotFound;
	}

	public void setErrIfRelationshipNotFound(boolean value) {
		_errIfRelationshipNotFound = value;
	}

	public String baseObjectEntityName() {
		return _baseObjectEntityName;
	}

	public void setBaseObjectEntityName(String name) {
		_baseObjectEntityName = name;
	}

	public void setSyncAttribute(ImporterAttribute attribute) {
		_syncAttribute = attribute;
	}

	/** The existing (and this run's new) base objects by sync value. */
	public void setBaseObjectCache(NSMutableDictionary cache) {
		_baseObjectCache = cache;
	}

	public Object baseObjectForKey(Object key) {
		return (_baseObjectCache == null || key == null) ? null : _baseObjectCache.objectForKey(key);
	}

	public void setBaseObjectForKey(Object object, Object key) {
		if (_baseObjectCache != null && key != null) {
			_baseObjectCache.setObjectForKey(object, key);
		}
	}

	/** The objects created since the last batch save, by sync value. */
	public void setNewUnsavedBaseObjectsCache(NSMutableDictionary cache) {
		_newUnsavedBaseObjectsCache = cache;
	}

	public void setNewUnsavedBaseObjectForKey(Object object, Object key) {
		if (key != null) {
			_newUnsavedBaseObjectsCache.setObjectForKey(object, key);
		}
	}

	/**
	 * After a batch save, replaces the cache entries of the objects created in the batch by their
	 * instances in cacheEc (changesEc is about to be disposed) and empties the list of unsaved new
	 * objects.
	 */
	public void updateBaseObjectCacheWithInstancesOfNewObjectsLocalToCacheEc() {
		Enumeration keyEnum = _newUnsavedBaseObjectsCache.keyEnumerator();
		while (keyEnum.hasMoreElements()) {
			Object key = keyEnum.nextElement();
			EOEnterpriseObject eo = (EOEnterpriseObject) _newUnsavedBaseObjectsCache.objectForKey(key);
			if (eo.editingContext() == null) {
				// deleted before the save (its row failed): it is no base object any more
				if (_baseObjectCache != null && _baseObjectCache.objectForKey(key) == eo) {
					_baseObjectCache.removeObjectForKey(key);
				}
				continue;
			}
			setBaseObjectForKey(EOUtilities.localInstanceOfObject(_cacheEc, eo), key);
		}
		_logger.debug("Moved " + _newUnsavedBaseObjectsCache.count() + " new objects into the cache editing context.");
		_newUnsavedBaseObjectsCache = new NSMutableDictionary();
	}

	public boolean isNewObject() {
		return _isNewObject;
	}

	public void setIsNewObject(boolean value) {
		_isNewObject = value;
	}

	/** The values parsed (or objects located) for the current row, by column name. */
	public void setRecordCache(NSMutableDictionary cache) {
		_recordCache = cache;
	}

	public void cacheRecordObject(Object object, String key) {
		_recordCache.setObjectForKey(object, key);
	}

	public Object recordCacheObjectForKey(String key) {
		return _recordCache.objectForKey(key);
	}

	public void setCurrentBaseObject(EOEnterpriseObject object) {
		_currentBaseObject = object;
	}

	/** @return the sync attribute's value on the current row's object, or null without sync */
	public Object currentSyncValue() {
		if (_syncAttribute == null || _currentBaseObject == null) {
			return null;
		}
		return _syncAttribute.attributeAccessor().attributeFromBaseObject(_currentBaseObject);
	}

	public boolean colWasIgnored() {
		return _colWasIgnored;
	}

	public void setColWasIgnored(boolean value) {
		_colWasIgnored = value;
	}

	/** The current row's cell texts by column name ("" for an empty cell). */
	public NSDictionary rawColumnData() {
		return _rawColumnData;
	}

	public void setRawColumnData(NSDictionary data) {
		_rawColumnData = data;
	}
}
