/*
 * Persistent help-desk ticket record together with the behaviour built on it. Most members read or
 * write one stored key each. The rest derive values from those keys and from related records
 * (request type, tech group, location, preference), usually checking for null and falling back to
 * another source. A new ticket gets its defaults in awakeFromInsertion and counts as new only
 * until validateForSave runs, and status changes stamp lastStatusUpdateTime. History entries,
 * client notes and child closures are inserted into an editing context that is passed in or held
 * by the ticket, while assignment and mailing are handed to TicketAssignmentHandler and
 * EmailMessageController.
 */
package com.bravelin.whd;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.util.EmailMessageController;
import com.bravelin.whd.util.EmailRecipientSettings;
import com.bravelin.whd.util.EmailResults;
import com.bravelin.whd.util.TicketAssignmentHandler;
import com.bravelin.whd.util.TicketUpdateEmailMessageDescriptor;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSTimestamp;
import java.math.BigDecimal;
import java.util.Enumeration;
import org.apache.log4j.Logger;

/**
 * A help desk ticket: the request (subject, detail, request type, priority, status), who reported
 * and who works on it (client, tech, tech group level), where (location, room, department, assets),
 * its dates, notes, history, approvals, parent/child links (problem and incidents) and the flags
 * that drive alerts, reminders and e-mails.
 */
public class JobTicket extends MDSGenericRecord implements BulkActionTarget, CustomFieldsContainer, AttachmentContainer {

    private static Logger _logger = LoggerUtils.getLogger(JobTicket.class);

    /** Set while a save reassigns the ticket, so the history records a reassignment once. */
    public boolean isReassigned = false;

    /** Set when a client window hands the ticket the client it saved as the ticket's client. */
    public Boolean assigningNewEntity;

    /**
     * Held in memory only, not stored, so a ticket fetched later reads false.
     */
    private boolean _isNew = false;
    /**
     * In-memory selection state for bulk actions, never saved.
     */
    private boolean _selectedForBulkAction = false;
    /**
     * Built on the first call to customFieldHandler and reused for the life of this instance.
     */
    private CustomFieldHandler _customFieldHandler = null;

    /**
     * Who is responsible for a ticket: its tech, else its tech group level, else nobody. Two
     * parties are equal when they name the same tech and level.
     */
    public static class ResponsibleParty {
        private Tech _tech;
        private TechGroupLevel _level;

        public ResponsibleParty(Tech tech, TechGroupLevel level) {
            _tech = tech;
            // A level is kept only when there is no tech, so a party with a tech never carries a
            // level. new ResponsibleParty(t, L) holds t and null.
            _level = tech == null ? level : null;
        }

        public Tech tech() {
            return _tech;
        }

        public TechGroupLevel techGroupLevel() {
            return _level;
        }

        /** The tech's full name, the group and level, or "Unassigned". */
        public String name() {
            if (_tech != null) return _tech.fullName();
            if (_level != null) return _level.techGroupNameAndLevel();
            return "Unassigned";
        }

        public boolean equals(Object other) {
            if (!(other instanceof ResponsibleParty)) return false;
            ResponsibleParty party = (ResponsibleParty) other;
            // Both fields must match through MDSUtils.eoEqualsEo, and nulls take part in the
            // comparison.
            return MDSUtils.eoEqualsEo(_tech, party._tech) && MDSUtils.eoEqualsEo(_level, party._level);
        }

        public int hashCode() {
            // Hashes by the shown name, so two different techs with the same full name share a
            // hash without being equal.
            return name().hashCode();
        }

        public String toString() {
            return name();
        }
    }

    public void awakeFromInsertion(EOEditingContext ec) {
        super.awakeFromInsertion(ec);
        NSTimestamp now = new NSTimestamp();
        // A new ticket starts not deleted, with report date and last-updated date set to the same
        // instant.
        setDeleted(new Integer(0));
        setReportDate(now);
        setLastUpdated(now);
        // Never null (the modification handler compares it): no due date is DistantFuture ("Never").
        setDueDate(NSTimestamp.DistantFuture);
        // Starts with updatedFlag 0, so isUpdated and reassignedFlagSet read false.
        setUpdatedFlag(new Integer(0));
        _isNew = true;
    }

    public void validateForSave() {
        super.validateForSave();
        // Cleared only after the superclass validation passes. If that throws, the ticket stays
        // new. The flag is cleared at validation, not after the commit.
        _isNew = false;
    }

