package com.bravelin.whd;

import com.webobjects.foundation.NSTimestamp;

/**
 * Implements one kind of alert condition (not assigned, not updated, not completed) for a
 * Condition record: whether it is enabled, which recipients its e-mails may go to, and when a
 * ticket is in the state the condition watches and since when its timer runs.
 * ConditionProviderUtils applies the condition's timer to these answers.
 */
public interface ConditionProvider {

    /** The condition this provider implements. */
    public Condition condition();

    /** Whether the condition has a timer set (an amount and a unit other than "never"). */
    public boolean isEnabled();

    public boolean supportsTechEmail();

    public boolean supportsSupervisorEmail();

    public boolean supportsGroupMgrEmail();

    /** Whether the ticket is, at the given time, in the state the condition watches. */
    public boolean isTicketInConditionStateAtTime(JobTicket aJobTicket, NSTimestamp time);

    /**
     * Start of the condition's "after creation"/"since last update" timer for the ticket
     * (null when the ticket has none).
     */
    public NSTimestamp stopwatchStartDateForTicket(JobTicket aJobTicket);
}
