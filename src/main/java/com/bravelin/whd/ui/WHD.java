/*
 * Drives a tabbed home page whose tab names are translated labels taken from the session
 * dictionary. Java runs the field initializers after `super(context)` and before the constructor
 * body, so the label constants already exist when the constructor picks the tab stored under the
 * "HOME" preference. `appendToResponse` forces a tab when a specific ticket is shown or My Account
 * was requested, then clears both flags. `saveSelectedTab` stores the chosen tab in the tech's
 * sub-option preferences through a separate editing context. The Messages tab turns into a pop-up
 * link when the tech may not create messages.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSEditingContext;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.ResettableComponent;
import com.bravelin.util.license.ActionKey;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Session;
import com.bravelin.whd.Tech;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableDictionary;

public class WHD extends ListComponent {

  public String componentName;

  public boolean viewSpecificTicket = false;

  private static final String _SELECTED_TAB_PREFDICT_KEY = "HOME";

  // Local methods
private void _setSelectedTab(String name) {
  // A null name leaves the selection as it was. Messages falls back to My Tickets for a tech who
  // may not create messages.
  if (name != null) {
    if (MESSAGES.equals(name) && (! currentTech.allowTechCreateTechMessagesBoolean())) {
      selectedTabName = MY_TICKETS;
    }
    else {
      selectedTabName = name;
    }
  }
}

  // Constructors
public WHD(WOContext context) {
  super(context);
  // Select the user preferred tab
  String homePref = (String) prefsDict.objectForKey(_SELECTED_TAB_PREFDICT_KEY);
  if (homePref == null) {
    // No preferred tab; default to MY_TICKETS
    _setSelectedTab(MY_TICKETS);
  }
  else {
    _setSelectedTab(homePref);
  }
}

public void appendToResponse(WOResponse aResponse, WOContext aContext) {

  if (viewSpecificTicket) {
    String homePref = (String) prefsDict.objectForKey(_SELECTED_TAB_PREFDICT_KEY);
    // When a specific ticket is viewed, the preferred tab is kept only if it lists tickets (My
    // Tickets or Group Tickets); otherwise My Tickets is used.
    if (MY_TICKETS.equals(homePref) || GROUP_TICKETS.equals(homePref)) {
      _setSelectedTab(homePref);
    }
    else {
      _setSelectedTab(MY_TICKETS);
    }
  }
  // This check runs second, so a My Account request overrides the ticket rule above.
  if (((Session) session()).isMyAccountSelected) {
    _setSelectedTab(MY_ACCOUNT);
  }

  super.appendToResponse(aResponse,aContext);
  // Both flags are cleared after rendering, so each one affects a single response only.
  viewSpecificTicket = false;
  ((Session) session()).isMyAccountSelected = false;
}

  // String constants
  private NSDictionary transDict = ((Session) session()).translationDict();

  public final String MY_TICKETS = transDict.objectForKey("lbl.myTickets").toString();
  public final String MY_CALENDAR = transDict.objectForKey("lbl.myCalendar").toString();
  public final String GROUP_TICKETS = transDict.objectForKey("lbl.groupTickets").toString();
  public final String MY_ACCOUNT = transDict.objectForKey("lbl.myAccount").toString();
  public final String MESSAGES = transDict.objectForKey("lbl.messages").toString();
  public final String RECENT_TICKETS = transDict.objectForKey("lbl.recentTickets").toString();
  
  private NSMutableDictionary _titlesDict = null;
  public NSMutableDictionary titlesDict() {
    if (_titlesDict == null) {
      NSMutableDictionary translationDict = ((Session) session()).translationDict();
      _titlesDict = new NSMutableDictionary();
      // Each help text is keyed by the translated tab label, the same string that `tabs()`
      // returns.
      _titlesDict.setObjectForKey(translationDict.objectForKey("helpMsg.home.myTickets"), MY_TICKETS);
      _titlesDict.setObjectForKey(translationDict.objectForKey("helpMsg.home.myCalendar"), MY_CALENDAR);
      _titlesDict.setObjectForKey(translationDict.objectForKey("helpMsg.home.groupTickets"), GROUP_TICKETS);
      _titlesDict.setObjectForKey(translationDict.objectForKey("helpMsg.home.myAccount"), MY_ACCOUNT);
      _titlesDict.setObjectForKey(translationDict.objectForKey("helpMsg.home.messages"), MESSAGES);
      _titlesDict.setObjectForKey(translationDict.objectForKey("helpMsg.home.recentTickets"), RECENT_TICKETS);
    }
    return _titlesDict;
  }

  public NSArray tabs() {
    // Six tabs in fixed order; the last one is either the plain Messages label or an HTML anchor
    // string.
    NSArray tabs = new NSArray(new String[] {
      MY_TICKETS,
      GROUP_TICKETS,
      RECENT_TICKETS,
      MY_CALENDAR,
      MY_ACCOUNT,
      _messagesStr()
    });
    return tabs;
  }
  
  private String _messagesStr() {
    String messagesStr;
    if (((Session) session()).currentTech().allowTechCreateTechMessagesBoolean()) {
      messagesStr = MESSAGES;
    }
    else {
      messagesStr = _messagesPopupLink();
    }
    return messagesStr;
  }
  
  private String _messagesPopupLink() {
    String url = _messagesUrlForTech(currentTech);
    // The anchor opens the URL in a 475×500 window named "MessageWindow"; `return false` stops the
    // `javascript:;` href from navigating.
    return "<A target=\"MessageWindow\" onClick=\"window.open('" +
    url +
    "','MessageWindow','toolbar=no,location=no,status=no,menubar=no,resizable=yes,scrollbars=yes,width=475,height=500'); return false\" href=\"javascript:;\">" +
    MESSAGES +
    "</A>";
  }

  private String _messagesUrlForTech(Tech tech){
    
    Preference preference = tech.preference();
    
    ActionKey messagesAction = new ActionKey();
    // The key combines the tech's primary key with the license name; its string form is passed as
    // the "action" query value to the `MessageActions/view` direct action.
    messagesAction.setAction(MDSDatabaseUtils.primaryKeyForObject(tech).intValue(), preference.licenseName());
    
    NSDictionary queryDict = new NSDictionary(messagesAction.toString(), "action");
    String url = preference.directActionUrlForAction("MessageActions/view", queryDict);
    
    return url;
  }
  
  public boolean disableMessagesLink() {
    return !currentTech.allowTechCreateTechMessagesBoolean();
  }

  private EOEditingContext _selectedTabEc = null;
  private Tech _localInstanceOfCurrentTech = null;

  public WOComponent saveSelectedTab() {

    // The context and the local copy of the tech are created on the first save and reused after
    // that.
    if (_selectedTabEc == null) {
      _selectedTabEc = MDSEditingContext.newEditingContext("SelectedTabEc");
      _localInstanceOfCurrentTech = MDSUtils.localInstanceOfObject(_selectedTabEc, currentTech);
    }
    String key = _SELECTED_TAB_PREFDICT_KEY;
    String value = selectedTabName;
    // Check whether the current field value is already stored in the db...
    if ((prefsDict.objectForKey(key) == null) || (!((String) prefsDict.objectForKey(key)).equals(value))) {
      // The field is not yet stored in the db, or the db value is different from the field value;
      // go ahead and store the updated value.
      prefsDict.setObjectForKey(value, key);

      _localInstanceOfCurrentTech.updateSubOptionPrefs(prefsDict);
      _selectedTabEc.saveChanges();
    }

    currentResettableComponent = null;
    return null;
  }

  public ResettableComponent currentResettableComponent;

}
