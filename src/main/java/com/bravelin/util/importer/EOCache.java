package com.bravelin.util.importer;

import com.bravelin.util.LoggerUtils;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.eocontrol.EOFetchSpecification;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSKeyValueCoding;
import com.webobjects.foundation.NSMutableDictionary;

import org.apache.log4j.Logger;

/**
 * Builds the importer's index of existing objects: the objects of an entity (and its
 * sub-entities) that match a filter, fetched into one editing context and keyed by the value an
 * attribute accessor reads from each.
 */
class EOCache {
	private static Logger _logger = LoggerUtils.getLogger(EOCache.class);

	private EOEditingContext _ec;

	EOCache(EOEditingContext ec) {
		_ec = ec;
	}

	/**
	 * @param bindings key-value pairs the objects must have (see ImporterUtils.qualifierForEntityFilter)
	 * @return the objects by accessor value; objects without a value are left out, and of two
	 *         objects with the same value the first fetched is kept
	 */
	NSMutableDictionary objectCacheForEntityNameIndexedByAttributeAccessor(ImporterContext context, String entityName,
			ImporterAttribute.AttributeAccessor accessor, NSDictionary bindings) {
		EOFetchSpecification spec = new EOFetchSpecification(entityName,
				ImporterUtils.qualifierForEntityFilter(entityName, bindings), null);
		spec.setIsDeep(true);
		NSArray objects = _ec.objectsWithFetchSpecification(spec);
		NSMutableDictionary cache = new NSMutableDictionary();
		for (int i = 0; i < objects.count(); i++) {
			EOEnterpriseObject eo = (EOEnterpriseObject) objects.objectAtIndex(i);
			Object key = accessor.attributeFromBaseObject(eo);
			if (key == null || key == NSKeyValueCoding.NullValue) {
				continue;
			}
			if (cache.objectForKey(key) != null) {
				_logger.warn("More than one " + entityName + " has the value '" + key + "'; the first one is synced.");
				continue;
			}
			cache.setObjectForKey(eo, key);
		}
		_logger.debug("Cached " + cache.count() + " of " + objects.count() + " " + entityName + " objects for the import into "
				+ context.baseObjectEntityName() + ".");
		return cache;
	}
}
