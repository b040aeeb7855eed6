/*
 * Offers a popup of the current tech's column sets of one bound type and stores the choice in that
 * tech's matching slot. The tech is taken from the Session when the component is constructed, and
 * the list is refilled from the Session's column-set arrays each time it is asked for. A flag set
 * by ColumnSelectorPopupWindow after it saves a new set makes the next takeValuesFromRequest skip
 * the form values once.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.ColumnSet;
import com.bravelin.whd.Session;
import com.bravelin.whd.Tech;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WODisplayGroup;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eocontrol.EOEditingContext;

import org.apache.log4j.Logger;

public class ColumnSetSelector extends WOComponent
{
    public ColumnSetSelector(WOContext context)
    {
        super(context);
    }

    static protected Logger _logger = LoggerUtils.getLogger(ColumnSetSelector.class);

    private final static String _EC_KEY = "ec";
    private final static String _DIALOG_MESSAGE_OBJECT_KEY = "dialogMessageObject";
    private final static String _FORM_SUBMIT_ACTION_KEY = "formSubmitActionMethodName";
    private final static String _COLUMN_SET_TYPE_KEY = "columnSetType";
    private final static String _TECH_KEY = "tech";

    public boolean synchronizesVariablesWithBindings()  { return false; }

    /**
     * Filled from the session's current tech when the component is constructed, not from the
     * "tech" binding.
     */
    public Tech tech = ((Session)session()).currentTech();

    @Override public void appendToResponse(WOResponse aResponse, WOContext aContext) { 
    	    super.appendToResponse(aResponse, aContext);
    }
    
    @Override
    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
    	// Skip taking values when the last request added a column set.
        if (!((Session)session()).columnSetAddedByLastHttpRequest())
        	super.takeValuesFromRequest(aRequest, aContext); 
        	
        ((Session)session()).setColumnSetAddedByLastHttpRequest(false);
    }

    /**
     * Maps type 1 to the ticket slot, 2 to the asset slot and 3 to the client slot. Any other type
     * throws.
     */
    public void setSelectedColumnSet(ColumnSet value) 
    {
        switch (columnSetType().intValue())
        {
            case 1:
                tech.setTicketColumnSet(value);
                break;
            case 2:
                tech.setAssetColumnSet(value);
                break;
            case 3:
                tech.setClientColumnSet(value);
                break;
            default: throw new RuntimeException("INTERNAL ERROR: Unrecognized column set type: " + columnSetType());
        }
    }

    /**
     * Reads the same slot that setSelectedColumnSet writes for the type. It returns null when the
     * tech has no set in that slot.
     */
    public ColumnSet selectedColumnSet()
    {
        ColumnSet set = null;
        
        switch (columnSetType().intValue())
        {
            case 1:
                set = tech.ticketColumnSet();
                break;
            case 2:
                set = tech.assetColumnSet();
                break;
            case 3:
                set = tech.clientColumnSet();
                break;
            default: throw new RuntimeException("INTERNAL ERROR: Unrecognized column set type: " + columnSetType());
        }

        return set;
    }
    
    private EOEditingContext _ecCache = null;
    /**
     * Reads the binding once. When it is missing, the error is logged and null is returned, and
     * because the cache stays null, the next call reads the binding and logs again.
     */
    public EOEditingContext ec()
    {
        if(_ecCache==null)
        {
            _ecCache = (EOEditingContext)valueForBinding(_EC_KEY);
            if(_ecCache==null)
            {
                _logger.error("ColumnSetSelector: No '" + _EC_KEY + "' binding provided.");
            }
        }
        return _ecCache;
    }

    DialogMessage _dialogMessageObjectCache = null;
    /**
     * Unlike the popup window, this one creates no fallback. A missing binding is logged and null
     * is returned.
     */
    public DialogMessage dialogMessageObject()
    {
        if(_dialogMessageObjectCache==null)
        {
            _dialogMessageObjectCache = (DialogMessage)valueForBinding(_DIALOG_MESSAGE_OBJECT_KEY);
            if(_dialogMessageObjectCache==null)
            { 
                _logger.error("ColumnSetSelector.dialogMessageObject(): No dialog message object provided.");
            }
        }
        return _dialogMessageObjectCache;
    }

    private Number _columnSetType = null;
    public Number columnSetType() 
    {
        if(_columnSetType==null)
        {
            _columnSetType = (Number)valueForBinding(_COLUMN_SET_TYPE_KEY);
        }
        return _columnSetType;
    }

    private WODisplayGroup _columnSetDG = new WODisplayGroup();
    /**
     * Resets the object array on every call, so lists rebuilt by Session.refreshColumnSets show up
     * on the next render. For an unknown type the previous array stays in place and nothing is
     * thrown.
     */
    public WODisplayGroup columnSetDG()
    {
        switch (columnSetType().intValue())
        {
            case 1:
                _columnSetDG.setObjectArray(((Session)session()).ticketColumnSets());
                break;
            case 2:
                _columnSetDG.setObjectArray(((Session)session()).assetColumnSets());
                break;
            case 3:
                _columnSetDG.setObjectArray(((Session)session()).clientColumnSets());
                break;
        }
        return _columnSetDG;
    }
    
    /**
     * The item the popup's repetition sets for each column set it lists.
     */
    public ColumnSet aColumnSet;

    /* The value for this binding is bound to a webrequest handler 
        in the parent component that makes complete use of any form
        fields included on the enclosing html page.  By passing this
        to the parent component for this page, we make the popup selector
        that uses this component submit the form in the same way that the
        'save' buttons on the page do
    */
    public String formSubmitActionMethodName = "";
    /**
     * Passes the value up to the parent's binding and does not assign the local
     * formSubmitActionMethodName field.
     */
    public void setFormSubmitActionMethodName(String value)
    {
        _logger.debug("ColumnSetSelector.setFormSubmitActionMethodName(): Setting submit action to " + value);
        setValueForBinding(value, _FORM_SUBMIT_ACTION_KEY);
    }

}