    /** True until the ticket is first saved. */
    public boolean isNew() {
        return _isNew;
    }

    /** The ticket with the given number, fetched again from the store. */
    public static JobTicket refreshedJobTicketForId(EOEditingContext ec, int jobTicketId) {
        // EOUtilities throws when no ticket has this key. refreshObject is then called so the
        // ticket reflects the store rather than what the context had cached.
        JobTicket ticket = (JobTicket) EOUtilities.objectWithPrimaryKeyValue(ec, "JobTicket", new Integer(jobTicketId));
        ec.refreshObject(ticket);
        return ticket;
    }

    public Number jobTicketId() {
        return (Number) storedValueForKey("jobTicketId");
    }

    public boolean selectedForBulkAction() {
        return _selectedForBulkAction;
    }

    public void setSelectedForBulkAction(boolean value) {
        _selectedForBulkAction = value;
    }

    public Preference preference() {
        // Null when the ticket has no subscriber.
        return subscriber() == null ? null : subscriber().preference();
    }

    /** Custom fields of this ticket. */
    public CustomFieldHandler customFieldHandler() {
        if (_customFieldHandler == null) {
            // The first call needs a subscriber, because the preference is read from subscriber()
            // without a null check.
            _customFieldHandler = new CustomFieldHandler(this, CustomField.TICKET_TYPE, subscriber().preference(),
                Preference.customFieldDefsAttributeForType(CustomField.TICKET_TYPE));
        }
        return _customFieldHandler;
    }

    public StatusType statustype() {
        return (StatusType) storedValueForKey("statustype");
    }

    public void setStatustype(StatusType value) {
        // lastStatusUpdateTime is stamped only when the new status differs from the current one.
        // The comparison runs before the new value is stored.
        if (!MDSUtils.eoEqualsEo(value, statustype())) setLastStatusUpdateTime(new NSTimestamp());
        takeStoredValueForKey(value, "statustype");
    }

    /**
     * Records who logged the ticket: a tech or a client (null clears both). A client who logs a
     * ticket without a reporter set is its reporter.
     */
    public void setUserLoggedBy(HelpdeskUser user) {
        // A Tech fills techLoggedBy and clears clientLoggedBy, and a Client does the reverse.
        // null, or any other HelpdeskUser, clears both.
        takeStoredValueForKey(user instanceof Tech ? user : null, "techLoggedBy");
        takeStoredValueForKey(user instanceof Client ? user : null, "clientLoggedBy");
        if (user instanceof Client && clientReporter() == null) {
            // The reporter link is set on both sides, and only when no reporter is set yet.
            addObjectToBothSidesOfRelationshipWithKey((Client) user, "clientReporter");
        }
    }

    public Tech techLoggedBy() {
        return (Tech) storedValueForKey("techLoggedBy");
    }

    public Client clientLoggedBy() {
        return (Client) storedValueForKey("clientLoggedBy");
    }

    public boolean isEscalated() {
        Number flag = (Number) storedValueForKey("isEscalatedFlag");
        // Only a stored 1 counts as escalated. null and any other value read false.
        return flag != null && flag.intValue() == 1;
    }

    public void setIsEscalated(boolean value) {
        takeStoredValueForKey(new Integer(value ? 1 : 0), "isEscalatedFlag");
    }

    /** Updated (flag non-zero) and not yet seen. */
    public boolean isUpdated() {
        // Any non-zero value counts, while null counts as not updated.
        return updatedFlag() != null && updatedFlag().intValue() != 0;
    }

    /** Flag 3 marks a reassignment. */
    public boolean reassignedFlagSet() {
        return updatedFlag() != null && updatedFlag().intValue() == 3;
    }

    public void resetUpdatedFlag() {
        setUpdatedFlag(new Integer(0));
    }

    /** isHot 1 marks a problem ticket, 2 an incident; others are service requests. */
    public boolean isProblem() {
        // null, or any isHot value other than 1 or 2, makes the ticket a service request.
        return isHot() != null && isHot().intValue() == 1;
    }

    public boolean isIncident() {
        return isHot() != null && isHot().intValue() == 2;
    }

    public boolean isServiceRequest() {
        return !isProblem() && !isIncident();
    }

    public boolean isAssigned() {
        // A ticket that has only a tech group level and no tech does not count as assigned.
        return clientTech() != null;
    }

    public boolean isClosedOrCancelled() {
        // A ticket without a status is neither closed nor cancelled.
        return statustype() != null && (statustype().isClosedStatusType() || statustype().isCancelledStatusType());
    }

