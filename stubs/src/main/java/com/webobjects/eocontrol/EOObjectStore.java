/* Stand-in for the WebObjects class com.webobjects.eocontrol.EOObjectStore, written from this project's callers. */
package com.webobjects.eocontrol;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A source of records for editing contexts: the shared in-memory store behind an
 * EOObjectStoreCoordinator, or a parent editing context for a nested one.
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

	/** The global IDs of all records of the named entities. */
	abstract List<EOGlobalID> _globalIDsForEntities(Set<String> entityNames);

	/** A new primary key for the entity tree of the root entity. */
	abstract Object _newPrimaryKey(String rootEntityName);

	/**
	 * Takes the changes a child editing context saves. Answers the global IDs the inserted
	 * records got in place of temporary ones.
	 */
	abstract Map<EOGlobalID, EOGlobalID> _commitChanges(Map<EOGlobalID, Map<String, Object>> inserted,
			Map<EOGlobalID, Map<String, Object>> updated, Set<EOGlobalID> deleted, EOEditingContext child);
}
