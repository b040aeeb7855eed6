/* Stand-in for the WebObjects class com.webobjects.eoaccess.EOEntity, written from this project's callers. */
package com.webobjects.eoaccess;

import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An entity of the model resource: its class, parent entity, primary key, attributes,
 * relationships (destination, to-many flag, inverse) and named fetch specifications. Attributes
 * and relationships of the parent entity are inherited.
 */
public class EOEntity {

	/** Class of the entities that name none. */
	public static final String DEFAULT_CLASS_NAME = "com.bravelin.whd.MDSGenericRecord";

	private final String _name;
	private final NSDictionary _plist;
	private final EOModelGroup _group;

	private Map<String, EOAttribute> _attributes;
	private Map<String, NSDictionary> _relationships;

	EOEntity(String name, NSDictionary plist, EOModelGroup group) {
		_name = name;
		_plist = plist;
		_group = group;
	}

	public String name() {
		return _name;
	}

	public String className() {
		String className = _string("className");
		if (className == null && parentEntity() != null) className = parentEntity().className();
		return (className == null) ? DEFAULT_CLASS_NAME : className;
	}

	/** The table name given in the model, or the entity name. */
	public String externalName() {
		String external = _string("externalName");
		if (external == null && parentEntity() != null) external = parentEntity().externalName();
		return (external == null) ? _name : external;
	}

	public EOEntity parentEntity() {
		String parent = _string("parent");
		return (parent == null) ? null : _group.entityNamed(parent);
	}

	public NSArray subEntities() {
		NSMutableArray subs = new NSMutableArray();
		for (EOEntity entity : _group._allEntities()) {
			if (entity.parentEntity() == this) subs.addObject(entity);
		}
		return subs;
	}

	public NSArray primaryKeyAttributeNames() {
		String pk = _primaryKeyName();
		return (pk == null) ? new NSArray() : new NSArray(pk);
	}

	public NSArray primaryKeyAttributes() {
		String pk = _primaryKeyName();
		return (pk == null) ? new NSArray() : new NSArray(attributeNamed(pk));
	}

	public NSArray attributes() {
		return new NSArray(_attributeMap().values().toArray());
	}

	/** The attribute of that name; the primary key is always an attribute (Integer unless typed). */
	public EOAttribute attributeNamed(String name) {
		EOAttribute attribute = _attributeMap().get(name);
		if (attribute == null && name != null && name.equals(_primaryKeyName())) {
			attribute = new EOAttribute(name, new NSDictionary("Integer", "type"));
		}
		return attribute;
	}

	public String toString() {
		return "<EOEntity " + _name + ">";
	}

	// ---- used by the EOControl stand-ins --------------------------------------------------

	/** Name of the primary key attribute, inherited from the parent entity when not given. */
	public String _primaryKeyName() {
		String pk = _string("primaryKey");
		if (pk == null && parentEntity() != null) pk = parentEntity()._primaryKeyName();
		return pk;
	}

	/** True when the store assigns the primary key (an Integer key, the default). */
	public boolean _hasIntegerPrimaryKey() {
		String pk = _primaryKeyName();
		if (pk == null) return true;
		EOAttribute attribute = attributeNamed(pk);
		return "Integer".equals(attribute.valueType());
	}

	public EOEntity _rootEntity() {
		EOEntity entity = this;
		while (entity.parentEntity() != null) entity = entity.parentEntity();
		return entity;
	}

	/** This entity and all entities below it. */
	public List<EOEntity> _entityAndSubEntities() {
		List<EOEntity> all = new ArrayList<EOEntity>();
		all.add(this);
		for (int i = 0; i < all.size(); i++) {
			NSArray subs = all.get(i).subEntities();
			for (int j = 0; j < subs.count(); j++) all.add((EOEntity)subs.objectAtIndex(j));
		}
		return all;
	}

	/** Attribute names, the primary key included. */
	public NSArray _attributeKeys() {
		NSMutableArray keys = new NSMutableArray();
		for (String key : _attributeMap().keySet()) keys.addObject(key);
		String pk = _primaryKeyName();
		if (pk != null && !_attributeMap().containsKey(pk)) keys.addObject(pk);
		return keys;
	}

	public NSArray _toOneRelationshipKeys() {
		return _relationshipKeys(false);
	}

	public NSArray _toManyRelationshipKeys() {
		return _relationshipKeys(true);
	}

	public boolean _isRelationship(String key) {
		return _relationshipMap().containsKey(key);
	}

	public boolean _isToManyRelationship(String key) {
		NSDictionary rel = _relationshipMap().get(key);
		return rel != null && _isYes(rel.objectForKey("toMany"));
	}

