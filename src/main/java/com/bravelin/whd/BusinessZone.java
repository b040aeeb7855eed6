/*
 * Holds a business zone's locale, time zone, working hours, weekend rule and display formats, and
 * turns them into ready-to-use objects. The getters for working hours, the weekend flag and the
 * custom-format flag supply defaults when unset: midnight to midnight, weekends excluded, and 0.
 * The date and time pattern getters fall back to the locale's short pattern. newWorkCalendar feeds
 * the hours, weekend rule and time zone into a WorkCalendar. The timestamp formatter methods build
 * MDSTimestampFormatter instances from the patterns and, when a time zone name is stored, apply
 * timeZoneObject to both formatting and parsing.
 */
package com.bravelin.whd;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSCalendarUtils;
import com.bravelin.util.MDSCurrencyFormatter;
import com.bravelin.util.MDSTimestampFormatter;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.WorkCalendar;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSTimeZone;
import com.webobjects.foundation.NSTimestamp;
import com.webobjects.foundation.NSTimestampFormatter;

import java.text.Format;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.apache.log4j.Logger;

public class BusinessZone 
	extends MDSGenericRecord 
	implements Cloneable, TimeZoneProvider {

	private static Logger _logger = LoggerUtils.getLogger(BusinessZone.class);

	/**
	 * Set on insertion and cleared by validateForSave, so it is true only for a zone not yet
	 * saved.
	 */
	private boolean _isNew = false;
	
	public void awakeFromInsertion(EOEditingContext ed) {
		super.awakeFromInsertion(ed);
		setIsDefaultBoolean(false);
		_isNew = true;
	}

	public void validateForSave() {
		super.validateForSave();
		_isNew = false;
	}

	public boolean isNew() {
		return _isNew;
	}

	public void setIsNew(boolean newIsNew) {
		_isNew = newIsNew;
	}

	public WorkCalendar newWorkCalendarForTimestamp(NSTimestamp time) {
		// A null time skips setTime, leaving the calendar at its own starting time.
		WorkCalendar cal = newWorkCalendar();
		if (time != null) {
			cal.setTime(time);
		}
		return cal;
	}

	/**
	 * Hours are minutes after midnight. With start 1320 (22:00) and end 360 (6:00), the end is
	 * raised to 1800, giving 480. Equal start and end count as a full 1440-minute day, which is
	 * also the result of the unset defaults 0 and 1440.
	 */
	public int minutesInWorkDay() {
		int result;
		int workStart = bizStartTime().intValue();
		int workEnd = bizEndTime().intValue();

		// work day spans midnight
		if (workEnd <= workStart) {
			workEnd += 24 * 60;
		}

		result = workEnd - workStart;

		return result;
	}
	
	public WorkCalendar newWorkCalendar() {
		WorkCalendar cal = new WorkCalendar();
		// Uses timeZoneObject, so an unset zone name gives the default time zone, passed through
		// calendarSafeTimeZone.
		cal.setTimeZone(MDSCalendarUtils.calendarSafeTimeZone(timeZoneObject()));
		// Only a stored 1 includes weekends; the unset default 0 excludes them.
		cal.setIncludeWeekends(bizWeekendsIncluded().intValue() == 1);
		cal.setWorkTimeStartMinute(bizStartTime().intValue());
		cal.setWorkTimeEndMinute(bizEndTime().intValue());
		return cal;
	}

	public NSTimestampFormatter dateTimeFormatter() {
		return dateTimeFormatter(false);
	}
	
	public NSTimestampFormatter timeFormatter() {
		return timeFormatter(false);
	}

	public NSTimestampFormatter dateFormatter() {
		NSTimestampFormatter formatter = new MDSTimestampFormatter(customDateFormat());
		// The time zone is applied only when a zone name is stored; otherwise no zone is set on
		// the formatter here.
		if (timeZone() != null) {
			formatter.setDefaultFormatTimeZone(timeZoneObject());
			formatter.setDefaultParseTimeZone(timeZoneObject());
		}
		return formatter;
	}

	public NSTimestampFormatter timeFormatter(boolean includeTimeZone) {
		NSTimestampFormatter formatter = new MDSTimestampFormatter(customTimeFormat());

		String pattern = formatter.pattern();
		if (includeTimeZone) {
			// A pattern containing % is treated as the %-escape style and gets " %Z"; any other is
			// treated as Java style and gets " z", so "h:mm a" becomes "h:mm a z". Patterns that
			// already hold a zone token are left alone.
			if (pattern.indexOf("%" ) != -1) {
				if (pattern.indexOf("%Z") == -1) {
					formatter.setPattern(pattern + " %Z");
				}
			} else if (pattern.indexOf("z") == -1) {
				formatter.setPattern(pattern + " z");
			}
		}

		if (timeZone() != null) {
			formatter.setDefaultFormatTimeZone(timeZoneObject());
			formatter.setDefaultParseTimeZone(timeZoneObject());
		}

		return formatter;
	}

	public NSTimestampFormatter dateTimeFormatter(boolean includeTimeZone) {
		// Joins the date pattern and the time pattern with one space; the zone is applied again
		// below because only the patterns are carried into the new formatter.
		NSTimestampFormatter formatter = new MDSTimestampFormatter(dateFormatter().pattern() + " " + timeFormatter(includeTimeZone).pattern());

		if (timeZone() != null) {
			formatter.setDefaultFormatTimeZone(timeZoneObject());
			formatter.setDefaultParseTimeZone(timeZoneObject());
		}

		return formatter;
	}

	public Format currencyFormatter() {
		return new MDSCurrencyFormatter(NumberFormat.getCurrencyInstance(localeObject()));
	}

	public Format integerFormatter() {
		return NumberFormat.getIntegerInstance(localeObject());
	}

	public Format percentFormatter() {
		return NumberFormat.getPercentInstance(localeObject());
	}

	public Locale localeObject() {
		Locale value = null;
		String localeStr = locale();

		if (MDSUtils.isEmptyOrNullString(localeStr)) {
			// An empty or null stored string falls back to the JVM default locale.
			value = Locale.getDefault();

		} else {

			// Splits on underscores: "en" gives a language-only locale, "en_US" adds a country,
			// and three or more parts add a variant, with any parts after the third ignored.
			NSArray localeComponents = NSArray.componentsSeparatedByString(localeStr, "_");
			if (localeComponents.count() == 1) {
				value = new Locale((String) localeComponents.objectAtIndex(0));
			} else if (localeComponents.count() == 2) {
				value = new Locale((String) localeComponents.objectAtIndex(0), (String) localeComponents.objectAtIndex(1));
			} else {
				value = new Locale((String) localeComponents.objectAtIndex(0), (String) localeComponents.objectAtIndex(1), (String) localeComponents.objectAtIndex(2));
			}
		}

		return value;
	}

	public void setLocaleObject(Locale value) {
		if (value == null) {
			setLocale(null);
		} else {
			// Locale.toString uses the same underscore form that localeObject splits, so
			// language_COUNTRY values round-trip.
			setLocale(value.toString());
		}
	}

	public String locale() {
		return (String) storedValueForKey("locale");
	}
	public void setLocale(String value) {
		takeStoredValueForKey(value, "locale");
	}

	public NSTimeZone timeZoneObject() {
		// An unset or empty zone name falls back to NSTimeZone's default zone; otherwise the zone
		// is looked up by the stored name.
		if (MDSUtils.isEmptyOrNullString(timeZone())) {
			return NSTimeZone.defaultTimeZone();
		} else {
			return NSTimeZone.timeZoneWithName(timeZone(), true);
		}
	}

	public Number deleted() {
		return (Number) storedValueForKey("deleted");
	}
	public void setDeleted(Number value) {
		takeStoredValueForKey(value, "deleted");
	}
	
	public Number isDefault() {
		return (Number) storedValueForKey("isDefault");
	}
	public void setIsDefault(Number value) {
		takeStoredValueForKey(value, "isDefault");
	}
	public boolean isDefaultBoolean() {
		// True only when the stored value equals Integer 1; null or 0 give false.
		return new Integer(1).equals(isDefault());
	}
	public void setIsDefaultBoolean(boolean value) {
		setIsDefault(new Integer(value ? 1 : 0));
	}

	public Number useCustomFormat() {
		Number value = (Number) storedValueForKey("useCustomFormat");
		if (value == null) {
			value = new Integer(0);
		}
		return value;
	}
	public void setUseCustomFormat(Number value) {
		takeStoredValueForKey(value, "useCustomFormat");
	}

	public String customDateFormat() {
		String value = (String) storedValueForKey("customDateFormat");
		if (MDSUtils.isEmptyOrNullString(value)) {
			// With no stored pattern, the locale's SHORT date pattern is used, so the same record
			// can yield a different pattern when its locale changes.
			SimpleDateFormat format = (SimpleDateFormat) SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT, localeObject());
			value = format.toPattern();
			_logger.debug("localeObject = " + localeObject() + " new format: " + value);
		}
		return value;
	}
	public void setCustomDateFormat(String value) {
		takeStoredValueForKey(value, "customDateFormat");
	}

	public String customTimeFormat() {
		String value = (String) storedValueForKey("customTimeFormat");
		if (MDSUtils.isEmptyOrNullString(value)) {
			// Same fallback as customDateFormat, using the locale's SHORT time pattern.
			SimpleDateFormat format = (SimpleDateFormat) SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT, localeObject());
			value = format.toPattern();
		}
		return value;
	}
	public void setCustomTimeFormat(String value) {
		takeStoredValueForKey(value, "customTimeFormat");
	}

	public DateFormat __dateformat() {
		return (DateFormat) storedValueForKey("dateformat");
	}
	public void __setDateformat(DateFormat value) {
		takeStoredValueForKey(value, "dateformat");
	}
	public Number __use24HourTime() {
		Number value = (Number) storedValueForKey("use24HourTime");
		return (value != null) ? value : new Integer(0);
	}
	public void __setUse24HourTime(Number value) {
		takeStoredValueForKey(value, "use24HourTime");
	}

	public String timeZone() {
		return (String) storedValueForKey("timeZone");
	}
	public void setTimeZone(String value) {
		takeStoredValueForKey(value, "timeZone");
	}

	public Number bizEndTime() {
		Number value = (Number) storedValueForKey("bizEndTime");
		if (value == null) {
			// An unset end defaults to 1440 minutes, the end of the day, which pairs with the
			// start default of 0.
			value = new Integer(24 * 60);
		}
		return value;
	}
	public void setBizEndTime(Number value) {
		takeStoredValueForKey(value, "bizEndTime");
	}

	public Number bizStartTime() {
		Number value = (Number) storedValueForKey("bizStartTime");
		if (value == null) {
			value = new Integer(0);
		}
		return value;
	}
	public void setBizStartTime(Number value) {
		takeStoredValueForKey(value, "bizStartTime");
	}
	
	public Number bizWeekendsIncluded() {
		Number value = (Number) storedValueForKey("bizWeekendsIncluded");
		if (value == null) {
			value = new Integer(0);
		}
		return value;
	}
	public void setBizWeekendsIncluded(Number value) {
		takeStoredValueForKey(value, "bizWeekendsIncluded");
	}

	public Number id() {
		return (Number) storedValueForKey("id");
	}
	public void setId(Number value) {
		takeStoredValueForKey(value, "id");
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

}
