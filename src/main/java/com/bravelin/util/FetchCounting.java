package com.bravelin.util;

import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOFetchSpecification;
import com.webobjects.foundation.NSDictionary;

/**
 * Counts the objects a fetch would return.
 */
public class FetchCounting {

    /** Number of objects the fetch specification finds in the context. */
    public static int objectCountWithFetchSpecification(EOEditingContext ec, EOFetchSpecification fetchSpec) {
        return ec.objectsWithFetchSpecification(fetchSpec).count();
    }

    /** Number of objects the entity's named fetch specification finds with the bindings. */
    public static int objectCountWithFetchSpecificationAndBindings(EOEditingContext ec, String entityName,
                                                                   String fetchSpecName, NSDictionary bindings) {
        return MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, entityName, fetchSpecName, bindings).count();
    }
}