    /** The request type's tech group. */
    public TechGroup techGroup() {
        return problemtype() == null ? null : problemtype().techgroup();
    }

    /** The request type's lead tech. */
    public Tech leadTech() {
        // Read from the request type's client relationship, returning null when there is no
        // request type.
        return problemtype() == null ? null : problemtype().client();
    }

    /** The manager of the ticket's tech group. */
    public Tech groupManager() {
        return techGroup() == null ? null : techGroup().manager();
    }

    public ResponsibleParty responsibleParty() {
        // Built from the current values each call, so the tech wins over the level whenever both
        // are set.
        return new ResponsibleParty(clientTech(), techGroupLevel());
    }

    /** Business zone for dates and work time: the tech's, else the location's, else the default. */
    public BusinessZone techBusinessZone() {
        if (clientTech() != null) return clientTech().resolvedBusinessZone();
        if (location() != null) return location().resolvedBusinessZone();
        // The last fallback reads the preference, so it needs a subscriber.
        return preference().defaultBusinessZone();
    }

    /** CSS base of the ticket's current alert condition ("alertLevel0" when none holds). */
    public String cssBase() {
        // The condition is evaluated at the moment of the call, so the CSS base can change between
        // calls. No matching condition gives alertLevel0.
        Condition condition = Condition.conditionOfTicketAtTime(this, new NSTimestamp());
        return condition == null ? "alertLevel0" : condition.alert().cssBase();
    }

    /** The scheduled work time in the business zone's date-time format, or "". */
    public String scheduledWorkTimeStr() {
        // The formatter comes from techBusinessZone, so the zone follows the tech, then the
        // location, then the default.
        return scheduledWorkTime() == null ? "" : techBusinessZone().dateTimeFormatter().format(scheduledWorkTime());
    }

    /** Adds a general history entry. */
    public HistoryEntry createHistoryEntry(EOEditingContext ec, String text, HelpdeskUser user) {
        return createHistoryEntry(ec, text, user, HistoryEntry.GENERAL);
    }

    /** Adds a history entry of the given type, by the given tech or client, dated now. */
    public HistoryEntry createHistoryEntry(EOEditingContext ec, String text, HelpdeskUser user, Integer type) {
        HistoryEntry entry = new HistoryEntry();
        // The type and date set after insertObject replace whatever
        // HistoryEntry.awakeFromInsertion filled in.
        ec.insertObject(entry);
        entry.setEntryText(text);
        entry.setType(type);
        entry.setDate(new NSTimestamp());
        // The user and the ticket are turned into instances local to ec, so objects from another
        // context can be passed. A user that is neither Tech nor Client leaves both links empty.
        if (user instanceof Tech) entry.setTech(MDSUtils.localInstanceOfObject(ec, (Tech) user));
        if (user instanceof Client) entry.setClient(MDSUtils.localInstanceOfObject(ec, (Client) user));
        entry.addObjectToBothSidesOfRelationshipWithKey(MDSUtils.localInstanceOfObject(ec, this), "jobticket");
        return entry;
    }

    /** Adds a note by the client, dated now; an empty text adds nothing. */
    public ClientNote createClientNote(EOEditingContext ec, String text, Client aClient) {
        // Callers must accept null, which is returned for a null or empty text.
        if (MDSUtils.isEmptyOrNullString(text)) return null;
        ClientNote note = new ClientNote();
        ec.insertObject(note);
        note.setNoteText(text);
        note.setDate(new NSTimestamp());
        note.setClient(MDSUtils.localInstanceOfObject(ec, aClient));
        note.addObjectToBothSidesOfRelationshipWithKey(MDSUtils.localInstanceOfObject(ec, this), "jobticket");
        return note;
    }

    /** Sets the first response date and records it in the history. */
    public void setAndLogFirstResponseDate(NSTimestamp date) {
        setFirstResponseDate(date);
        // Stores the date and writes a debug log line with the ticket number and that date.
        _logger.debug("Ticket " + jobTicketId() + ": first response at " + date);
    }

    /** Closes now; the ticket may get a survey when its request type has one. */
    public void setCloseDateAndSurveyEligibility() {
        setCloseDate(new NSTimestamp());
        Survey survey = problemtype() == null ? null : problemtype().survey();
        // Eligible only with a survey that is set and is not the Survey.NO_SURVEY() instance
        // (compared by identity) and with a client reporter. Example: a request type with a survey
        // but a ticket without a reporter stores 0.
        boolean eligible = survey != null && survey != Survey.NO_SURVEY() && clientReporter() != null;
        setIsSurveyEligible(new Integer(eligible ? 1 : 0));
    }

