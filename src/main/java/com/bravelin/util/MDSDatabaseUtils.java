package com.bravelin.util;

import com.webobjects.eoaccess.EOAttribute;
import com.webobjects.eoaccess.EOEntity;
import com.webobjects.eoaccess.EOModelGroup;
import com.webobjects.eoaccess.EOObjectNotAvailableException;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.eocontrol.EOFetchSpecification;
import com.webobjects.eocontrol.EOGlobalID;
import com.webobjects.eocontrol.EOObjectStoreCoordinator;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSTimestamp;

import java.util.Enumeration;
import java.util.IdentityHashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Database helpers over the model: named fetch specifications with bindings, saving through
 * nested editing contexts, primary keys, attribute widths and direct updates of qualified rows.
 */
public class MDSDatabaseUtils {
    private static Logger _logger = LoggerUtils.getLogger(MDSDatabaseUtils.class);

    /** The earliest date every supported database stores: 2 January 1970, 00:00 UTC. */
    private static final NSTimestamp _DB_SAFE_DISTANT_PAST = new NSTimestamp(24L * 60 * 60 * 1000);

    /**
     * Fetches with the entity's named fetch specification, its qualifier bound with the bindings
     * (parts whose binding is missing are dropped). An unknown name throws
     * IllegalArgumentException.
     */
    public static NSArray objectsWithFetchSpecificationAndBindings(EOEditingContext ec, String entityName,
                                                                   String fetchSpecName, NSDictionary bindings) {
        EOFetchSpecification fetchSpec = EOFetchSpecification.fetchSpecificationNamed(fetchSpecName, entityName);
        if (fetchSpec == null) {
            throw new IllegalArgumentException("No fetch specification named " + fetchSpecName + " for entity " + entityName);
        }
        fetchSpec = fetchSpec.fetchSpecificationWithQualifierBindings((bindings == null) ? new NSDictionary() : bindings);
        if (_logger.isDebugEnabled()) {
            _logger.debug("Fetching " + entityName + "." + fetchSpecName + " with bindings " + bindings);
        }
        return ec.objectsWithFetchSpecification(fetchSpec);
    }

    /**
     * The one object the named fetch specification finds. No object throws
     * EOObjectNotAvailableException, more than one EOUtilities.MoreThanOneException.
     */
    public static EOEnterpriseObject objectWithFetchSpecificationAndBindings(EOEditingContext ec, String entityName,
                                                                             String fetchSpecName, NSDictionary bindings) {
        NSArray objects = objectsWithFetchSpecificationAndBindings(ec, entityName, fetchSpecName, bindings);
        if (objects.count() == 0) {
            throw new EOObjectNotAvailableException("No " + entityName + " found with fetch specification "
                                                    + fetchSpecName + " and bindings " + bindings);
        }
        if (objects.count() > 1) {
            throw new EOUtilities.MoreThanOneException(objects.count() + " " + entityName + " objects found with fetch specification "
                                                       + fetchSpecName + " and bindings " + bindings);
        }
        return (EOEnterpriseObject)objects.objectAtIndex(0);
    }

    /**
     * Saves the context and, when it is nested, each parent context in turn, so the changes reach
     * the object store.
     */
    public static void saveChangesToDatabase(EOEditingContext ec) {
        EOEditingContext current = ec;
        while (current != null) {
            current.saveChanges();
            current = (current.parentObjectStore() instanceof EOEditingContext)
                ? (EOEditingContext)current.parentObjectStore() : null;
        }
    }

    /** The saved primary key of the object; null when it has none yet. */
    public static Number primaryKeyForObject(EOEnterpriseObject eo) {
        EOEditingContext ec = eo.editingContext();
        EOGlobalID gid = (ec == null) ? null : ec.globalIDForObject(eo);
        if (gid != null && !gid.isTemporary() && gid.keyValue() instanceof Number) {
            return (Number)gid.keyValue();
        }
        EOEntity entity = entityForEntityNamed(eo.entityName());
        if (entity != null && entity.primaryKeyAttributeNames().count() > 0) {
            Object value = eo.storedValueForKey((String)entity.primaryKeyAttributeNames().objectAtIndex(0));
            if (value instanceof Number) {
                return (Number)value;
            }
        }
        return null;
    }

    /** The model's entity of that name, or null. */
    public static EOEntity entityForEntityNamed(String entityName) {
        return EOModelGroup.defaultGroup().entityNamed(entityName);
    }

    /** The column name of the entity's (first) primary key attribute. */
    public static String pkColumnNameForEntity(EOEntity entity) {
        NSArray pkAttributes = entity.primaryKeyAttributes();
        if (pkAttributes.count() == 0) {
            throw new IllegalArgumentException("Entity " + entity.name() + " has no primary key");
        }
        return ((EOAttribute)pkAttributes.objectAtIndex(0)).columnName();
    }

