/*
 * Decides, for one alert condition, whether a job ticket is still open and from when its timer
 * runs. Open means not closed or cancelled and not in a resolved status, and the timer starts at
 * the ticket's report date. The provider is enabled only while the condition's timer is set.
 */
package com.bravelin.whd;

import com.webobjects.foundation.NSTimestamp;

/**
 * Not Completed: the ticket is still open (not closed, resolved or cancelled). Its timer runs from the ticket's creation.
 */
public class NotCompletedConditionProvider implements ConditionProvider {

    private Condition _condition;

    public NotCompletedConditionProvider(Condition aCondition) {
        _condition = aCondition;
    }

    public Condition condition() {
        return _condition;
    }

    public boolean isEnabled() {
        return ConditionProviderUtils.isTimerSet(_condition);
    }

    public boolean supportsTechEmail() {
        return true;
    }

    public boolean supportsSupervisorEmail() {
        return true;
    }

    public boolean supportsGroupMgrEmail() {
        return true;
    }

    public boolean isTicketInConditionStateAtTime(JobTicket aJobTicket, NSTimestamp time) {
        // The time argument is not read, so the check uses the ticket's current state. A ticket
        // with no status type counts as unresolved.
        return !aJobTicket.isClosedOrCancelled() && (aJobTicket.statustype() == null || !aJobTicket.statustype().isResolvedStatusType());
    }

    public NSTimestamp stopwatchStartDateForTicket(JobTicket aJobTicket) {
        return aJobTicket.reportDate();
    }
}
