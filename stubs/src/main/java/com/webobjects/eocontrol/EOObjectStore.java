/* Stand-in for the WebObjects class com.webobjects.eocontrol.EOObjectStore, written from this project's callers. */
package com.webobjects.eocontrol;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A source of records for editing contexts: the database behind an EOObjectStoreCoordinator,
 * or a parent editing context for a nested one.
 *
 * Records travel between stores as snapshots: maps of key to value in which a to-one
 * relationship is the EOGlobalID of its destination and a to-many relationship a GIDList of
 * global IDs.
 */
public abstract class EOObjectStore {

	/** The to-many value of a snapshot: global IDs of the destinations, in order. */
	static final class GIDList extends ArrayList<Object> {
		GIDList() {
			super();
		}

		GIDList(Collection<?> elements) {
			super(elements);
		}
	}

	public abstract void lock();

	public abstract void unlock();

	/** Makes the records of the store's contexts load their values again. */
	public abstract void invalidateAllObjects();

	/** A copy of the snapshot of the record, or null when the store has no such record. */
	abstract Map<String, Object> _snapshotForGlobalID(EOGlobalID gid);

	/** Copies of the snapshots of all records of the named entities, by global ID. */
	abstract Map<EOGlobalID, Map<String, Object>> _snapshotsForEntities(Set<String> entityNames);

	/** A new primary key for the entity tree of the root entity. */
	abstract Object _newPrimaryKey(String rootEntityName);

	/** A copy of the snapshot whose to-many lists are copies too (null for null). */
	static Map<String, Object> _copySnapshot(Map<String, Object> snapshot) {
		if (snapshot == null) return null;
		Map<String, Object> copy = new HashMap<String, Object>(snapshot);
		for (Map.Entry<String, Object> entry : copy.entrySet()) {
			if (entry.getValue() instanceof GIDList) entry.setValue(new GIDList((GIDList)entry.getValue()));
		}
		return copy;
	}

	/**
	 * Takes the changes a child editing context saves: the whole snapshots of inserted records, the
	 * changed values of updated ones and the deleted global IDs. Answers the global IDs the inserted
	 * records got in place of temporary ones.
	 */
	abstract Map<EOGlobalID, EOGlobalID> _commitChanges(Map<EOGlobalID, Map<String, Object>> inserted,
			Map<EOGlobalID, Map<String, Object>> updated, Set<EOGlobalID> deleted, EOEditingContext child);
}
