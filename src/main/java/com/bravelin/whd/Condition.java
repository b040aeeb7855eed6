package com.bravelin.whd;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSDictionaryConverter;
import com.bravelin.util.MDSUtils;
import com.webobjects.eoaccess.EOEntity;
import com.webobjects.eocontrol.EOCustomObject;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSData;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSTimestamp;
import com.webobjects.foundation.NSValidation;

import java.util.Enumeration;

import org.apache.log4j.Logger;

/**
 * <p>
 * The <code>Condition</code> class contains the attributes necessary for
 * specifying a problem condition ('Not Assigned', 'Not Updated' or
 * 'Not Completed') of an alert.
 *
 * @see Alert
 */
public class Condition extends MDSGenericRecord {
	/** logging support */
    private static Logger _logger = LoggerUtils.getLogger(Condition.class);
    
    /** NOT_ASSIGNED constant definition */
    public static final int NOT_ASSIGNED = 1;

    /** NOT_UPDATED constant definition */
    public static final int NOT_UPDATED = 2;

    /** NOT_COMPLETED constant definition */
    public static final int NOT_COMPLETED = 3;

    /** timer types */
    public static final Integer STOPWATCH_TIMER = new Integer(0);
    /**
     * Timer type codes are stored in the condition's args dictionary under "timerType", not in a
     * column of their own.
     */
    public static final Integer COUNTDOWN_TIMER = new Integer(1);
    public static final Integer STOPWATCH_TIMER_FROM_DUE_DATE = new Integer(2);
    public static final Integer STOPWATCH_TIMER_FROM_CREATION = new Integer(3);

    /** condition type labels */
    private static final NSArray _conditionTypeLabels = new NSArray(new String[] {"", "Not Assigned", "Not Updated", "Not Completed" });

    /**
     * Parallel to _timerTypeLabels: the value at index i is shown with the label at index i, so
     * both arrays must keep the same order and length.
     */
    private static final NSArray _timerTypeValues = new NSArray(new Integer[] {
            STOPWATCH_TIMER,
            COUNTDOWN_TIMER,
            STOPWATCH_TIMER_FROM_DUE_DATE,
        });

    private static final NSArray _timerTypeLabels = new NSArray(new String[] {
            "After Creation",
            "Before Due Date",
            "After Due Date",
        });

    /**
     * Parallel to _timerTypeLabelsForUpdateCondition. STOPWATCH_TIMER_FROM_CREATION is offered
     * only in these update-condition lists.
     */
    private static final NSArray _timerTypeValuesForUpdateCondition = new NSArray(new Integer[] {
            STOPWATCH_TIMER_FROM_CREATION,
            STOPWATCH_TIMER,
            COUNTDOWN_TIMER,
            STOPWATCH_TIMER_FROM_DUE_DATE,
        });

    private static final NSArray _timerTypeLabelsForUpdateCondition = new NSArray(new String[] {
            "After Creation",
            "Since Last Update",
            "Before Due Date",
            "After Due Date",
        });

    /**
     * Index 0 of _conditionTypeLabels is a blank placeholder, so the type constants 1 to 3 index
     * their labels directly. A null type gives "".
     */
    public static String labelForConditionType(Number conditionType) {
        String label = "";
        if (conditionType != null)
            label = (String) _conditionTypeLabels.objectAtIndex(conditionType.intValue());

        return label;
    }

    /** the provider that implements the corresponding condition */
    private ConditionProvider _provider;

    /**
     * The provider is built once per instance from the type seen on the first call. A later
     * setConditionType does not replace the cached provider. A null type throws
     * NullPointerException, and any type other than 1 to 3 throws RuntimeException.
     */
    public ConditionProvider provider() {
        if (_provider == null) {
            switch (conditionType().intValue()) {
                case Condition.NOT_ASSIGNED:
                    _provider = new NotAssignedConditionProvider(this);
                    break;

                case Condition.NOT_UPDATED:
                    _provider = new NotUpdatedConditionProvider(this);
                    break;

                case Condition.NOT_COMPLETED:
                    _provider = new NotCompletedConditionProvider(this);
                    break;

                default:
                    throw new RuntimeException("ERROR: Unsupported condition type '" + conditionType() + "'");
            }
        }

        return _provider;
    }

    /**
     * Compares records by global ID in this object's editing context, not by Java identity.
     * Returns false for null or for objects that are not a Condition.
     */
    public boolean gidEqualsGidForObject(EOCustomObject obj) {
        boolean isEqual = false;

        if ((obj != null) && (obj instanceof Condition)) {
            EOEditingContext ec = editingContext();

            isEqual = ec.globalIDForObject(this).equals(ec.globalIDForObject((Condition) obj));
        }

        return isEqual;
    }

