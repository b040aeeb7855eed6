/*
 * Stores one report schedule: which reports to run, who receives them (techs, clients and
 * free-form addresses), and the interval settings (interval type, frequency, days, minute of day,
 * trigger dates). mailReportsAndAddHistory calls mailReports and then writes a
 * ReportScheduleHistory entry through addHistory and saves the editing context. mailReports
 * renders each report through its plugin engine into a PDF attachment, fills the message tags, and
 * hands everything to EmailMessageController. A transient _isNew flag is set on insertion and
 * cleared in validateForSave, so it is true only between insert and the first successful
 * validation. Most other members wrap storedValueForKey, and some substitute defaults for missing
 * values.
 */
package com.bravelin.whd;

import com.bravelin.util.IntervalSelectionProvider;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSMailDelivery;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.report.ReportEngine;
import com.bravelin.whd.report.ReportRegistry;
import com.bravelin.whd.ui.PdfReportContainer;
import com.bravelin.whd.util.EmailMessageController;
import com.bravelin.whd.util.EmailResults;
import com.bravelin.whd.util.EmailUtils;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSData;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSTimestamp;

import java.util.Enumeration;
import java.util.regex.Matcher;

import javax.mail.MessagingException;

import org.apache.log4j.Logger;

/**
 * Primary class to encapsulate scheduling logic for reports. Each
 * ReportSchedule object describes which report(s) to generate and how often,
 * and to whom to e-mail the resulting reports. The ReportSchedule class also
 * embodies the logic for generating a report in PDF format suitable for
 * e-mailing as well.
 */
public class ReportSchedule extends MDSGenericRecord implements IntervalSelectionProvider {
	
    private static final Logger _logger = LoggerUtils.getLogger(ReportSchedule.class);

    /**
     * Both tags are passed to String.replaceAll as regular expressions in mailReports. Their
     * characters match literally, so any new tag text must also avoid regex metacharacters or be
     * quoted.
     */
    public static final String REPORT_LIST_TAG = "<report_list>";
    public static final String GENERATION_DATE_TAG = "<timestamp>";

    /**
     * Transient state kept in a plain field rather than through storedValueForKey;
     * unstoredAttributeKeys names it as "isNew".
     */
    private boolean _isNew = false;

    /**
     * EOF calls this only for freshly inserted objects, never for fetched ones, so a schedule
     * loaded from the database reports isNew as false.
     */
    public void awakeFromInsertion(EOEditingContext ec) {
        super.awakeFromInsertion(ec);
        _isNew = true;
    }

    /**
     * Only adds a debug log line; validation and assignment are left entirely to the superclass.
     */
    public Object validateTakeValueForKeyPath(Object value, String keyPath) {
        _logger.debug("ReportSchedule.validateTakeValueForKeyPath( " + value + ", '" + keyPath + "')");
        return super.validateTakeValueForKeyPath(value, keyPath);
    }

    public void validateForSave() {
        _logger.debug("ReportSchedule.validateForSave()");
        super.validateForSave();
        _isNew = false;
    }

    /**
     * Declares isNew as the only unstored key, since its value lives in _isNew and not in the
     * stored snapshot.
     */
    public NSArray unstoredAttributeKeys() {
        return new NSArray("isNew");
    }

