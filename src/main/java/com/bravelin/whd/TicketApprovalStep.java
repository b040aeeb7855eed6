/*
 * Records one step of a ticket's approval together with the client votes cast on it. isPending
 * reads the stored status the same way as the approval as a whole does. singleApprover looks
 * through to the process step this record refers to and checks whether its approver type is
 * CLIENT_APPROVER. The step number, the dates and the relationships are getters and setters on
 * stored keys, and the votes are changed through the both-sides add and remove calls.
 */
package com.bravelin.whd;

import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSTimestamp;

/**
 * One step of a ticket approval: pending (null), approved (1), approved by override (2) or denied (0).
 */
public class TicketApprovalStep extends MDSGenericRecord {

    /**
     * Only null is pending; the override value 2 counts as decided, just as 1 and 0 do.
     */
    public boolean isPending() {
        return status() == null;
    }

    /** True when the step asks a single client (so a vote cannot be deferred to others). */
    public boolean singleApprover() {
        // Each link of the chain is null-checked, so a step with no process step or no approver
        // type is not single-approver and the call does not throw; the approver type is compared
        // by intValue.
        return approvalProcessStep() != null && approvalProcessStep().approverType() != null
            && approvalProcessStep().approverType().intValue() == ApprovalProcessStep.CLIENT_APPROVER;
    }

    public Number status() {
        return (Number)storedValueForKey("status");
    }

    public void setStatus(Number value) {
        takeStoredValueForKey(value, "status");
    }

    public Number stepNumber() {
        return (Number)storedValueForKey("stepNumber");
    }

    public void setStepNumber(Number value) {
        takeStoredValueForKey(value, "stepNumber");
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

    public TicketApproval ticketApproval() {
        return (TicketApproval)storedValueForKey("ticketApproval");
    }

    public void setTicketApproval(TicketApproval value) {
        takeStoredValueForKey(value, "ticketApproval");
    }

    public ApprovalProcessStep approvalProcessStep() {
        return (ApprovalProcessStep)storedValueForKey("approvalProcessStep");
    }

    public void setApprovalProcessStep(ApprovalProcessStep value) {
        takeStoredValueForKey(value, "approvalProcessStep");
    }

    public NSArray ticketApprovalStepClientVotes() {
        return (NSArray)storedValueForKey("ticketApprovalStepClientVotes");
    }

    public void addToTicketApprovalStepClientVotes(TicketApprovalStepClientVote object) {
        addObjectToBothSidesOfRelationshipWithKey(object, "ticketApprovalStepClientVotes");
    }

    public void removeFromTicketApprovalStepClientVotes(TicketApprovalStepClientVote object) {
        removeObjectFromBothSidesOfRelationshipWithKey(object, "ticketApprovalStepClientVotes");
    }
}