    /**
     * Returns null when either argument is null, when the ticket is closed or cancelled, or when
     * its status type has reminders disabled. Otherwise returns the first condition that is true,
     * or null if none is.
     */
    public static Condition conditionOfTicketAtTime(JobTicket aJobTicket, NSTimestamp time) {
        if ((aJobTicket == null) || (time == null)
                || aJobTicket.isClosedOrCancelled() || !aJobTicket.statustype().reminderEnabledBoolean())
            return null;

        Condition ticketCondition = null;
        // Alerts and their conditions are both walked in reverse sorted order, so the first true
        // condition found is the most critical one. Reversing either order would make a less
        // critical condition win.
        NSArray alerts = aJobTicket.prioritytype().reverseSortedAlerts();

        outer: for (Enumeration alertsEnum = alerts.objectEnumerator(); alertsEnum.hasMoreElements(); ) {
            Alert anAlert = (Alert) alertsEnum.nextElement();

            for (Enumeration conditions = anAlert.reverseSortedConditions().objectEnumerator(); conditions.hasMoreElements(); ) {
                Condition aCondition = (Condition) conditions.nextElement();

                if (ConditionProviderUtils.conditionIsTrueForTicketAtTime(aCondition.provider(), aJobTicket, time)) {
                    /**
                     * We've found the most critical condition that is true,
                     * break out of both enumeration loops now.
                     */
                    ticketCondition = aCondition;
                    // The labelled break leaves the outer alert loop too. A plain break would go
                    // on to less critical alerts and could overwrite the match.
                    break outer;
                }
            }
        }

        return ticketCondition;
    }

    /**
     * Ranks by priority type display order, then alert level, then condition display order, and a
     * higher number is more critical. For example, (2,1,1) beats (1,5,5) because priority type is
     * compared first. A null argument counts as less critical, and three equal levels return
     * false.
     */
    public boolean isMoreCriticalThanCondition(Condition condition) {
        boolean isMoreCritical = false;

        if (condition == null)
            isMoreCritical = true;

        else {
            int thisPriorityTypeLevel = alert().priorityType().displayOrder().intValue();
            int thisAlertLevel = alert().level().intValue();
            int thisConditionLevel = displayOrder().intValue();
            int otherPriorityTypeLevel = condition.alert().priorityType().displayOrder().intValue();
            int otherAlertLevel = condition.alert().level().intValue();
            int otherConditionLevel = condition.displayOrder().intValue();

            if (thisPriorityTypeLevel > otherPriorityTypeLevel)
                isMoreCritical = true;

            else if (thisPriorityTypeLevel == otherPriorityTypeLevel) {
                if (thisAlertLevel > otherAlertLevel)
                    isMoreCritical = true;

                else if (thisAlertLevel == otherAlertLevel) {
                    if (thisConditionLevel > otherConditionLevel)
                        isMoreCritical = true;
                }
            }
        }

        return isMoreCritical;
    }

    /**
     * Recipients are added in the order tech, supervisor, group manager, with duplicates skipped.
     * Each flag only counts if the provider supports that kind of email. Returns an empty array
     * when nothing applies.
     */
    public NSArray recipientsForTicket(JobTicket aJobTicket) {
        NSMutableArray recipients = new NSMutableArray();

        if (notifyTechBoolean() && provider().supportsTechEmail()) {
            if (aJobTicket.clientTech() != null)
                recipients.addObject(aJobTicket.clientTech());

            else if (aJobTicket.groupManager() != null)
                recipients.addObject(aJobTicket.groupManager());
        }

        if (notifySupervisorBoolean() && provider().supportsSupervisorEmail()) {
            // The supervisor falls back to the group manager only when there is no client tech or
            // the tech has no supervisor.
            if ((aJobTicket.clientTech() != null) && (aJobTicket.clientTech().supervisor() != null)) {
                if (!recipients.containsObject(aJobTicket.clientTech().supervisor()))
                    recipients.addObject(aJobTicket.clientTech().supervisor());
            }
            else if (aJobTicket.groupManager() != null) {
                if (!recipients.containsObject(aJobTicket.groupManager()))
                    recipients.addObject(aJobTicket.groupManager());
            }

            /**
             * If the group manager is not present, notify the
             * client of the ticket's problem type
             */
            else if (aJobTicket.problemtype() != null && aJobTicket.problemtype().client() != null) {
                if (!recipients.containsObject(aJobTicket.problemtype().client()))
                    recipients.addObject(aJobTicket.problemtype().client());
            }
        }

        if (notifyGroupMgrBoolean() && provider().supportsGroupMgrEmail()) {
            if ((aJobTicket.groupManager() != null)
                    && !recipients.containsObject(aJobTicket.groupManager()))
                recipients.addObject(aJobTicket.groupManager());
        }

        return recipients;
    }

