/* Stand-in for the WebObjects class com.webobjects.eocontrol.EOEditingContext, written from this project's callers. */
package com.webobjects.eocontrol;

import com.webobjects.eoaccess.EOEntity;
import com.webobjects.eoaccess.EOModelGroup;
import com.webobjects.eoaccess.EOObjectNotAvailableException;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSKeyValueCoding;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A scratch pad of records. Each editing context holds its own instance of every record it
 * uses, registered under the record's global ID: instances are made as faults and load their
 * values from the parent store (the object store coordinator, or the parent editing context of a
 * nested context) on first access. Changes stay in the context until saveChanges validates them
 * and hands them to the parent store; revert goes back to the values last loaded or saved.
 * Changes other contexts commit to the shared store are merged into this context's unchanged
 * values the next time it is locked, fetched from or saved.
 */
public class EOEditingContext extends EOObjectStore {

	private final EOObjectStore _parentStore;
	private final ReentrantLock _lock = new ReentrantLock();

	private final Map<EOGlobalID, EOCustomObject> _objectsByGID = new LinkedHashMap<EOGlobalID, EOCustomObject>();
	private final Map<EOCustomObject, EOGlobalID> _gids = new HashMap<EOCustomObject, EOGlobalID>();
	/** The values each loaded record had when last loaded or saved (for inserted ones: after awakeFromInsertion). */
	private final Map<EOCustomObject, Map<String, Object>> _committed = new HashMap<EOCustomObject, Map<String, Object>>();
	private final Set<EOCustomObject> _inserted = new LinkedHashSet<EOCustomObject>();
	private final Set<EOCustomObject> _deleted = new LinkedHashSet<EOCustomObject>();
	/** Records that announced a change through willChange. */
	private final Set<EOCustomObject> _willChange = new LinkedHashSet<EOCustomObject>();

	/** Store notifications waiting for this context: Object[] { changes, deleted } or INVALIDATE. */
	private final ConcurrentLinkedQueue<Object> _notifications = new ConcurrentLinkedQueue<Object>();
	private static final Object _INVALIDATE = new Object();

	private Object _undoManager;

	public EOEditingContext() {
		this(EOObjectStoreCoordinator.defaultCoordinator());
	}

	public EOEditingContext(EOObjectStore parentStore) {
		_parentStore = (parentStore == null) ? EOObjectStoreCoordinator.defaultCoordinator() : parentStore;
		EOObjectStoreCoordinator._registerEditingContext(this);
	}

	// ---- stores and locking ------------------------------------------------------------------------

	public EOObjectStore parentObjectStore() {
		return _parentStore;
	}

	public EOObjectStoreCoordinator rootObjectStore() {
		EOObjectStore store = _parentStore;
		while (store instanceof EOEditingContext) store = ((EOEditingContext)store).parentObjectStore();
		return (EOObjectStoreCoordinator)store;
	}

	/** Locks the context for the current thread and merges the changes other contexts saved. */
	public void lock() {
		_lock.lock();
		_processNotifications();
	}

	public void unlock() {
		if (_lock.isHeldByCurrentThread()) _lock.unlock();
	}

	public void setUndoManager(Object undoManager) {
		_undoManager = undoManager;
	}

	public Object undoManager() {
		return _undoManager;
	}

	/** Forgets all records; the context is not used afterwards. */
	public void dispose() {
		EOObjectStoreCoordinator._unregisterEditingContext(this);
		for (EOCustomObject object : _gids.keySet()) {
			if (object._editingContext == this) object._editingContext = null;
		}
		_objectsByGID.clear();
		_gids.clear();
		_committed.clear();
		_inserted.clear();
		_deleted.clear();
		_willChange.clear();
		_notifications.clear();
	}

	// ---- registration --------------------------------------------------------------------------------

	private static EOEntity _entityNamed(String name) {
		return EOModelGroup.defaultGroup().entityNamed(name);
	}

	private void _register(EOCustomObject object, EOGlobalID gid) {
		_objectsByGID.put(gid, object);
		_gids.put(object, gid);
		object._editingContext = this;
	}

	private void _forget(EOCustomObject object) {
		EOGlobalID gid = _gids.remove(object);
		if (gid != null) _objectsByGID.remove(gid);
		_committed.remove(object);
		_inserted.remove(object);
		_deleted.remove(object);
		_willChange.remove(object);
	}

