/*
 * Holds one saved report definition: its report type id, its serialized arguments, its group and
 * subscriber links, and a date range that is either fixed dates or relative time periods.
 * descriptor() resolves the type id through ReportRegistry and caches the result. The descriptor's
 * class loader is used both when argsDict() rebuilds the "args" data and when validateForSave()
 * writes it back. startDate() and endDate() compute the effective range, and the string methods
 * format it in a time zone. Callers must set currentUser first if a Tech's overridden range or the
 * user's time zone should apply.
 */
package com.bravelin.whd;

import com.bravelin.util.DictionaryDataAttributeUtils;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSTimePeriod;
import com.bravelin.util.WorkCalendar;
import com.bravelin.whd.report.ReportDescriptor;
import com.bravelin.whd.report.ReportRegistry;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSData;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSTimestamp;

import org.apache.log4j.Logger;

public class Report extends MDSGenericRecord implements PluginSelector {

	private static Logger _logger = LoggerUtils.getLogger(Report.class);

	/**
	 * Each model object know if it is new, that is, if it has had awakeFromInsertion called on it but not validateForSave. 
	 */ 
	private boolean _isNew = false;

	/**
	 * Starts a fresh insertion with no user and no cached arguments, and sets the isNew flag that
	 * validateForSave() later clears.
	 */
	public void awakeFromInsertion(EOEditingContext ec){
		super.awakeFromInsertion(ec);
		_isNew = true;
		_currentUser = null;
		_argsDict = null;
	}

	/**
	 * Dropping the cached dictionary makes the next argsDict() rebuild it from the refreshed
	 * "args" value instead of returning stale contents.
	 */
	public void updateFromSnapshot(NSDictionary aSnapshot) {
		super.updateFromSnapshot(aSnapshot);
		_argsDict = null;
	}

	/**
	 * The argsDict contents are serialized into "args" only when a descriptor resolves, because
	 * its class loader is needed; with no descriptor the args data is not rewritten here.
	 */
	public void validateForSave() {
		super.validateForSave();
		_isNew = false;
		if (descriptor() != null) {
			DictionaryDataAttributeUtils.updateDictionaryData(this, "args", "argsDict", _dataSnapshots, descriptor().classLoader);
		}
	}

	public NSArray unstoredAttributeKeys() {
		return new NSArray("isNew");
	}
	
	/**
	 * A report with no group is visible to everyone, and admins see every grouped report;
	 * otherwise the group decides. aUser is dereferenced only when a group is set.
	 */
	public boolean isVisibleToUser(HelpdeskUser aUser) {
		boolean isVisible = false;
		if (reportGroup() == null) {
			isVisible = true;
		} else {
			isVisible = ( aUser.isAdmin()? true: reportGroup().isVisibleToUser(aUser));
		}
		return isVisible;
	}

	/**
	 * Remembers the type id and descriptor from the last lookup so that descriptor() queries the
	 * registry again only when the id changes.
	 */
	private Number _prevReportTypeId;
	private ReportDescriptor _prevReportDescriptor;

	/**
	 * The registry is consulted when nothing is cached or the id differs, for example after the id
	 * changes from 3 to 5. A null lookup result leaves the cache empty, so later calls retry. Any
	 * exception is logged and yields null without updating the cached id.
	 */
	public ReportDescriptor descriptor() {
		try {
			if (_prevReportDescriptor == null
					|| _prevReportTypeId == null
					|| ! _prevReportTypeId.equals(reportTypeId()))
			{
				if (reportTypeId() == null) {
					_prevReportDescriptor = null;
				} else {
					_prevReportDescriptor = ReportRegistry.getDefaultInstance().getDescriptor(reportTypeId());
				}
				_prevReportTypeId = reportTypeId();
			}
		} catch (Exception exception) {
			_logger.error("Unable to obtain descriptor for report id " + reportTypeId() + ": " + exception, exception);
			_prevReportDescriptor = null;
		}
		return _prevReportDescriptor;
	}