    /**
     * Overridden to update the arguments data in the database.
     *
     * @exception NSValidation.ValidationException thrown as per general contract of method
	 */
	@Override
	public void validateForSave() throws NSValidation.ValidationException {
		// Writes the in-memory arguments back into the args data before saving. Updating the
		// snapshot afterwards stops argsDict() from deserializing the data this object just wrote.
		super.validateForSave();

		if (_argsDict != null) {
		    setArgs(MDSDictionaryConverter.dataForSerializableObject(_argsDict));
		    _argsSnapshot = args();
		}
	}

    /** transient dictionary for keeping arguments in memory */
    private transient NSMutableDictionary _argsDict = null;

    /** snapshot of the entity's args data to determine if its dictionary needs to be refreshed */
    private transient NSData _argsSnapshot = null;

    /**
    * Lazily initialized and updates the arguments dictionary, optimized so that
    * deserialization occurs only when the underlying <code>args</code> value
    * is known to have changed.
    *
    * @return a mutable dictionary representing the condition's arguments
    */
    public NSMutableDictionary argsDict() {
        // Deserializes on first use, and again whenever args no longer equals the last snapshot.
        // Null args leave an existing dictionary untouched.
        if ((_argsDict == null)
                || ((args() != null) && !args().equals(_argsSnapshot))) {
            _argsSnapshot = args();

            _argsDict = new NSMutableDictionary();

            NSDictionary dictFromDb = null;

            try {
                dictFromDb = (NSDictionary) MDSDictionaryConverter.serializableObjectFromData(args());
            }
            catch (Exception e) {
                // The error message names the table, the primary key column and the key value, so
                // the broken row can be found.
                EOEntity entity = MDSDatabaseUtils.entityForEntityNamed(entityName());
                String msg = "Error encountered while attempting to deserialize arguments for " + entity.externalName()
                            + " record with " + MDSDatabaseUtils.pkColumnNameForEntity(entity)
                            + " = " + MDSDatabaseUtils.primaryKeyForObject(this)
                            + " (args = " + args() + "): " + MDSUtils.beautifiedMessageForThrowable(e);

                _logger.error(msg, e);
                throw new RuntimeException(msg, e);
            }

            // A fresh dictionary is filled, so keys absent from the stored data are dropped.
            _argsDict.addEntriesFromDictionary(dictFromDb);
        }

        // Called on every access because callers may change the returned dictionary directly, and
        // EOF would not notice that change otherwise. As a result, even a read marks this object
        // as changed.
        willChange();

        return _argsDict;
    }

    /**
     * Returns the value of the label.
     * @return  the label of this condition.
     */
    public String label() {
        return (String)storedValueForKey("label");
    }
    /**
     * Sets the value for the label.
     * @param value  the new label of this condition.
     */
    public void setLabel(String value) {
        takeStoredValueForKey(value, "label");
    }
    /**
     * Indicates whether or not the condition is currently enabled.
     * @return <code>true</code> if the condition is enabled, <code>false</code> otherwise
     */
    public boolean isEnabled() {
        return provider().isEnabled();
    }

    /**
     * Returns the condition type.
     * @return the type of condition.
     */

    public Number conditionType() {
        return (Number) storedValueForKey("conditionType");
    }

    /**
     * Sets the condition type.
     * @param value 1 : Not Assigned
     *              2 : Not Updated
     *              3 : Not Completed
     */

    public void setConditionType(Number value) {
        takeStoredValueForKey(value, "conditionType");
    }

    /**
     * Returns the serialized arguments data of this condition.
     *
     * @return the condition's arguments data
     *
     * @see #argsDict()
     */
    public NSData args() {
        return (NSData) storedValueForKey("args");
    }

    public void setArgs(NSData value) {
        takeStoredValueForKey(value, "args");
    }
    /**
     * Returns the value of notifyTech.
     * @return the notifyTech flag of this condition.
     */
    public Number notifyTech() { return (Number) storedValueForKey("notifyTech"); }
    /**
     * Sets the value of notifyTech.
     * @param value <code>1</code> if the tech should be notified, <code>0</code> otherwise.
     */
    public void setNotifyTech(Number value) { takeStoredValueForKey(value, "notifyTech"); }