	public EOGlobalID globalIDForObject(EOEnterpriseObject object) {
		return _gids.get(object);
	}

	/** The record registered under the global ID, or null. */
	public EOEnterpriseObject objectForGlobalID(EOGlobalID gid) {
		return _objectsByGID.get(gid);
	}

	/**
	 * The record registered under the global ID, or a new fault for it that loads its values from
	 * the parent store on first access.
	 */
	public EOEnterpriseObject faultForGlobalID(EOGlobalID gid, EOEditingContext ec) {
		if (ec != null && ec != this) return ec.faultForGlobalID(gid, ec);
		EOCustomObject object = _objectsByGID.get(gid);
		if (object == null) {
			object = _newInstance(gid.entityName());
			object._isFault = true;
			_register(object, gid);
		}
		return object;
	}

	/** A new record of the entity's class (from the model), not yet in any editing context. */
	public static EOCustomObject _newInstance(String entityName) {
		EOEntity entity = _entityNamed(entityName);
		String className = (entity == null) ? EOEntity.DEFAULT_CLASS_NAME : entity.className();
		try {
			Class cls = Class.forName(className);
			EOCustomObject object = (EOCustomObject)cls.getDeclaredConstructor().newInstance();
			object._entityName = entityName;
			return object;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot make a record of class " + className + " for entity " + entityName + ": " + e, e);
		}
	}

	/** Loads the values of a fault from the parent store. */
	void _fireFault(EOCustomObject object) {
		EOGlobalID gid = _gids.get(object);
		if (gid == null) {
			object._isFault = false;
			return;
		}
		Map<String, Object> snapshot = _parentStore._snapshotForGlobalID(gid);
		if (snapshot == null) {
			throw new EOObjectNotAvailableException("No " + gid.entityName() + " with primary key " + gid.keyValue() + " is stored");
		}
		_fill(object, snapshot);
	}

	/** Gives a fault the values of the snapshot, as last loaded. */
	private void _fill(EOCustomObject object, Map<String, Object> snapshot) {
		object._isFault = false;
		_committed.put(object, snapshot);
		object.updateFromSnapshot(_objectsSnapshot(snapshot));
	}

	void _objectWillChange(EOCustomObject object) {
		if (_gids.containsKey(object)) _willChange.add(object);
	}

	/** Makes the record a fault again, dropping its changes. */
	private void _refault(EOCustomObject object) {
		object._isFault = true;
		_committed.remove(object);
		_willChange.remove(object);
	}

	// ---- snapshots ---------------------------------------------------------------------------------

	/** The current values of a record in store form (records as global IDs). */
	private Map<String, Object> _storeSnapshot(EOCustomObject object) {
		Map<String, Object> snapshot = new HashMap<String, Object>();
		for (String key : object._allKeys()) {
			Object value = object.storedValueForKey(key);
			if (value instanceof EOEnterpriseObject) {
				value = _gidForReference((EOEnterpriseObject)value);
			} else if (value instanceof NSArray && (object._isToManyKey(key) || _holdsRecords((NSArray)value))) {
				NSArray array = (NSArray)value;
				GIDList list = new GIDList();
				for (int i = 0; i < array.count(); i++) {
					Object element = array.objectAtIndex(i);
					list.add((element instanceof EOEnterpriseObject) ? _gidForReference((EOEnterpriseObject)element) : element);
				}
				value = list;
			} else if (value == null && object._isToManyKey(key)) {
				value = new GIDList();
			}
			snapshot.put(key, value);
		}
		return snapshot;
	}

	private static boolean _holdsRecords(NSArray array) {
		for (int i = 0; i < array.count(); i++) {
			if (array.objectAtIndex(i) instanceof EOEnterpriseObject) return true;
		}
		return false;
	}

	/** The global ID of a referenced record in its own context, or the record itself when it has none. */
	private static Object _gidForReference(EOEnterpriseObject object) {
		EOEditingContext ec = object.editingContext();
		EOGlobalID gid = (ec == null) ? null : ec.globalIDForObject(object);
		return (gid == null) ? object : gid;
	}