    /** The department of the first asset, else of the client. */
    public void setDepartmentFromAssetOrClient() {
        Department dept = null;
        if (asset() != null) dept = asset().department();
        // Order of sources: the single asset, then the first entry of the assets list, then the
        // reporter. When none gives a department, the current one is kept, not cleared.
        if (dept == null && assets() != null && assets().count() > 0) dept = ((Asset) assets().objectAtIndex(0)).department();
        if (dept == null && clientReporter() != null) dept = clientReporter().department();
        if (dept != null) setDepartment(dept);
    }

    /**
     * Closes the open child tickets (incidents) with this ticket's status, adds a history entry to
     * each, and returns them.
     */
    public NSArray closeChildTicketsAndAddHistoryEntries(Tech aTech) {
        NSMutableArray closed = new NSMutableArray();
        // A null child list gives an empty result rather than null.
        if (childTickets() == null) return closed;
        Enumeration childEnum = childTickets().objectEnumerator();
        while (childEnum.hasMoreElements()) {
            JobTicket child = (JobTicket) childEnum.nextElement();
            // Skips children that are already closed or cancelled and children whose deleted value
            // equals Integer 1.
            if (child.isClosedOrCancelled() || new Integer(1).equals(child.deleted())) continue;
            // Copies this ticket's status, whatever it is. Through setStatustype, the child's
            // lastStatusUpdateTime is stamped when its status changes.
            child.setStatustype(statustype());
            child.setCloseDateAndSurveyEligibility();
            // The entry goes into this ticket's editing context, and aTech is recorded as its
            // author.
            child.createHistoryEntry(editingContext(), "Closed with problem ticket " + jobTicketId(), aTech);
            closed.addObject(child);
        }
        return closed;
    }

    /** Assigns the ticket by the request type's and group's rules. */
    public void assignJob() {
        // The handler works in this ticket's own editing context.
        new TicketAssignmentHandler(editingContext(), this).assignJob();
    }

    /** Mails the update to the recipients the ticket's send flags name. */
    public EmailResults sendEmail(Tech aTech) {
        // Uses the ticket's own send flags, with no override and no recipient settings.
        return sendEmail(aTech, false, null);
    }

    /** Mails the update, to the given recipients when overrideRecipients is set. */
    public EmailResults sendEmail(Tech aTech, boolean overrideRecipients, EmailRecipientSettings recipients) {
        return EmailMessageController.sendMessagesForDescriptor(
            new TicketUpdateEmailMessageDescriptor(this, aTech, overrideRecipients, recipients), preference());
    }

    /** Sums the notes' billed minutes into the job time. */
    public void updateJobTimeValue() {
        // intValue drops any fraction of the sum, so a total of 90.5 minutes is stored as 90.
        setJobTime(new Integer(jobTimeFromTechNotes().intValue()));
    }

    /** The notes' billed minutes, summed as they are now. */
    public Number jobTimeFromTechNotes() {
        // Computed from the current notes on every call and independent of the stored jobTime.
        return (Number) technotes().valueForKeyPath("@sum.billingMinutes");
    }

    /** The notes' billed minutes when the ticket's time comes off its location's service blocks, else 0. */
    public Number jobTimeFromTechNotesWithSubtractTimeEnabled() {
        // Returns 0 whenever service time is off (null or 0).
        return serviceTimeEnabledBoolean() ? jobTimeFromTechNotes() : Integer.valueOf(0);
    }

    /** Sums the notes' costs into the job cost. */
    public void updateJobCost() {
        // Null note costs are skipped, and no notes gives 0. Example: 12.50, null and 7.25 give
        // 19.75.
        BigDecimal cost = new BigDecimal(0);
        if (technotes() != null) {
            Enumeration noteEnum = technotes().objectEnumerator();
            while (noteEnum.hasMoreElements()) {
                BigDecimal noteCost = ((TechNote) noteEnum.nextElement()).noteCost();
                if (noteCost != null) cost = cost.add(noteCost);
            }
        }
        setJobCost(cost);
    }

