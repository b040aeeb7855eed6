/* Stand-in for the WebObjects class com.webobjects.eocontrol.EOObjectStoreCoordinator, written from this project's callers. */
package com.webobjects.eocontrol;

import com.webobjects.eoaccess.EOEntity;
import com.webobjects.eoaccess.EOModelGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Root of the editing contexts. Every coordinator of the process works on the same in-memory
 * store, which keeps the committed snapshot of each record by entity and primary key for as long
 * as the process runs. Committing changes keeps inverse relationships of the model in step
 * (setting a to-one adds the record to the destination's to-many, deleting removes it) and tells
 * every editing context which records changed, so they merge the new values.
 */
public class EOObjectStoreCoordinator extends EOObjectStore {

	/** entity name -> primary key value -> committed snapshot */
	private static final Map<String, LinkedHashMap<Object, Map<String, Object>>> _rows = new HashMap<String, LinkedHashMap<Object, Map<String, Object>>>();
	/** root entity name -> highest primary key handed out or stored */
	private static final Map<String, Integer> _lastKeys = new HashMap<String, Integer>();
	/** live editing contexts, told about committed changes */
	private static final Map<EOEditingContext, Boolean> _contexts = new WeakHashMap<EOEditingContext, Boolean>();
	private static final Object _storeLock = new Object();

	private static EOObjectStoreCoordinator _defaultCoordinator;

	private final ReentrantLock _lock = new ReentrantLock();

	public EOObjectStoreCoordinator() {
	}

	public static synchronized EOObjectStoreCoordinator defaultCoordinator() {
		if (_defaultCoordinator == null) _defaultCoordinator = new EOObjectStoreCoordinator();
		return _defaultCoordinator;
	}

	public void lock() {
		_lock.lock();
	}

	public void unlock() {
		if (_lock.isHeldByCurrentThread()) _lock.unlock();
	}

	/** Every editing context reloads the values of its unchanged records on its next use. */
	public void invalidateAllObjects() {
		List<EOEditingContext> contexts;
		synchronized (_contexts) {
			contexts = new ArrayList<EOEditingContext>(_contexts.keySet());
		}
		for (EOEditingContext ec : contexts) ec._enqueueInvalidation();
	}

	/** The stored records stay; the coordinator is only a handle on the shared store. */
	public void dispose() {
		unlock();
	}

	// ---- registry of editing contexts -------------------------------------------------------------

	static void _registerEditingContext(EOEditingContext ec) {
		synchronized (_contexts) {
			_contexts.put(ec, Boolean.TRUE);
		}
	}

	static void _unregisterEditingContext(EOEditingContext ec) {
		synchronized (_contexts) {
			_contexts.remove(ec);
		}
	}

	// ---- store protocol -----------------------------------------------------------------------------

	private static EOEntity _entity(String name) {
		return EOModelGroup.defaultGroup().entityNamed(name);
	}

	private static Map<String, Object> _copy(Map<String, Object> snapshot) {
		if (snapshot == null) return null;
		Map<String, Object> copy = new HashMap<String, Object>(snapshot);
		for (Map.Entry<String, Object> entry : copy.entrySet()) {
			if (entry.getValue() instanceof GIDList) entry.setValue(new GIDList((GIDList)entry.getValue()));
		}
		return copy;
	}

	private static Map<String, Object> _storedRow(EOGlobalID gid) {
		LinkedHashMap<Object, Map<String, Object>> rows = _rows.get(gid.entityName());
		return (rows == null || gid.isTemporary()) ? null : rows.get(gid.keyValue());
	}

	Map<String, Object> _snapshotForGlobalID(EOGlobalID gid) {
		synchronized (_storeLock) {
			return _copy(_storedRow(gid));
		}
	}

	List<EOGlobalID> _globalIDsForEntities(Set<String> entityNames) {
		List<EOGlobalID> gids = new ArrayList<EOGlobalID>();
		synchronized (_storeLock) {
			for (String name : entityNames) {
				LinkedHashMap<Object, Map<String, Object>> rows = _rows.get(name);
				if (rows == null) continue;
				for (Object key : rows.keySet()) gids.add(new EOGlobalID(name, key));
			}
		}
		return gids;
	}

	Object _newPrimaryKey(String rootEntityName) {
		synchronized (_storeLock) {
			Integer last = _lastKeys.get(rootEntityName);
			int next = (last == null) ? 1 : last.intValue() + 1;
			while (_keyInUse(new EOGlobalID(rootEntityName, Integer.valueOf(next)))) next++;
			_lastKeys.put(rootEntityName, Integer.valueOf(next));
			return Integer.valueOf(next);
		}
	}

	private static String _rootName(String entityName) {
		EOEntity entity = _entity(entityName);
		return (entity == null) ? entityName : entity._rootEntity().name();
	}

	/** True when a record of the entity tree of the global ID's entity has that key. */
	private static boolean _keyInUse(EOGlobalID gid) {
		EOEntity entity = _entity(gid.entityName());
		List<EOEntity> tree = (entity == null) ? null : entity._rootEntity()._entityAndSubEntities();
		if (tree == null) return _storedRow(gid) != null;
		for (EOEntity member : tree) {
			LinkedHashMap<Object, Map<String, Object>> rows = _rows.get(member.name());
			if (rows != null && rows.containsKey(gid.keyValue())) return true;
		}
		return false;
	}

	Map<EOGlobalID, EOGlobalID> _commitChanges(Map<EOGlobalID, Map<String, Object>> inserted,
			Map<EOGlobalID, Map<String, Object>> updated, Set<EOGlobalID> deleted, EOEditingContext child) {
		Map<EOGlobalID, EOGlobalID> remap = new HashMap<EOGlobalID, EOGlobalID>();
		Map<EOGlobalID, Map<String, Object>> pending = new LinkedHashMap<EOGlobalID, Map<String, Object>>();
		Set<EOGlobalID> deletedGIDs = new HashSet<EOGlobalID>(deleted);
		synchronized (_storeLock) {
			// 1. Inserted records are stored under the value of their primary key attribute.
			Set<EOGlobalID> newGIDs = new HashSet<EOGlobalID>();
			for (Map.Entry<EOGlobalID, Map<String, Object>> entry : inserted.entrySet()) {
				EOGlobalID gid = entry.getKey();
				EOEntity entity = _entity(gid.entityName());
				String pkName = (entity == null) ? null : entity._primaryKeyName();
				Object pkValue = (pkName == null) ? null : entry.getValue().get(pkName);
				Object key = (pkValue != null) ? pkValue : (gid.isTemporary() ? null : gid.keyValue());
				if (key == null) {
					throw new IllegalStateException("Cannot save a new " + gid.entityName() + " without a value for its primary key " + pkName);
				}
				EOGlobalID permanent = new EOGlobalID(gid.entityName(), key);
				if (!newGIDs.add(permanent) || _keyInUse(permanent)) {
					throw new IllegalStateException("A " + gid.entityName() + " with primary key " + key + " already exists");
				}
				if (!permanent.equals(gid)) remap.put(gid, permanent);
			}
			for (Map.Entry<EOGlobalID, Map<String, Object>> entry : inserted.entrySet()) {
				pending.put(_remapped(entry.getKey(), remap), _remapSnapshot(entry.getValue(), remap));
			}
			for (Map.Entry<EOGlobalID, Map<String, Object>> entry : updated.entrySet()) {
				if (_storedRow(entry.getKey()) == null) continue;   // deleted meanwhile
				pending.put(entry.getKey(), _remapSnapshot(entry.getValue(), remap));
			}
			Set<EOGlobalID> touched = new HashSet<EOGlobalID>();

			// 2. Inverse relationships follow the changed and deleted records.
			for (Map.Entry<EOGlobalID, Map<String, Object>> entry : new ArrayList<Map.Entry<EOGlobalID, Map<String, Object>>>(pending.entrySet())) {
				EOGlobalID gid = entry.getKey();
				_syncInverses(gid, _storedRow(gid), entry.getValue(), pending, touched, deletedGIDs);
			}
			for (EOGlobalID gid : deletedGIDs) {
				Map<String, Object> old = _storedRow(gid);
				if (old != null) _syncInverses(gid, old, null, pending, touched, deletedGIDs);
			}

			// 3. Write.
			for (EOGlobalID gid : deletedGIDs) {
				LinkedHashMap<Object, Map<String, Object>> rows = _rows.get(gid.entityName());
				if (rows != null) rows.remove(gid.keyValue());
			}
			for (Map.Entry<EOGlobalID, Map<String, Object>> entry : pending.entrySet()) {
				EOGlobalID gid = entry.getKey();
				LinkedHashMap<Object, Map<String, Object>> rows = _rows.get(gid.entityName());
				if (rows == null) {
					rows = new LinkedHashMap<Object, Map<String, Object>>();
					_rows.put(gid.entityName(), rows);
				}
				rows.put(gid.keyValue(), _copy(entry.getValue()));
				if (gid.keyValue() instanceof Integer) {
					String root = _rootName(gid.entityName());
					Integer last = _lastKeys.get(root);
					if (last == null || last.intValue() < ((Integer)gid.keyValue()).intValue()) _lastKeys.put(root, (Integer)gid.keyValue());
				}
			}
		}

		// 4. Tell the editing contexts.
		List<EOEditingContext> contexts;
		synchronized (_contexts) {
			contexts = new ArrayList<EOEditingContext>(_contexts.keySet());
		}
		for (EOEditingContext ec : contexts) {
			Map<EOGlobalID, Map<String, Object>> changes = new HashMap<EOGlobalID, Map<String, Object>>();
			for (Map.Entry<EOGlobalID, Map<String, Object>> entry : pending.entrySet()) {
				changes.put(entry.getKey(), _copy(entry.getValue()));
			}
			ec._enqueueStoreChanges(changes, new HashSet<EOGlobalID>(deletedGIDs));
		}
		return remap;
	}

	private static EOGlobalID _remapped(EOGlobalID gid, Map<EOGlobalID, EOGlobalID> remap) {
		EOGlobalID to = remap.get(gid);
		return (to == null) ? gid : to;
	}

	private static Map<String, Object> _remapSnapshot(Map<String, Object> snapshot, Map<EOGlobalID, EOGlobalID> remap) {
		Map<String, Object> copy = new HashMap<String, Object>();
		for (Map.Entry<String, Object> entry : snapshot.entrySet()) {
			Object value = entry.getValue();
			if (value instanceof EOGlobalID) {
				value = _remapped((EOGlobalID)value, remap);
			} else if (value instanceof GIDList) {
				GIDList list = new GIDList();
				for (Object element : (GIDList)value) list.add((element instanceof EOGlobalID) ? _remapped((EOGlobalID)element, remap) : element);
				value = list;
			}
			copy.put(entry.getKey(), value);
		}
		return copy;
	}

	/** The snapshot a commit writes for the record: the pending one, else a copy of the stored one. */
	private static Map<String, Object> _working(EOGlobalID gid, Map<EOGlobalID, Map<String, Object>> pending,
			Set<EOGlobalID> touched, Set<EOGlobalID> deleted) {
		if (deleted.contains(gid)) return null;
		Map<String, Object> snapshot = pending.get(gid);
		if (snapshot == null) {
			snapshot = _copy(_storedRow(gid));
			if (snapshot == null) return null;
			pending.put(gid, snapshot);
			touched.add(gid);
		}
		return snapshot;
	}

	private static void _syncInverses(EOGlobalID gid, Map<String, Object> oldSnapshot, Map<String, Object> newSnapshot,
			Map<EOGlobalID, Map<String, Object>> pending, Set<EOGlobalID> touched, Set<EOGlobalID> deleted) {
		EOEntity entity = _entity(gid.entityName());
		if (entity == null) return;
		List<String> keys = new ArrayList<String>();
		for (Object key : entity._toOneRelationshipKeys()) keys.add((String)key);
		for (Object key : entity._toManyRelationshipKeys()) keys.add((String)key);
		for (String key : keys) {
			String inverse = entity._inverseRelationshipKey(key);
			if (inverse == null) continue;
			List<EOGlobalID> before = _destinations(oldSnapshot, key);
			List<EOGlobalID> after = _destinations(newSnapshot, key);
			for (EOGlobalID dest : before) {
				if (!after.contains(dest)) _unlink(dest, inverse, gid, pending, touched, deleted);
			}
			for (EOGlobalID dest : after) {
				if (!before.contains(dest)) _link(dest, inverse, gid, pending, touched, deleted);
			}
		}
	}

	private static List<EOGlobalID> _destinations(Map<String, Object> snapshot, String key) {
		List<EOGlobalID> gids = new ArrayList<EOGlobalID>();
		Object value = (snapshot == null) ? null : snapshot.get(key);
		if (value instanceof EOGlobalID) {
			gids.add((EOGlobalID)value);
		} else if (value instanceof GIDList) {
			for (Object element : (GIDList)value) if (element instanceof EOGlobalID) gids.add((EOGlobalID)element);
		}
		return gids;
	}

	private static boolean _isToMany(EOGlobalID gid, String key) {
		EOEntity entity = _entity(gid.entityName());
		return entity != null && entity._isToManyRelationship(key);
	}

	private static void _link(EOGlobalID dest, String inverse, EOGlobalID source,
			Map<EOGlobalID, Map<String, Object>> pending, Set<EOGlobalID> touched, Set<EOGlobalID> deleted) {
		Map<String, Object> snapshot = _working(dest, pending, touched, deleted);
		if (snapshot == null) return;
		if (_isToMany(dest, inverse)) {
			Object value = snapshot.get(inverse);
			GIDList list = (value instanceof GIDList) ? (GIDList)value : new GIDList();
			if (!list.contains(source)) list.add(source);
			snapshot.put(inverse, list);
		} else {
			snapshot.put(inverse, source);
		}
	}

	private static void _unlink(EOGlobalID dest, String inverse, EOGlobalID source,
			Map<EOGlobalID, Map<String, Object>> pending, Set<EOGlobalID> touched, Set<EOGlobalID> deleted) {
		Map<String, Object> snapshot = _working(dest, pending, touched, deleted);
		if (snapshot == null) return;
		Object value = snapshot.get(inverse);
		if (value instanceof GIDList) {
			((GIDList)value).remove(source);
		} else if (source.equals(value)) {
			snapshot.put(inverse, null);
		}
	}

	public String toString() {
		return "<EOObjectStoreCoordinator " + Integer.toHexString(System.identityHashCode(this)) + ">";
	}
}
