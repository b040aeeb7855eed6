package com.bravelin.whd;

import com.webobjects.foundation.NSTimestamp;

/**
 * Not Updated: the ticket has not been updated by a tech. Its timer runs from the last update (or from the creation, for the after-creation timer, while the ticket was never updated).
 */
public class NotUpdatedConditionProvider implements ConditionProvider {

    private Condition _condition;

    public NotUpdatedConditionProvider(Condition aCondition) {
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

    /**
     * Any open ticket can go without update; with the after-creation timer only a ticket that
     * was never updated after its creation.
     */
    public boolean isTicketInConditionStateAtTime(JobTicket aJobTicket, NSTimestamp time) {
        if (Condition.STOPWATCH_TIMER_FROM_CREATION.equals(_condition.timerType())) {
            return aJobTicket.lastUpdated() == null || aJobTicket.reportDate() == null
                    || !aJobTicket.lastUpdated().after(aJobTicket.reportDate());
        }
        return true;
    }

    public NSTimestamp stopwatchStartDateForTicket(JobTicket aJobTicket) {
        return aJobTicket.lastUpdated() != null ? aJobTicket.lastUpdated() : aJobTicket.reportDate();
    }
}