    /**
     * Method to perform all the machinery associated with running the
     * scheduled report and e-mailing it to the appropriate parties.
     * Convenience method: calls mailReports and then adds an entry to the
     * ReportScheduleHistory for the resulting transaction.
     * @param aTech the Tech that should be used as the current user for purposes of report generation
     * @return an EmailResults object describing the results of the e-mail delivery operation, or null if sending failed with an exception
     */
    public EmailResults mailReportsAndAddHistory(Tech aTech) {
        // Success requires both that mailReports returned normally and that its results report no
        // errors; every other outcome takes the error branch below.
        boolean sendWasSuccessful = false;
        EmailResults results = null;
        Exception sendException = null;
        // Send the e-mail
        try {
            // Any exception, including one thrown while generating or sending, is caught and kept
            // in sendException so that a history entry is still written; results then stays null.
            results = mailReports(aTech);
            if (!results.encounteredErrors()) sendWasSuccessful = true;
        } catch (Exception e) {
            _logger.error("Error encountered while sending reports: " + e, e);
            sendException = e;
        }
        // Build the report history entry describing the transaction
        String pluralizedReportString = "Report" + (reports().count() != 1 ? "s" : "");
        String entryText, detailText;
        try {
            if (sendWasSuccessful) {
                entryText = "E-mailed " + pluralizedReportString + " to " + EmailUtils.recipientNamesToHtmlString(results.toRecipients(), true);
                // With reports named "Sales" and "Open" this builds "E-mailed reports
                // [b]Sales[/b], [b]Open[/b] to " followed by the recipient names.
                detailText =
                        "E-mailed " +
                        pluralizedReportString.toLowerCase() +
                        " [b]" +
                        ((NSArray)reports().valueForKey("name")).componentsJoinedByString("[/b], [b]") +
                        "[/b]" +
                        " to " + EmailUtils.recipientNamesToHtmlString(results.toRecipients(), false) + ".";
            } else {
                // The detail comes from the most specific source available: first the results' own
                // error text, then the caught exception's message, and otherwise a generic
                // sentence.
                entryText = "Encountered error while attempting to e-mail " + pluralizedReportString.toLowerCase();
                if ((results != null) && results.encounteredErrors()) {
                    detailText = results.resultsToHtmlString(false);
                } else if (sendException != null) {
                    detailText = MDSUtils.beautifiedMessageForThrowable(sendException);
                } else {
                    detailText = "Unknown error occurred while attempting to e-mail " + pluralizedReportString.toLowerCase();
                }
            }
            // The history type follows sendWasSuccessful. saveChanges commits this entry together
            // with everything else pending in the editing context, including any
            // attachment-failure entries that mailReports added.
            addHistory(new NSTimestamp(), aTech, entryText, detailText, (sendWasSuccessful ? HistoryEntryProvider.EMAIL : HistoryEntryProvider.EMAIL_WITH_ERROR));
            editingContext().saveChanges();
        } catch (Exception e) {
            // A failure here is only logged and is not rethrown, so the caller still receives the
            // delivery results.
            _logger.error("Error while adding report schedule history entry for report '" + name() + "' (subscriber = " + subscriberId() + ")", e);
        }
        // Returns null when mailReports threw; otherwise it returns the results even if they
        // report errors.
        return results;
    }

