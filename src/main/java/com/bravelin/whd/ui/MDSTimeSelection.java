/*
 * A WebObjects component that edits a time of day held in the "minuteOfDay" binding, using an hour
 * picker, a five-minute picker and an AM/PM radio choice. On each render, appendToResponse clears
 * the cached bindings and picks 12- or 24-hour display from the pattern of the time-zone
 * provider's time formatter. It then splits the bound minute count into selectedHour,
 * selectedMinute and isAM. On a request in edit mode, takeValuesFromRequest lets the template fill
 * those fields, combines them back into a minute count and writes it through the binding. The
 * 12/24-hour flag stored during rendering is reused when parsing, so a request is read in the mode
 * of the render before it.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSTimestampFormatter;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.TimeZoneProvider;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSNumberFormatter;
import com.webobjects.foundation.NSTimestamp;

import java.util.Calendar;

import org.apache.log4j.Logger;

public class MDSTimeSelection extends WOComponent {

    private static Logger _logger = LoggerUtils.getLogger(MDSTimeSelection.class);

    /**
     * Pattern "a" formats only the AM/PM marker; appendToResponse sets its format and parse time
     * zones to the provider's zone before the template uses it.
     */
    private MDSTimestampFormatter amPmFormat = new MDSTimestampFormatter("a");

    public MDSTimeSelection(WOContext context) {
        super(context);
    }

    /**
     * Bindings are read with valueForBinding and written with setValueForBinding instead of being
     * copied into fields automatically.
     */
    public boolean synchronizesVariablesWithBindings() {
        return false;
    }

    @Override
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {

        _thisElementCount = _incrementedElementCount();
        // These caches are cleared so that this render re-reads the values the parent binds now,
        // instead of keeping ones read on an earlier request.
        _editMode = null;
        _minuteOfDay = null;
        _timeZoneProvider = null;

        // The flag is stored in a field because takeValuesFromRequest on the next request needs
        // the same mode to turn the submitted hour back into a minute count.
        use24HourTimeSetting = use24HourTime();
        // This must run after the caches are cleared and the mode is known, since it fills
        // selectedHour, selectedMinute and isAM from the freshly read binding.
        _initFromMinuteOfDay(minuteOfDay(), use24HourTimeSetting);

        // The element ID feeds uniqueAmPmRadioButtonName, so the radio group name matches this
        // component's place on the page.
        _elementId = aContext.elementID();

        // timeZoneProvider() throws IllegalArgumentException here if the required binding is
        // missing, before any output is written.
        amPmFormat.setDefaultFormatTimeZone(timeZoneProvider().timeZoneObject());
        amPmFormat.setDefaultParseTimeZone(timeZoneProvider().timeZoneObject());

        super.appendToResponse(aResponse, aContext);
    }

    @Override
    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
        _elementId = aContext.elementID();
        // With no editMode binding this is true, so submitted values are taken by default.
        if (editMode()) {
            super.takeValuesFromRequest(aRequest, aContext);
            // Example: hour "3", minute "30", 12-hour mode, isAM 0 gives 15*60+30 = 930, which is
            // written back to the minuteOfDay binding.
            Number value = _minuteOfDayFromHourAndMinute(selectedHour, selectedMinute, use24HourTimeSetting, isAM);
            setValueForBinding(value, "minuteOfDay");
        }
    }

    private Number _minuteOfDay;

    /**
     * The binding is read once and cached until appendToResponse clears the cache on the next
     * render.
     */
    public Number minuteOfDay() {
        if (_minuteOfDay == null) {
            _minuteOfDay = (Number) valueForBinding("minuteOfDay");
        }

        return _minuteOfDay;
    }

    private Boolean _editMode;

    /**
     * A missing or null editMode binding is treated as true.
     */
    public boolean editMode() {
        if (_editMode == null) {
            _editMode = (Boolean) valueForBinding("editMode");
            if (_editMode == null) {
                _editMode = Boolean.TRUE;
            }
        }

        return _editMode;
    }

    private TimeZoneProvider _timeZoneProvider;

    /**
     * The provider is required: with no binding this throws instead of returning null, and every
     * formatting helper here depends on it.
     */
    public TimeZoneProvider timeZoneProvider() {
        if (_timeZoneProvider == null) {
            _timeZoneProvider = (TimeZoneProvider) valueForBinding("timeZoneProvider");
            if (_timeZoneProvider == null) {
                throw new IllegalArgumentException("'timeZoneProvider' is a required binding.");
            }
        }

        return _timeZoneProvider;
    }

    /**
     * Pattern "00" pads to two digits, for example 7 becomes "07".
     */
    private NSNumberFormatter leadingZeroFormatter = new NSNumberFormatter("00");

    /**
     * Example: in 12-hour mode with an "hh" pattern, this returns "01" through "12"; without
     * leading zeros it returns "1" through "12" unchanged.
     */
    public NSArray hours() {
        NSArray<String> hours = use24HourTimeSetting ? _hours24 : _hours12;
        if (isUsingLeadingZeros()) {
            NSMutableArray<String> newHours = new NSMutableArray<>();
            for (String hour: hours) {
                newHours.add(formattedHour(hour));
            }
            hours = newHours;
        }

        return hours;
    }

    private NSArray _hours12 = new NSArray(new String[]{"1", "2", "3", "4", "5", "6",
            "7", "8", "9", "10", "11", "12"});

    private NSArray _hours24 = new NSArray(new String[]{"0","1","2","3","4","5","6","7","8","9","10",
                "11","12","13","14","15","16","17","18","19","20","21","22","23"});

    /**
     * The five-minute steps match _initFromMinuteOfDay, which rounds the bound minute down to a
     * multiple of 5, so the selected value is always in this list.
     */
    public NSArray minutes = new NSArray(new String[]{"00", "05", "10", "15",
            "20", "25", "30", "35", "40", "45", "50", "55"} );

    public String selectedHour = "";
    
    public String selectedMinute = "";
    
    private String _elementId;

    private static int _elementCount = 0;

    private int _thisElementCount;

    private boolean use24HourTimeSetting;

    /**
     * The counter is static and shared by all instances, so it is synchronized; when it reaches
     * Integer.MAX_VALUE it returns 0 and counts up again from 1.
     */
    private static synchronized int _incrementedElementCount() {
            _elementCount++;
            if (_elementCount == Integer.MAX_VALUE) {
                _elementCount = 0;
            }
            return _elementCount;
        }

    /**
     * The name includes the element ID so that two instances on one page do not share a radio
     * group.
     */
    public String uniqueAmPmRadioButtonName() {
        return new StringBuilder("am_pm_radio_")
            .append(_elementId)
            .toString();
    }

    /**
     * Two pattern styles are handled: strftime-style with "%", where "%I" means 12-hour, and
     * Java-style, where a lowercase "h" means 12-hour. Example: "h:mm a" gives false, "HH:mm"
     * gives true.
     */
    public boolean use24HourTime() {

    	boolean is24HourTimeFormat = false;
        String timeFormat = timeZoneProvider().timeFormatter().pattern();
    	
    	if (timeFormat.contains("%")) {
    	    is24HourTimeFormat = !timeFormat.contains("%I");
    	} else {
    	    is24HourTimeFormat = !timeFormat.contains("h");
    	}

        return is24HourTimeFormat;
    }

    /**
     * Sets a provider calendar to 01:00 and formats it with pattern "a", so the label is the
     * formatter's AM marker; the initial "am" is always replaced.
     */
    public String amSymbol() {
        String amSymbol = "am";
        Calendar cal =
             timeZoneProvider().newWorkCalendarForTimestamp(new NSTimestamp());
        cal.set(Calendar.HOUR_OF_DAY, 1);

        amSymbol = amPmFormat.format(new NSTimestamp(cal.getTime()));

        return amSymbol;
    }

    /**
     * Same approach as amSymbol, at 13:00, to get the PM marker.
     */
    public String pmSymbol() {
        String pmSymbol = "pm";
        Calendar cal =
             timeZoneProvider().newWorkCalendarForTimestamp(new NSTimestamp());
        cal.set(Calendar.HOUR_OF_DAY, 13);

        pmSymbol = amPmFormat.format(new NSTimestamp(cal.getTime()));

        return pmSymbol;
    }

    /**
     * Example: a pattern "HH.mm" gives "."; any other pattern gives ":".
     */
    public String hourMinuteSeparatorChar() {
        boolean hasPeriod = timeZoneProvider().timeFormatter().pattern().contains(".");
        return (hasPeriod ? "." : ":");
    }

    public String formattedHour(String hourString) {
        if (isUsingLeadingZeros()) {
            hourString = leadingZeroFormatter.format(Integer.parseInt(hourString));
        }
        return hourString;
    }

    /**
     * The test ignores case, so both "hh" and "HH" turn on zero padding.
     */
    private boolean isUsingLeadingZeros() {
        return timeZoneProvider().timeFormatter().pattern().toLowerCase().contains("hh");
    }

    /**
     * Empty or null strings count as 0. Values padded with leading zeros, such as "07", parse as
     * 7. In 12-hour mode, isAM equal to 1 means AM; any other value, including null, means PM.
     */
    private static Integer _minuteOfDayFromHourAndMinute(String selectedHour,
            String selectedMinute, boolean use24HourTime, Number isAM) { 

        int hour = (MDSUtils.isEmptyOrNullString(selectedHour) ?
                0 : Integer.parseInt(selectedHour));

        if (!use24HourTime) {
            // Example: "12" with AM becomes hour 0 (midnight); "12" with PM stays 12 (noon); "5"
            // with PM becomes 17.
            if (hour == 12 && Integer.valueOf(1).equals(isAM)) {
                hour = 0;
            } else if (!Integer.valueOf(1).equals(isAM) && hour != 12) {
                hour += 12;
            }
        }

        int minute = (MDSUtils.isEmptyOrNullString(selectedMinute) ?
                0 : Integer.parseInt(selectedMinute));

        return Integer.valueOf(hour*60 + minute);
    }

    /**
     * Reverses _minuteOfDayFromHourAndMinute for display. Example: 750 minutes gives hour 12, PM,
     * minute 30, shown as 12:30 PM.
     */
    private void _initFromMinuteOfDay(Number minuteOfDayInteger, boolean use24HourTime) {
        int minuteOfDay = 0;
        if (minuteOfDayInteger != null) {
            minuteOfDay = minuteOfDayInteger.intValue();
        }

        // A null binding was turned into 0 above, so it displays as midnight.
        int hour = minuteOfDay / 60;

        if (!use24HourTime) {
            if (hour >= 12) {
                isAM = Integer.valueOf(0);
                // Example: 780 minutes gives hour 13, shown as 1 PM. Hour 24 (1440 to 1499
                // minutes) becomes 12 and is flagged AM.
                if (hour > 12) {
                    hour -= 12;
                    if (hour == 12) {
                        isAM = Integer.valueOf(1);
                    }

                }
            } else {
                isAM = Integer.valueOf(1);
                // Hour 0 in the morning is shown as 12 AM.
                if (hour < 1 && Integer.valueOf(1).equals(isAM)) {
                    hour = 12;
                }
            }
        }

        int minute = minuteOfDay % 60;
        // Example: 59 becomes 55 and 7 becomes 5.
        minute = (minute / 5) * 5; // Round down to a multiple of 5

        selectedHour = formattedHour(Integer.toString(hour));

        selectedMinute = Integer.toString(minute);
        // Minutes under 10 are padded, for example "5" becomes "05", so the value matches an entry
        // in the minutes list.
        if (minute < 10) {
            selectedMinute = new StringBuilder()
                .append("0")
                .append(selectedMinute)
                .toString();
        }
    }

    /**
     * 1 means AM and 0 means PM; it is set while rendering in 12-hour mode and read back after the
     * radio buttons are submitted.
     */
    public Number isAM;

}
