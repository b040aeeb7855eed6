/*
 * Holds one client's vote on an approval step, with pass-through getters that let a list of votes
 * be searched, filtered and sorted by their tickets' fields. The vote is read from the stored vote
 * key, where null means not yet given, and isNo tests for 0 only. resetComponent is a plain public
 * field and not a stored value, so it lives only on this object in memory.
 */
package com.bravelin.whd;

import com.webobjects.foundation.NSTimestamp;

/**
 * A client's vote on a ticket approval step: yes (1), no (0) or not yet given (null), with an
 * optional explanation.
 */
public class TicketApprovalStepClientVote extends MDSGenericRecord {

    /** Set by the approvals list so the vote widget drops its cached state. */
    public boolean resetComponent = false;

    /** The primary key. */
    public Number id() {
        // Reads the primary key through the same stored-value call that is used for the other
        // attributes.
        return (Number) storedValueForKey("id");
    }

    public boolean isNo() {
        // A null vote is not No, so an unanswered vote counts as neither yes nor no here.
        return vote() != null && vote().intValue() == 0;
    }

    public Number vote() {
        return (Number)storedValueForKey("vote");
    }

    public void setVote(Number value) {
        takeStoredValueForKey(value, "vote");
    }

    public String explanation() {
        return (String)storedValueForKey("explanation");
    }

    public void setExplanation(String value) {
        takeStoredValueForKey(value, "explanation");
    }

    public NSTimestamp voteDate() {
        return (NSTimestamp)storedValueForKey("voteDate");
    }

    public void setVoteDate(NSTimestamp value) {
        takeStoredValueForKey(value, "voteDate");
    }

    public NSTimestamp lastUpdated() {
        return (NSTimestamp)storedValueForKey("lastUpdated");
    }

    public void setLastUpdated(NSTimestamp value) {
        takeStoredValueForKey(value, "lastUpdated");
    }

    public Number subscriberId() {
        return (Number)storedValueForKey("subscriberId");
    }

    public void setSubscriberId(Number value) {
        takeStoredValueForKey(value, "subscriberId");
    }

    public TicketApprovalStep ticketApprovalStep() {
        return (TicketApprovalStep)storedValueForKey("ticketApprovalStep");
    }

    public void setTicketApprovalStep(TicketApprovalStep value) {
        takeStoredValueForKey(value, "ticketApprovalStep");
    }

    public Client client() {
        return (Client)storedValueForKey("client");
    }

    public void setClient(Client value) {
        takeStoredValueForKey(value, "client");
    }

    public JobTicket jobTicket() {
        return (JobTicket)storedValueForKey("jobTicket");
    }

    public void setJobTicket(JobTicket value) {
        takeStoredValueForKey(value, "jobTicket");
    }

    // The approvals list searches, filters and sorts the votes by these values of their ticket.
    public String subject() {
        // Each of these getters needs jobTicket() set; on a vote without a ticket, the call fails
        // with a NullPointerException.
        return jobTicket().subject();
    }

    public String questionText() {
        return jobTicket().questionText();
    }

    public ProblemType problemtype() {
        return jobTicket().problemtype();
    }

    public Number jobTimeFromTechNotes() {
        // Returns the ticket's own value, so sorting votes by job time orders them the same way as
        // sorting their tickets would.
        return jobTicket().jobTimeFromTechNotes();
    }

    public NSTimestamp reportDate() {
        return jobTicket().reportDate();
    }
}