    /**
     * Takes the tax rates from the location's rates that apply to labor and to parts, or the
     * preference's rates when the location has none.
     */
    public void updateTaxRates() {
        BigDecimal labor = null;
        BigDecimal parts = null;
        // The preference is used only when the location is missing or has no rates. A location
        // with rates, none of which apply to labor, gives a labor rate of 0.
        if (location() != null && location().taxRates() != null && location().taxRates().count() > 0) {
            labor = new BigDecimal(0);
            parts = new BigDecimal(0);
            Enumeration rateEnum = location().taxRates().objectEnumerator();
            while (rateEnum.hasMoreElements()) {
                TaxRate rate = (TaxRate) rateEnum.nextElement();
                // Rates with no value, and rates whose deleted value equals Integer 1, are left
                // out.
                if (rate.rate() == null || new Integer(1).equals(rate.deleted())) continue;
                // One rate can count for both labor and parts. Example: 5 (labor and parts) plus 2
                // (parts only) gives labor 5 and parts 7.
                if (new Integer(1).equals(rate.applyToLabor())) labor = labor.add(rate.rate());
                if (new Integer(1).equals(rate.applyToParts())) parts = parts.add(rate.rate());
            }
        }
        setLaborTaxRate(labor != null ? labor : preference().__laborTaxRate());
        setPartsTaxRate(parts != null ? parts : preference().__partsTaxRate());
    }

    /** The labor tax rate in percent (the preference's until the ticket's rates are set). */
    public BigDecimal __laborTaxRate() {
        // Once set on the ticket, the stored rate wins over the preference's.
        return laborTaxRate() != null ? laborTaxRate() : preference().__laborTaxRate();
    }

    public String subject() {
        return (String)storedValueForKey("subject");
    }

    public void setSubject(String value) {
        takeStoredValueForKey(value, "subject");
    }

    public String questionText() {
        return (String)storedValueForKey("questionText");
    }

    public void setQuestionText(String value) {
        takeStoredValueForKey(value, "questionText");
    }

    public NSTimestamp reportDate() {
        return (NSTimestamp)storedValueForKey("reportDate");
    }

    public void setReportDate(NSTimestamp value) {
        takeStoredValueForKey(value, "reportDate");
    }

    public NSTimestamp lastUpdated() {
        return (NSTimestamp)storedValueForKey("lastUpdated");
    }

    public void setLastUpdated(NSTimestamp value) {
        takeStoredValueForKey(value, "lastUpdated");
    }

    public NSTimestamp closeDate() {
        return (NSTimestamp)storedValueForKey("closeDate");
    }

    public void setCloseDate(NSTimestamp value) {
        takeStoredValueForKey(value, "closeDate");
    }

    public NSTimestamp dueDate() {
        return (NSTimestamp)storedValueForKey("dueDate");
    }

    public void setDueDate(NSTimestamp value) {
        takeStoredValueForKey(value, "dueDate");
    }

    public NSTimestamp scheduledWorkTime() {
        return (NSTimestamp)storedValueForKey("scheduledWorkTime");
    }

    public void setScheduledWorkTime(NSTimestamp value) {
        takeStoredValueForKey(value, "scheduledWorkTime");
    }

    public NSTimestamp firstResponseDate() {
        return (NSTimestamp)storedValueForKey("firstResponseDate");
    }

    public void setFirstResponseDate(NSTimestamp value) {
        takeStoredValueForKey(value, "firstResponseDate");
    }

    public NSTimestamp lastReminderDate() {
        return (NSTimestamp)storedValueForKey("lastReminderDate");
    }

    public void setLastReminderDate(NSTimestamp value) {
        takeStoredValueForKey(value, "lastReminderDate");
    }

    public NSTimestamp lastClientReminderDate() {
        return (NSTimestamp)storedValueForKey("lastClientReminderDate");
    }

    public void setLastClientReminderDate(NSTimestamp value) {
        takeStoredValueForKey(value, "lastClientReminderDate");
    }

    public NSTimestamp lastStatusUpdateTime() {
        return (NSTimestamp)storedValueForKey("lastStatusUpdateTime");
    }

    public void setLastStatusUpdateTime(NSTimestamp value) {
        takeStoredValueForKey(value, "lastStatusUpdateTime");
    }

    public NSTimestamp statusYellowNotificationDate() {
        return (NSTimestamp)storedValueForKey("statusYellowNotificationDate");
    }

    public void setStatusYellowNotificationDate(NSTimestamp value) {
        takeStoredValueForKey(value, "statusYellowNotificationDate");
    }

    public NSTimestamp statusRedNotificationDate() {
        return (NSTimestamp)storedValueForKey("statusRedNotificationDate");
    }

