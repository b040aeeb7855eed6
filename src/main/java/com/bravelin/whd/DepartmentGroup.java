/*
 * Names a group of departments and the techs tied to it, belonging to one subscriber held as both
 * an id and a relationship. Add and remove methods update both sides of each relationship through
 * the generic record.
 */
package com.bravelin.whd;

import com.webobjects.foundation.NSArray;

/**
 * Group of departments; techs limited to a group see only its tickets.
 */
public class DepartmentGroup extends MDSGenericRecord {

    public String groupName() {
        return (String)storedValueForKey("groupName");
    }

    public void setGroupName(String value) {
        takeStoredValueForKey(value, "groupName");
    }

    public Number subscriberId() {
        return (Number)storedValueForKey("subscriberId");
    }

    public void setSubscriberId(Number value) {
        takeStoredValueForKey(value, "subscriberId");
    }

    public Subscriber subscriber() {
        return (Subscriber)storedValueForKey("subscriber");
    }

    public void setSubscriber(Subscriber value) {
        takeStoredValueForKey(value, "subscriber");
    }

    public NSArray departments() {
        return (NSArray)storedValueForKey("departments");
    }

    /**
     * Changes this group's departments and the department's departmentGroup in one call, so the
     * two agree within the editing context.
     */
    public void addToDepartments(Department object) {
        addObjectToBothSidesOfRelationshipWithKey(object, "departments");
    }

    public void removeFromDepartments(Department object) {
        removeObjectFromBothSidesOfRelationshipWithKey(object, "departments");
    }

    public NSArray techs() {
        return (NSArray)storedValueForKey("techs");
    }

    /**
     * Links a tech to this group on both sides of the relationship, in the same way as for
     * departments.
     */
    public void addToTechs(Tech object) {
        addObjectToBothSidesOfRelationshipWithKey(object, "techs");
    }

    public void removeFromTechs(Tech object) {
        removeObjectFromBothSidesOfRelationshipWithKey(object, "techs");
    }
}
