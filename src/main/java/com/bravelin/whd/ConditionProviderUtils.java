package com.bravelin.whd;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSTimePeriod;
import com.bravelin.util.WorkCalendar;
import com.webobjects.foundation.NSTimestamp;

import org.apache.log4j.Logger;

/**
 * Evaluates alert conditions. A condition's timer is kept in its arguments dictionary: the type
 * under "timerType" (see Condition), the length under "timerAmount" and "timerUnit" (an
 * MDSTimePeriod unit, work hours and work days counted in the business zone of the ticket).
 */
public class ConditionProviderUtils {

    private static Logger _logger = LoggerUtils.getLogger(ConditionProviderUtils.class);

    /** Key of the timer length in the condition's arguments dictionary. */
    public static final String TIMER_AMOUNT_KEY = "timerAmount";

    /** Key of the timer unit in the condition's arguments dictionary. */
    public static final String TIMER_UNIT_KEY = "timerUnit";

    /** The timer length of the condition. */
    public static MDSTimePeriod timerPeriod(Condition aCondition) {
        Number amount = (Number) aCondition.argsDict().objectForKey(TIMER_AMOUNT_KEY);
        Number unit = (Number) aCondition.argsDict().objectForKey(TIMER_UNIT_KEY);
        return new MDSTimePeriod(amount == null ? null : new Integer(amount.intValue()),
                unit == null ? null : new Integer(unit.intValue()));
    }

    /** Whether the condition's timer is set. */
    public static boolean isTimerSet(Condition aCondition) {
        return !timerPeriod(aCondition).isNever();
    }

    /**
     * Whether the provider's condition holds for the ticket at the given time: the condition is
     * enabled, the ticket is in the watched state and the timer has run out:
     * <ul>
     * <li>after creation / since last update: the period has passed since the stopwatch start,</li>
     * <li>before due date: the time is within the period before the due date,</li>
     * <li>after due date: the period has passed since the due date,</li>
     * <li>after creation (update condition): the period has passed since the report date.</li>
     * </ul>
     */
    public static boolean conditionIsTrueForTicketAtTime(ConditionProvider provider, JobTicket aJobTicket, NSTimestamp time) {
        if (provider == null || aJobTicket == null || time == null)
            return false;
        if (!provider.isEnabled() || !provider.isTicketInConditionStateAtTime(aJobTicket, time))
            return false;

        Condition aCondition = provider.condition();
        MDSTimePeriod period = timerPeriod(aCondition);
        Number timerType = aCondition.timerType();
        NSTimestamp triggerTime;

        if (Condition.COUNTDOWN_TIMER.equals(timerType)) {
            if (aJobTicket.dueDate() == null)
                return false;
            triggerTime = period.timeBeforeCalendarDate(_calendarAt(aJobTicket, aJobTicket.dueDate()));
        } else if (Condition.STOPWATCH_TIMER_FROM_DUE_DATE.equals(timerType)) {
            if (aJobTicket.dueDate() == null)
                return false;
            triggerTime = period.timeFromCalendarDate(_calendarAt(aJobTicket, aJobTicket.dueDate()));
        } else if (Condition.STOPWATCH_TIMER_FROM_CREATION.equals(timerType)) {
            if (aJobTicket.reportDate() == null)
                return false;
            triggerTime = period.timeFromCalendarDate(_calendarAt(aJobTicket, aJobTicket.reportDate()));
        } else {
            NSTimestamp start = provider.stopwatchStartDateForTicket(aJobTicket);
            if (start == null)
                return false;
            triggerTime = period.timeFromCalendarDate(_calendarAt(aJobTicket, start));
        }

        boolean isTrue = !time.before(triggerTime);
        if (_logger.isDebugEnabled())
            _logger.debug("Condition '" + aCondition.label() + "' for ticket " + aJobTicket.jobTicketId()
                    + " triggers at " + triggerTime + ": " + isTrue + " at " + time);
        return isTrue;
    }

    private static WorkCalendar _calendarAt(JobTicket aJobTicket, NSTimestamp time) {
        BusinessZone zone = aJobTicket.techBusinessZone();
        if (zone != null)
            return zone.newWorkCalendarForTimestamp(time);
        WorkCalendar cal = new WorkCalendar();
        cal.setTime(time);
        return cal;
    }
}
