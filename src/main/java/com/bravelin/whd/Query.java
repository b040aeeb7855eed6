/*
 * Saved ticket search of a tech: a name, a type, an all-techs flag, the subscriber id, the tech,
 * and a fetch specification archived as data. performQuery unarchives that data into a fetch
 * specification and fetches its matches in the query's own editing context.
 */
package com.bravelin.whd;

import com.webobjects.foundation.NSArray;
import com.bravelin.util.MDSDictionaryConverter;
import com.webobjects.eocontrol.EOFetchSpecification;
import com.webobjects.eocontrol.EOKeyValueUnarchiver;
import com.webobjects.foundation.NSData;
import com.webobjects.foundation.NSDictionary;

/**
 * A ticket search a tech saved: the archived fetch specification and whether all techs see it.
 */
public class Query extends MDSGenericRecord {

    /** Runs the saved fetch specification again in this query's editing context. */
    public NSArray performQuery() {
        // No stored data means there is nothing to run, so an empty array comes back without a
        // fetch.
        NSData data = queryObject();
        if (data == null) return NSArray.EmptyArray;
        // The bytes become a String in the platform's default charset, then a dictionary built
        // against this query's editing context.
        NSDictionary dict = MDSDictionaryConverter.eoObjectDictionaryFromString(new String(data.bytes()), editingContext());
        EOKeyValueUnarchiver unarchiver = new EOKeyValueUnarchiver(dict);
        // The archive must hold the specification under the key queryFetchSpec. If that key is
        // missing, the result is null and the method returns an empty array.
        EOFetchSpecification fetchSpec = (EOFetchSpecification) unarchiver.decodeObjectForKey("queryFetchSpec");
        if (fetchSpec == null) return NSArray.EmptyArray;
        // Fetches again on each call, so the result reflects current data rather than what matched
        // when the query was saved.
        return editingContext().objectsWithFetchSpecification(fetchSpec);
    }

    public String name() {
        return (String)storedValueForKey("name");
    }

    public void setName(String value) {
        takeStoredValueForKey(value, "name");
    }

    public NSData queryObject() {
        return (NSData)storedValueForKey("queryObject");
    }

    public void setQueryObject(NSData value) {
        takeStoredValueForKey(value, "queryObject");
    }

    public Number type() {
        return (Number)storedValueForKey("type");
    }

    public void setType(Number value) {
        takeStoredValueForKey(value, "type");
    }

    public Number allTechs() {
        return (Number)storedValueForKey("allTechs");
    }

    public void setAllTechs(Number value) {
        takeStoredValueForKey(value, "allTechs");
    }

    public Number subscriberId() {
        return (Number)storedValueForKey("subscriberId");
    }

    public void setSubscriberId(Number value) {
        takeStoredValueForKey(value, "subscriberId");
    }

    public Tech tech() {
        return (Tech)storedValueForKey("tech");
    }

    public void setTech(Tech value) {
        takeStoredValueForKey(value, "tech");
    }
}
