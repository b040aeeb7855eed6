/*
 * Shows the history entries from the "historyEntries" binding. While historyEntriesToggled is
 * true, the list is collapsed to the current tech's threshold count. The session's note sort order
 * decides whether the last or the first entries are kept. toggleHistoryEntries switches between
 * the collapsed and full views. The toggle link shows either how many entries are hidden or which
 * window collapsing keeps. The RowColorGenerator is reset before each render and on every toggle,
 * so row shading always starts the same way.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.RowColorGenerator;
import com.bravelin.whd.HistoryEntryProvider;
import com.bravelin.whd.Session;
import com.bravelin.whd.Tech;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSRange;

public class TicketHistory extends WOComponent {

	/**
	 * Constructor.
	 * 
	 * @param aContext
	 *            A <code>WOContext</code> object.
	 */
	public TicketHistory(WOContext aContext) {
		super(aContext);
	}

	// =========== Override WOComponent Methods =========
  public boolean synchronizesVariablesWithBindings() {
      return false;
  }
  
  public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		rowColorGenerator.reset();
		super.appendToResponse(aResponse, aContext);        
  }
  
  // =========== Bindings =========
  public HistoryEntryProvider aHistoryEntry;
  /**
   * Starts as true, so the history is first shown collapsed.
   */
  public boolean historyEntriesToggled = true;
  public NSArray batchedHistoryEntryArray;
  public RowColorGenerator rowColorGenerator = new RowColorGenerator();
  
  private static final String
      _HISTORY_ENTRIES_KEY = "historyEntries";

// ============== Attribute Setters ====================
	public Tech currentTech = ((Session)session()).currentTech();
	
  public NSArray _historyEntries = null;
  public NSArray historyEntries() {
	 // The binding is read again on every call and replaces the field, so the trimming below
	 // always starts from the full list. A null binding becomes an empty array.
	 _historyEntries = (NSArray)valueForBinding(_HISTORY_ENTRIES_KEY);
	 if(_historyEntries == null) {
		 _historyEntries = NSArray.EmptyArray;
	 }
	 if(historyEntriesToggled) {
		 if(_historyEntries.count() > collapseThreshold()) {
			 if(new Integer(1).equals(((Session)session()).aPreference().noteSortOrder())) {
				 // With sort order 1 the tail is kept. For example, 12 entries with a threshold of
				 // 5 give a range starting at 7 with length 5, which is entries 7 to 11; otherwise
				 // entries 0 to 4 are kept.
				 _historyEntries = _historyEntries.subarrayWithRange(new NSRange(_historyEntries.count() - collapseThreshold(), collapseThreshold()));
			 } else {
				 _historyEntries = _historyEntries.subarrayWithRange(new NSRange(0, collapseThreshold()));
			 }
			 return _historyEntries;
		 }
	 }
	 return _historyEntries;
  }
  
  private int collapseThreshold() {
	  // Every collapse decision and link label uses this per-tech value.
	  return currentTech.historyCollapsingTreshold().intValue();
  }
  
  public boolean emailEncounteredErrors() {
    return HistoryEntryProvider.EMAIL_WITH_ERROR.equals(aHistoryEntry.type());
  }

// =========== Actions =========
  public WOComponent toggleHistoryEntries() {
    historyEntriesToggled = !historyEntriesToggled;
    rowColorGenerator.reset();
    return null;
  }
  
// =========== Accessors/Mutators =========
  public boolean showToggleLink() {
	  // Compares the full bound list, not the trimmed array, so the link stays visible in both the
	  // collapsed and the expanded state.
	  NSArray allEntries = (NSArray)valueForBinding(_HISTORY_ENTRIES_KEY);
	  if(allEntries != null && allEntries.count() > collapseThreshold()) {
		  return true;
	  }
	  return false;
  }
  
  public String toggleHistoryEntryString() {
	  if(new Integer(1).equals(((Session)session()).aPreference().noteSortOrder())) {
		// When collapsed, 12 entries with a threshold of 5 give "7 more...". When expanded, the
		// text names the window that collapsing would keep, "Last 5..." or "First 5...", following
		// the sort order.
		return (historyEntriesToggled ? (hiddenNoteCount() + " more...") : "Last " + collapseThreshold() + "...");
	  }
	return (historyEntriesToggled ? (hiddenNoteCount() + " more...") : "First " + collapseThreshold() + "...");
 }
  
  private int hiddenNoteCount() {
    // Counts the entries beyond the threshold in the full binding, not in the trimmed array.
    NSArray allEntries = (NSArray)valueForBinding(_HISTORY_ENTRIES_KEY);
    return (allEntries == null ? 0 : allEntries.count()) - collapseThreshold();
  }
  
}
