/*
 * Edits one timestamp as a day plus a minute-of-day, both read in the bound TimeZoneProvider's
 * zone. appendToResponse splits the bound 'date' into the public day and minuteOfDay fields that
 * subcomponents display and edit. On the next takeValuesFromRequest the subcomponents write those
 * fields, and in edit mode the two are recombined and pushed back to 'date'. Binding reads are
 * cached in private fields that are reset only at the start of appendToResponse, so the take phase
 * reuses the values cached during the previous render.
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

import org.apache.log4j.Logger;

/**
 * This component allows for the selection of a single date
 * and associated time of day relative to the timeZone
 * provided so that there is edit coherence and also display
 * time of day coherence to the user. 
 * <p>
 * @see #day
 * @see #minuteOfDay
 * 
 */
public class MDSDateTimeSelection extends WOComponent {

    private Logger _logger = LoggerUtils.getLogger(MDSDateTimeSelection.class);

    /**
     * Binding names read by this component; 'timeZoneProvider' is required and the others fall
     * back to defaults.
     */
    private final static String _TIME_ZONE_PROVIDER_KEY = "timeZoneProvider";
    private final static String _DATE_VALUE_KEY = "date";
    private final static String _EDIT_MODE_KEY = "editMode";
    private final static String _DISPLAY_STRING_IF_NULL_KEY = "displayStringIfNull";


    public MDSDateTimeSelection(WOContext context) {
        super(context);
    }

    /**
     * We don't synchronize our variables
     * with the bindings.
     */
    public boolean synchronizesVariablesWithBindings() {
        return false;
    }

    /**
     * Lets our subcomponents populate the day and minuteOfDay variables first,
     * then, in edit mode, sets the date binding from them.
     */
    @Override
    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
        super.takeValuesFromRequest(aRequest, aContext);

        // 'date' is written only in edit mode, and a null day there clears the bound date.
        if (Boolean.TRUE.equals(editMode())) {
            setValueForBinding(_dateFromDayAndTimeBindings(), _DATE_VALUE_KEY);
        }
    }

    /**
     * Cleans up local variable caches.
     */
    @Override
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        _dateValue = null;
        _timeZoneProvider = null;
        _editMode = null;
        _displayStringIfNull = null;
        // day gets a copy of the bound timestamp, so the subcomponents work on their own value
        // rather than the bound object; it is null when no date is bound.
        day = dateValue() == null ? null : (NSTimestamp)dateValue().clone();
        // minuteOfDay is 0 when no date is bound; a date at 14:30 in the provider's zone gives
        // 870.
        minuteOfDay = new Integer(_minuteOfDayFromTimestampAndTimeZone(dateValue()));
        super.appendToResponse(aResponse, aContext);
    }

    /*
     * Caches core view logic and is also of use to subcomponents
     * because of it
     */
    private Boolean _editMode; // edit mode default is true
    public Boolean editMode() {
        if (_editMode == null) {
            _editMode = (Boolean) valueForBinding(_EDIT_MODE_KEY);
            // An unbound 'editMode' defaults to true.
            if (_editMode == null) {
                _editMode = Boolean.TRUE;
            }
        }
        return _editMode;
    }

    /*
     * Caches a cannonical value for the date of this attribute.
     */
    NSTimestamp _dateValue;
    public NSTimestamp dateValue() {
        if (_dateValue == null) {
            // A null binding is not cached, so each call reads it again until a date is present.
            _dateValue = (NSTimestamp)valueForBinding(_DATE_VALUE_KEY);
        }
        return _dateValue;
    }

    /**
     * Used by templates to determine if a date has been assigned to this field.
     * 
     * @return boolean indicating whether this component has a date available or not.
     */
    public boolean noDateValue() {
        // NSTimestamp.DistantFuture counts as no date, so that sentinel value is displayed like an
        // empty field.
        return (dateValue() == null || dateValue().equals(NSTimestamp.DistantFuture)) ? true : false;
    }

    private String _displayStringIfNull; // default is an empty string
    public String displayStringIfNull() {
        if (_displayStringIfNull == null) {
            _displayStringIfNull = (String) valueForBinding(_DISPLAY_STRING_IF_NULL_KEY);
            if (_displayStringIfNull == null) {
                _displayStringIfNull = "";
            }
        }
        return _displayStringIfNull;
    }

    public NSTimestamp day;
    public Number minuteOfDay;

    private TimeZoneProvider _timeZoneProvider;
    
    /**
     * Convenience method used for display.
     * 
     * @return returns the TimeZoneProvider
     */
    public TimeZoneProvider timeZoneProvider() {
        if (_timeZoneProvider == null) {
            _timeZoneProvider = (TimeZoneProvider)valueForBinding(_TIME_ZONE_PROVIDER_KEY);
            // Fails at once, since both minute conversions need the provider's zone.
            if (_timeZoneProvider == null) {
                throw new RuntimeException("INTERNAL ERROR: '"+_TIME_ZONE_PROVIDER_KEY+"' is a required binding for MDSDateTimeSelection.");
            }
        }
        return _timeZoneProvider;
    }

    /**
     * Returns a timestamp for bindings based on the values of the cached day and minuteOfDay variables.
     * Looks at timezone assigned to timeZonePovider in order to create the WorkCalendar correctly.
     * 
     * @return new timestamp coherent with binding timezones
     */
    private NSTimestamp _dateFromDayAndTimeBindings() {
        _logger.debug("MDSDateTimeSelection._dateFromDayAndTimeBindings(): day = "+day+" _minuteOfDay = "+minuteOfDay);

        NSTimestamp date = null;
        WorkCalendar cal = null;

        // A null day yields null, which edit mode then writes into 'date'.
        if (day != null) {
            cal = timeZoneProvider().newWorkCalendarForTimestamp(day);

            // A null minuteOfDay keeps the time of day already on day; otherwise it is replaced,
            // e.g. day at 09:15 with minuteOfDay 870 gives 14:30 on the same local day.
            if (minuteOfDay != null) {
                cal.setTimeOfDayInMinutes(minuteOfDay.intValue());
            }
            date = new NSTimestamp(cal.getTime());
        }

        _logger.debug("MDSDateTimeSelection._dateFromDayAndTimeBindings() = "+cal);

        return date;
    }

    /**
     * Looks at timezone assigned to timeZonePovider in order to create a new WorkCalendar with the
     * date value bound to the timestamp and determines the number of minutes after midnight the
     * date object represents.
     * 
     * @return the difference measured in minutes from midnight of the time component of the date passed.
     */
    private int _minuteOfDayFromTimestampAndTimeZone(NSTimestamp timestamp) {
        // 0 for a null timestamp, matching the midnight default used when no date is bound.
        int minuteOfDay = 0;

        if (timestamp != null) {
            WorkCalendar cal = timeZoneProvider().newWorkCalendarForTimestamp(timestamp);
            minuteOfDay = cal.timeOfDayInMinutes();
        }
        
        _logger.debug("MDSDateTimeSelection._minuteOfDayFromTimestampAndTimeZone() = "+minuteOfDay);
        
        return minuteOfDay;
    }

}
