/*
 * Lists the custom field definitions for one entity type, read from a Preference, and opens an
 * editor panel to change an existing definition or create a new one. Bindings are read when first
 * needed and then cached. The editing context cache is dropped on every appendToResponse, while
 * the preference, entityType and dialog message caches last as long as the component. The display
 * group is built on first access, sorted and paged, and registers the component as a refresh
 * listener. performRefresh drops the group so the next listDG() call rebuilds it from the current
 * preference data.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.RowColorGenerator;
import com.bravelin.whd.CustomField;
import com.bravelin.whd.CustomFieldDefinition;
import com.bravelin.whd.Preference;
import com.bravelin.whd.RefreshFlagHandler;
import com.bravelin.whd.RefreshFlagListener;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WODisplayGroup;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;

import org.apache.log4j.Logger;

public class CustomFieldsDefinitionListComponent extends WOComponent implements RefreshFlagListener
{
  /** logger */
	protected static Logger _logger = LoggerUtils.getLogger(CustomFieldsDefinitionListComponent.class);

  private static boolean _SAVE_CHANGES_TO_CURRENT_EC_ONLY=false;
  //the following are binding keys (see wo file)
  private static final String _EC_KEY = "ec";
  private static final String _DIALOG_MESSAGE_OBJECT_KEY="dialogMessageObject";
  private static final String _PREFERENCE_KEY = "preference";
  private static final String _ENTITY_TYPE_KEY = "entityType";
  private static final String _SHOW_PANEL_HEADER = "showPanelHeader";
  private static final String _WIDTH_KEY = "width";
  
  public CustomFieldsDefinitionListComponent(WOContext context) {
    super(context);
  }
  /**
   * Overridden so the component does not synchronize its
   * variables with its bindings; bindings are read on demand.
   **/
  public boolean synchronizesVariablesWithBindings() {
    return false;
  }
  /**
   * Both resets run before super.appendToResponse because the template calls ec() and the color
   * generator while it renders.
   */
  public void appendToResponse(WOResponse aResponse, WOContext aContext) {
    //clearing ec between each request loop
    _ecCache=null;
    //resetting color
    rowColorGenerator.reset();
    super.appendToResponse(aResponse, aContext);
  }
  public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
   
    super.takeValuesFromRequest(aRequest, aContext);
  }
  //required binding
  private EOEditingContext _ecCache = null;
  /**
   * Falls back to the session's default editing context when the binding is missing or null; the
   * result stays cached until the next appendToResponse clears it.
   */
  public EOEditingContext ec() {
    if(_ecCache == null) {
      _ecCache = (EOEditingContext)valueForBinding(_EC_KEY);
      if(_ecCache == null) {
        _logger.debug("CustomFieldsDefinitionListComponent: No '"+_EC_KEY+"' binding provided; using session-default editing context.");
        _ecCache = session().defaultEditingContext();
      }
    }
    return _ecCache;
  }
  
  //optional binding
  DialogMessage _dialogMessageObjectCache = null;
  /**
   * With no binding, a new DialogMessage is created and kept, so messages set on it last across
   * requests but never reach a parent component.
   */
  public DialogMessage dialogMessageObject() {
    if(_dialogMessageObjectCache == null) {
      _dialogMessageObjectCache = (DialogMessage)valueForBinding(_DIALOG_MESSAGE_OBJECT_KEY);
      if(_dialogMessageObjectCache == null)
        _dialogMessageObjectCache = new DialogMessage();
      }
    return _dialogMessageObjectCache;
  }
  
  //required binding
  private Preference _preference=null;
  public Preference preference() {
	  // Only a non-null value is cached, so a null binding is read again on every call;
	  // entityType() behaves the same way.
	  if(_preference == null)
		  _preference = (Preference)valueForBinding(_PREFERENCE_KEY);
	  return _preference;
  }
  
  //required binding
  private Number _entityType=null;
  public Number entityType() {
	  if(_entityType == null)
		  _entityType = (Number)valueForBinding(_ENTITY_TYPE_KEY);
	  return _entityType;
  }
  
  //optional binding
  public Boolean showPanelHeader() {
    // Only a Boolean.TRUE binding gives true; null, a missing binding or any other value gives
    // false.
    return new Boolean(Boolean.TRUE.equals(valueForBinding(_SHOW_PANEL_HEADER)));
  }
  
  //optional binding
  public Object width() {
    Object width = "100%";
    // When a width binding exists, its value is returned as it is, even if it is null.
    if(hasBinding(_WIDTH_KEY))
           width = valueForBinding(_WIDTH_KEY);
    return width;
  }
  
  /**
   * editAction, newAction and closeEditor flip this flag; isFirstView is set to true each time the
   * editor opens and is never cleared here.
   */
  public boolean showCustomFieldEditor=false;
  public RowColorGenerator rowColorGenerator = new RowColorGenerator();
  public boolean isFirstView=true;
  
  private WODisplayGroup _listDG=null;
  public WODisplayGroup listDG() {
    if(_listDG == null) {
    	// The preference key holding the definitions depends on entityType(), so each entity type
    	// lists its own array.
    	NSArray customFieldDefs = (NSArray)preference().valueForKey(Preference.customFieldDefsAttributeForType(entityType()));
        _listDG = new WODisplayGroup();
        _listDG.setObjectArray(customFieldDefs);
        // Rows are sorted by displayOrder, ascending, and shown 20 per batch.
        _listDG.setSortOrderings(new NSArray(new EOSortOrdering("displayOrder",EOSortOrdering.CompareAscending)));
        _listDG.setNumberOfObjectsPerBatch(20);
        // Registration runs every time the group is rebuilt, including after each refresh, and
        // always uses the same name and subscriber id.
        RefreshFlagHandler.addToRefreshFlagListeners("CustomFieldsDefinitionListComponent", this, preference().subscriber().id());//adding ourself to the listener list so we get notified of changes
      }
    return _listDG;
  }
  
  public void performRefresh() {
    _logger.debug("Clearing listDG cache...");
    // Nothing else is cleared, so the next listDG() call rebuilds from the preference, and the
    // current selection and batch index are lost.
    _listDG = null; 
  }
  
  public String friendlyEntityName() {
	  return CustomField.friendlyEntityNameForType(entityType());
  }
  
  public WOComponent editAction() {
	  // aCustomFieldDefinition is the row item the template's loop sets before this action fires;
	  // the selection tells the editor which definition to edit.
	  listDG().setSelectedObject(aCustomFieldDefinition);
	  showCustomFieldEditor=true;
	  isFirstView=true;
	  return null;
  }
  
  public void closeEditor() {
	   // The refresh runs before the editor is hidden, so the list shows any changes made in the
	   // editor.
	   performRefresh();
	   showCustomFieldEditor=false;
  }

  
  public WOComponent newAction() {
	  // A null selection tells the editor to create a new definition instead of editing one.
	  listDG().setSelectedObject(null);
	  showCustomFieldEditor=true;
	  isFirstView=true;
	  return null;
  }
  
  public CustomFieldDefinition aCustomFieldDefinition;
}
