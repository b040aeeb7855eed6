package com.bravelin.util.importer;

import com.bravelin.util.LoggerUtils;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOAndQualifier;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.eocontrol.EOFetchSpecification;
import com.webobjects.eocontrol.EOKeyValueQualifier;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSKeyValueCoding;
import com.webobjects.foundation.NSMutableArray;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Finds the object that a relationship cell names: an object of the column's target entity,
 * within the import's entity filter, whose target attribute has the cell's value (text compared
 * without surrounding blanks and ignoring case). The existing objects of each target entity are
 * read once into the import's cache editing context and indexed; objects a locator creates are
 * added to the index.
 */
public abstract class EOLocator {
	private static Logger _logger = LoggerUtils.getLogger(EOLocator.class);

	/** index key ("entity.attribute") -> (normalized value -> objects) */
	private Map<String, Map<Object, NSMutableArray>> _indexes = new HashMap<String, Map<Object, NSMutableArray>>();

	/**
	 * @return the related object named by value for the base object, or null when there is none
	 */
	public abstract EOEnterpriseObject locateRelatedObject(ImporterContext context, EOEnterpriseObject baseObject,
			ImporterRelationship rel, Object value) throws ImporterException;

	/** Forgets the indexed objects (they are read again when next needed). */
	public synchronized void emptyCaches() {
		_indexes.clear();
	}

	/**
	 * @return the existing objects (or ones created by this locator) of the target entity whose
	 *         target attribute has the value, in the cache or changes editing context
	 */
	protected synchronized NSArray objectsForValue(ImporterContext context, ImporterRelationship rel, Object value) {
		if (value == null) {
			return NSArray.EmptyArray;
		}
		Map<Object, NSMutableArray> index = _index(context, rel);
		NSMutableArray objects = index.get(_normalized(value));
		if (objects == null) {
			return NSArray.EmptyArray;
		}
		EOEditingContext cacheEc = context.cacheEc();
		for (int i = objects.count() - 1; i >= 0; i--) {
			EOEnterpriseObject eo = (EOEnterpriseObject) objects.objectAtIndex(i);
			EOEditingContext ec = eo.editingContext();
			if (ec != cacheEc && ec != context.changesEc()) {
				// created in the changes context of an earlier batch, which is saved and gone
				objects.removeObjectAtIndex(i);
				EOQualifier qualifier = new EOKeyValueQualifier(rel.targetAttributeName, EOQualifier.QualifierOperatorEqual,
						eo.valueForKey(rel.targetAttributeName));
				EOQualifier filter = ImporterUtils.qualifierForEntityFilter(rel.targetEntityName, context.entityFilter());
				if (filter != null) {
					qualifier = new EOAndQualifier(new NSArray(new Object[] { filter, qualifier }));
				}
				EOFetchSpecification spec = new EOFetchSpecification(rel.targetEntityName, qualifier, null);
				spec.setIsDeep(true);
				NSArray saved = cacheEc.objectsWithFetchSpecification(spec);
				for (int j = 0; j < saved.count(); j++) {
					if (!objects.containsObject(saved.objectAtIndex(j))) {
						objects.addObject(saved.objectAtIndex(j));
					}
				}
			}
		}
		return objects.immutableClone();
	}

	/** Adds an object created for a cell to the index of its column's target. */
	protected synchronized void addCreatedObject(ImporterContext context, ImporterRelationship rel, Object value,
			EOEnterpriseObject eo) {
		Map<Object, NSMutableArray> index = _index(context, rel);
		Object key = _normalized(value);
		NSMutableArray objects = index.get(key);
		if (objects == null) {
			objects = new NSMutableArray();
			index.put(key, objects);
		}
		objects.addObject(eo);
	}

	/**
	 * Creates, in the changes editing context, an object of the column's target entity with the
	 * import's filter values, the value under the target attribute and the column's initializer
	 * applied, and indexes it.
	 */
	protected EOEnterpriseObject createObject(ImporterContext context, ImporterRelationship rel, Object value)
			throws ImporterException {
		EOEnterpriseObject eo = EOUtilities.createAndInsertInstance(context.changesEc(), rel.targetEntityName);
		ImporterUtils.initEntityWithValues(eo, context.entityFilter());
		eo.takeValueForKey(value, rel.targetAttributeName);
		if (rel.initializer != null) {
			rel.initializer.initializeNewObject(context, eo);
		}
		_logger.debug("Created " + rel.targetEntityName + " with " + rel.targetAttributeName + " = '" + value + "'.");
		addCreatedObject(context, rel, value, eo);
		return eo;
	}

	private Map<Object, NSMutableArray> _index(ImporterContext context, ImporterRelationship rel) {
		String indexKey = rel.targetEntityName + "." + rel.targetAttributeName;
		Map<Object, NSMutableArray> index = _indexes.get(indexKey);
		if (index == null) {
			index = new HashMap<Object, NSMutableArray>();
			EOFetchSpecification spec = new EOFetchSpecification(rel.targetEntityName,
					ImporterUtils.qualifierForEntityFilter(rel.targetEntityName, context.entityFilter()), null);
			spec.setIsDeep(true);
			NSArray objects = context.cacheEc().objectsWithFetchSpecification(spec);
			for (int i = 0; i < objects.count(); i++) {
				EOEnterpriseObject eo = (EOEnterpriseObject) objects.objectAtIndex(i);
				Object key = _normalized(eo.valueForKeyPath(rel.targetAttributeName));
				if (key == null) {
					continue;
				}
				NSMutableArray list = index.get(key);
				if (list == null) {
					list = new NSMutableArray();
					index.put(key, list);
				}
				list.addObject(eo);
			}
			_logger.debug("Indexed " + objects.count() + " " + rel.targetEntityName + " objects by " + rel.targetAttributeName + ".");
			_indexes.put(indexKey, index);
		}
		return index;
	}

	/** Text without surrounding blanks in lower case, numbers by value; null for no value. */
	private static Object _normalized(Object value) {
		if (value == null || value == NSKeyValueCoding.NullValue) {
			return null;
		}
		if (value instanceof String) {
			String text = ((String) value).trim().toLowerCase();
			return text.length() == 0 ? null : text;
		}
		if (value instanceof Number) {
			try {
				return new BigDecimal(value.toString()).stripTrailingZeros();
			} catch (NumberFormatException e) {
				return value;
			}
		}
		return value;
	}

	/**
	 * The related object must exist: an unknown value gives null (an error for the row).
	 */
	public static class MandatoryExistenceLocator extends EOLocator {
		public EOEnterpriseObject locateRelatedObject(ImporterContext context, EOEnterpriseObject baseObject,
				ImporterRelationship rel, Object value) throws ImporterException {
			NSArray objects = objectsForValue(context, rel, value);
			return objects.count() == 0 ? null : (EOEnterpriseObject) objects.objectAtIndex(0);
		}
	}

	/**
	 * An unknown value gives null (an error for the row) when the import requires related
	 * objects to exist, and otherwise a new object of the target entity with that value.
	 */
	public static class OptionalExistenceLocator extends EOLocator {
		public EOEnterpriseObject locateRelatedObject(ImporterContext context, EOEnterpriseObject baseObject,
				ImporterRelationship rel, Object value) throws ImporterException {
			if (value == null) {
				return null;
			}
			NSArray objects = objectsForValue(context, rel, value);
			if (objects.count() > 0) {
				return (EOEnterpriseObject) objects.objectAtIndex(0);
			}
			if (context.errIfRelationshipNotFound()) {
				return null;
			}
			return createObject(context, rel, value);
		}
	}
}
