/*
 * Represents an approval process record in the EOF object graph. Attributes and relationships are
 * read and written through storedValueForKey and takeStoredValueForKey. Its steps are fetched on
 * each call with the 'StepsForProcess' fetch specification bound to this process. A transient
 * _isNew flag is raised when the record is inserted into an editing context and cleared once it
 * passes validateForSave, and sortedProblemTypes uses it to skip the fetch for unsaved processes.
 */
package com.bravelin.whd;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSTimePeriod;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSTimestamp;

import java.util.Enumeration;

import org.apache.log4j.Logger;

public class ApprovalProcess extends MDSGenericRecord {
    protected static Logger _logger = LoggerUtils.getLogger(ApprovalProcess.class);
    /**
     * Not persisted: records fetched from the database start false, and only insertion or setIsNew
     * raise it.
     */
    private boolean _isNew = false;
    
    public void awakeFromInsertion(EOEditingContext ec) {
        super.awakeFromInsertion(ec);
        // Set after the superclass call so that its insertion setup runs first; only newly
        // inserted objects get this flag.
        _isNew = true;
    }

    public void validateForSave() {
        // If the superclass validation throws, the lines below do not run and the record stays
        // marked new.
        super.validateForSave();

        // A missing name becomes 'Undefined' instead of failing validation.
        if (name() == null)
            setName("Undefined");
        
        _isNew = false;
    }
    
    public boolean isNew() {
        return _isNew;
    }
    
    public void setIsNew(boolean newIsNew) {
        _isNew = newIsNew;
    }
    
    public Number deleted() {
        return (Number) storedValueForKey("deleted");
    }

    public void setDeleted(Number value) {
        takeStoredValueForKey(value, "deleted");
    }

    public java.lang.String name() {
        return (java.lang.String) storedValueForKey("name");
    }

    public void setName(java.lang.String value) {
        takeStoredValueForKey(value, "name");
    }

    public Number subscriberId() {
        return (Number) storedValueForKey("subscriberId");
    }

    public void setSubscriberId(Number value) {
        takeStoredValueForKey(value, "subscriberId");
    }

    public Subscriber subscriber() {
        return (Subscriber) storedValueForKey("subscriber");
    }

    public void setSubscriber(Subscriber value) {
        takeStoredValueForKey(value, "subscriber");
    }

    public NSArray approvalProcessSteps() {
    	// Fetches from the database on each call, binding this object as 'approvalProcess',
    	// instead of reading a stored relationship.
    	return EOUtilities.objectsWithFetchSpecificationAndBindings(
    			editingContext(), "ApprovalProcessStep", "StepsForProcess", new NSDictionary(this, "approvalProcess"));
    }

    public void setApprovalProcessSteps(NSMutableArray value) {
        takeStoredValueForKey(value, "approvalProcessSteps");
    }

    public void addToApprovalProcessSteps(ApprovalProcessStep object) {
        NSMutableArray array = (NSMutableArray) storedValueForKey("approvalProcessSteps");
        // willChange comes before the in-place edit so the editing context records this object as
        // changed.
        willChange();
        array.addObject(object);
    }

    public void removeFromApprovalProcessSteps(ApprovalProcessStep object) {
        NSMutableArray array = (NSMutableArray) approvalProcessSteps();
        willChange();
        array.removeObject(object);
    }
    
    public NSArray sortedAppovalProcessSteps() {
    	// Runs the same fetch as approvalProcessSteps, so the order is whatever that fetch
    	// specification defines.
    	return EOUtilities.objectsWithFetchSpecificationAndBindings(
    			editingContext(), "ApprovalProcessStep", "StepsForProcess", new NSDictionary(this, "approvalProcess"));
    }

    public NSArray ticketApprovals() {
        return (NSArray) storedValueForKey("ticketApprovals");
    }

    public void setTicketApprovals(NSMutableArray value) {
        takeStoredValueForKey(value, "ticketApprovals");
    }

    public void addToTicketApprovals(TicketApproval object) {
        // Casts the stored relationship array to NSMutableArray and edits it in place; willChange
        // marks the object as changed first, as in the other add and remove methods.
        NSMutableArray array = (NSMutableArray) ticketApprovals();
        willChange();
        array.addObject(object);
    }

    public void removeFromTicketApprovals(TicketApproval object) {
        NSMutableArray array = (NSMutableArray) ticketApprovals();
        willChange();
        array.removeObject(object);
    }

    public NSArray problemTypes() {
        return (NSArray) storedValueForKey("problemTypes");
    }

    public void setProblemTypes(NSMutableArray value) {
        takeStoredValueForKey(value, "problemTypes");
    }

    public void addToProblemTypes(ProblemType object) {
        NSMutableArray array = (NSMutableArray) problemTypes();
        willChange();
        array.addObject(object);
    }

    public void removeFromProblemTypes(ProblemType object) {
        NSMutableArray array = (NSMutableArray) problemTypes();
        willChange();
        array.removeObject(object);
    }
    
    public NSMutableArray sortedProblemTypes() {
    	NSMutableArray sortedProblems = new NSMutableArray();
    	// A process still marked new returns an empty array without any fetch.
    	if (!isNew()) {
	    	NSDictionary bindings = new NSDictionary(subscriberId(), "subscriberId");
	    	EOEditingContext ec = editingContext();
	    	// Fetches the subscriber's problem types and keeps those whose approvalProcess equals
	    	// this one; the result keeps the fetch order.
	    	NSArray leafChildrenProblemTypes = ProblemType.problemTypeArrayForSubscriberId(ec, subscriberId(), false, false, null);
	    	// Keep only the leaf problem types assigned to this approval process.
	    	for (Enumeration enumerator = leafChildrenProblemTypes.objectEnumerator(); enumerator.hasMoreElements(); ) {
	    		ProblemType aProblemType = (ProblemType) enumerator.nextElement();
	    		// The null check comes first because problem types with no approval process are
	    		// skipped.
	    		if (aProblemType.approvalProcess() != null &&
	    				aProblemType.approvalProcess().equals(this))
	    			sortedProblems.addObject(aProblemType);
	    	}
    	}
    	return sortedProblems;
    }

    public java.lang.String description() {
        return (java.lang.String) storedValueForKey("description");
    }

    public void setDescription(java.lang.String value) {
        takeStoredValueForKey(value, "description");
    }
    
    public NSTimestamp lastUpdated() {
        return (NSTimestamp) storedValueForKey("lastUpdated");
    }

    public void setLastUpdated(NSTimestamp value) {
        takeStoredValueForKey(value, "lastUpdated");
    }

    public MDSTimePeriod reminderIntervalPeriod() {
        // Casts the stored Numbers to Integer, so both attributes must hold Integer instances or
        // this throws ClassCastException.
        return new MDSTimePeriod((Integer) reminderInterval(), (Integer) reminderIntervalUnit());
    }
    
    public void setReminderIntervalPeriod(MDSTimePeriod value) {
        // Splits the period into amount and unit; a null period throws NullPointerException.
        setReminderInterval(value.amount());
        setReminderIntervalUnit(value.unit());
    }
    
    public Number reminderIntervalUnit() {
        return (Number) storedValueForKey("reminderIntervalUnit");
    }

    public void setReminderIntervalUnit(Number value) {
        takeStoredValueForKey(value, "reminderIntervalUnit");
    }

    public Number reminderInterval() {
        return (Number) storedValueForKey("reminderInterval");
    }

    public void setReminderInterval(Number value) {
        takeStoredValueForKey(value, "reminderInterval");
    }
    
}