	/** The foreign key attribute of a to-one relationship: its "foreignKey" entry, else the key plus "Id". */
	public String _foreignKeyForRelationship(String key) {
		NSDictionary rel = _relationshipMap().get(key);
		Object fk = rel == null ? null : rel.objectForKey("foreignKey");
		return fk != null ? fk.toString() : key + "Id";
	}

	/**
	 * The inverse named by the relationship, else the relationship of the destination entity
	 * that names this one as its inverse.
	 */
	public String _inverseRelationshipKey(String key) {
		NSDictionary rel = _relationshipMap().get(key);
		if (rel == null) return null;
		Object inverse = rel.objectForKey("inverse");
		if (inverse != null) return inverse.toString();
		EOEntity destination = _group.entityNamed(_destinationEntityName(key));
		if (destination == null) return null;
		for (Map.Entry<String, NSDictionary> entry : destination._relationshipMap().entrySet()) {
			Object back = entry.getValue().objectForKey("inverse");
			if (key.equals(back) && _isKindOf(entry.getValue().objectForKey("destination"))) return entry.getKey();
		}
		return null;
	}

	private boolean _isKindOf(Object entityName) {
		for (EOEntity entity = this; entity != null; entity = entity.parentEntity()) {
			if (entity.name().equals(entityName)) return true;
		}
		return false;
	}

	public String _destinationEntityName(String key) {
		NSDictionary rel = _relationshipMap().get(key);
		Object destination = (rel == null) ? null : rel.objectForKey("destination");
		return (destination == null) ? null : destination.toString();
	}

	/** The dictionary of the named fetch specification, looked up here and in the parent entities. */
	public NSDictionary _fetchSpecificationPlist(String name) {
		NSDictionary specs = (NSDictionary)_plist.objectForKey("fetchSpecifications");
		Object spec = (specs == null) ? null : specs.objectForKey(name);
		if (spec == null && parentEntity() != null) return parentEntity()._fetchSpecificationPlist(name);
		return (NSDictionary)spec;
	}

	/** The key path a flattened relationship stands for (its "definition" entry), else null. */
	public String _relationshipDefinition(String key) {
		NSDictionary rel = _relationshipMap().get(key);
		Object definition = (rel == null) ? null : rel.objectForKey("definition");
		return (definition == null) ? null : definition.toString();
	}

	// ---- private ---------------------------------------------------------------------------

	/** The stored relationships: flattened ones are computed, not stored. */
	private NSArray _relationshipKeys(boolean toMany) {
		NSMutableArray keys = new NSMutableArray();
		for (String key : _relationshipMap().keySet()) {
			if (_isToManyRelationship(key) == toMany && _relationshipDefinition(key) == null) keys.addObject(key);
		}
		return keys;
	}

	private static boolean _isYes(Object flag) {
		if (flag == null) return false;
		String s = flag.toString().trim();
		return s.equalsIgnoreCase("Y") || s.equalsIgnoreCase("YES") || s.equalsIgnoreCase("true") || s.equals("1");
	}

	private String _string(String key) {
		Object value = _plist.objectForKey(key);
		return (value == null) ? null : value.toString();
	}

	private synchronized Map<String, EOAttribute> _attributeMap() {
		if (_attributes == null) {
			Map<String, EOAttribute> map = new LinkedHashMap<String, EOAttribute>();
			if (parentEntity() != null) map.putAll(parentEntity()._attributeMap());
			NSDictionary attrs = (NSDictionary)_plist.objectForKey("attributes");
			if (attrs != null) {
				Enumeration keys = attrs.keyEnumerator();
				while (keys.hasMoreElements()) {
					String key = (String)keys.nextElement();
					Object attr = attrs.objectForKey(key);
					map.put(key, new EOAttribute(key, (attr instanceof NSDictionary) ? (NSDictionary)attr : null));
				}
			}
			_attributes = map;
		}
		return _attributes;
	}

	private synchronized Map<String, NSDictionary> _relationshipMap() {
		if (_relationships == null) {
			Map<String, NSDictionary> map = new LinkedHashMap<String, NSDictionary>();
			if (parentEntity() != null) map.putAll(parentEntity()._relationshipMap());
			NSDictionary rels = (NSDictionary)_plist.objectForKey("relationships");
			if (rels != null) {
				Enumeration keys = rels.keyEnumerator();
				while (keys.hasMoreElements()) {
					String key = (String)keys.nextElement();
					Object rel = rels.objectForKey(key);
					map.put(key, (rel instanceof NSDictionary) ? (NSDictionary)rel : new NSDictionary());
				}
			}
			_relationships = map;
		}
		return _relationships;
	}
}
