/*
 * Popup that pairs a 'values' binding with a 'labels' binding, each given as an NSArray or a
 * delimited string, and shows one label per value. Each render rereads both bindings, rebuilds
 * labelsDict with values as keys and labels as objects, and reads the 'selection' binding. After a
 * form submit, the chosen value is pushed back to 'selection'. values() supplies the option order,
 * optionally sorted by label.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSComparator;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;

import java.util.Enumeration;

import org.apache.log4j.Logger;

public class LabelValuePopupButton extends WOComponent
{
    protected static Logger _logger = LoggerUtils.getLogger(LabelValuePopupButton.class);
    
    public LabelValuePopupButton(WOContext context)
    {
        super(context);
    }
    
    /**
     * Bindings are read and written by hand through valueForBinding and setValueForBinding instead
     * of being synchronized automatically.
     */
    public boolean synchronizesVariablesWithBindings() {
        return false;
    }
    
    public NSMutableDictionary labelsDict = null;
    public Object selectedValue = null;
    public Object aValue = null;
    
    public String labelForCurrentValue()
    {
        return (String)labelsDict.objectForKey(aValue);
    }
    
    public void appendToResponse(WOResponse aResponse, WOContext aContext)
    {
        // Clearing both caches forces each render to reread the bindings, so changed values or
        // labels in the parent appear. labelForCurrentValue depends on the value-to-label layout
        // built here.
        _valuesFromBinding = null;
        _labelsFromBinding = null;
        labelsDict = new NSMutableDictionary(_labelsFromBinding(), _valuesFromBinding());
        selectedValue = this.valueForBinding("selection");
        super.appendToResponse(aResponse, aContext);
        
    }
    
    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext){
        super.takeValuesFromRequest(aRequest, aContext);
        // Super has already let the template set selectedValue from the submitted form; this
        // copies it to the parent's 'selection' binding.
        setValueForBinding(selectedValue, "selection");
    }
    
    private NSArray _valuesFromBinding = null;
    private NSArray _valuesFromBinding()
    {
        if (_valuesFromBinding == null) {
            Object value = this.valueForBinding("values");
            if (!(value instanceof NSArray)) {
                if (!(value instanceof String))
                    throw new java.lang.IllegalArgumentException("Value for binding 'values' must be String of delimited Integers or an NSArray of Integers");
                // Each piece parsed from the string with the ',;' delimiters is converted with new
                // Integer, so a non-numeric piece throws NumberFormatException.
                NSArray strLabels = MDSUtils.parseValuesFromDelimitedString((String)value, ",;", false, false);
                NSMutableArray labels = new NSMutableArray();
                for(Enumeration objEnum = strLabels.objectEnumerator(); objEnum.hasMoreElements(); labels.addObject(new Integer((String)objEnum.nextElement())));
                _valuesFromBinding = labels;
            } else {
                _valuesFromBinding = (NSArray)value;
            }
        }
        return _valuesFromBinding;
    }
    
    private NSArray _labelsFromBinding = null;
    private NSArray _labelsFromBinding()
    {
        if (_labelsFromBinding == null) {
            Object value = this.valueForBinding("labels");
            if (value instanceof NSArray) {
                _labelsFromBinding = (NSArray)value;
            } else if (value instanceof String) {
                _labelsFromBinding = MDSUtils.parseValuesFromDelimitedString((String)value, ",;", false, false);
            } else {
                throw new IllegalArgumentException("Value for binding 'labels' must be String of delimited Strings or an NSArray of Strings");
            }
        }
        return _labelsFromBinding;
    }
    
    
    public NSArray values()
    {
        NSArray values;
        // With 'sort' bound to true, labelsDict is inverted to map label to value, the labels are
        // sorted ascending ignoring case, and the values are returned in that label order. For
        // example, {1:'beta', 2:'Alpha'} gives [2, 1]. If labelsDict is still null, the result is
        // an empty array.
        if (Boolean.TRUE.equals(valueForBinding("sort"))) {
            NSArray sortedLabels;
            NSDictionary valuesDict = new NSDictionary();
            if (labelsDict!=null) {
                valuesDict = new NSDictionary(labelsDict.allKeys(),labelsDict.allValues());
            }
            try {
                sortedLabels = valuesDict.allKeys().sortedArrayUsingComparator(NSComparator.AscendingCaseInsensitiveStringComparator);
            } catch (NSComparator.ComparisonException e) {
                _logger.error("Error while sorting labels for LabelValuePopupButton " + labelsDict + ": " + e, e);
                sortedLabels = valuesDict.allKeys();
            }
            NSMutableArray sortedValues = new NSMutableArray(sortedLabels.count());
            Enumeration objEnum = sortedLabels.objectEnumerator();
            while (objEnum.hasMoreElements())
                sortedValues.addObject(valuesDict.objectForKey(objEnum.nextElement()));
            values = sortedValues;
        } else {
            values = _valuesFromBinding();
        }
        return values;
    }
    
    
}