    /**
     * Method to perform all the machinery associated with running the
     * scheduled report and e-mailing it to the appropriate parties.
     * @param aTech the Tech that should be used as the current user for purposes of report generation
     * @return an EmailResults object describing the results of the e-mail delivery operation
     * @throws com.bravelin.util.MDSMailDelivery.MailDeliveryException if a catastrophic error occurs
     * @throws MessagingException if a catastrophic error occurs
     */
    public EmailResults mailReports(Tech aTech) throws MDSMailDelivery.MailDeliveryException, MessagingException {
        // Build list of recipients and attachments, then generate and send e-mail
        NSMutableArray emailRecipients = ((NSArray)techs().valueForKey("email")).mutableClone();
        // Recipients are collected in this order: tech addresses, then client addresses, then
        // addresses parsed from otherRecipients. Nothing here removes duplicates.
        emailRecipients.addObjectsFromArray((NSArray)clients().valueForKey("email"));
        emailRecipients.addObjectsFromArray(MDSUtils.parseEmailAddressesFromDelimitedString(otherRecipients()));
        NSMutableArray attachments = new NSMutableArray();
        // Builds a bracket-tag list of report names. Two reports "Sales" and "Open" give
        // "[list]\n[*]Sales\n[*]Open\n[/list]".
        String reportListString = "[list]";
        Enumeration enumerator = reports().objectEnumerator();
        while (enumerator.hasMoreElements()) {
            Report aReport = (Report)enumerator.nextElement();
            // The name is appended before generation is attempted, so a report still appears in
            // the list when its engine is missing or its PDF fails.
            reportListString += ("\n[*]" + aReport.name());
            try {
                // Generate the PDF version of the report as e-mail attachment
                ReportEngine engine = ReportRegistry.getDefaultInstance().pluginEngineForPluginId(aReport.pluginId());
                // A missing engine is only logged and the report is skipped. Unlike the exception
                // path below, no history entry is recorded for it.
                if (engine == null) {
                    _logger.error("Could not instantiate report engine for report '" + aReport.name() + "'. Skipping...");
                    continue;
                }
                // Initialises the engine with the report and the tech whose identity is used as
                // the current user while the report is generated.
                engine.init(aReport, aTech);
                // Builds a synthetic GET request and context so the component can render outside a
                // real HTTP request, for example when run by a scheduler.
                WOContext context = new WOContext(new WORequest("GET", "/", "HTTP/1.0", null, null, null));
                WOComponent pdfComponent = new PdfReportContainer(context);
                NSMutableDictionary bindings = new NSMutableDictionary();
                // PdfReportContainer receives the engine's component under "bodyComponent" and the
                // report under "report"; MDSUtils.setComponentAssociations attaches these bindings
                // before rendering.
                bindings.setObjectForKey(engine.foComponent(context), "bodyComponent");
                bindings.setObjectForKey(aReport, "report");
                MDSUtils.setComponentAssociations(pdfComponent, bindings);
                // The rendered response body becomes the attachment bytes, and the file is named
                // after the report with ".pdf" appended.
                NSData data = pdfComponent.generateResponse().content();
                attachments.addObject(new EmailAttachment(data, aReport.name() + ".pdf", true));
            } catch (Exception e) {
                _logger.error("Error while attempting to generate report attachment: " + e, e);
                e.printStackTrace();
                // The history entry is inserted but not saved here. It is saved only if the caller
                // saves the editing context, as mailReportsAndAddHistory does.
                addHistory(new NSTimestamp(), aTech, "An error occurred while attempting to generate report attachment '" + aReport.name() + ".pdf", MDSUtils.beautifiedMessageForThrowable(e), HistoryEntryProvider.EMAIL_WITH_ERROR);
            }
        }
        reportListString += "\n[/list]";
        Preference aPreference = preference();
        String message = message();
        // quoteReplacement is required because report names may contain "$" or "\", which
        // replaceAll would otherwise read as group references or escapes.
        message = message.replaceAll(REPORT_LIST_TAG, Matcher.quoteReplacement(reportListString));
        // The generation time is the current time formatted in the subscriber's default business
        // zone.
        message = message.replaceAll(GENERATION_DATE_TAG, aPreference.defaultBusinessZone().dateTimeFormatter(true).format(new NSTimestamp()));
        // The sender address, account name and charset come from the subscriber's Preference, and
        // the schedule's name and the tag-substituted message are passed alongside the recipients
        // and attachments.
        EmailResults results = EmailMessageController.composeGenericEmail(
                                                                         aPreference.email(),
                                                                         aPreference.emailAccountName(),
                                                                         emailRecipients,
                                                                         null,
                                                                         null,
                                                                         name(),
                                                                         message,
                                                                         attachments,
                                                                         aPreference.charset(),
                                                                         aPreference);
        // Attachment generation failures are recorded only through addHistory; what these results
        // contain depends on EmailMessageController.
        return results;
    }

    /**
     * Returns the stored message of this ReportSchedule, or a default message
     * containing the report list and generation date tags if none is stored.
     * @return a String corresponding to the message of this ReportSchedule
     */
    public String message() {
        // When no message is stored, a default containing both tags is built on every read and
        // never stored, so mailReports can always substitute the list and the date.
        String value = (String) storedValueForKey("message");
        if (value == null) {
            value = "The following report(s) are attached:\n" + REPORT_LIST_TAG + "\n" + "[i]Generated " + GENERATION_DATE_TAG + "[/i]";
        }
        return value;  
    }

    /**
     * Public setter method for the message property of this ReportSchedule.
     * The message property is the String of text inserted into the e-mail
     * message of any Report(s) owned by this ReportSchedule when they are
     * generated and e-mailed. Note that when the reports are mailed,
     * any occurrences of the tags {@link ReportSchedule#REPORT_LIST_TAG REPORT_LIST_TAG}
     * and {@link ReportSchedule#GENERATION_DATE_TAG GENERATION_DATE_TAG} will be replaced
     * automatically with text inserted at run-time indicating the actual list
     * of reports attached and generation date, respectively, for the e-mail message.
     * @param message the String to set as the message for this ReportSchedule
     */
    public void setMessage(String message) {
        takeStoredValueForKey(message, "message");
    }

