/*
 * Edits a signed minute count either as a points number or as an hour and minute pair picked from
 * generated lists, and writes the result back to the minutes binding. takeValuesFromRequest loads
 * minutes and clears every cache. It then lets the form push posted hour, minute or points values
 * into the setters, and updateBindings recombines them and sets the binding. appendToResponse
 * reloads minutes before rendering, so hourSelection and minuteSelection derive from the current
 * value. The hour list spans the bound work day, and the minute list steps by the increment.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

import org.apache.log4j.Logger;

public class MDSMinutesSelection extends WOComponent {
       
    protected static Logger _logger = LoggerUtils.getLogger(MDSMinutesSelection.class);
    
    public MDSMinutesSelection(WOContext context) {
        super(context);
    }

    public boolean synchronizesVariablesWithBindings() {return false;}
    
    private static final int DEFAULT_WORK_START_MINUTE = 0;             // 00:00
    private static final int DEFAULT_WORK_END_MINUTE = 60 * 24;         // 24:00    
    private static final int DEFAULT_MINUTE_INCREMENT = 5;              // Default increment for minute combo box is 5 minutes
    
    private Number _minuteIncrement = null;
    public Number minuteIncrement() {
        if (_minuteIncrement == null) {
            // A null binding falls back to 5; the value is cached until the next
            // takeValuesFromRequest.
            Number minuteIncrement = (Number)valueForBinding("minuteIncrement");
            if (minuteIncrement == null) {
                minuteIncrement = new Integer(DEFAULT_MINUTE_INCREMENT);
            }
            _minuteIncrement = minuteIncrement;   
        }
        return _minuteIncrement;
    }
    
    private Number _minutesInWorkDay = null;
    private Number minutesInWorkDay() {
        if (_minutesInWorkDay == null) {
            Number workStartMinute = (Number)valueForBinding("workStartMinute");
            if (workStartMinute == null) {
                workStartMinute = new Integer(DEFAULT_WORK_START_MINUTE);
            }
            Number workEndMinute = (Number)valueForBinding("workEndMinute");
            // An end of 0 counts as unbound, so a day bound as 0 to 0 becomes the full 1440
            // minutes.
            if ((workEndMinute == null) || new Integer(0).equals(workEndMinute)) {
                workEndMinute = new Integer(DEFAULT_WORK_END_MINUTE);
            }
            
            if (workEndMinute.intValue() < workStartMinute.intValue()) {
                // Swap so we get a positive difference
                Number temp = workEndMinute;
                workEndMinute = workStartMinute;
                workStartMinute = temp;
            }
            
            // e.g. start 480 and end 1020 give 540, and so do start 1020 and end 480 after the
            // swap.
            _minutesInWorkDay = new Integer(workEndMinute.intValue() - workStartMinute.intValue());
        }
        
        return _minutesInWorkDay;
    }
    
    private NSArray _hoursArray = null;
    public NSArray hoursArray() {
        if (_hoursArray == null) {
            // A partial hour adds one entry through the double comparison: 540 minutes gives 9.0
            // and hours 0 to 8, while 570 gives 9.5 and hours 0 to 9.
            double numHours = (minutesInWorkDay().intValue() / 60.0);
            NSMutableArray hoursArray = new NSMutableArray();
            for (int i = 0; i < numHours; i++) {
                hoursArray.addObject(new Integer(i));
            }
            _hoursArray = hoursArray;
        }
        
        return _hoursArray;
    }
    
    public Number hourSelection() {
        // Integer division truncates toward zero, so -90 gives hour -1; _minutes must already be
        // loaded by takeValuesFromRequest or appendToResponse.
        return new Integer(_minutes.intValue() / 60);
    }
    private Number _minutes = null;
    private Number _hourSelection = null;
    public void setHourSelection(Number value) {
        _hourSelection = value;
    }
    
    private NSArray _minutesArray = null;
    public NSArray minutesArray() {
        if (_minutesArray == null) {
            NSMutableArray minutesArray = new NSMutableArray();
            // e.g. an increment of 15 yields 0, 15, 30, 45, and the default 5 yields 0 to 55.
            for (int i = 0; i < 60; i += minuteIncrement().intValue()) {
                minutesArray.addObject(new Integer(i));
            }
            _minutesArray = minutesArray;
        }

        return _minutesArray;
    }
    
    public Number minuteSelection() {             
        // The remainder keeps the total's sign: -90 gives hour -1 and minute -30.
        return new Integer(_minutes.intValue() - (hourSelection().intValue() * 60));
    }
    private Number _minuteSelection = null;
  
    public String displayDivClass() {
        return (negativeMinutes() ? "redText" : "blackText");
    }
    
    public void setMinuteSelection(Number value) {
        _minuteSelection = value;
    }
    
    public void setPoints(Number value) {
        _minutes = value;
    }
    
    public Number points() {
        // Reads 0 when nothing has been loaded or set.
        return (_minutes == null) ? new Integer(0) : _minutes;
    }
    
    public boolean enterAsPoints() {
        Object value = valueForBinding("enterAsPoints");
        
        if (value instanceof Number) {
            return new Integer(1).equals(value);
        } else {
            return Boolean.TRUE.equals(value);
        }
    }
    
    private void updateBindings() {
        int minutes =  0;
        
        if (enterAsPoints()) {
            // In points mode, setPoints has already overwritten _minutes with the posted value, so
            // that value goes back unchanged.
            minutes = points().intValue();
        } else {
            
            // A part the form did not post falls back to the part derived from the loaded total,
            // e.g. a loaded 150 with only hour 3 posted keeps minute 30 and gives 210.
            if (_hourSelection == null) {
                _hourSelection = hourSelection();
            }
            if (_minuteSelection == null) {
                _minuteSelection = minuteSelection();
            }
            
            // e.g. hour 2 and minute 15 give 135.
            minutes = (_hourSelection.intValue() * 60) +  _minuteSelection.intValue();
        }
        
        setValueForBinding(new Integer(minutes), "minutes");        
    }
    
    public boolean negativeMinutes() {
        if (_minutes == null) {
            return false;
        } else {
            return (_minutes.intValue() < 0);
        }
    }
    
    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
        // Loaded before super so setters and derived selections have a base value; null becomes 0.
        _minutes = (Number)valueForBinding("minutes");
        if (_minutes == null) {
            _minutes = new Integer(0);
        }
        
        // Clear cache
        _minutesInWorkDay = null;
        _hoursArray = null;
        _minutesArray = null;
        _minuteIncrement = null;
        _hourSelection = null;
        _minuteSelection = null;
        
        super.takeValuesFromRequest(aRequest, aContext);
        
        // Runs after super so the posted selections are in place before they are recombined.
        updateBindings();
    }
    
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        Object minutesObj = valueForBinding("minutes");
        
        // Logs a non-Number value before the cast below, which throws ClassCastException for it.
        if ( (!(minutesObj instanceof Number)) && (minutesObj != null)) {
            _logger.info("MDSMinutesSelection.appendToResponse(): minutes is of class '" + minutesObj.getClass().getName() + "' (expected Number)");
        }
        
        _minutes = (Number)valueForBinding("minutes");
        
        if (_minutes == null) {
            _logger.warn("MDSMinutesSelection.appendToResponse(): null value received for 'minutes' binding; using 0.");
            _minutes = new Integer(0);
        }
        
        super.appendToResponse(aResponse, aContext);
    }
    
    public String displayString() {
        if (Math.abs(hourSelection().intValue()) > 0) {
            // Signs are dropped here, and displayDivClass shows negativity instead; e.g. 65 gives
            // "1 hr 5 mins" and 60 gives "1 hr 0 mins".
            return Math.abs(hourSelection().intValue()) + " hr" + (Math.abs(hourSelection().intValue()) != 1 ? "s" : "") + " " + Math.abs(minuteSelection().intValue()) + " min" + (Math.abs(minuteSelection().intValue()) != 1 ? "s" : "");
        } else {
            // e.g. 1 gives "1 min" and 45 gives "45 mins".
            return Math.abs(minuteSelection().intValue()) + " min" + (Math.abs(minuteSelection().intValue()) != 1 ? "s" : "");
        }
    }
}