	public boolean isNew() {
		return _isNew;
	}

	public void setIsNew(boolean value) {
		_isNew = value;
	}

	/**
	 * This field is transient and not stored. It selects Tech range overrides and the display time
	 * zone, and it is reset to null on insertion.
	 */
	private transient HelpdeskUser _currentUser = null;

	public HelpdeskUser currentUser() {
		return _currentUser;
	}

	public void setCurrentUser(HelpdeskUser value) {
		_currentUser = value;
	}

	public ReportGroup reportGroup() {
		return (ReportGroup) storedValueForKey("reportGroup");
	}

	public void setReportGroup(ReportGroup value) {
		takeStoredValueForKey(value, "reportGroup");
	}

	/**
	 * Exposes reportTypeId as the plugin id. The matching setter writes the same stored attribute.
	 */
	public Number pluginId() {
		return reportTypeId();
	}

	public void setPluginId(Number value) {
		setReportTypeId(value);
	}

	public Number reportTypeId() {
		return (Number) storedValueForKey("reportTypeId");
	}

	public void setReportTypeId(Number value) {
		takeStoredValueForKey(value, "reportTypeId");
	}

	/**
	 * _argsDict caches the deserialized form of "args", with null meaning it has not been built
	 * yet. _dataSnapshots is shared between argsDict() and validateForSave().
	 */
	private transient NSMutableDictionary _argsDict = null;
	private transient NSMutableDictionary _dataSnapshots = new NSMutableDictionary();

	public void setArgsDict(NSMutableDictionary aData) {
		_argsDict = aData;
	}

	/**
	 * The dictionary is recomputed through the utility on every call. If the data cannot be
	 * deserialized, the error is logged and an empty dictionary replaces the cache, so callers
	 * still receive a usable dictionary.
	 */
	public NSMutableDictionary argsDict() {
		ReportDescriptor descriptor = descriptor();
		if (descriptor == null) {
			_logger.error("No descriptor for report type id " + reportTypeId() + "; returning argsDict without deserializing.");
			if (_argsDict == null) _argsDict = new NSMutableDictionary();
			return _argsDict;
		}
		try {
			_argsDict = DictionaryDataAttributeUtils.updatedDataDictionary(this, "args", _argsDict, _dataSnapshots, descriptor.classLoader);
		} catch (IllegalArgumentException exception) {
			_logger.error("ERROR while attempting to deserialize report argsDict. Returning empty dictionary instead. " + exception, exception);
			_argsDict = new NSMutableDictionary();
		}
		return _argsDict;
	}

	public NSData args() {
		return (NSData) storedValueForKey("args");
	}

	public void setArgs(NSData value) {
		takeStoredValueForKey(value, "args");
	}

	public Number deleted() {
		return (Number) storedValueForKey("deleted");
	}

	public void setDeleted(Number value) {
		takeStoredValueForKey(value, "deleted");
	}

	public String name() {
		return (String) storedValueForKey("name");
	}

	public void setName(String value) {
		takeStoredValueForKey(value, "name");
	}

	public Number subscriberId() {
		return (Number) storedValueForKey("subscriberId");
	}

	public void setSubscriberId(Number value) {
		takeStoredValueForKey(value, "subscriberId");
	}

	public Subscriber subscriber() {
		return (Subscriber) storedValueForKey("subscriber");
	}

	public void setSubscriber(Subscriber value) {
		takeStoredValueForKey(value, "subscriber");
	}

	/**
	 * Only an Integer equal to 1 counts as true; 0, null, or a non-Integer Number such as a Long 1
	 * all give false.
	 */
	public boolean isDateRangeRelativeBoolean() {
		return new Integer(1).equals(isDateRangeRelative());
	}
	
	public void setIsDateRangeRelativeBoolean(boolean value) {
		setIsDateRangeRelative(new Integer(value ? 1 : 0));
	}
	/**
	 * A missing stored value defaults to 1, so a report with no flag is treated as relative.
	 */
	public Number isDateRangeRelative() {
		Number value = (Number) storedValueForKey("isDateRangeRelative");
		if (value == null) value = new Integer(1);
		return value;
	}

