/* Stand-in for the WebObjects class com.webobjects.eocontrol.EOFetchSpecification, written from this project's callers. */
package com.webobjects.eocontrol;

import com.webobjects.eoaccess.EOEntity;
import com.webobjects.eoaccess.EOModelGroup;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;

/**
 * What to fetch: an entity, a qualifier, sort orderings and a fetch limit. Named fetch
 * specifications come from the model resource: in the entity's fetchSpecifications dictionary,
 * each has a qualifier format (with $name bindings), sortOrderings ("key asc", "key desc", with
 * "ci" for case-insensitive, e.g. "name asc ci") and an optional fetchLimit, isDeep,
 * usesDistinct and refreshesRefetchedObjects (Y / N).
 */
public class EOFetchSpecification {

	private String _entityName;
	private EOQualifier _qualifier;
	private NSArray _sortOrderings;
	private boolean _usesDistinct;
	private boolean _isDeep = true;
	private NSDictionary _hints;
	private int _fetchLimit;
	private boolean _refreshesRefetchedObjects;
	private NSArray _prefetchingRelationshipKeyPaths;

	public EOFetchSpecification() {
	}

	public EOFetchSpecification(String entityName, EOQualifier qualifier, NSArray sortOrderings) {
		_entityName = entityName;
		_qualifier = qualifier;
		_sortOrderings = sortOrderings;
	}

	public EOFetchSpecification(String entityName, EOQualifier qualifier, NSArray sortOrderings,
			boolean usesDistinct, boolean isDeep, NSDictionary hints) {
		this(entityName, qualifier, sortOrderings);
		_usesDistinct = usesDistinct;
		_isDeep = isDeep;
		_hints = hints;
	}

	/**
	 * The named fetch specification of the entity (or of one of its parent entities) in the model
	 * resource, or null when there is none.
	 */
	public static EOFetchSpecification fetchSpecificationNamed(String name, String entityName) {
		EOEntity entity = EOModelGroup.defaultGroup().entityNamed(entityName);
		if (entity == null) return null;
		NSDictionary plist = entity._fetchSpecificationPlist(name);
		if (plist == null) return null;
		Object format = plist.objectForKey("qualifier");
		EOQualifier qualifier = (format == null || format.toString().trim().length() == 0) ? null
				: EOQualifier.qualifierWithQualifierFormat(format.toString(), null);
		EOFetchSpecification spec = new EOFetchSpecification(entityName, qualifier, _sortOrderingsFromPlist(plist.objectForKey("sortOrderings")));
		Object limit = plist.objectForKey("fetchLimit");
		if (limit != null) spec._fetchLimit = Integer.parseInt(limit.toString().trim());
		spec._isDeep = _flag(plist.objectForKey("isDeep"), true);
		spec._usesDistinct = _flag(plist.objectForKey("usesDistinct"), false);
		spec._refreshesRefetchedObjects = _flag(plist.objectForKey("refreshesRefetchedObjects"), false);
		return spec;
	}

	static boolean _flag(Object value, boolean defaultValue) {
		if (value == null) return defaultValue;
		String s = value.toString().trim();
		return s.equalsIgnoreCase("Y") || s.equalsIgnoreCase("YES") || s.equalsIgnoreCase("true") || s.equals("1");
	}

	private static NSArray _sortOrderingsFromPlist(Object plist) {
		NSMutableArray orderings = new NSMutableArray();
		if (!(plist instanceof NSArray)) return orderings;
		NSArray entries = (NSArray)plist;
		for (int i = 0; i < entries.count(); i++) {
			String[] words = entries.objectAtIndex(i).toString().trim().split("\\s+");
			boolean descending = false, caseInsensitive = false;
			for (int w = 1; w < words.length; w++) {
				String word = words[w].toLowerCase();
				if (word.startsWith("desc")) descending = true;
				if (word.equals("ci") || word.contains("insensitive") || word.endsWith("ci")) caseInsensitive = true;
			}
			orderings.addObject(new EOSortOrdering(words[0], caseInsensitive
					? (descending ? EOSortOrdering.CompareCaseInsensitiveDescending : EOSortOrdering.CompareCaseInsensitiveAscending)
					: (descending ? EOSortOrdering.CompareDescending : EOSortOrdering.CompareAscending)));
		}
		return orderings;
	}

	/**
	 * A copy whose qualifier has its $name bindings replaced by the values of the dictionary;
	 * parts whose binding is missing are left out.
	 */
	public EOFetchSpecification fetchSpecificationWithQualifierBindings(NSDictionary bindings) {
		EOFetchSpecification copy = _copy();
		copy._qualifier = (_qualifier == null) ? null : _qualifier.qualifierWithBindings(bindings, false);
		return copy;
	}

	EOFetchSpecification _copy() {
		EOFetchSpecification copy = new EOFetchSpecification(_entityName, _qualifier, _sortOrderings, _usesDistinct, _isDeep, _hints);
		copy._fetchLimit = _fetchLimit;
		copy._refreshesRefetchedObjects = _refreshesRefetchedObjects;
		copy._prefetchingRelationshipKeyPaths = _prefetchingRelationshipKeyPaths;
		return copy;
	}

	public String entityName() {
		return _entityName;
	}

	public void setEntityName(String entityName) {
		_entityName = entityName;
	}

	public EOQualifier qualifier() {
		return _qualifier;
	}

	public void setQualifier(EOQualifier qualifier) {
		_qualifier = qualifier;
	}

	public NSArray sortOrderings() {
		return _sortOrderings;
	}

	public void setSortOrderings(NSArray sortOrderings) {
		_sortOrderings = sortOrderings;
	}

	public boolean usesDistinct() {
		return _usesDistinct;
	}

	public void setUsesDistinct(boolean usesDistinct) {
		_usesDistinct = usesDistinct;
	}

	/** Whether records of the sub-entities are fetched too. */
	public boolean isDeep() {
		return _isDeep;
	}

	public void setIsDeep(boolean isDeep) {
		_isDeep = isDeep;
	}

	public NSDictionary hints() {
		return _hints;
	}

	/** The most records fetched; 0 for no limit. */
	public int fetchLimit() {
		return _fetchLimit;
	}

	public void setFetchLimit(int fetchLimit) {
		_fetchLimit = fetchLimit;
	}

	/** Whether fetched records already in the editing context take the stored values of the keys they have not changed. */
	public boolean refreshesRefetchedObjects() {
		return _refreshesRefetchedObjects;
	}

	public void setRefreshesRefetchedObjects(boolean refreshes) {
		_refreshesRefetchedObjects = refreshes;
	}

	/** Kept for the callers; the in-memory store has every relationship at hand. */
	public NSArray prefetchingRelationshipKeyPaths() {
		return _prefetchingRelationshipKeyPaths;
	}

	public void setPrefetchingRelationshipKeyPaths(NSArray keyPaths) {
		_prefetchingRelationshipKeyPaths = keyPaths;
	}

	public String toString() {
		return "<EOFetchSpecification " + _entityName + " qualifier " + _qualifier + " sortOrderings " + _sortOrderings
				+ (_fetchLimit > 0 ? " fetchLimit " + _fetchLimit : "") + ">";
	}
}
