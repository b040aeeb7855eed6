/*
 * Backs a pop-up selection whose list may be an array or a delimited string, reading bindings on
 * demand. With lateBinding set, form values are taken during invokeAction instead of
 * takeValuesFromRequest, right before the action runs. The current item lives in the parent's item
 * binding if one is given, otherwise in a private field. displayStringForSelection sets that item
 * to the selection or the first list item before asking displayString for its text. useLargeList
 * tells the template when the list exceeds a threshold.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.MDSUtils;
import com.webobjects.appserver.WOActionResults;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.foundation.NSArray;

public class MDSPopUpButton extends WOComponent {

    public MDSPopUpButton(WOContext context) {
        super(context);
    }

    public boolean synchronizesVariablesWithBindings() {return false;}

    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
        // Only Boolean TRUE enables late binding; anything else takes values in the normal phase.
        boolean lateBinding = Boolean.TRUE.equals(valueForBinding(_LATE_BINDING_KEY));
        
        if (!lateBinding) {
            super.takeValuesFromRequest(aRequest, aContext);    
        }
    }
    
    public WOActionResults invokeAction(WORequest aRequest, WOContext aContext) {
        boolean lateBinding = Boolean.TRUE.equals(valueForBinding(_LATE_BINDING_KEY));
        
        if (lateBinding) {
            // Taking form values here, just before super dispatches the action, pairs with the
            // skip above so values are taken once per request.
            super.takeValuesFromRequest(aRequest, aContext);
        }
        
        return super.invokeAction(aRequest, aContext);
    }
    
    
    ////////////////////////////////////    Bindings Keys   /////////////////////////////////////////////////
    
    public static final String ItemKey = "item";
    public static final String DisplayStringKey = "displayString";
    public static final String UseLargeListIfMoreThanKey = "useLargeListIfMoreThan";
    public static final String NoSelectionStringKey = "noSelectionString";    
    public static final String OnChangeKey = "onChange";    
    public static final String EditModeKey = "editMode";        
    
    public static final String _LATE_BINDING_KEY = "lateBinding";
    
    //////////////////////////////////// Defaults    ////////////////////////////////////////////////////////////
    
    public static final Integer DefaultLargeListThreshold = new Integer(50);
    
    public boolean editMode() {
        // Edit mode is on unless the binding is exactly Boolean FALSE, so unbound or null means
        // editable.
        return !Boolean.FALSE.equals(valueForBinding(EditModeKey));
    }
    
    /////////////////////////////////////    Bindings accessors    ////////////////////////////////////////////////////////////
    
    public static final String SelectionKey = "selection";
    public Object selection() {
        return valueForBinding(SelectionKey);
    }    
    
    public static final String ListKey = "list";  // NSArray -or- delimited String   
    public NSArray list() {
        NSArray list = null;
        
        // A String is split by MDSUtils with the delimiter argument ";,"; null gives a null list,
        // and any other type throws.
        Object listObj = valueForBinding(ListKey);
        
        if (listObj != null) {
            if (listObj instanceof NSArray) {
                // NSArray -- no need to process
                list = (NSArray)listObj;
            } else if (listObj instanceof String) {
                // String -- need to convert to NSArray
                list = MDSUtils.parseValuesFromDelimitedString((String)listObj, ";,");
            } else {
                // Exception case
                throw new RuntimeException("INTERNAL ERROR: Unrecognized '" + ListKey + "' binding type for MDSPopUpButton: " + listObj.getClass().getName());
            }
        }
        
        return list;
    }
    
    public boolean useLargeList() {
        boolean useLargeList = false;
        
        Number useLargeListIfMoreThanValue = (Number)valueForBinding(UseLargeListIfMoreThanKey);
        if (useLargeListIfMoreThanValue == null) {
            useLargeListIfMoreThanValue = DefaultLargeListThreshold;
        }
        
        // -1 disables the large list whatever its size; with the default 50, a 51-item list is
        // large and a 50-item list is not.
        if (useLargeListIfMoreThanValue.equals(new Integer(-1))) {
            return false;
        }
        
        int largeListThreshold = useLargeListIfMoreThanValue.intValue();
        
        NSArray list = list();
        
        if ( (list != null) && (list.count() > largeListThreshold) ) {
            useLargeList = true;
        }
        
        return useLargeList;
    }
    
    private Object _item;  // Only used if you don't specify an 'item' binding
    public Object item() {
        // Reads the item binding when one exists, otherwise the private field.
        Object itemBinding = _item;
        
        if (hasBinding(ItemKey)) {
            itemBinding = valueForBinding(ItemKey);
        }
        return itemBinding;
    }
    public void setItem(Object item) {
        if (hasBinding(ItemKey)) {
            setValueForBinding(item, ItemKey);
        } else {
            _item = item;
        }
    }
    
    public Object displayStringForSelection() {
        Object displayString = "";
        
        // Either use the selection or the first list item
        Object selection = selection();
        if (selection == null) {
            // Use noSelectionString if it's there
            if (hasBinding(NoSelectionStringKey)) {
                displayString = valueForBinding(NoSelectionStringKey);
            } else {  // Otherwise use the first list item
                NSArray list = list();
                if ( (list != null) && (list.count() > 0) ) {
                    // Side effect: with no selection and no noSelectionString, the first list item
                    // becomes the current item so displayString can render it; an empty or null
                    // list leaves the text empty.
                    setItem(list().objectAtIndex(0));
                    displayString = displayString();
                }
            }
        } else {
            // Found a selection
            setItem(selection());
            // Setting the item first makes a displayString binding that depends on item evaluate
            // against the selection.
            displayString = displayString();
        }
        
        return displayString;
    }
    
    public Object displayString() {
        // A displayString binding wins; otherwise the item's toString is used, or an empty string
        // when the item is null.
        Object displayString = valueForBinding(DisplayStringKey);
        
        if (displayString == null) {
            if (item() == null) {
                displayString = "";
            } else {
                displayString = item().toString();
            }
        }
        
        return displayString;
    }
    
    public String onChange() {
        String onChange = null;
        
        // Accepts the binding names onChange, onchange and OnChange, checked in that order.
        if (hasBinding(OnChangeKey)) {
            onChange = (String)valueForBinding(OnChangeKey);
        } else if (hasBinding(OnChangeKey.toLowerCase())) {
            onChange = (String)valueForBinding(OnChangeKey.toLowerCase());
        } else if (hasBinding("OnChange")) {
            onChange = (String)valueForBinding("OnChange");
        }
        
        return onChange;
    }
    
    public boolean hasNoSelectionBinding() {
        return hasBinding(NoSelectionStringKey);
    }

    ////////////////////////////////// "id" binding ///////////////////////////////
    
    public static final String _IdKey = "id";    

    public String id() {
    		return (String)valueForBinding(_IdKey);
    }
}