	public void setIsDateRangeRelative(Number value) {
		takeStoredValueForKey(value, "isDateRangeRelative");
	}

	public boolean isDateRoundingEnabledBoolean() {
		return new Integer(1).equals(isDateRoundingEnabled());
	}
	
	public void setIsDateRoundingEnabledBoolean(boolean value) {
		setIsDateRoundingEnabled(new Integer(value ? 1 : 0));
	}
	/**
	 * There is no default here: a null value makes isDateRoundingEnabledBoolean() false.
	 */
	public Number isDateRoundingEnabled() {
		return (Number) storedValueForKey("isDateRoundingEnabled");
	}

	public void setIsDateRoundingEnabled(Number value) {
		takeStoredValueForKey(value, "isDateRoundingEnabled");
	}

	public NSTimestamp fromDate() {
		NSTimestamp value = (NSTimestamp) storedValueForKey("fromDate");
		_logger.debug("Report.fromDate(): " + value);
		return value;
	}

	public void setFromDate(NSTimestamp value) {
		_logger.debug("Report.setFromDate( " + value + " )...");
		takeStoredValueForKey(value, "fromDate");
	}

	/**
	 * The stored Numbers are cast to Integer. The unit falls back to MONTHS when it is unset,
	 * while a null amount is passed through unchanged.
	 */
	public MDSTimePeriod fromTimePeriod() {
		return new MDSTimePeriod((Integer) fromTimePeriodAmount(), (Integer) fromTimePeriodUnit());
	}

	public void setFromTimePeriod(MDSTimePeriod value) {
		setFromTimePeriodAmount(value.amount());
		setFromTimePeriodUnit(value.unit());
	}


	public Number fromTimePeriodUnit() {
		Number value = (Number) storedValueForKey("fromTimePeriodUnit");
		if (value == null) value = MDSTimePeriod.MONTHS;
		return value;
	}

	public void setFromTimePeriodUnit(Number value) {
		takeStoredValueForKey(value, "fromTimePeriodUnit");
	}

	public Number fromTimePeriodAmount() {
		return (Number) storedValueForKey("fromTimePeriodAmount");
	}

	public void setFromTimePeriodAmount(Number value) {
		takeStoredValueForKey(value, "fromTimePeriodAmount");
	}

	public NSTimestamp toDate() {
		NSTimestamp value = (NSTimestamp) storedValueForKey("toDate");
		_logger.debug("Report.toDate(): " + value);
		return value;
	}

	public void setToDate(NSTimestamp value) {
		_logger.debug("Report.setToDate( " + value + " )...");
		takeStoredValueForKey(value, "toDate");
	}

	public MDSTimePeriod toTimePeriod() {
		return new MDSTimePeriod((Integer) toTimePeriodAmount(), (Integer) toTimePeriodUnit());
	}

	public void setToTimePeriod(MDSTimePeriod value) {
		setToTimePeriodAmount(value.amount());
		setToTimePeriodUnit(value.unit());
	}

	public Number toTimePeriodUnit() {
		Number value = (Number) storedValueForKey("toTimePeriodUnit");
		if (value == null) value = MDSTimePeriod.MONTHS;
		return value;
	}

	public void setToTimePeriodUnit(Number value) {
		takeStoredValueForKey(value, "toTimePeriodUnit");
	}

	public Number toTimePeriodAmount() {
		return (Number) storedValueForKey("toTimePeriodAmount");
	}

	public void setToTimePeriodAmount(Number value) {
		takeStoredValueForKey(value, "toTimePeriodAmount");
	}