	/** A store snapshot with the records of this context in place of global IDs. */
	private NSDictionary _objectsSnapshot(Map<String, Object> snapshot) {
		NSMutableDictionary dict = new NSMutableDictionary();
		for (Map.Entry<String, Object> entry : snapshot.entrySet()) {
			Object value = entry.getValue();
			if (value instanceof EOGlobalID) {
				value = faultForGlobalID((EOGlobalID)value, this);
			} else if (value instanceof GIDList) {
				_EOCheapCopyMutableArray array = new _EOCheapCopyMutableArray();
				for (Object element : (GIDList)value) {
					array.addObject((element instanceof EOGlobalID) ? faultForGlobalID((EOGlobalID)element, this) : element);
				}
				value = array;
			}
			dict.setObjectForKey((value == null) ? NSKeyValueCoding.NullValue : value, entry.getKey());
		}
		return dict;
	}

	static boolean _storeValuesEqual(Object a, Object b) {
		if (a instanceof GIDList && ((GIDList)a).isEmpty()) a = null;
		if (b instanceof GIDList && ((GIDList)b).isEmpty()) b = null;
		if (a == b) return true;
		if (a == null || b == null) return false;
		if (a instanceof Number && b instanceof Number) {
			try {
				return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString())) == 0;
			} catch (NumberFormatException e) {
				return a.equals(b);
			}
		}
		if (a instanceof byte[] && b instanceof byte[]) return java.util.Arrays.equals((byte[])a, (byte[])b);
		return a.equals(b);
	}

	private static boolean _snapshotsEqual(Map<String, Object> a, Map<String, Object> b) {
		if (a == null || b == null) return a == b;
		Set<String> keys = new HashSet<String>(a.keySet());
		keys.addAll(b.keySet());
		for (String key : keys) {
			if (!_storeValuesEqual(a.get(key), b.get(key))) return false;
		}
		return true;
	}

	/** True when a loaded, registered, not inserted record differs from its last loaded values. */
	private boolean _hasChanges(EOCustomObject object) {
		if (object._isFault || _inserted.contains(object) || _deleted.contains(object)) return false;
		Map<String, Object> committed = _committed.get(object);
		return committed != null && !_snapshotsEqual(_storeSnapshot(object), committed);
	}

	/** The values of the record when it was last loaded or saved. */
	public NSDictionary committedSnapshotForObject(EOEnterpriseObject object) {
		EOCustomObject record = (EOCustomObject)object;
		record.willRead();
		Map<String, Object> committed = _committed.get(record);
		return (committed == null) ? null : _objectsSnapshot(committed);
	}

	// ---- changes --------------------------------------------------------------------------------------

	/**
	 * Registers a new record: gives it a global ID (with an integer primary key from the store,
	 * also set on the record's primary key attribute, unless the entity's key is of another type
	 * or already set) and calls awakeFromInsertion.
	 */
	public void insertObject(EOEnterpriseObject eo) {
		_processNotifications();
		EOCustomObject object = (EOCustomObject)eo;
		if (_gids.containsKey(object)) {
			_deleted.remove(object);
			return;
		}
		String entityName = object.entityName();
		EOEntity entity = _entityNamed(entityName);
		String pkName = (entity == null) ? null : entity._primaryKeyName();
		Object pkValue = (pkName == null) ? null : object._rawValueForKey(pkName);
		EOGlobalID gid;
		if (pkValue != null) {
			gid = new EOGlobalID(entityName, pkValue);
		} else if (entity == null || entity._hasIntegerPrimaryKey()) {
			String root = (entity == null) ? entityName : entity._rootEntity().name();
			Object key = _newPrimaryKey(root);
			if (pkName != null) object._setRawValueForKey(key, pkName);
			gid = new EOGlobalID(entityName, key);
		} else {
			gid = EOGlobalID._temporaryGlobalID(entityName);
		}
		object._entityName = entityName;
		object._isFault = false;
		_register(object, gid);
		_inserted.add(object);
		object.awakeFromInsertion(this);
		_committed.put(object, _storeSnapshot(object));
	}

	/** Marks the record for deletion at the next save (a record inserted since is just dropped). */
	public void deleteObject(EOEnterpriseObject eo) {
		EOCustomObject object = (EOCustomObject)eo;
		if (!_gids.containsKey(object)) return;
		if (_inserted.contains(object)) {
			_forget(object);
			return;
		}
		object.willRead();
		_deleted.add(object);
	}

	public NSArray insertedObjects() {
		return new NSArray(_inserted.toArray());
	}

	public NSArray deletedObjects() {
		return new NSArray(_deleted.toArray());
	}

	public NSArray updatedObjects() {
		return new NSArray(_updatedObjects().toArray());
	}

	public NSArray registeredObjects() {
		return new NSArray(_objectsByGID.values().toArray());
	}

	public boolean hasChanges() {
		return !_inserted.isEmpty() || !_deleted.isEmpty() || !_updatedObjects().isEmpty();
	}

	private List<EOCustomObject> _updatedObjects() {
		List<EOCustomObject> updated = new ArrayList<EOCustomObject>();
		for (EOCustomObject object : new ArrayList<EOCustomObject>(_objectsByGID.values())) {
			if (_inserted.contains(object) || _deleted.contains(object) || object._isFault) continue;
			if (_willChange.contains(object) || _hasChanges(object)) updated.add(object);
		}
		return updated;
	}

	/**
	 * Validates the inserted and changed records (validateForSave) and the deleted ones
	 * (validateForDelete), repeating for records the validation itself changes or inserts, then
	 * hands the changes to the parent store.
	 */
	public void saveChanges() {
		_processNotifications();
		Set<EOCustomObject> validated = new HashSet<EOCustomObject>();
		for (int round = 0; round < 20; round++) {
			boolean validatedAny = false;
			for (EOCustomObject object : new ArrayList<EOCustomObject>(_deleted)) {
				if (validated.add(object)) {
					object.validateForDelete();
					validatedAny = true;
				}
			}
			List<EOCustomObject> toSave = new ArrayList<EOCustomObject>(_inserted);
			toSave.addAll(_updatedObjects());
			for (EOCustomObject object : toSave) {
				if (_gids.containsKey(object) && !_deleted.contains(object) && validated.add(object)) {
					object.validateForSave();
					validatedAny = true;
				}
			}
			if (!validatedAny) break;
		}
		for (EOCustomObject object : _inserted) _propagateForeignKeys(object);
		for (EOCustomObject object : _updatedObjects()) _propagateForeignKeys(object);

		Map<EOGlobalID, Map<String, Object>> inserted = new LinkedHashMap<EOGlobalID, Map<String, Object>>();
		Map<EOGlobalID, Map<String, Object>> updated = new LinkedHashMap<EOGlobalID, Map<String, Object>>();
		Set<EOGlobalID> deleted = new LinkedHashSet<EOGlobalID>();
		Map<EOCustomObject, Map<String, Object>> saved = new HashMap<EOCustomObject, Map<String, Object>>();
		for (EOCustomObject object : _inserted) {
			Map<String, Object> snapshot = _checkedSnapshot(object);
			inserted.put(_gids.get(object), snapshot);
			saved.put(object, snapshot);
		}
		for (EOCustomObject object : _updatedObjects()) {
			Map<String, Object> snapshot = _checkedSnapshot(object);
			Map<String, Object> changes = new HashMap<String, Object>();
			Map<String, Object> committed = _committed.get(object);
			for (Map.Entry<String, Object> entry : snapshot.entrySet()) {
				if (committed == null || !_storeValuesEqual(entry.getValue(), committed.get(entry.getKey()))) changes.put(entry.getKey(), entry.getValue());
			}
			if (!changes.isEmpty()) {
				updated.put(_gids.get(object), changes);
			}
			saved.put(object, snapshot);
		}
		for (EOCustomObject object : _deleted) deleted.add(_gids.get(object));

		Map<EOGlobalID, EOGlobalID> remap = (inserted.isEmpty() && updated.isEmpty() && deleted.isEmpty())
				? new HashMap<EOGlobalID, EOGlobalID>()
				: _parentStore._commitChanges(inserted, updated, deleted, this);

		for (Map.Entry<EOGlobalID, EOGlobalID> entry : remap.entrySet()) {
			EOCustomObject object = _objectsByGID.remove(entry.getKey());
			if (object != null) _register(object, entry.getValue());
		}
		for (Map.Entry<EOCustomObject, Map<String, Object>> entry : saved.entrySet()) {
			_committed.put(entry.getKey(), _remapSnapshot(entry.getValue(), remap));
		}
		for (EOCustomObject object : new ArrayList<EOCustomObject>(_deleted)) {
			_forget(object);
		}
		_inserted.clear();
		_deleted.clear();
		_willChange.clear();
		_processNotifications();
	}

	/**
	 * Sets the foreign key of each to-one relationship of the record's entity to the primary key
	 * of the related record. The foreign key of relationship r is the entity's attribute rId unless the model names another.
	 */
	private void _propagateForeignKeys(EOCustomObject object) {
		EOEntity entity = _entityNamed(object.entityName());
		if (entity == null) return;
		NSArray keys = entity._toOneRelationshipKeys();
		for (int i = 0; i < keys.count(); i++) {
			String key = (String)keys.objectAtIndex(i);
			String foreignKey = entity._foreignKeyForRelationship(key);
			if (foreignKey.equals(entity._primaryKeyName()) || entity.attributeNamed(foreignKey) == null) continue;
			Object destination = object._rawValueForKey(key);
			if (!(destination instanceof EOEnterpriseObject)) continue;
			Object gid = _gidForReference((EOEnterpriseObject)destination);
			if (!(gid instanceof EOGlobalID) || ((EOGlobalID)gid).isTemporary()) continue;
			Object keyValue = ((EOGlobalID)gid).keyValue();
			if (!_storeValuesEqual(keyValue, object._rawValueForKey(foreignKey))) {
				object.takeStoredValueForKey(keyValue, foreignKey);
			}
		}
	}

	/** The record's store snapshot; a reference to a record no editing context knows is refused. */
	private Map<String, Object> _checkedSnapshot(EOCustomObject object) {
		Map<String, Object> snapshot = _storeSnapshot(object);
		for (Map.Entry<String, Object> entry : snapshot.entrySet()) {
			Object value = entry.getValue();
			boolean unregistered = value instanceof EOEnterpriseObject;
			if (value instanceof GIDList) {
				for (Object element : (GIDList)value) unregistered |= element instanceof EOEnterpriseObject;
			}
			if (unregistered) {
				throw new IllegalStateException("The " + entry.getKey() + " of " + object
						+ " refers to a record that was not inserted into an editing context");
			}
		}
		return snapshot;
	}

	private static Map<String, Object> _remapSnapshot(Map<String, Object> snapshot, Map<EOGlobalID, EOGlobalID> remap) {
		if (remap.isEmpty()) return snapshot;
		Map<String, Object> copy = new HashMap<String, Object>();
		for (Map.Entry<String, Object> entry : snapshot.entrySet()) {
			Object value = entry.getValue();
			if (value instanceof EOGlobalID && remap.containsKey(value)) {
				value = remap.get(value);
			} else if (value instanceof GIDList) {
				GIDList list = new GIDList();
				for (Object element : (GIDList)value) list.add(remap.containsKey(element) ? remap.get(element) : element);
				value = list;
			}
			copy.put(entry.getKey(), value);
		}
		return copy;
	}

	/** Drops inserted records, undoes deletions and puts changed records back to their last loaded values. */
	public void revert() {
		for (EOCustomObject object : new ArrayList<EOCustomObject>(_inserted)) {
			_forget(object);
			object._editingContext = null;
		}
		_inserted.clear();
		_deleted.clear();
		for (EOCustomObject object : _updatedObjects()) {
			Map<String, Object> committed = _committed.get(object);
			if (committed != null) object.updateFromSnapshot(_objectsSnapshot(committed));
		}
		_willChange.clear();
		_processNotifications();
	}

	/** Loads the record's values from the parent store again, dropping its changes. */
	public void refreshObject(EOEnterpriseObject eo) {
		EOCustomObject object = (EOCustomObject)eo;
		EOGlobalID gid = _gids.get(object);
		if (gid == null || _inserted.contains(object)) return;
		_refault(object);
		_fireFault(object);
	}

	/** The records with these global IDs load their values again on next access (their changes are dropped). */
	public void invalidateObjectsWithGlobalIDs(NSArray gids) {
		for (int i = 0; i < gids.count(); i++) {
			EOCustomObject object = _objectsByGID.get(gids.objectAtIndex(i));
			if (object != null && !_inserted.contains(object)) {
				_deleted.remove(object);
				_refault(object);
			}
		}
	}

	/** Every record not inserted loads its values again on next access (changes are dropped). */
	public void invalidateAllObjects() {
		_processNotifications();
		for (EOCustomObject object : new ArrayList<EOCustomObject>(_objectsByGID.values())) {
			if (!_inserted.contains(object) && !_deleted.contains(object)) _refault(object);
		}
	}

	/** Every unchanged record loads its values again on next access. */
	public void refaultAllObjects() {
		_processNotifications();
		for (EOCustomObject object : new ArrayList<EOCustomObject>(_objectsByGID.values())) {
			if (!_inserted.contains(object) && !_deleted.contains(object)
					&& !_willChange.contains(object) && !_hasChanges(object)) {
				_refault(object);
			}
		}
	}

	// ---- fetching -------------------------------------------------------------------------------------

	/**
	 * The saved records of the entity (and its sub-entities unless the specification is not deep)
	 * that match the qualifier by their saved values, sorted by those and cut to the fetch limit
	 * (evaluated in a scratch context over the rows the parent store reads, as a database would),
	 * returned as this context's instances with their unsaved edits; those deleted here are left out.
	 */
	public NSArray objectsWithFetchSpecification(EOFetchSpecification fetchSpec) {
		_processNotifications();
		EOEntity entity = _entityNamed(fetchSpec.entityName());
		if (entity == null) {
			throw new IllegalArgumentException("No entity named " + fetchSpec.entityName() + " in the model");
		}
		Set<String> names = new LinkedHashSet<String>();
		if (fetchSpec.isDeep()) {
			for (EOEntity member : entity._entityAndSubEntities()) names.add(member.name());
		} else {
			names.add(entity.name());
		}
		EOQualifier qualifier = fetchSpec.qualifier();
		Map<EOGlobalID, Map<String, Object>> rows = _parentStore._snapshotsForEntities(names);
		EOEditingContext store = new EOEditingContext(_parentStore);
		NSMutableArray results = new NSMutableArray();
		try {
			NSMutableArray matches = new NSMutableArray();
			for (Map.Entry<EOGlobalID, Map<String, Object>> row : rows.entrySet()) {
				EOCustomObject own = _objectsByGID.get(row.getKey());
				if (own != null && _deleted.contains(own)) continue;
				EOCustomObject saved = (EOCustomObject)store.faultForGlobalID(row.getKey(), store);
				store._fill(saved, _copySnapshot(row.getValue()));
				if (qualifier == null || qualifier.evaluateWithObject(saved)) matches.addObject(saved);
			}
			NSArray orderings = fetchSpec.sortOrderings();
			NSArray sorted = (orderings == null || orderings.count() == 0) ? matches
					: EOSortOrdering.sortedArrayUsingKeyOrderArray(matches, orderings);
			int limit = fetchSpec.fetchLimit();
			for (int i = 0; i < sorted.count() && (limit <= 0 || results.count() < limit); i++) {
				EOGlobalID gid = store.globalIDForObject((EOCustomObject)sorted.objectAtIndex(i));
				EOCustomObject object = (EOCustomObject)faultForGlobalID(gid, this);
				if (object._isFault) {
					_fill(object, rows.get(gid));
				} else if (fetchSpec.refreshesRefetchedObjects()) {
					_mergeStoreSnapshot(object, rows.get(gid));
				}
				results.addObject(object);
			}
		} finally {
			store.dispose();
		}
		return results;
	}

	// ---- merging changes saved elsewhere ------------------------------------------------------------

	void _enqueueStoreChanges(Map<EOGlobalID, Map<String, Object>> changes, Set<EOGlobalID> deleted) {
		_notifications.add(new Object[] { changes, deleted });
	}

	void _enqueueInvalidation() {
		_notifications.add(_INVALIDATE);
	}

	/**
	 * Applies the changes saved to the store since the last call: changed records take the new
	 * values of the keys they have not changed here, deleted records are forgotten.
	 */
	@SuppressWarnings("unchecked")
	private void _processNotifications() {
		Object notification;
		while ((notification = _notifications.poll()) != null) {
			if (notification == _INVALIDATE) {
				refaultAllObjects();
				continue;
			}
			Map<EOGlobalID, Map<String, Object>> changes = (Map<EOGlobalID, Map<String, Object>>)((Object[])notification)[0];
			Set<EOGlobalID> deleted = (Set<EOGlobalID>)((Object[])notification)[1];
			if (_parentStore instanceof EOObjectStoreCoordinator) {
				for (Map.Entry<EOGlobalID, Map<String, Object>> entry : changes.entrySet()) {
					EOCustomObject object = _objectsByGID.get(entry.getKey());
					if (object == null || object._isFault || _inserted.contains(object)) continue;
					_mergeStoreSnapshot(object, entry.getValue());
				}
			}
			for (EOGlobalID gid : deleted) {
				EOCustomObject object = _objectsByGID.get(gid);
				if (object != null) {
					_forget(object);
					if (object._editingContext == this) object._editingContext = null;
				}
			}
		}
	}

	/** Takes the new values for the keys the record has not changed here. */
	private void _mergeStoreSnapshot(EOCustomObject object, Map<String, Object> newSnapshot) {
		if (newSnapshot == null) return;
		Map<String, Object> committed = _committed.get(object);
		if (committed == null) return;
		Map<String, Object> current = _storeSnapshot(object);
		Map<String, Object> apply = new HashMap<String, Object>();
		for (Map.Entry<String, Object> entry : newSnapshot.entrySet()) {
			String key = entry.getKey();
			if (_storeValuesEqual(current.get(key), committed.get(key))
					&& !_storeValuesEqual(entry.getValue(), current.get(key))) {
				apply.put(key, entry.getValue());
			}
		}
		Map<String, Object> merged = new HashMap<String, Object>(committed);   // keys the store does not keep stay as they were
		merged.putAll(newSnapshot);
		_committed.put(object, merged);
		if (!apply.isEmpty()) object.updateFromSnapshot(_objectsSnapshot(apply));
	}

	// ---- store protocol, for nested editing contexts -------------------------------------------------

	Map<String, Object> _snapshotForGlobalID(EOGlobalID gid) {
		EOCustomObject object = _objectsByGID.get(gid);
		if (object == null) return _parentStore._snapshotForGlobalID(gid);
		if (_deleted.contains(object)) return null;
		try {
			object.willRead();
		} catch (EOObjectNotAvailableException e) {
			return null;
		}
		return _storeSnapshot(object);
	}

	Map<EOGlobalID, Map<String, Object>> _snapshotsForEntities(Set<String> entityNames) {
		Map<EOGlobalID, Map<String, Object>> snapshots = new LinkedHashMap<EOGlobalID, Map<String, Object>>();
		for (Map.Entry<EOGlobalID, Map<String, Object>> entry : _parentStore._snapshotsForEntities(entityNames).entrySet()) {
			EOCustomObject object = _objectsByGID.get(entry.getKey());
			if (object == null || object._isFault) {
				snapshots.put(entry.getKey(), entry.getValue());
			} else if (!_deleted.contains(object)) {
				snapshots.put(entry.getKey(), _storeSnapshot(object));
			}
		}
		for (EOCustomObject object : _inserted) {
			if (entityNames.contains(object.entityName())) snapshots.put(_gids.get(object), _storeSnapshot(object));
		}
		return snapshots;
	}

	Object _newPrimaryKey(String rootEntityName) {
		return _parentStore._newPrimaryKey(rootEntityName);
	}

	/** Applies the changes a nested editing context saves to this context's records. */
	Map<EOGlobalID, EOGlobalID> _commitChanges(Map<EOGlobalID, Map<String, Object>> inserted,
			Map<EOGlobalID, Map<String, Object>> updated, Set<EOGlobalID> deleted, EOEditingContext child) {
		for (EOGlobalID gid : inserted.keySet()) {
			if (_objectsByGID.containsKey(gid)) continue;
			EOCustomObject object = _newInstance(gid.entityName());
			_register(object, gid);
			_inserted.add(object);
			_committed.put(object, new HashMap<String, Object>());
		}
		Map<EOGlobalID, Map<String, Object>> changes = new LinkedHashMap<EOGlobalID, Map<String, Object>>(inserted);
		changes.putAll(updated);
		for (Map.Entry<EOGlobalID, Map<String, Object>> entry : changes.entrySet()) {
			EOCustomObject object = (EOCustomObject)faultForGlobalID(entry.getKey(), this);
			object.willRead();
			object.updateFromSnapshot(_objectsSnapshot(entry.getValue()));
			if (!_inserted.contains(object)) _willChange.add(object);
		}
		for (EOGlobalID gid : deleted) {
			try {
				deleteObject(faultForGlobalID(gid, this));
			} catch (EOObjectNotAvailableException e) {
				_forget((EOCustomObject)faultForGlobalID(gid, this));
			}
		}
		return new HashMap<EOGlobalID, EOGlobalID>();
	}

	public String toString() {
		return "<EOEditingContext " + Integer.toHexString(System.identityHashCode(this)) + " " + _objectsByGID.size() + " objects>";
	}
}