    public void setStatusRedNotificationDate(NSTimestamp value) {
        takeStoredValueForKey(value, "statusRedNotificationDate");
    }

    public Number deleted() {
        return (Number)storedValueForKey("deleted");
    }

    public void setDeleted(Number value) {
        takeStoredValueForKey(value, "deleted");
    }

    public Number isHot() {
        return (Number)storedValueForKey("isHot");
    }

    public void setIsHot(Number value) {
        takeStoredValueForKey(value, "isHot");
    }

    public Number updatedFlag() {
        return (Number)storedValueForKey("updatedFlag");
    }

    public void setUpdatedFlag(Number value) {
        takeStoredValueForKey(value, "updatedFlag");
    }

    public Number updatedByTechFlag() {
        return (Number)storedValueForKey("updatedByTechFlag");
    }

    public void setUpdatedByTechFlag(Number value) {
        takeStoredValueForKey(value, "updatedByTechFlag");
    }

    public Number mailPref() {
        return (Number)storedValueForKey("mailPref");
    }

    public void setMailPref(Number value) {
        takeStoredValueForKey(value, "mailPref");
    }

    public Number resetFlag() {
        return (Number)storedValueForKey("resetFlag");
    }

    public void setResetFlag(Number value) {
        takeStoredValueForKey(value, "resetFlag");
    }

    public Number sendTechEmail() {
        return (Number)storedValueForKey("sendTechEmail");
    }

    public void setSendTechEmail(Number value) {
        takeStoredValueForKey(value, "sendTechEmail");
    }

    public Number sendClientEmail() {
        return (Number)storedValueForKey("sendClientEmail");
    }

    public void setSendClientEmail(Number value) {
        takeStoredValueForKey(value, "sendClientEmail");
    }

    public Number sendCarbonCopy() {
        return (Number)storedValueForKey("sendCarbonCopy");
    }

    public void setSendCarbonCopy(Number value) {
        takeStoredValueForKey(value, "sendCarbonCopy");
    }

    public Number sendGroupMgrEmail() {
        return (Number)storedValueForKey("sendGroupMgrEmail");
    }

    public void setSendGroupMgrEmail(Number value) {
        takeStoredValueForKey(value, "sendGroupMgrEmail");
    }

    public Number sendLevelTechEmail() {
        return (Number)storedValueForKey("sendLevelTechEmail");
    }

    public void setSendLevelTechEmail(Number value) {
        takeStoredValueForKey(value, "sendLevelTechEmail");
    }

    public Number serviceTimeEnabled() {
        return (Number)storedValueForKey("serviceTimeEnabled");
    }

    public void setServiceTimeEnabled(Number value) {
        takeStoredValueForKey(value, "serviceTimeEnabled");
    }

    public boolean serviceTimeEnabledBoolean() {
        // null and 0 both read as disabled, and any other value as enabled.
        return serviceTimeEnabled() != null && serviceTimeEnabled().intValue() != 0;
    }

    public void setServiceTimeEnabledBoolean(boolean value) {
        // Stored as 1 or 0.
        setServiceTimeEnabled(new Integer(value ? 1 : 0));
    }

    public Number taskElementComplete() {
        return (Number)storedValueForKey("taskElementComplete");
    }

    public void setTaskElementComplete(Number value) {
        takeStoredValueForKey(value, "taskElementComplete");
    }

    public Number statusTypeId() {
        return (Number)storedValueForKey("statusTypeId");
    }

    public void setStatusTypeId(Number value) {
        takeStoredValueForKey(value, "statusTypeId");
    }

    public Number priorityTypeId() {
        return (Number)storedValueForKey("priorityTypeId");
    }

    public void setPriorityTypeId(Number value) {
        takeStoredValueForKey(value, "priorityTypeId");
    }

    public Number isTaxFree() {
        return (Number)storedValueForKey("isTaxFree");
    }

    public void setIsTaxFree(Number value) {
        takeStoredValueForKey(value, "isTaxFree");
    }

    public Number assignToTechCreator() {
        return (Number)storedValueForKey("assignToTechCreator");
    }

    public void setAssignToTechCreator(Number value) {
        takeStoredValueForKey(value, "assignToTechCreator");
    }

    public Number isSurveyEligible() {
        return (Number)storedValueForKey("isSurveyEligible");
    }

    public void setIsSurveyEligible(Number value) {
        takeStoredValueForKey(value, "isSurveyEligible");
    }

