/*
 * Wraps a checkbox around a parent value held either as an Integer, where only 1 means checked, or
 * as a Boolean; the Integer binding wins when both are bound. The negate binding flips the value
 * both when reading and when writing back. Reading happens in appendToResponse, which clears the
 * caches and computes checked. Writing happens in updateComponentBindings, during
 * takeValuesFromRequest normally, or during invokeAction when lateBinding is TRUE.
 */
package com.bravelin.whd.ui;

import com.bravelin.whd.Session;
import com.webobjects.appserver.WOActionResults;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;

public class IntegerCheckbox extends WOComponent {
    // bindings
    private static final String LATE_BINDING_KEY = "lateBinding";
    private static final String NEGATE_KEY = "negate";
    private static final String EDIT_MODE_KEY = "editMode";
    private static final String BOOLEAN_OBJECT_KEY = "booleanObject";
    private static final String BOOLEAN_INTEGER_KEY = "booleanInteger";

    // state
    private Integer booleanInteger;
    private Boolean booleanObject;
    
    // checkbox state, pushed to the bindings in updateComponentBindings()
    public boolean checked;

    public IntegerCheckbox(WOContext context) {
        super(context);
    }
    
    public boolean synchronizesVariablesWithBindings() {
        return false;
    }
    
    public void takeValuesFromRequest( WORequest aRequest, WOContext aContext ) {
      // With lateBinding the submitted value is not read in this phase at all, so the parent keeps
      // its old value until invokeAction.
      if ( !lateBinding() ) {
        super.takeValuesFromRequest( aRequest, aContext );
        updateComponentBindings();
      }
    }
    
    public WOActionResults invokeAction( WORequest aRequest, WOContext aContext ) {
      if ( lateBinding() ) {
        super.takeValuesFromRequest( aRequest, aContext );
        updateComponentBindings();
      }
      return super.invokeAction(aRequest, aContext);
    }
    
    /**
     * The caches are cleared first so checked reflects the parent's current value on every render.
     */
    public void appendToResponse( WOResponse aResponse, WOContext aContext ) {
      booleanInteger = null;
      booleanObject = null;
      checked = calculatedBoolean();
      super.appendToResponse(aResponse, aContext);
    }
    
    public boolean lateBinding() {
        return Boolean.TRUE.equals(valueForBinding(LATE_BINDING_KEY));
    }
    
    public boolean negate() {
        return Boolean.TRUE.equals(valueForBinding(NEGATE_KEY));
    }

    // Uncheckable/no-check vs. check view mode
    public boolean editMode() {
      // Edit mode is on unless the binding is explicitly FALSE; unbound or null counts as on.
      return !Boolean.FALSE.equals(valueForBinding(EDIT_MODE_KEY));
    }

    public Integer booleanInteger() {
        if (booleanInteger == null) {
             booleanInteger = ((Integer)valueForBinding(BOOLEAN_INTEGER_KEY) );
        }
        return booleanInteger;
    }
    
    public Boolean booleanObject() {
        if (booleanObject == null) {
            booleanObject = (Boolean) valueForBinding(BOOLEAN_OBJECT_KEY);
        }
        return booleanObject;
    }

    public String displayString() {
        return calculatedBoolean() ? 
          ((Session)session()).translationDict().valueForKey("lbl.yes").toString() :
          ((Session)session()).translationDict().valueForKey("lbl.no").toString();
    }
    
    private boolean calculatedBoolean() {
        boolean value = false;
        if (hasBinding(BOOLEAN_INTEGER_KEY)) {
            // Integer 2 or null gives false here, since only Integer 1 is equal. With negate, a
            // bound 0 yields checked true.
            value = new Integer(1).equals(booleanInteger());
        } else {
            value = Boolean.TRUE.equals(booleanObject());
        }
        
        if (negate()) {
            value = !value;
        }
        return value;
    }
    
    public void updateComponentBindings() {
      // Example: with negate and the box left unchecked, bindingValue is true, so an Integer
      // binding receives 1.
      boolean bindingValue = negate() ? !checked : checked;
      if (hasBinding(BOOLEAN_INTEGER_KEY)) {
        setValueForBinding( new Integer( bindingValue ? 1 : 0 ), BOOLEAN_INTEGER_KEY);
      } else {
        setValueForBinding(bindingValue, BOOLEAN_OBJECT_KEY);
      }
    }
}
