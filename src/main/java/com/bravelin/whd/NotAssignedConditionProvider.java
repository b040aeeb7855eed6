package com.bravelin.whd;

import com.webobjects.foundation.NSTimestamp;

/**
 * Not Assigned: the ticket has no assigned tech. Its timer runs from the ticket's creation. Its mails go to the supervisor side and the group manager (no tech to notify yet).
 */
public class NotAssignedConditionProvider implements ConditionProvider {

    private Condition _condition;

    public NotAssignedConditionProvider(Condition aCondition) {
        _condition = aCondition;
    }

    public Condition condition() {
        return _condition;
    }

    public boolean isEnabled() {
        return ConditionProviderUtils.isTimerSet(_condition);
    }

    public boolean supportsTechEmail() {
        return false;
    }

    public boolean supportsSupervisorEmail() {
        return true;
    }

    public boolean supportsGroupMgrEmail() {
        return true;
    }

    public boolean isTicketInConditionStateAtTime(JobTicket aJobTicket, NSTimestamp time) {
        return !aJobTicket.isAssigned();
    }

    public NSTimestamp stopwatchStartDateForTicket(JobTicket aJobTicket) {
        return aJobTicket.reportDate();
    }
}