    public Number jobTime() {
        return (Number)storedValueForKey("jobTime");
    }

    public void setJobTime(Number value) {
        takeStoredValueForKey(value, "jobTime");
    }

    public BigDecimal jobCost() {
        return (BigDecimal)storedValueForKey("jobCost");
    }

    public void setJobCost(BigDecimal value) {
        takeStoredValueForKey(value, "jobCost");
    }

    public BigDecimal laborTaxRate() {
        return (BigDecimal)storedValueForKey("laborTaxRate");
    }

    public void setLaborTaxRate(BigDecimal value) {
        takeStoredValueForKey(value, "laborTaxRate");
    }

    public BigDecimal partsTaxRate() {
        return (BigDecimal)storedValueForKey("partsTaxRate");
    }

    public void setPartsTaxRate(BigDecimal value) {
        takeStoredValueForKey(value, "partsTaxRate");
    }

    public Number subscriberId() {
        return (Number)storedValueForKey("subscriberId");
    }

    public void setSubscriberId(Number value) {
        takeStoredValueForKey(value, "subscriberId");
    }

    public Subscriber subscriber() {
        return (Subscriber)storedValueForKey("subscriber");
    }

    public void setSubscriber(Subscriber value) {
        takeStoredValueForKey(value, "subscriber");
    }

    public Client clientReporter() {
        return (Client)storedValueForKey("clientReporter");
    }

    public void setClientReporter(Client value) {
        takeStoredValueForKey(value, "clientReporter");
    }

    public Tech clientTech() {
        return (Tech)storedValueForKey("clientTech");
    }

    public void setClientTech(Tech value) {
        takeStoredValueForKey(value, "clientTech");
    }

    public Location location() {
        return (Location)storedValueForKey("location");
    }

    public void setLocation(Location value) {
        takeStoredValueForKey(value, "location");
    }

    public Room room() {
        return (Room)storedValueForKey("room");
    }

    public void setRoom(Room value) {
        takeStoredValueForKey(value, "room");
    }

    public Department department() {
        return (Department)storedValueForKey("department");
    }

    public void setDepartment(Department value) {
        takeStoredValueForKey(value, "department");
    }

    public PriorityType prioritytype() {
        return (PriorityType)storedValueForKey("prioritytype");
    }

    public void setPrioritytype(PriorityType value) {
        takeStoredValueForKey(value, "prioritytype");
    }

    public ProblemType problemtype() {
        return (ProblemType)storedValueForKey("problemtype");
    }

    /**
     * Puts the ticket on the first level of the type's tech group unless its level is of that
     * group already; a type without a group leaves it on no level.
     */
    public void setProblemtype(ProblemType value) {
        // The type is stored first. The level's group is then compared by identity (!=), so moving
        // to a type of another group resets the ticket to that group's levelOne.
        takeStoredValueForKey(value, "problemtype");
        TechGroup group = value == null ? null : value.techgroup();
        if (techGroupLevel() == null || techGroupLevel().techGroup() != group) {
            // A type with no group clears the level.
            setTechGroupLevel(group == null ? null : group.levelOne());
        }
    }

    public TechGroupLevel techGroupLevel() {
        return (TechGroupLevel)storedValueForKey("techGroupLevel");
    }

    public void setTechGroupLevel(TechGroupLevel value) {
        takeStoredValueForKey(value, "techGroupLevel");
    }

    public JobTicket parent() {
        return (JobTicket)storedValueForKey("parent");
    }

    public void setParent(JobTicket value) {
        takeStoredValueForKey(value, "parent");
    }

    public Asset asset() {
        return (Asset)storedValueForKey("asset");
    }

    public void setAsset(Asset value) {
        takeStoredValueForKey(value, "asset");
    }

    public TaskElement taskelement() {
        return (TaskElement)storedValueForKey("taskelement");
    }

    public void setTaskelement(TaskElement value) {
        takeStoredValueForKey(value, "taskelement");
    }

    public SurveyResponse surveyResponse() {
        return (SurveyResponse)storedValueForKey("surveyResponse");
    }

    public void setSurveyResponse(SurveyResponse value) {
        takeStoredValueForKey(value, "surveyResponse");
    }

    public NSArray<JobTicket> childTickets() {
        // The stored array is cast to NSArray of JobTicket without checking its elements.
        return (NSArray)storedValueForKey("childTickets");
    }

    public void addToChildTickets(JobTicket object) {
        // Updates both sides of the relationship as the model defines it.
        addObjectToBothSidesOfRelationshipWithKey(object, "childTickets");
    }

