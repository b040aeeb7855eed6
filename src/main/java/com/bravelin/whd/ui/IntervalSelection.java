/*
 * Lets a parent edit an interval type through a pass-through binding while reading the current
 * type from a bound IntervalSelectionProvider. Each render fetches the provider afresh and records
 * its interval type in lastIntervalTypeSelection. intervalTypeChangedAction records it again and
 * returns null, so the current page is shown again.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.IntervalSelectionProvider;
import com.bravelin.util.LoggerUtils;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;

import org.apache.log4j.Logger;

public class IntervalSelection extends WOComponent {
    
  private Logger _logger = LoggerUtils.getLogger( IntervalSelection.class );
    
  // tags
  private static final String _IS_EDIT_MODE_KEY = "isEditMode";
  private static final String _INTERVAL_TYPE_SELECTION_KEY = "intervalTypeSelection";
  private static final String _INTERVAL_SELECTION_PROVIDER_KEY = "intervalSelectionProvider";
  
  public IntervalSelection(WOContext context) {
    super(context);
  }
  
  public boolean synchronizesVariablesWithBindings() {
    return false;
  }
  
  public void appendToResponse( WOResponse aResponse, WOContext aContext ) {
    _logger.debug("IntervalSelection.appendToResponse()");
    // Cleared so the provider is read from the binding on each render. The binding must yield a
    // provider, since its intervalType is read at once.
    _intervalSelectionProvider = null;
    lastIntervalTypeSelection = intervalSelectionProvider().intervalType();
    super.appendToResponse(aResponse, aContext);
  }
  
  // accessors
    public boolean isEditMode() {
      // Edit mode is on unless the binding is explicitly FALSE.
      return !Boolean.FALSE.equals(valueForBinding( _IS_EDIT_MODE_KEY ));
    }
    
    public Number intervalTypeSelection() {
      // Reads and writes go straight to the parent binding with no caching.
      return (Number)valueForBinding(_INTERVAL_TYPE_SELECTION_KEY);
    }
    
    public void setIntervalTypeSelection( Number value ) {
      setValueForBinding( value, _INTERVAL_TYPE_SELECTION_KEY );
    }
    
  // state
    private IntervalSelectionProvider _intervalSelectionProvider = null;
    public IntervalSelectionProvider intervalSelectionProvider() {
      if ( _intervalSelectionProvider == null ) {
        _intervalSelectionProvider = (IntervalSelectionProvider)valueForBinding(_INTERVAL_SELECTION_PROVIDER_KEY);
      }
      return _intervalSelectionProvider;
    }
    
    public Number lastIntervalTypeSelection;
        
  // actions
    public WOComponent intervalTypeChangedAction() {
      lastIntervalTypeSelection = intervalSelectionProvider().intervalType();
      _logger.debug("IntervalSelection.intervalTypeChangedAction()");
      return null;
    }

}