    /**
     * Adds a new ReportScheduleHistory entry with the given date, entryText,
     * detailText, and type and associates it with this ReportSchedule and
     * the given Tech.
     * @param date the NSTimestamp to use as the date of the newly-created ReportScheduleHistory entry
     * @param aTech the Tech assumed to be the current user, to be associated with the new History entry
     * @param entryText the String to set as the entryText property
     * @param detailText the String to set as the detailText property
     * @param type the type of the new ReportScheduleHistory entry
     */
    public void addHistory(NSTimestamp date, Tech aTech, String entryText, String detailText, Number type) {
        // The entry is created in this schedule's own editing context and is not saved here; the
        // caller is responsible for saveChanges.
        ReportScheduleHistory aHistory = (ReportScheduleHistory)EOUtilities.createAndInsertInstance(editingContext(), "ReportScheduleHistory");
        aHistory.setReportSchedule(this);
        aHistory.setDate(date);
        aHistory.setEntryText(entryText);
        aHistory.setDetailText(detailText);
        aHistory.setType(type);
        // Moves the tech into this editing context, because EOF relationships cannot span objects
        // from different editing contexts.
        aHistory.setTech(MDSUtils.localInstanceOfObject(editingContext(), aTech));
        // Adds the entry to this schedule's reportScheduleHistories array, and its inverse,
        // through the both-sides call.
        addObjectToBothSidesOfRelationshipWithKey(aHistory, "reportScheduleHistories");
    }

    /**
     * Every record inserted into an EOEditingContext becomes <i>new</i>, i.e. returns
     * true upon a call to this method, but this status only pertains until that EditingContext
     * saves its changes and sends its objects the validateForSave method as part of
     * the save sequence. This method returns true only if the invoking ReportSchedule
     * is in this state.
     * @return a boolean indicating whether or not this ReportSchedule object is new
     */
    public boolean isNew() {
        return _isNew;
    }

    /**
     * Public setter method for this ReportSchedule object's isNew property
     * (which is a transient property that is flagged as false as part of
     * the save sequence for this object's EditingContext)
     * @param value the boolean value to set for this ReportSchedule's isNew property
     */
    public void setIsNew(boolean value) {
        _isNew = value;
    }

