/*
 * Holds the outcome of one approval process for one ticket, with its per-step records in a to-many
 * relationship. The three predicates read the stored status, where null is pending, 1 is approved
 * and 0 is denied. A stored number other than 0 or 1 makes all three predicates false. The dates,
 * the ticket, the process and the deleted flag are plain getters and setters on stored keys.
 */
package com.bravelin.whd;

import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSTimestamp;

/**
 * The approval of one ticket by an approval process: pending (null status), approved (1) or
 * denied (0), with one step record per process step.
 */
public class TicketApproval extends MDSGenericRecord {

    /**
     * Only a null status is pending; once any number is stored, the approval is no longer pending.
     */
    public boolean isPending() {
        return status() == null;
    }

    public boolean isApproved() {
        // Compares intValue, so a stored 1 of any Number type counts as approved.
        return status() != null && status().intValue() == 1;
    }

    public boolean isDenied() {
        // The null check comes before intValue; denied needs an explicit 0, and a missing status
        // does not count.
        return status() != null && status().intValue() == 0;
    }

    public Number status() {
        return (Number)storedValueForKey("status");
    }

    public void setStatus(Number value) {
        takeStoredValueForKey(value, "status");
    }

    public Number deleted() {
        return (Number)storedValueForKey("deleted");
    }

    public void setDeleted(Number value) {
        takeStoredValueForKey(value, "deleted");
    }

    public NSTimestamp creationDate() {
        return (NSTimestamp)storedValueForKey("creationDate");
    }

    public void setCreationDate(NSTimestamp value) {
        takeStoredValueForKey(value, "creationDate");
    }

    public NSTimestamp lastUpdated() {
        return (NSTimestamp)storedValueForKey("lastUpdated");
    }

    public void setLastUpdated(NSTimestamp value) {
        takeStoredValueForKey(value, "lastUpdated");
    }

    public JobTicket jobTicket() {
        return (JobTicket)storedValueForKey("jobTicket");
    }

    public void setJobTicket(JobTicket value) {
        takeStoredValueForKey(value, "jobTicket");
    }

    public ApprovalProcess approvalProcess() {
        return (ApprovalProcess)storedValueForKey("approvalProcess");
    }

    public void setApprovalProcess(ApprovalProcess value) {
        takeStoredValueForKey(value, "approvalProcess");
    }

    public NSArray ticketApprovalSteps() {
        return (NSArray)storedValueForKey("ticketApprovalSteps");
    }

    public void addToTicketApprovalSteps(TicketApprovalStep object) {
        addObjectToBothSidesOfRelationshipWithKey(object, "ticketApprovalSteps");
    }

    public void removeFromTicketApprovalSteps(TicketApprovalStep object) {
        removeObjectFromBothSidesOfRelationshipWithKey(object, "ticketApprovalSteps");
    }
}