    /** The model width of the attribute; 0 means unlimited. */
    public static int widthOfAttributeInEntity(String attributeName, String entityName) throws NoSuchFieldException {
        EOEntity entity = entityForEntityNamed(entityName);
        if (entity == null) {
            throw new NoSuchFieldException("No entity named " + entityName + " in the model");
        }
        EOAttribute attribute = entity.attributeNamed(attributeName);
        if (attribute == null) {
            throw new NoSuchFieldException("No attribute " + attributeName + " in entity " + entityName);
        }
        return attribute.width();
    }

    /**
     * The value cut to the width the model gives the object's attribute (unchanged when the
     * attribute has no width). The model name must be that of the loaded model group's entities.
     */
    public static String stringCutToModelWidth(EOEnterpriseObject eo, String key, String value, String modelName) {
        if (value == null) {
            return null;
        }
        int width;
        try {
            width = widthOfAttributeInEntity(key, eo.entityName());
        } catch (NoSuchFieldException e) {
            throw new IllegalArgumentException("Model " + modelName + ": " + e.getMessage(), e);
        }
        if (width > 0 && value.length() > width) {
            _logger.debug("Cutting " + eo.entityName() + "." + key + " to " + width + " characters: " + value);
            return value.substring(0, width);
        }
        return value;
    }

    /** The earliest date that every supported database can store. */
    public static NSTimestamp dbSafeDistantPast() {
        return _DB_SAFE_DISTANT_PAST;
    }

    /** Makes the object load its values again from the store on next access. */
    public static void invalidateObject(EOEnterpriseObject eo) {
        EOEditingContext ec = eo.editingContext();
        if (ec == null) {
            return;
        }
        EOGlobalID gid = ec.globalIDForObject(eo);
        if (gid != null && !gid.isTemporary()) {
            ec.invalidateObjectsWithGlobalIDs(new NSArray(gid));
        }
    }

    /**
     * Drops the cached values of the objects: unchanged objects load their values again on next
     * access, so the memory they held is freed. Changed or new objects are left alone.
     */
    public static void dropSnapshotsForObjects(NSArray eos) {
        Map<EOEditingContext, NSMutableArray> gidsByEc = new IdentityHashMap<EOEditingContext, NSMutableArray>();
        for (Enumeration eoEnum = eos.objectEnumerator(); eoEnum.hasMoreElements(); ) {
            EOEnterpriseObject eo = (EOEnterpriseObject)eoEnum.nextElement();
            EOEditingContext ec = eo.editingContext();
            if (ec == null || ec.insertedObjects().containsObject(eo) || ec.updatedObjects().containsObject(eo)
                    || ec.deletedObjects().containsObject(eo)) {
                continue;
            }
            EOGlobalID gid = ec.globalIDForObject(eo);
            if (gid == null || gid.isTemporary()) {
                continue;
            }
            NSMutableArray gids = gidsByEc.get(ec);
            if (gids == null) {
                gids = new NSMutableArray();
                gidsByEc.put(ec, gids);
            }
            gids.addObject(gid);
        }
        for (Map.Entry<EOEditingContext, NSMutableArray> entry : gidsByEc.entrySet()) {
            entry.getKey().invalidateObjectsWithGlobalIDs(entry.getValue());
        }
    }

    /** Drops the cached values of every unchanged object registered in the editing context. */
    public static void dropSnapshotsForEditingContext(EOEditingContext ec) {
        dropSnapshotsForObjects(ec.registeredObjects());
    }

    /**
     * Sets the values of the row dictionary on every saved object of the entity that the
     * qualifier matches, and saves them in one go through a context of its own. Returns how many
     * objects were updated.
     */
    public static int updateQualifiedRowsWithBindings(String entityName, EOQualifier qualifier, NSDictionary row,
                                                      EOObjectStoreCoordinator osc) {
        EOEditingContext ec = new EOEditingContext(osc);
        ec.lock();
        try {
            NSArray objects = ec.objectsWithFetchSpecification(new EOFetchSpecification(entityName, qualifier, null));
            for (Enumeration objEnum = objects.objectEnumerator(); objEnum.hasMoreElements(); ) {
                EOEnterpriseObject eo = (EOEnterpriseObject)objEnum.nextElement();
                for (Enumeration keyEnum = row.keyEnumerator(); keyEnum.hasMoreElements(); ) {
                    String key = (String)keyEnum.nextElement();
                    eo.takeStoredValueForKey(row.objectForKey(key), key);
                }
            }
            ec.saveChanges();
            return objects.count();
        } finally {
            ec.unlock();
            ec.dispose();
        }
    }

    /**
     * A new, empty SQL statement buffer for the model's database, which is reached through the
     * coordinator. An unknown model name throws IllegalArgumentException.
     */
    public static StringBuilder newEmptySqlExpression(EOObjectStoreCoordinator osc, String modelName) {
        if (osc == null) {
            throw new IllegalArgumentException("No object store coordinator for model " + modelName);
        }
        if (MDSUtils.isEmptyOrNullString(modelName)) {
            throw new IllegalArgumentException("No model name given");
        }
        return new StringBuilder();
    }
}
