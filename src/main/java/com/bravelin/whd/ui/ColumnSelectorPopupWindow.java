/*
 * Lets a user pick which columns a column set shows, working on its own editing context so that
 * edits stay apart until saved or reverted. The Tech and ColumnSet come from bindings or setters
 * and are brought into that context. When no set is bound, a new one is created and seeded from
 * the tech's column preferences for the bound type. A checkbox repetition walks the rows of
 * columnSelectionsArray and reads and writes the checked state in prefsDict. saveAction writes
 * prefsDict back into the set, assigns the set to the tech slot for its type, saves up the
 * editing-context chain and tells the Session to refresh. Every action sets hideWindow.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSEditingContext;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.ColumnSet;
import com.bravelin.whd.CustomFieldDefinition;
import com.bravelin.whd.Session;
import com.bravelin.whd.Tech;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOObjectStore;
import com.webobjects.foundation.NSMutableDictionary;

import java.util.ArrayList;
import java.util.NoSuchElementException;

import org.apache.log4j.Logger;

public class ColumnSelectorPopupWindow extends WOComponent
{
    static private Logger _logger = LoggerUtils.getLogger(ColumnSelectorPopupWindow.class);

    /**
     * When false, saveAction also saves every parent editing context above ec(). Nothing in this
     * class changes it.
     */
    private static boolean _SAVE_CHANGES_TO_CURRENT_EC_ONLY = false;

    private final static String _EC_KEY = "ec";
    private final static String _DIALOG_MESSAGE_OBJECT_KEY = "dialogMessageObject";
    private final static String _TECH_KEY = "tech";
    private final static String _COLUMN_SET_KEY = "columnSet";
    private final static String _COLUMN_SET_TYPE_KEY = "columnSetType";

    public ColumnSelectorPopupWindow(WOContext context)
    {
        super(context);
    }

    /**
     * Returning false stops WebObjects from pushing bindings into fields. Each accessor below
     * pulls its binding with valueForBinding on first use and caches the result.
     */
    public boolean synchronizesVariablesWithBindings()  { return false; }

    @Override public void appendToResponse(WOResponse aResponse, WOContext aContext) { super.appendToResponse(aResponse, aContext); }

    @Override public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) { super.takeValuesFromRequest(aRequest, aContext); }

    private EOEditingContext _ec = null;
    /**
     * Creates a fresh editing context on first call and returns it afterwards. It does not read
     * the "ec" binding. Every object this window edits is localized into this context, so revert
     * and saveChanges act on these edits.
     */
    public EOEditingContext ec()
    {
        if(_ec==null)
        {
            _ec = MDSEditingContext.newEditingContext("columnSelectorEc");
        }
        return _ec;
    }

    DialogMessage _dialogMessageObjectCache = null;
    /**
     * Never returns null. When the binding is absent, it caches a new DialogMessage so that
     * saveAction always has something to call displayInfoMessage on.
     */
    public DialogMessage dialogMessageObject()
    {
        if(_dialogMessageObjectCache==null)
        {
            _dialogMessageObjectCache = (DialogMessage)valueForBinding(_DIALOG_MESSAGE_OBJECT_KEY);
            if(_dialogMessageObjectCache==null) _dialogMessageObjectCache = new DialogMessage();
        }
        return _dialogMessageObjectCache;
    }

    private Tech _tech;
    /**
     * Stores the local instance in ec() so that relationships set during save are made inside this
     * window's context. Passing null clears the cache, so the next tech() call reads the binding
     * again.
     */
    public void setTech(Tech aTech)
    {
        _tech = aTech;
        if(_tech!=null)
        {
            _tech = MDSUtils.localInstanceOfObject(ec(), _tech);
        }
    }

    public Tech tech()
    {
        if(_tech == null)
        {
            _tech = (Tech)valueForBinding(_TECH_KEY);
            _tech = MDSUtils.localInstanceOfObject(ec(), _tech);
        }
        return _tech;
    }

    private ColumnSet _columnSet;
    public void setColumnSet(ColumnSet value)
    {
        _columnSet = value;
        if(_columnSet!=null)
        {
            _columnSet = MDSUtils.localInstanceOfObject(ec(), value);
        }
    }

    /**
     * Resolves the set once per component instance. A bound set is localized into ec(). An unbound
     * set is built new, which needs tech() and columnSetType() to be non-null, because both are
     * dereferenced.
     */
    public ColumnSet columnSet()
    {
        if(_columnSet==null)
        {
            _columnSet = (ColumnSet)valueForBinding(_COLUMN_SET_KEY);

            if(_columnSet==null)
            {
                /*
                    If the columnSet object is not bound, we'll just
                    create a new one so we have something to work with
                */
                _columnSet = new ColumnSet();
                // The new object is inserted before its relationships are set, so that it belongs
                // to ec(), the same context as the localized tech().
                ec().insertObject(_columnSet);
                _columnSet.setSubscriber(tech().subscriber());
                _columnSet.setColumnSetName("New Column Set");
                _columnSet.setColumnSetType(columnSetType());
                _columnSet.setTech(tech());

                /*  The ColumnSelectorPopupWindow uses the 'columnSelectionsArray' method on the ColumnSet object
                    to populate the array used by the view.  That method assumes that the 'selections' attribute
                    is filled with default column selections.  The following code prevents the initialization of
                    a new ColumnSet object with an EMPTY 'selections' string.
                */
                _columnSet.setSelections(tech().columnPrefsForType(columnSetType().intValue()));
            }
            else
            {
                _columnSet = MDSUtils.localInstanceOfObject(ec(), _columnSet);
            }
        }
        return _columnSet;
    }

    private Number _columnSetType;
    /**
     * Used only when a new set is created and in error text. saveAction and deleteAction switch on
     * the type stored on the set itself.
     */
    public void setColumnSetType(Number aType) { _columnSetType = aType; }
    public Number columnSetType()
    {
        if(_columnSetType==null)
        {
            _columnSetType = (Number)valueForBinding(_COLUMN_SET_TYPE_KEY);
        }
        return _columnSetType;
    }

    private NSMutableDictionary _prefsDict;
    /**
     * Parsed from the set's selections string on first use and then cached. Checkbox edits change
     * only this dictionary, and nothing reaches the set until saveAction writes it back.
     */
    public NSMutableDictionary prefsDict()
    {
        if(_prefsDict==null)
        {
            _prefsDict = columnSet().dictionaryFromSelectionsString();
        }
        return _prefsDict;
    }

    /**
     * Set by the repetition before each checkbox accessor runs. Each row is {display name,
     * dictionary key, optional visibility expression}, and every accessor below reads row
     * checkboxIndex.
     */
    public int checkboxIndex = 0;

    public int checkboxCount() { return columnSelectionsArray().length; }
    public Object checkboxValue() { return prefsDict().objectForKey(columnSelectionsArray()[checkboxIndex][1]); }
    /**
     * A row with only two entries is always shown. A row with a third entry evaluates it against
     * this component and shows the checkbox only when the result is Boolean.TRUE. For example, a
     * result of null or FALSE hides it.
     */
    public boolean isCheckboxVisible()
    {
        boolean isVisible = true;
        if(columnSelectionsArray()[checkboxIndex].length>2)
        {
            Boolean value = (Boolean)MDSDynamicBindingsComponent.replaceKeyPathsInStringUsingComponent(columnSelectionsArray()[checkboxIndex][2], this);
            isVisible = ((value!=null)&&(value.booleanValue()));
        }
        return isVisible;
    }

    /**
     * Keys on row element 1, so a second write for the same key overwrites the first.
     */
    public void setCheckboxValue(Object value)
    {   
        _logger.debug("Setting "+columnSelectionsArray()[checkboxIndex][1]+" (\""+columnSelectionsArray()[checkboxIndex][0]+"\") = "+value);
        prefsDict().setObjectForKey(value, columnSelectionsArray()[checkboxIndex][1]);
    }

    public String checkboxName() { return columnSelectionsArray()[checkboxIndex][0]; }

    private String[][] _columnSelectionsArray;
    /**
     * Cached, so the row order and the meaning of checkboxIndex stay fixed for the life of this
     * component.
     */
    public String[][] columnSelectionsArray()
    {
        if(_columnSelectionsArray==null)
        {
            _columnSelectionsArray = columnSet().columnSelectionsArray();
        }
        return _columnSelectionsArray;
    }

    /**
     * The selections string is updated before anything else. The set is then attached to the tech
     * slot for its type: 1 is ticket, 2 is asset and 3 is client. Any other type throws before
     * anything is saved.
     */
    public WOComponent saveAction()
    {
        _logger.debug("ColumnSelectorPopupWindow.saveAction()...");
        _logger.debug("  colummnSet.columnSetType = " + columnSet().columnSetType());
        
        String msg = "";
        columnSet().setSelectionsStringFromDictionary(prefsDict());
        switch (columnSet().columnSetType().intValue())
        {
            case 1:
                tech().setTicketColumnSet(columnSet());
                break;
            case 2:
                tech().setAssetColumnSet(columnSet());
                break;
            case 3:
                tech().setClientColumnSet(columnSet());
                break;
            default: throw new RuntimeException("INTERNAL ERROR: Unrecognized column set type: " + columnSetType());
        }

        try
        {
            // Read before saveChanges, because a saved object is no longer reported as new.
            boolean isNew = columnSet().isNew();

            ec().saveChanges();
            if(_SAVE_CHANGES_TO_CURRENT_EC_ONLY==false)
            {
                /*  Walk up the EC chain, saving changes
                    as we go.  When we reach a database
                    editing context (or an EC that is not
                    an instance of EOEditingContext) we
                    have reached the top of the chain.
                */
                EOEditingContext ec = ec();
                EOObjectStore parentObjectStore;
                // Saving a nested editing context only pushes its changes into the parent. Each
                // level must save in turn for the changes to reach the store where the loop stops.
                while((parentObjectStore = ec.parentObjectStore()) instanceof EOEditingContext)
                {
                    ec = (EOEditingContext)parentObjectStore;
                    ec.saveChanges();
                }
            }
            
            /* Refresh anything that depends on the columnSet DG */
            if (isNew)
                ((Session)session()).setColumnSetAddedByLastHttpRequest(true);
            ((Session)session()).refreshColumnSets();
            
            
            // Setting this flag makes ColumnSetSelector.takeValuesFromRequest ignore the next
            // request's form values, and that method then clears the flag.
            msg = "Changes have been saved.";
            dialogMessageObject().displayInfoMessage(msg);
        }
        catch(Exception e)
        {
            // Any failure in the save chain or the session refresh lands here. The message is
            // logged, and ec() is reverted to drop the pending edits. A failure of the revert
            // itself is only logged.
            msg = "An error occurred while attempting to save changes: "+MDSUtils.beautifiedMessageForThrowable(e);
            _logger.error("InlineCustomFieldSelectionEditor: "+msg, e);
            dialogMessageObject().displayErrorMessage(msg);
            try { ec().revert(); } catch(Exception e2) { _logger.error("InlineCustomFieldSelectionEditor: An error occurred while attempting to revert editing context after save failure: "+MDSUtils.beautifiedMessageForThrowable(e2), e2); }
        }

        // Whether the save succeeded or failed, the window is hidden.
        hideWindow = true;

        return null;
    }

    /**
     * Discards every unsaved change in ec(). The cached prefsDict is left as it is.
     */
    public WOComponent cancelAction()
    {
        ec().revert();
        hideWindow = true;
        return null;
    }

    /**
     * Set to true by every action. Nothing in this class sets it back to false.
     */
    public boolean hideWindow;

    /**
     * Clears the tech slot for the set's type and strips its selected custom field definitions. It
     * then deletes the set and saves ec() only, without walking the parent contexts. It then
     * refreshes the session's column set lists.
     */
    public WOComponent deleteAction()
    {
    	// Remove this column set from whatever object is using it.
        switch (columnSet().columnSetType().intValue())
        {
            case 1:
                tech().setTicketColumnSet(null);
                break;
            case 2:
                tech().setAssetColumnSet(null);
                break;
            case 3:
                tech().setClientColumnSet(null);
                break;
            default: throw new RuntimeException("INTERNAL ERROR: Unrecognized column set type: " + columnSetType());
        }
        
        try {
        	// Remove any many-to-many relations
        	for (CustomFieldDefinition aCustomFieldDef : new ArrayList<CustomFieldDefinition>(columnSet().selectedCustomFieldDefs()) ) {
        		columnSet().removeFromSelectedCustomFieldDefs(aCustomFieldDef);
        	}
        } catch (NoSuchElementException ex) {
        	System.out.println("caught exception removing selected customFieldDefinition");
        }
        
        ec().deleteObject(columnSet());
        ec().saveChanges();
        ((Session)session()).refreshColumnSets();
        hideWindow = true;
        return null;
    }
}