    /**
     * Returns the <code>notifyTech</code> property value as a <code>boolean</code>.
     * @return <code>true</code> if the tech should be notified, <code>false</code> otherwise.
     */
    public boolean notifyTechBoolean() {
        // Only an Integer equal to 1 counts as true. Null, 0, or a 1 held in another Number class
        // such as Long or BigDecimal gives false.
        return new Integer(1).equals(notifyTech());
    }

    /**
     * Sets the <code>notifyTech</code> property using a <code>boolean</code> argument.
     */
    public void setNotifyTechBoolean(boolean value) {
        setNotifyTech(new Integer(value ? 1 : 0));
    }
    /**
     * Returns the value of notifySupervisor.
     * @return the notifySupervisor flag of this condition.
     */
    public Number notifySupervisor() { return (Number) storedValueForKey("notifySupervisor"); }
    /**
     * Sets the value of notifySupervisor.
     * @param value <code>1</code> if the supervisor should be notified, <code>0</code> otherwise.
     */
    public void setNotifySupervisor(Number value) { takeStoredValueForKey(value, "notifySupervisor"); }

    /**
     * Returns the <code>notifySupervisor</code> property value as a <code>boolean</code>.
     * @return <code>true</code> if the supervisor should be notified, <code>false</code> otherwise.
     */
    public boolean notifySupervisorBoolean() {
        return new Integer(1).equals(notifySupervisor());
    }

    /**
     * Sets the <code>notifySupervisor</code> property using a <code>boolean</code> argument.
     */
    public void setNotifySupervisorBoolean(boolean value) {
        setNotifySupervisor(new Integer(value ? 1 : 0));
    }
    /**
     * Returns the value of notifyGroupMgr.
     * @return the notifyGroupMgr flag of this condition.
     */
    public Number notifyGroupMgr() { return (Number) storedValueForKey("notifyGroupMgr"); }
    /**
     * Sets the value of notifyGroupMgr.
     * @param value <code>1</code> if the group manager should be notified, <code>0</code> otherwise.
     */
    public void setNotifyGroupMgr(Number value) { takeStoredValueForKey(value, "notifyGroupMgr"); }

    /**
     * Returns the <code>notifyGroupMgr</code> property value as a <code>boolean</code>.
     * @return <code>true</code> if the group manager should be notified, <code>false</code> otherwise.
     */
    public boolean notifyGroupMgrBoolean() {
       return new Integer(1).equals(notifyGroupMgr());
    }

    /**
     * Sets the <code>notifyGroupMgr</code> property using a <code>boolean</code> argument.
     */
    public void setNotifyGroupMgrBoolean(boolean value) {
        setNotifyGroupMgr(new Integer(value ? 1 : 0));
    }
    /**
     * Returns the value of displayOrder.
     * @return indicates the ordered display index of this condition.
     */
    public Number displayOrder() { return (Number) storedValueForKey("displayOrder"); }
    /**
     * Sets the value of displayOrder.
     * @param value  new ordered index of this condition.
     */
    public void setDisplayOrder(Number value) { takeStoredValueForKey(value, "displayOrder"); }
    /**
     * Returns the value of alert.
     * @return the alert to which this condition belongs.
     */
    public Alert alert() {
        return (Alert)storedValueForKey("alert");
    }
    /**
     * Sets the alert which owns this condition.
     * @param value  the new alert.
     */
    public void setAlert(Alert value) {
        takeStoredValueForKey(value, "alert");
    }

    /**
     * Returns the timer type stored in the arguments dictionary.
     *
     * @return the value of the timer type custom property, or
     * <code>STOPWATCH_TIMER</code> if none is set
     *
     * @see #setTimerType(Number)
     */
    public Number timerType() {
        // A missing "timerType" key defaults to STOPWATCH_TIMER. Reading it goes through
        // argsDict(), so this object is marked as changed.
        Number timerType = (Number) argsDict().objectForKey("timerType");

        return (timerType == null) ? STOPWATCH_TIMER : timerType;
    }

    /**
     * Sets the type of timer.
     *
     * @param type the type of timer
     *
     * @see #timerType()
     */
    public void setTimerType(Number type) {
        // Stored only in the args dictionary, and persisted when validateForSave serializes it.
        argsDict().setObjectForKey(type, "timerType");
    }

    public NSArray timerTypeValues() {
        return _timerTypeValues;
    }

    public NSArray timerTypeLabels() {
        return _timerTypeLabels;
    }

    public NSArray timerTypeValuesForUpdateCondition() {
        return _timerTypeValuesForUpdateCondition;
    }

    public NSArray timerTypeLabelsForUpdateCondition() {
        return _timerTypeLabelsForUpdateCondition;
    }
}
