/*
 * Holds a department's stored attributes and its to-many relationships (clients, admin contacts,
 * job tickets, custom field values and approver-role assignments), with add and remove methods
 * that keep both sides of each relationship in step. Only adminContact adds logic: it picks one
 * admin contact by sorting on last name.
 */
package com.bravelin.whd;

import com.webobjects.foundation.NSArray;

/**
 * Department of the organisation; clients, assets and tickets belong to one.
 */
public class Department extends MDSGenericRecord {

    /** The first admin contact by last name, or null. */
    public Client adminContact() {
        // A null or empty relationship returns null before sorting; without this check
        // objectAtIndex(0) would fail on an empty array.
        if (adminContacts() == null || adminContacts().count() == 0) return null;
        // The sort ignores case, so "adams" comes before "Baker". The result is a new sorted
        // array, and the relationship's own order is unchanged.
        return (Client) com.webobjects.eocontrol.EOSortOrdering.sortedArrayUsingKeyOrderArray(adminContacts(),
            new NSArray(new com.webobjects.eocontrol.EOSortOrdering("lastName", com.webobjects.eocontrol.EOSortOrdering.CompareCaseInsensitiveAscending)))
            .objectAtIndex(0);
    }

    public String name() {
        return (String)storedValueForKey("name");
    }

    public void setName(String value) {
        takeStoredValueForKey(value, "name");
    }

    public Number deleted() {
        return (Number)storedValueForKey("deleted");
    }

    public void setDeleted(Number value) {
        takeStoredValueForKey(value, "deleted");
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

    public DepartmentGroup departmentGroup() {
        return (DepartmentGroup)storedValueForKey("departmentGroup");
    }

    public void setDepartmentGroup(DepartmentGroup value) {
        takeStoredValueForKey(value, "departmentGroup");
    }

    public NSArray clients() {
        return (NSArray)storedValueForKey("clients");
    }

    /**
     * Changes this department's clients and also the client's side of the relationship in one
     * call.
     */
    public void addToClients(Client object) {
        addObjectToBothSidesOfRelationshipWithKey(object, "clients");
    }

    public void removeFromClients(Client object) {
        removeObjectFromBothSidesOfRelationshipWithKey(object, "clients");
    }

    public NSArray adminContacts() {
        return (NSArray)storedValueForKey("adminContacts");
    }

    /**
     * Admin contacts are kept as a relationship separate from clients, so adding a client here
     * does not add it to clients.
     */
    public void addToAdminContacts(Client object) {
        addObjectToBothSidesOfRelationshipWithKey(object, "adminContacts");
    }

    public void removeFromAdminContacts(Client object) {
        removeObjectFromBothSidesOfRelationshipWithKey(object, "adminContacts");
    }

    public NSArray jobtickets() {
        return (NSArray)storedValueForKey("jobtickets");
    }

    public void addToJobtickets(JobTicket object) {
        addObjectToBothSidesOfRelationshipWithKey(object, "jobtickets");
    }

    public void removeFromJobtickets(JobTicket object) {
        removeObjectFromBothSidesOfRelationshipWithKey(object, "jobtickets");
    }

    public NSArray customFields() {
        return (NSArray)storedValueForKey("customFields");
    }

    /**
     * Each value record is typed as DepartmentCustomField, which reports the department custom
     * field type.
     */
    public void addToCustomFields(DepartmentCustomField object) {
        addObjectToBothSidesOfRelationshipWithKey(object, "customFields");
    }

    public void removeFromCustomFields(DepartmentCustomField object) {
        removeObjectFromBothSidesOfRelationshipWithKey(object, "customFields");
    }

    public NSArray departmentApproverTypeDepartments() {
        return (NSArray)storedValueForKey("departmentApproverTypeDepartments");
    }

    public void addToDepartmentApproverTypeDepartments(DepartmentApproverTypeDepartment object) {
        addObjectToBothSidesOfRelationshipWithKey(object, "departmentApproverTypeDepartments");
    }

    public void removeFromDepartmentApproverTypeDepartments(DepartmentApproverTypeDepartment object) {
        removeObjectFromBothSidesOfRelationshipWithKey(object, "departmentApproverTypeDepartments");
    }
}
