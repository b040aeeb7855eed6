/*
 * Stores an approver role's name, numeric deleted value and owning subscriber, both as a
 * subscriber id and as a relationship. Which client fills the role in each department is held by
 * DepartmentApproverTypeDepartment records.
 */
package com.bravelin.whd;


/**
 * An approver role per department (e.g. "Budget Owner"); an approval step asks the ticket department's holder.
 */
public class DepartmentApproverType extends MDSGenericRecord {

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
}
