/*
 * Edits a time range as one day plus start and end minutes-of-day, all read in the time zone of
 * the bound TimeZoneProvider. In takeValuesFromRequest the fields are seeded from the current
 * 'startDate' and 'endDate' bindings, and subcomponents then overwrite them through the setters.
 * updateDateBindings rebuilds both timestamps and pushes them back. Getters read the bindings
 * directly, while setters only fill the fields that updateDateBindings consumes; appendToResponse
 * clears the per-request caches.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.WorkCalendar;
import com.bravelin.whd.TimeZoneProvider;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.foundation.NSTimestamp;

import java.util.Calendar;
import java.util.Date;

import org.apache.log4j.Logger;

public class MDSDateTimeRangeSelection extends WOComponent {
    
    private static Logger _logger = LoggerUtils.getLogger(MDSDateTimeRangeSelection.class);    
    
    public MDSDateTimeRangeSelection(WOContext context) {
        super(context);
    }
    
    /**
     * We don't synchronize our variables
     * with the bindings.
     */
    public boolean synchronizesVariablesWithBindings() {
        return false;
    }
    
    private TimeZoneProvider _timeZoneProvider;
    public TimeZoneProvider timeZoneProvider() {
        // Read once and cached until appendToResponse clears it.
        if (_timeZoneProvider == null) {
            _timeZoneProvider = (TimeZoneProvider) valueForBinding("timeZoneProvider");
        }
        return _timeZoneProvider;
    }
    
    /**
     * Returns true if we should allow dates that are in separate
     * 24 hour periods and display the end date to the user.
     */
    private Boolean _allowMultipleDays;
    public boolean allowMultipleDays() {
        if (_allowMultipleDays == null) {
            _allowMultipleDays = (Boolean)valueForBinding("allowMultipleDays");
            // An unbound 'allowMultipleDays' counts as false, which keeps the end on the start day
            // or the day after.
            if (_allowMultipleDays == null) {
                _allowMultipleDays = Boolean.FALSE;
            }
        }
        return _allowMultipleDays;
    }
    
    public boolean endsOnSameDay() {
        boolean value = false;
        
        // Both calendars start from the current time and are then moved to the bound dates, so
        // calendar days are compared in the provider's zone: 23:30 and 00:15 the next day differ
        // in DAY_OF_YEAR and give false.
        WorkCalendar startCal = timeZoneProvider().newWorkCalendarForTimestamp(new NSTimestamp());
        startCal.setTime(dateValue());
        
        WorkCalendar endCal = timeZoneProvider().newWorkCalendarForTimestamp(new NSTimestamp());
        endCal.setTime(endDateValue());
        
        if (startCal.get(Calendar.YEAR) == endCal.get(Calendar.YEAR) &&
            startCal.get(Calendar.DAY_OF_YEAR) == endCal.get(Calendar.DAY_OF_YEAR)) {
            
            value = true;
        }
        
        return value;
    }
    
    public NSTimestamp dateValue() {
        NSTimestamp dateValue = (NSTimestamp)valueForBinding("startDate");
        
        return dateValue;
    }
    
    NSTimestamp _dateValue = null;
    /**
     * Only the date part of this value matters, because updateDateBindings overwrites its time of
     * day with _minuteOfDayStart.
     */
    public void setDateValue(NSTimestamp date) {
        _dateValue = date;
    }
    
    public NSTimestamp endDateValue() {
        return (NSTimestamp)valueForBinding("endDate");
    }

    NSTimestamp _endDateValue = null;
    /**
     * Used only when multiple days are allowed; when no end date was submitted it defaults to the
     * start day.
     */
    public void setEndDateValue(NSTimestamp date) {
        _endDateValue = date;
    }
    
    /**
     * Internal variable referenced by component.
     */
    private Integer _minuteOfDayStart;
    
    /**
     * Internal variable referenced by component.
     */
    private Integer _minuteOfDayEnd;
    
    
    public Integer minuteOfDayStart() {
        // Derived from the binding on every call rather than from _minuteOfDayStart, so the
        // displayed value follows the bound date.
        return minuteOfDayForDate((NSTimestamp)valueForBinding("startDate"));
    }
    
    public void setMinuteOfDayStart(Integer minute) {
        _minuteOfDayStart = minute;
    }
    
    public Integer minuteOfDayEnd() {
        return minuteOfDayForDate((NSTimestamp)valueForBinding("endDate"));
    }
    
    public void setMinuteOfDayEnd(Integer minute) {
        _minuteOfDayEnd = minute;
    }
    
    private Integer minuteOfDayForDate(Date date) {
        // Returns 0 (midnight) for a null date; otherwise the minutes since local midnight in the
        // provider's zone, e.g. 09:30 gives 570.
        Integer minuteOfDay = new Integer(0);
        
        if (date != null) {
            WorkCalendar cal = timeZoneProvider().newWorkCalendarForTimestamp(new NSTimestamp());
            cal.setTime(date);
            minuteOfDay = new Integer(cal.timeOfDayInMinutes());
        }
        
        return minuteOfDay;
    }

    private void updateDateBindings() {
        // With no start day both bindings are cleared, even when an end date was submitted.
        if (_dateValue == null) {
            setValueForBinding(null, "startDate");
            setValueForBinding(null, "endDate");
        } else {
            WorkCalendar cal = timeZoneProvider().newWorkCalendarForTimestamp(new NSTimestamp());
            cal.setTime(_dateValue);
            // Needs _minuteOfDayStart to be non-null, which takeValuesFromRequest ensures by
            // seeding it (0 when no start date is bound).
            cal.setTimeOfDayInMinutes(_minuteOfDayStart);
            
            NSTimestamp startDate = new NSTimestamp(cal.getTime());
            setValueForBinding(startDate, "startDate");
            
            if (_endDateValue == null) {
                _endDateValue = _dateValue;
            }
            
            // If we can only accept dates in one day, the end time is placed on the start day,
            // or on the following day when it is earlier than the start time.
            if (!allowMultipleDays()) {
                // The calendar still holds the start, which was already captured: start 1320
                // (22:00) and end 120 (02:00) move it one day forward, giving 02:00 the next day;
                // equal minutes give a zero-length range on the start day.
                if (_minuteOfDayStart.intValue() > _minuteOfDayEnd.intValue()) {
                    cal.add(Calendar.DATE, 1);
                }
                cal.setTimeOfDayInMinutes(_minuteOfDayEnd);
                setValueForBinding(new NSTimestamp(cal.getTime()), "endDate");
            } else {
                WorkCalendar endCal = timeZoneProvider().newWorkCalendarForTimestamp(new NSTimestamp());
                endCal.setTime(_endDateValue);
                endCal.setTimeOfDayInMinutes(_minuteOfDayEnd);
                
                // An end before the start is clamped to the start instant, so the range is never
                // negative.
                if (endCal.getTime().before(cal.getTime())) {
                    endCal.setTime(cal.getTime());
                }
                
                setValueForBinding(new NSTimestamp(endCal.getTime()), "endDate");
            }
        }
    }
    
    /**
     * Override's WOComponent's implementation so that our date and start/end times
     * are properly reset.
     */
    @Override
    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
        
        // Seeding from the current bindings lets fields that are not submitted keep their previous
        // values instead of becoming null.
        _dateValue = (NSTimestamp)valueForBinding("startDate");
        _endDateValue = null;
        _minuteOfDayStart = minuteOfDayForDate((NSTimestamp)valueForBinding("startDate"));
        _minuteOfDayEnd = minuteOfDayForDate((NSTimestamp)valueForBinding("endDate"));
        
        // Allow our sub-components to populate our variables,
        // then update our property-derived bindings.
        super.takeValuesFromRequest(aRequest, aContext);
        
        // Runs after super so it sees the values that the subcomponents pushed in.
        updateDateBindings();
    }

    /**
     * Override's WOComponent's implementation so that we can
     * clear out our cached values.
     */
    @Override
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        // Clearing the caches makes the next render read the bindings again.
        _timeZoneProvider = null;
        _dateValue = null;
        _minuteOfDayStart = null;
        _minuteOfDayEnd = null;
        _allowMultipleDays = null;
        
        super.appendToResponse(aResponse, aContext);
    }
}