	/**
	 * In fixed mode the stored date is returned as is. In relative mode the period is measured
	 * back from now, optionally rounded to the beginning of the period, and a DistantPast result
	 * becomes null, meaning no bound. Any non-null date earlier than dbSafeDistantPast is clamped
	 * up to it.
	 */
	private NSTimestamp _effectiveDateFromDateAndTimePeriod(NSTimestamp date, MDSTimePeriod timePeriod) {

		NSTimestamp effectiveDate;
		if (! isDateRangeRelativeBoolean()) {
			effectiveDate = date;
		}
		else {
			// The calendar is built for the current moment in the subscriber's default business
			// zone, not in the current user's zone.
			WorkCalendar cal = subscriber().preference().defaultBusinessZone().newWorkCalendarForTimestamp(new NSTimestamp());
			if (isDateRoundingEnabledBoolean()) {
				effectiveDate = timePeriod.timeRoundedToBeginningOfTimePeriodBeforeCalendarDate(cal);
			} else {
				effectiveDate = timePeriod.timeBeforeCalendarDate(cal);
			}

			if (NSTimestamp.DistantPast.equals(effectiveDate)) effectiveDate = null;
		}
		
		if (effectiveDate != null
			&& MDSDatabaseUtils.dbSafeDistantPast().after(effectiveDate)) {
			effectiveDate = MDSDatabaseUtils.dbSafeDistantPast();
		}
		
		return effectiveDate;
	}

	/**
	 * A non-client current user is cast to Tech, and if that Tech's override flag is set, its
	 * overridden start date replaces the report's own settings. Without a current user, the
	 * report's own dates or periods always decide.
	 */
	public NSTimestamp startDate () {

		NSTimestamp date;
		if (currentUser() != null
				&& ! currentUser().isClientUser()
				&& ((Tech) currentUser()).isReportTimeRangeOverriddenBoolean())
		{
			Tech tech = (Tech) currentUser();
			date = tech.overriddenReportStartDate();
		}
		else
		{
			date = _effectiveDateFromDateAndTimePeriod(fromDate(), fromTimePeriod());
		}
		_logger.debug("Report.startDate() = " + date);
		return date;
	}

	/**
	 * The current user's zone is used when one is set; otherwise the subscriber's default business
	 * zone applies.
	 */
	public TimeZoneProvider timeZoneProvider() {
		TimeZoneProvider zone = ( currentUser() != null ?
							currentUser().timeZoneProvider() :
								subscriber().preference().defaultBusinessZone());
		return zone;
	}

	public static final String PAST_DATE_STRING = "Past";
	public static final String PRESENT_DATE_STRING = "Present";

	/**
	 * "Past" is returned when the start is null or not after dbSafeDistantPast. This covers a
	 * clamped start, which equals that bound and so is not after it.
	 */
	public String startDateString() {

		String str = PAST_DATE_STRING;
		NSTimestamp date = startDate();

		if (date != null
				&& date.after(MDSDatabaseUtils.dbSafeDistantPast()))
		{
			str = timeZoneProvider().dateTimeFormatter().format(date);
		}

		return str;
	}

	/**
	 * A null end date is replaced with the current time, so an open-ended range is shown as now
	 * rather than "Present".
	 */
	public String endDateString() {

		String str = PRESENT_DATE_STRING;
			NSTimestamp date = endDate();

		if (date == null) date = new NSTimestamp();

		if (date != null
				&& date.after(MDSDatabaseUtils.dbSafeDistantPast()))
		{
			str = timeZoneProvider().dateTimeFormatter().format(date);
		}

		return str;
	}

	/**
	 * This follows the same override-or-computed rule as startDate(), using the to-date fields and
	 * the Tech's overridden end date.
	 */
	public NSTimestamp endDate () {
		NSTimestamp date;
		if (currentUser() != null
				&& ! currentUser().isClientUser()
				&& ((Tech) currentUser()).isReportTimeRangeOverriddenBoolean())
		{
			Tech tech = ((Tech) currentUser());
			date = tech.overriddenReportEndDate();
		}
		else
		{
			date = _effectiveDateFromDateAndTimePeriod(toDate(), toTimePeriod());
		}

		_logger.debug("Report.endDate() = " + date);
		return date;
	}
}
