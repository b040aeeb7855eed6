/*
 * Renders a bound minute count as text, either as points or as a duration formatted by a bound
 * WorkCalendar, chosen by the showAsPoints binding. The minutes and calendar bindings are cached
 * in fields on first read. The cache is cleared at the start of each appendToResponse, so one
 * render reuses one value and the next render rereads the parent.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.WorkCalendar;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;

import org.apache.log4j.Logger;

public class MDSMinuteDisplayer extends WOComponent {

    protected static Logger _logger = LoggerUtils.getLogger(MDSMinuteDisplayer.class);

    public MDSMinuteDisplayer(WOContext context) {
        super(context);
    }

    public boolean synchronizesVariablesWithBindings() {return false;}

    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        // Clear cache
        _minutes = null;
        _workCalendar = null;
        // Clearing before super renders the template makes its accessors fetch fresh binding
        // values for this response.
        super.appendToResponse(aResponse, aContext);        
    }
    
    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
        super.takeValuesFromRequest(aRequest, aContext);
    }
    
    ////////////////////////////////////////////////    Bindings keys    ////////////////////////////////////////////////////////////
    
    protected static final String _MINUTES_KEY = "minutes";
    protected static final String _WORK_CALENDAR_KEY = "workCalendar";
    protected static final String _SHOW_AS_POINTS_KEY = "showAsPoints";
    
    ////////////////////////////////////////////////    Bindings accessors    ////////////////////////////////////////////////////////////
    
    private Number _minutes = null;
    /**
     * Caches the first non-null read; a null binding is not cached and is read again on each call.
     */
    public Number minutes() {
        if (_minutes == null) {
            _minutes = (Number)valueForBinding(_MINUTES_KEY);
        }
        return _minutes;
    }
    
    private WorkCalendar _workCalendar = null;
    public WorkCalendar workCalendar() {
        if (_workCalendar == null) {
            _workCalendar = (WorkCalendar)valueForBinding(_WORK_CALENDAR_KEY);
        }
        return _workCalendar;
    }    

    public boolean showAsPoints() {
        Object value = valueForBinding(_SHOW_AS_POINTS_KEY);
        
        // A Number counts as true only when it equals Integer 1, so Long 1 or 1.0 yields false;
        // other values count only when Boolean TRUE.
        if (value instanceof Number) {
            return new Integer(1).equals(value);
        } else {
            return Boolean.TRUE.equals(value);
        }
    }
    
    ////////////////////////////////////////////////    Helper methods    ////////////////////////////////////////////////////////////
    
    public String minutesToPrettyString() {
        String str = null;
        
        Number minutes = minutes();
        
        if (showAsPoints()) {
            // Points show only when positive, e.g. 3 gives "3 pts", while 0, negative or null give
            // null.
            if ( (minutes != null) && (minutes.intValue() > 0) ) {
                str = minutes.intValue() + " pts";
            }
        } else {
            if (minutes != null) {
                // Any non-null minutes, including zero and negatives, are formatted by the
                // calendar, so a workCalendar binding is needed here.
                str = workCalendar().minutesToPrettyString(minutes.longValue());
            }
        }
        
        return str;
    }
    
}
