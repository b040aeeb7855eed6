/*
 * A reusable subcomponent that edits a set of weekdays as seven flags stored in a bound integer
 * bitfield, with Sunday as bit 0 and Saturday as bit 6. Bindings are not synchronized
 * automatically. Instead, `daysOfWeekBitfield` and `editMode` are read lazily from the parent and
 * cached until the next `appendToResponse`, which clears them before rendering. After
 * `takeValuesFromRequest` puts the submitted checkbox states into the cached `DayOfWeek` objects,
 * the bitfield is rebuilt and pushed back to the parent.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.foundation.NSArray;

import org.apache.log4j.Logger;

public class WeekSchedule extends WOComponent {

  private Logger _logger = LoggerUtils.getLogger(WeekSchedule.class);
  
  // Constants
  public static final int WEEK_DAYS = 62;
  public static final int WEEK_ENDS = 65;
  public static final String _DAYS_OF_WEEK_BITFIELD_KEY = "daysOfWeekBitfield";
  public static final String _EDIT_MODE_KEY = "editMode";

  // Local instance variables
  private boolean _didAppendToResponse = false;
  private WOContext _lastContext;

  public DayOfWeek aDayOfWeek;
  public boolean viewMode;
  private NSArray _daysOfWeek;

  private Number _daysOfWeekBitfield;

  public WeekSchedule(WOContext context) {
    super(context);
    _lastContext = context;
  }

  /**
   * Returning false means bindings move only through the explicit `valueForBinding` and
   * `setValueForBinding` calls in this class.
   */
  public boolean synchronizesVariablesWithBindings() {
    return false;
  }

  public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {

    _logger.debug("WeekSchedule.takeValuesFromRequest: " +
        "_wasFormSubmitted = " + aContext._wasFormSubmitted() + ", _wasActionInvoked = " + aContext._wasActionInvoked());
    super.takeValuesFromRequest(aRequest, aContext);
    // This relies on `_daysOfWeek` still holding the same objects the form wrote into; the cache
    // is cleared only in `appendToResponse`.
    _setComponentBindingsFromLocalBindings();
    _didAppendToResponse = false;
  }

  public void appendToResponse(WOResponse aResponse, WOContext aContext) {
    _logger.debug("In WeekSchedule.appendToResponse()...");
    
    // Clearing the caches before rendering makes the page reflect the parent's current binding
    // values.
    _editMode = null; // dynamically set via bindings
    _daysOfWeekBitfield = null;
    _daysOfWeek = null;

    super.appendToResponse(aResponse, aContext);
    _didAppendToResponse = true;
    _lastContext = aContext;
  }

  public class DayOfWeek {
    public String name;
    public boolean isSelected;
    public DayOfWeek(String name, boolean isSelected) {
      this.name = name;
      this.isSelected = isSelected;
    }
  }

  public NSArray daysOfWeek() {
    if (_daysOfWeek == null) {
      // Each day's bit is `1 << index`; for example, a bitfield of 65 selects only "Su" and "Sa".
      int daysBitfield = daysOfWeekBitfield().intValue();
      _daysOfWeek = new NSArray(new DayOfWeek[] {
        new DayOfWeek("Su", ((daysBitfield & 1 << 0) != 0)),
        new DayOfWeek("M",  ((daysBitfield & 1 << 1) != 0)),
        new DayOfWeek("Tu", ((daysBitfield & 1 << 2) != 0)),
        new DayOfWeek("W",  ((daysBitfield & 1 << 3) != 0)),
        new DayOfWeek("Th", ((daysBitfield & 1 << 4) != 0)),
        new DayOfWeek("F",  ((daysBitfield & 1 << 5) != 0)),
        new DayOfWeek("Sa", ((daysBitfield & 1 << 6) != 0))
      });
    }
    return _daysOfWeek;
  }

  public Number daysOfWeekBitfield() {
    // Cache the bound value until the next appendToResponse(); defaults to 0
    if (_daysOfWeekBitfield == null) {
      _daysOfWeekBitfield = (Number) this.valueForBinding(_DAYS_OF_WEEK_BITFIELD_KEY);
      if (_daysOfWeekBitfield == null) {
        _daysOfWeekBitfield = new Integer(0);
      }
    }
    return _daysOfWeekBitfield;
  }

  private void _setComponentBindingsFromLocalBindings() {
    // Store the resulting bitfield in the bound daysOfWeekBitfield variable...
    int daysBitfield = 0;
    // The loop index equals the bit position used in `daysOfWeek`; for example, with "M" and "F"
    // checked the result is 2|32 = 34.
    for (int i = 0;i < daysOfWeek().count();i++) {
      DayOfWeek day = (DayOfWeek) daysOfWeek().objectAtIndex(i);
      if (day.isSelected) {
        daysBitfield |= (1 << i);
      }
    }
    this.setValueForBinding(new Integer(daysBitfield), _DAYS_OF_WEEK_BITFIELD_KEY);
  }

  Boolean _editMode = null;
  
  /**
   * Returns the inverse of the cached `editMode` binding.
   */
  public boolean viewMode() {
    if (_editMode == null) {
      // Cache the bound value until the next appendToResponse()
      _editMode = (Boolean) this.valueForBinding(_EDIT_MODE_KEY);
    }
    if (_editMode.booleanValue()) {
      return false;
    }
    else {
      return true;
    }
  }

}