    public void removeFromChildTickets(JobTicket object) {
        removeObjectFromBothSidesOfRelationshipWithKey(object, "childTickets");
    }

    public NSArray assets() {
        return (NSArray)storedValueForKey("assets");
    }

    public void addToAssets(Asset object) {
        addObjectToBothSidesOfRelationshipWithKey(object, "assets");
    }

    public void removeFromAssets(Asset object) {
        removeObjectFromBothSidesOfRelationshipWithKey(object, "assets");
    }

    public NSArray technotes() {
        return (NSArray)storedValueForKey("technotes");
    }

    public void addToTechnotes(TechNote object) {
        addObjectToBothSidesOfRelationshipWithKey(object, "technotes");
    }

    public void removeFromTechnotes(TechNote object) {
        removeObjectFromBothSidesOfRelationshipWithKey(object, "technotes");
    }

    /** The tech notes and client notes of the ticket together, newest first. */
    public NSArray sortedNotes() {
        // Builds a new array, so the note relationships themselves are left unchanged. A missing
        // note list is skipped.
        NSMutableArray notes = new NSMutableArray();
        if (technotes() != null)
            notes.addObjectsFromArray(technotes());
        if (clientNotes() != null)
            notes.addObjectsFromArray(clientNotes());
        // Both note kinds must answer the key "date", which is sorted newest first.
        return EOSortOrdering.sortedArrayUsingKeyOrderArray(notes,
            new NSArray(new EOSortOrdering("date", EOSortOrdering.CompareDescending)));
    }

    public NSArray clientNotes() {
        // The stored key is spelled "clientnotes", unlike the accessor name.
        return (NSArray)storedValueForKey("clientnotes");
    }

    public void addToClientNotes(ClientNote object) {
        addObjectToBothSidesOfRelationshipWithKey(object, "clientnotes");
    }

    public void removeFromClientNotes(ClientNote object) {
        removeObjectFromBothSidesOfRelationshipWithKey(object, "clientnotes");
    }

    public NSArray historyentries() {
        return (NSArray)storedValueForKey("historyentries");
    }

    public void addToHistoryentries(HistoryEntry object) {
        addObjectToBothSidesOfRelationshipWithKey(object, "historyentries");
    }

    public void removeFromHistoryentries(HistoryEntry object) {
        removeObjectFromBothSidesOfRelationshipWithKey(object, "historyentries");
    }

    public NSArray attachments() {
        return (NSArray)storedValueForKey("attachments");
    }

    public void addToAttachments(TicketAttachment object) {
        addObjectToBothSidesOfRelationshipWithKey(object, "attachments");
    }

    public void removeFromAttachments(TicketAttachment object) {
        removeObjectFromBothSidesOfRelationshipWithKey(object, "attachments");
    }

    /** Records the upload (AjaxAttachmentComponent) in the ticket's history. */
    public void handleAttachmentWasAdded(Attachment attachment, HelpdeskUser editingUser) {
        // Adds a general entry in the ticket's own context, with the file name and the user who
        // made the change.
        createHistoryEntry(editingContext(), "Attachment " + attachment.fileName() + " added", editingUser);
    }

    /** Records the removal (AjaxAttachmentLinks) in the ticket's history. */
    public void handleAttachmentWillBeDeleted(Attachment attachment, HelpdeskUser editingUser) {
        // Recorded before the deletion, while the attachment can still give its file name.
        createHistoryEntry(editingContext(), "Attachment " + attachment.fileName() + " deleted", editingUser);
    }

    public NSArray ticketApprovals() {
        return (NSArray)storedValueForKey("ticketApprovals");
    }

    public void addToTicketApprovals(TicketApproval object) {
        addObjectToBothSidesOfRelationshipWithKey(object, "ticketApprovals");
    }

    public void removeFromTicketApprovals(TicketApproval object) {
        removeObjectFromBothSidesOfRelationshipWithKey(object, "ticketApprovals");
    }

    public NSArray customFields() {
        // The ticket's stored custom field records. customFieldHandler is the separate, cached way
        // to work with them.
        return (NSArray)storedValueForKey("customFields");
    }

    public void addToCustomFields(TicketCustomField object) {
        addObjectToBothSidesOfRelationshipWithKey(object, "customFields");
    }

    public void removeFromCustomFields(TicketCustomField object) {
        removeObjectFromBothSidesOfRelationshipWithKey(object, "customFields");
    }
}