    /**
     * Getter method for the Preference object corresponding to the
     * Subscriber of the invoking ReportSchedule object.
     * @return the Preference object owned by the subscriber of this ReportSchedule
     */
    public Preference preference() {
        // Requires a subscriber to be set; mailReports reads its sender settings, zone and charset
        // through this method.
        return subscriber().preference();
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

    public NSTimestamp lastTriggerDate() {
        return (NSTimestamp)storedValueForKey("lastTriggerDate");
    }

    public void setLastTriggerDate(NSTimestamp value) {
        takeStoredValueForKey(value, "lastTriggerDate");
    }

    public NSTimestamp nextTriggerDate() {
        return (NSTimestamp)storedValueForKey("nextTriggerDate");
    }

    public void setNextTriggerDate(NSTimestamp value) {
        takeStoredValueForKey(value, "nextTriggerDate");
    }

    public String name() {
        String value = (String) storedValueForKey("name");
        if (value == null) value = "";
        return value;
    }

    public void setName(String value) {
        takeStoredValueForKey(value, "name");
    }

    public boolean enabledBoolean() {
        // Integer.equals compares type as well as value, so only an Integer equal to 1 counts as
        // enabled. A missing value reads as enabled because enabled() returns 1 in that case.
        return new Integer(1).equals(enabled());
    }

    public void setEnabledBoolean(boolean value) {
        // Stores the flag as the integers 1 and 0, the form that enabledBoolean tests for.
        setEnabled(new Integer(value ? 1 : 0));
    }

    public Number enabled() {
        Number value = (Number) storedValueForKey("enabled");
        // Defaults to 1, so a schedule with no stored value is treated as enabled.
        if (value == null) value = new Integer(1);
        return value;
    }

    public void setEnabled(Number value) {
        takeStoredValueForKey(value, "enabled");
    }

    /**
     * Getter method for the daysOfMonth property of this ReportSchedule, which is
     * a String describing the days applicable for a report schedule with INTERVAL_TYPE_MONTHLY.
     * Examples: a monthly report scheduled to trigger on the first, second, and
     * third of each month would return "1|2|3" as the daysOfMonth property.
     * If the string is null or empty, the daysOfMonth property defaults to 1.
     * @return a String with | delimiting each applicable day of the month
     */
    public String daysOfMonth() {
        String value = (String) storedValueForKey("daysOfMonth");
        if (MDSUtils.isEmptyOrNullString(value)) value = "1";
        return value;
    }

    /**
     * Public setter method for the daysOfMonth property of this ReportSchedule, which should
     * always be a String with numbers separated by a | that represent the days of a month
     * when a report should be generated.
     * @param value the String to set as this ReportSchedule's daysOfMonth value
     */
    public void setDaysOfMonth(String value) {
        takeStoredValueForKey(value, "daysOfMonth");
    }

    /**
     * Getter method for the daysOfWeek property of this ReportSchedule, which is
     * a String describing the days applicable for a report schedule with INTERVAL_TYPE_WEEKLY.
     * Examples: a weekly report scheduled to trigger on Mondays, Wednesdays, and
     * Fridays would return "2|4|6" as the daysOfWeek property. If the string is null or empty,
     * the daysOfWeek property defaults to Sunday (1).
     * @return a String with | delimiting each applicable weekday (where 1 = Sunday, ..., 7 = Saturday)
     */
    public String daysOfWeek() {
        String value = (String) storedValueForKey("daysOfWeek");
        if (MDSUtils.isEmptyOrNullString(value)) value = "1";
        return value;
    }

    /**
     * Public setter method for the daysOfWeek property of this ReportSchedule, which should
     * always be a String with numbers separated by a | that represent the days of a week
     * where a report should be generated when its intervalType == INTERVAL_TYPE_WEEKLY.
     * @param value the String to set as this ReportSchedule's daysOfWeek value
     */
    public void setDaysOfWeek(String value) {
        takeStoredValueForKey(value, "daysOfWeek");
    }

    /**
     * The frequency property indicates how frequently to trigger a report update.
     * It applies only to a frequency relative to the selected intervalType property.
     * For example, if intervalType == INTERVAL_TYPE_DAILY, and frequency == 2, then
     * the Report will be scheduled to run every other day. If frequency were 3, then the Report
     * would be triggered every three days. Likewise, assuming intervalType = INTERVAL_TYPE_WEEKLY,
     * a frequency of 2 would mean that the report should trigger only every other week.
     * Missing values and values below 1 are returned as 1.
     * @return a Number corresponding to the wait time between adjacent trigger dates
     */
    public Number frequency() {
        Number value = (Number)storedValueForKey("frequency");
        // Clamping happens only on read and the stored value is left unchanged: a stored 0 or -3
        // reads as 1, and a stored 4 reads as 4.
        if (value == null) value = new Integer(1);
        else if (value.intValue() < 1) value = new Integer(1);
        return value;
    }

    /**
     * Setter accessor method for this ReportSchedule's frequency property
     * @param value the frequency value to set
     */
    public void setFrequency(Number value) {
        takeStoredValueForKey(value, "frequency");
    }

    /**
     * Getter method for this ReportSchedule's intervalType property. A ReportSchedule's
     * property indicates the time interval (INTERVAL_TYPE_DAILY, INTERVAL_TYPE_WEEKLY,
     * or INTERVAL_TYPE_MONTHLY) that will be used in addition to its frequency property
     * when determining the next trigger date to use for the ReportSchedule.
     * Defaults to INTERVAL_TYPE_WEEKLY if no value is stored.
     * @return a constant integer describing the ReportSchedule's interval type
     */
    public Number intervalType() {
        Number value = (Number) storedValueForKey("intervalType");
        // INTERVAL_TYPE_WEEKLY is not declared in this class; it is inherited.
        if (value == null) value = INTERVAL_TYPE_WEEKLY;
        return value;
    }

    /**
     * Setter method for the intervalType property of this ReportSchedule
     * @param value the Number representing the interval type. This method does not
     * verify that the value is one of the static constant interval types
     */
    public void setIntervalType(Number value) {
        takeStoredValueForKey(value, "intervalType");
    }

    /**
     * Property to indicate whether a monthly schedule is interpreted as being
     * a day-of-week selection or a day-of-month selection. Defaults to 1
     * if no value is stored.
     * @return a Number corresponding to whether or not a monthly schedule is a day-of-week or a day-of-month selection
     */
    public Number isMonthlyDayOfWeekSelection() {
        Number value = (Number)storedValueForKey("isMonthlyDayOfWeekSelection");
        // A missing value reads as 1, the same as a stored 1.
        if (value == null) value = new Integer(1);
        return value;
    }

    /**
     * Setter method to specify whether or not a monthly schedule is interpreted as being a
     * day-of-week selection.
     * @param value the Number (1 or 0) representing whether the trigger configuration for this ReportSchedule
     * is interpreted as a day-of-week or day-of-month selection, when the selected interval is MONTHLY.
     */
    public void setIsMonthlyDayOfWeekSelection(Number value) {
        takeStoredValueForKey(value, "isMonthlyDayOfWeekSelection");
    }

    /**
     * Number to be interpreted as a minute of the day used for triggering this report.
     * <p>
     * Example: a time of 14:15 in 24-hour format is stored as 855.
     * @return a Number corresponding to the minute of the day used to trigger this ReportSchedule
     */
    public Number minuteOfDay() {
        // The value is hours times 60 plus minutes, so 14:15 gives 14*60+15 = 855. There is no
        // default and no range check here, so the result may be null.
        return (Number)storedValueForKey("minuteOfDay");
    }

    /**
     * Setter method for this ReportSchedule's minuteOfDay property.
     * @param value the minute-of-the-day to use as the time-of-day trigger for this schedule.
     */
    public void setMinuteOfDay(Number value) {
        takeStoredValueForKey(value, "minuteOfDay");
    }

    /**
     * Retrieval method for a monthly ReportSchedule's monthlyDayOfWeek property,
     * which is used together with the monthlyWeek property to determine the
     * trigger date of a monthly schedule.
     * @return the monthlyDayOfWeek value
     */
    public Number monthlyDayOfWeek() {
        return (Number) storedValueForKey("monthlyDayOfWeek");
    }

    /**
     * Setter method for the monthlyDayOfWeek property of this ReportSchedule.
     * See monthlyDayOfWeek() for details about how to interpret this value.
     * @param value the Number to set as the monthlyDayOfWeek property value
     */
    public void setMonthlyDayOfWeek(Number value) {
        takeStoredValueForKey(value, "monthlyDayOfWeek");
    }

    /**
     * Retrieval method for a monthly ReportSchedule's monthlyWeek property.
     * See monthlyDayOfWeek() for details about how to interpret this value.
     * @return the monthlyWeek property
     */
    public Number monthlyWeek() {
        return (Number) storedValueForKey("monthlyWeek");
    }

    /**
     * Setter method for the monthlyWeek property of this ReportSchedule.
     * See monthlyDayOfWeek() for details about how to interpret this value.
     * @param value the Number to set as the monthlyWeek property value
     */
    public void setMonthlyWeek(Number value) {
        takeStoredValueForKey(value, "monthlyWeek");
    }

    public String otherRecipients() {
        // This delimited string is parsed by MDSUtils.parseEmailAddressesFromDelimitedString in
        // mailReports and appended after the tech and client addresses.
        return (String)storedValueForKey("otherRecipients");
    }

    public void setOtherRecipients(String value) {
        takeStoredValueForKey(value, "otherRecipients");
    }

    public NSArray clients() {
        return (NSArray)storedValueForKey("clients");
    }

    public void setClients(NSMutableArray value) {
        takeStoredValueForKey(value, "clients");
    }

    public void addToClients(Client object) {
        includeObjectIntoPropertyWithKey(object, "clients");
    }

    public void removeFromClients(Client object) {
        excludeObjectFromPropertyWithKey(object, "clients");
    }

    public NSArray sortedClients() {
        NSArray sortOrderings = new NSArray(new EOSortOrdering[] {
                                                                                   new EOSortOrdering("lastName", EOSortOrdering.CompareCaseInsensitiveAscending),
                                                                                   new EOSortOrdering("firstName", EOSortOrdering.CompareCaseInsensitiveAscending)
        });
        // Sorts by last name and breaks ties by first name, both case-insensitive. The result is a
        // new array, and the order of clients() is not changed.
        return EOSortOrdering.sortedArrayUsingKeyOrderArray(clients(), sortOrderings);
    }

    public NSArray techs() {
        return (NSArray)storedValueForKey("techs");
    }

    public void setTechs(NSMutableArray value) {
        takeStoredValueForKey(value, "techs");
    }

    public void addToTechs(Tech object) {
        includeObjectIntoPropertyWithKey(object, "techs");
    }

    public void removeFromTechs(Tech object) {
        excludeObjectFromPropertyWithKey(object, "techs");
    }

    public NSArray sortedTechs() {
        NSArray sortOrderings = new NSArray(new EOSortOrdering[] {
                                                                                   new EOSortOrdering("lastName", EOSortOrdering.CompareCaseInsensitiveAscending),
                                                                                   new EOSortOrdering("firstName", EOSortOrdering.CompareCaseInsensitiveAscending)
        });
        // Same ordering as sortedClients: last name, then first name, case-insensitive, returned
        // as a new array.
        return EOSortOrdering.sortedArrayUsingKeyOrderArray(techs(), sortOrderings);
    }

    /**
     * Method to provide an NSArray of Reports tied to this ReportSchedule.
     * @return an NSArray of one or more Reports that are to be run when this schedule is triggered.
     */
    public NSArray reports() {
        // mailReports walks this array both to build the report list and to generate attachments,
        // and its count decides the singular or plural wording in history entries.
        return (NSArray)storedValueForKey("reports");
    }

    /**
     * Method to set the Reports of this ReportSchedule
     * @param value the NSMutableArray of Reports to set as the contents
     */
    public void setReports(NSMutableArray value) {
        takeStoredValueForKey(value, "reports");
    }

    /**
     * Method to add a new Report object as part of the relationship
     * named reports for this ReportSchedule.
     * @param object the Report object to add
     */
    public void addToReports(Report object) {
        includeObjectIntoPropertyWithKey(object, "reports");
    }

    /**
     * Method to remove a Report object as part of the relationship
     * named reports between this ReportSchedule and the indicated Report.
     * @param object the Report object to remove
     */
    public void removeFromReports(Report object) {
        excludeObjectFromPropertyWithKey(object, "reports");
    }

    /**
     * Getter method for an NSArray of Reports sorted by name (case-insensitive, ascending)
     * which would be triggered by this ReportSchedule object.
     * @return an NSArray sorted by visible report name (ascending)
     */
    public NSArray sortedReports() {
        // Returns a new array sorted case-insensitively by name; reports() itself is left in its
        // stored order.
        return EOSortOrdering.sortedArrayUsingKeyOrderArray(
                                                                                       reports(),
                                                                                       new NSArray(new EOSortOrdering("name", EOSortOrdering.CompareCaseInsensitiveAscending))
        );
    }

    /**
     * Returns the ReportScheduleHistory objects owned by this ReportSchedule
     * through the reportScheduleHistories relationship.
     * @return an NSArray of ReportScheduleHistory entities owned by this ReportSchedule object
     */
    public NSArray reportScheduleHistories() {
        return (NSArray)storedValueForKey("reportScheduleHistories");
    }

    /**
     * Method to specify the NSArray of EOF-mapped objects corresponding to
     * the ReportScheduleHistory entity that are to be managed as associated with
     * this ReportSchedule.
     * @param value the NSMutableArray of ReportScheduleHistory objects to set for this ReportSchedule
     */
    public void setReportScheduleHistories(NSMutableArray value) {
        takeStoredValueForKey(value, "reportScheduleHistories");
    }

    /**
     * Method to add a new ReportScheduleHistory object as part of the relationship
     * named reportScheduleHistories for this ReportSchedule.
     * @param object the ReportScheduleHistory object to add
     */
    public void addToReportScheduleHistories(ReportScheduleHistory object) {
        includeObjectIntoPropertyWithKey(object, "reportScheduleHistories");
    }

    /**
     * Method to remove a ReportScheduleHistory object as part of the relationship
     * named reportScheduleHistories between this ReportSchedule and the indicated ReportScheduleHistory.
     * @param object the ReportScheduleHistory object to remove
     */
    public void removeFromReportScheduleHistories(ReportScheduleHistory object) {
        excludeObjectFromPropertyWithKey(object, "reportScheduleHistories");
    }

    /**
     * Convenience method to return an NSArray that collates this object's
     * associated ReportScheduleHistory objects in order of date, descending (i.e. most recent date first).
     * @return a sorted NSArray of this ReportSchedule's associated ReportScheduleHistory objects
     */
    public NSArray sortedReportScheduleHistories() {
        // Sorted newest first, so index 0 holds the most recent entry, for example the one
        // mailReportsAndAddHistory just added once it is saved.
        return EOSortOrdering.sortedArrayUsingKeyOrderArray(
                                                                                       reportScheduleHistories(),
                                                                                       new NSArray(new EOSortOrdering("date", EOSortOrdering.CompareDescending))
        );
    }

}
