/*
 * Lets the user choose a bulk action and run it, create one, edit it or delete it. It works on the
 * checked entities or on the one entity being edited. Every input comes from a binding, read
 * lazily and cached. appendToResponse clears those caches so each render reads the parent's
 * current values, and it also unchecks every displayed entity. Running an action hands the
 * selected entities, the parent's editing context and the optional completion binding to
 * BulkActionProgressComponent. Creating or editing an action copies the selection into the
 * entitiesForBulkAction binding and returns the page from the showBulkActionEditorAction binding.
 * Deletion saves straight through the bound editing context.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSSelector;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.BulkAction;
import com.bravelin.whd.BulkActionTarget;
import com.bravelin.whd.ClientBulkAction;
import com.bravelin.whd.Session;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WODisplayGroup;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;

import java.util.Enumeration;

import org.apache.log4j.Logger;

/** 
 * Lets the user pick a bulk action and run, create, edit or delete it for the checked entities
 * or the entity being edited.
 */

public class BulkActionSelector extends WOComponent {
    protected static Logger _logger = LoggerUtils.getLogger (BulkActionSelector.class);

    private static boolean _SAVE_CHANGES_TO_CURRENT_EC_ONLY = true;

    private static final String _EC_KEY = "ec";
    private static final String _DIALOG_MESSAGE_OBJECT_KEY = "dialogMessageObject";
    private static final String _DISPLAYED_ENTITIES_KEY = "displayedEntities";
    private static final String _ALL_ENTITIES_KEY = "allEntities";
    private static final String _ENTITY_BEING_EDITED_KEY = "entityBeingEdited";
    private static final String _BULK_ACTION_DG_KEY = "bulkActionDG";
    private static final String _SHOW_BULK_ACTION_EDITOR_KEY = "showBulkActionEditorAction";
    private static final String _BULK_ACTION_SELECTOR_INSTANCE_KEY = "bulkActionSelectorInstance";
    private static final String _FORM_SUBMIT_ACTION_KEY = "formSubmitActionMethodName";
    private static final String _ENTITIES_FOR_BULK_ACTION_KEY = "entitiesForBulkAction";
    private static final String _ALLOW_EDITING_KEY = "allowEditing";
    private static final String _LABEL_KEY = "label";
    private static final String _PROGRESS_COMPLETE_ACTION_KEY = "progressCompleteAction";
    private static final String _LABEL_HELP_MESSAGE_KEY_KEY = "labelHelpMessageKey";
    
    private String _labelHelpMessageKey;
    private Boolean _allowEditing;
    private String _label;

    public BulkActionSelector (WOContext context) { super (context); }

    /**
     * With automatic synchronization off, each value is pulled explicitly through valueForBinding.
     * setFormSubmitActionMethodName and appendToResponse write values back to the parent.
     */
    public boolean synchronizesVariablesWithBindings() { return false; }

    /**
     * Before appending to response, clear all cached binding values and uncheck all displayed entities.
     */
    @Override
    public void appendToResponse (WOResponse aResponse, WOContext aContext) {
        // Clearing every cache here makes the next accessor call re-read its binding. Without
        // this, values cached in one request would leak into the next render.
        _ecCache = null;
        _dialogMessageObjectCache = null;
        _label = null;
        _displayedEntities = null;
        _allEntities = null;
        _bulkActionDG = null;
        _bulkActions = null;
        _entityBeingEdited = null;
        _allowEditing = null;
        _entitiesForBulkAction = null;
        _labelHelpMessageKey = null;

        // log the association for showBulkActionEditorAction
        NSMutableDictionary keyAssociations = _keyAssociations;
        // This value is read only for the debug log that follows.
        Object obj =  keyAssociations.objectForKey (_SHOW_BULK_ACTION_EDITOR_KEY);
        _logger.debug ("BulkActionSelector.appendToResponse(): WOAssociation for 'showBulkActionEditorAction' = " + obj);

        // hand this instance to the parent through the bulkActionSelectorInstance binding
        setValueForBinding (this, _BULK_ACTION_SELECTOR_INSTANCE_KEY);

        // make sure all checkboxes start unchecked
        _logger.debug ("BulkActionSelector.appendToRespone(): displayedEntities.hashCode() = " + displayedEntities().hashCode() +
                        " displayedEntities.count = " + displayedEntities().count());
        // Every render starts with all entities unchecked, so a selection made in an earlier
        // request does not carry across renders.
        _clearCheckboxSelections();
        _logger.debug ("BulkActionSelector.appendToRespone(): (after clearing checkbox selections) displayedEntities.hashCode() = " + displayedEntities().hashCode() +
                        " displayedEntities.count = " + displayedEntities().count());
        _logger.debug ("  _entitiesSelectedForBulkAction.count() = " + _entitiesSelectedForBulkAction().count());
        
        super.appendToResponse (aResponse, aContext);
    }

    /**
     * A null or empty displayedEntities array is skipped without error.
     */
    private void _clearCheckboxSelections () {
        NSArray BulkActionTargets = displayedEntities();
        if (!MDSUtils.isEmptyOrNullArray (BulkActionTargets)) {
            Enumeration baProviderEnum = BulkActionTargets.objectEnumerator();
            while (baProviderEnum.hasMoreElements())
                ((BulkActionTarget) baProviderEnum.nextElement()).setSelectedForBulkAction (false);
        }
    }

    @Override
    public void takeValuesFromRequest (WORequest aRequest, WOContext aContext) {
        super.takeValuesFromRequest (aRequest, aContext); 
    }
    
    /**
     * Re-read from the binding on every call.
     */
    public String labelHelpMessageKey () {
        // Unlike the other binding accessors, this one re-reads the binding on every call instead
        // of caching it.
        _labelHelpMessageKey = (String) valueForBinding (_LABEL_HELP_MESSAGE_KEY_KEY);
        if (_labelHelpMessageKey == null)
            _labelHelpMessageKey = "helpMsg.searchResults.bulkAction";
        return _labelHelpMessageKey;
    }

    /**
     * When the allowEditing binding is absent, editing is allowed.
     */
    public Boolean allowEditing() {
        if (_allowEditing == null) {
            _allowEditing = (Boolean) valueForBinding (_ALLOW_EDITING_KEY);
            if (_allowEditing == null)
                _allowEditing = Boolean.TRUE;
        }
        return _allowEditing;
    }

    public String label () {
        if (_label == null) {
            _label = (String) valueForBinding (_LABEL_KEY);
            if (_label == null)
                _label = "Bulk Action";
        }
        return _label;
    }

    private EOEditingContext _ecCache = null;
    public EOEditingContext ec () { 
        if (_ecCache == null) {
            // A missing binding is only logged, so callers get null.
            // performBulkActionOnCheckedItems passes that null on as the parent context, and
            // deleteSelectedBulkAction calls methods on it.
            _ecCache = (EOEditingContext) valueForBinding (_EC_KEY);
            if (_ecCache == null)
                _logger.error ("BulkActionSelector: No '" + _EC_KEY + "' binding provided.");
        }
        return _ecCache; 
    }
    
    DialogMessage _dialogMessageObjectCache = null;
    /**
     * Fetches the dialog message object from the <code>dialogMessageObject</code> binding.
     */
    public DialogMessage dialogMessageObject () {
        if (_dialogMessageObjectCache == null) {
            _dialogMessageObjectCache = (DialogMessage) valueForBinding (_DIALOG_MESSAGE_OBJECT_KEY);
            if (_dialogMessageObjectCache == null)
                _logger.error ("BulkActionSelector.dialogMessageObject(): No dialog message object provided.");
        }
        return _dialogMessageObjectCache; 
    }

    /**
     * When this is non-null, _entitiesSelectedForBulkAction ignores the checkboxes and returns
     * only this entity.
     */
    private BulkActionTarget _entityBeingEdited;
    /**
     * The single entity being edited, if any. When set, it is the only entity selected for a bulk action.
     */ 
    public BulkActionTarget entityBeingEdited () {
        if (_entityBeingEdited == null)
            _entityBeingEdited = (BulkActionTarget) valueForBinding (_ENTITY_BEING_EDITED_KEY);
        return _entityBeingEdited;
    }

    private NSArray _displayedEntities = null;
    /**
     * The result is also what _clearCheckboxSelections walks, so in an entity editor with no
     * displayedEntities binding only the edited entity is unchecked.
     */
    public NSArray displayedEntities () {   
        if (_displayedEntities == null) {
            _displayedEntities = (NSArray) valueForBinding (_DISPLAYED_ENTITIES_KEY);
            // Without a displayedEntities binding, fall back to an array holding the entity being edited.
            if (_displayedEntities == null)
                _displayedEntities = new NSArray (valueForBinding (_ENTITY_BEING_EDITED_KEY));
        }
        return _displayedEntities; 
    }

    private NSArray _allEntities = null;
    public NSArray allEntities () {   
        if (_allEntities == null)
            _allEntities = (NSArray) valueForBinding (_ALL_ENTITIES_KEY);
        return _allEntities; 
    }

    private WODisplayGroup _bulkActionDG = null;
    public WODisplayGroup bulkActionDG () {
        if (_bulkActionDG == null)
            _bulkActionDG = (WODisplayGroup) valueForBinding (_BULK_ACTION_DG_KEY);
        return _bulkActionDG;
    }
    
    private NSMutableArray _entitiesForBulkAction;
    /**
     * The array is filled in place with setArray, so the parent's own bound array receives the
     * selection.
     */
    public NSMutableArray entitiesForBulkAction () {
        if (_entitiesForBulkAction == null) {
            _entitiesForBulkAction = (NSMutableArray) valueForBinding (_ENTITIES_FOR_BULK_ACTION_KEY);

            // newBulkAction() and editSelectedBulkAction() pass the selected entities on through this array.
            if (_entitiesForBulkAction == null)
                throw new RuntimeException ("BulkActionSelector: 'entitiesForBulkAction' binding to an NSMutableArray is required if editing is allowed.");
        }
        return _entitiesForBulkAction;
    }

    public BulkAction aBulkAction;
    public int bulkActionIndex;
    /**
     * True exactly when the entityBeingEdited binding supplies an entity. This switches the
     * selector between single-entity mode and checked-items mode.
     */
    public boolean inEntityEditor () {
        if (entityBeingEdited() != null )
            return true;
        return false;
    }

    public NSArray entitiesSelectedForBulkAction() { return _entitiesSelectedForBulkAction(); }
    
    public String formSubmitActionMethodName = "";

    public String messageEditBulkAction() { return "Edit " + label(); }

    public String messageNewBulkAction() { return "New " + label(); }

    /**
     * For example, "Run Bulk Action on checked items", or "Run Bulk Action on this item" inside an
     * entity editor.
     */
    public String messageRunBulkAction() 
    { return "Run " + label() + " on " + (inEntityEditor() ? "this item" : "checked items"); }

    private NSMutableArray _bulkActions = null;
    /**
     * Shared actions come first because isShared is sorted descending, then names follow
     * case-insensitively. The list is a sorted copy, so the display group's own order is
     * untouched. It is cached until the next appendToResponse.
     */
    public NSArray bulkActions () {
        if (_bulkActions == null) {
            _bulkActions = bulkActionDG().displayedObjects().mutableClone();
            NSArray sortOrderings = new NSArray (new EOSortOrdering[] {
                        new EOSortOrdering ("isShared", EOSortOrdering.CompareDescending),
                        new EOSortOrdering ("name", EOSortOrdering.CompareCaseInsensitiveAscending)});
            EOSortOrdering.sortArrayUsingKeyOrderArray (_bulkActions, sortOrderings);
        }
        return _bulkActions;
    }

    /**
     * The value is written through to the parent's binding, not stored in the public field.
     */
    public void setFormSubmitActionMethodName (String value) {
        _logger.debug ("BulkActionSelector.setFormSubmitActionMethodName(): Setting submit action to " + value);
        setValueForBinding (value, _FORM_SUBMIT_ACTION_KEY);
    }

    public String aBulkActionDescription () {
        // Uses the session's own preference, tech and translation dictionary, not local instances.
        String changes = aBulkAction.descriptionOfChanges (((Session) session()).aPreference(), ((Session) session()).currentTech(), ((Session) session()).translationDict());
        if (MDSUtils.isEmptyOrNullString (changes))
            changes = "\\n\\n" + "[No changes]";
        return changes;
    }

    public WOComponent performBulkActionOnCheckedItems() {
        _logger.debug ("BulkActionSelector.performBulkActionOnCheckedItems()...");
        BulkAction selectedBulkAction  = (BulkAction) bulkActionDG().selectedObject();
        _logger.debug ("  selectedBulkAction = " + selectedBulkAction);

        // Marking the edited entity keeps its selection flag consistent with what
        // _entitiesSelectedForBulkAction returns in editor mode.
        if (inEntityEditor())
            entityBeingEdited().setSelectedForBulkAction (true);

        BulkActionProgressComponent nextPage = (BulkActionProgressComponent) pageWithName ("BulkActionProgressComponent");
        // The following code allows clients to set a progress complete listener
        if ( hasBinding(_PROGRESS_COMPLETE_ACTION_KEY))
            nextPage.setProgressCompleteListener (MDSSelector.selectorForBinding (this, _PROGRESS_COMPLETE_ACTION_KEY));

        // When the form posts "1" here, the action runs on allEntities instead of only the checked
        // ones. Any other value or no value uses the checked entities.
        String shiftClickedToggleAll = context().request().stringFormValueForKey ("ShiftClickedToggleAll");
        _logger.debug ("shiftClickedToggleAll = " + shiftClickedToggleAll);

        // Must be set before nextPageForBulkAction, because initForBulkAction reads it when
        // choosing between a child and a peer context.
        nextPage.setParentEditingContext (ec());
        // Returns null for fewer than five objects, which redisplays this page after the action
        // has already run.
        return nextPage.nextPageForBulkAction (this, dialogMessageObject(), "1".equals (shiftClickedToggleAll) ? allEntities() : _entitiesSelectedForBulkAction(), selectedBulkAction); 
    }

    public WOComponent editSelectedBulkAction() {
        _logger.debug ("BulkActionSelector.editSelectedBulkAction(): Editing selected " + label() + " . . .");

        BulkAction selectedBulkAction  = (BulkAction) bulkActionDG().selectedObject();
        // The permission check applies only to saved actions. Picking the placeholder clears the
        // selection instead, so the editor gets no selected action.
        if ( !selectedBulkAction.isPlaceHolderForNewBulkAction()) {
            // Only admins and the action's creator pass. Anyone else gets an error message and the
            // page is redisplayed.
            if (!((Session) session()).currentTech().isAdmin() &&
                    !MDSUtils.eoEqualsEo (((Session) session()).currentTech(), selectedBulkAction.bulkActionCreator())) {
                dialogMessageObject().displayErrorMessage ("You cannot edit a " + label() + " you did not create.");
                return null;
            }
        } else {
            System.out.println ("\t'New Bulk Action' was selected.  " +
                                    "Clearing selection...");
            bulkActionDG().clearSelection();
        }
        // pass the selected entities on to the editor
        entitiesForBulkAction().setArray (_entitiesSelectedForBulkAction());

        // Evaluating this binding triggers the parent's action, and the page it returns is shown
        // next.
        return (WOComponent) valueForBinding (_SHOW_BULK_ACTION_EDITOR_KEY);
    }

    public WOComponent newBulkAction() {
        _logger.debug ("BulkActionSelector.newBulkAction()...");
        _logger.debug ("  displayedEntities.hashCode() = " + displayedEntities().hashCode() + 
                        " displayedEntities.count() = " + displayedEntities().count());
        _logger.debug ("  _entitiesSelectedForBulkAction().count = " + _entitiesSelectedForBulkAction().count());

        // no selected bulk action means the editor creates a new one
        bulkActionDG().clearSelection();

        _logger.debug ("  (after bulkActionDG.clearSelection(): _entitiesSelectedForBulkAction().count = " + _entitiesSelectedForBulkAction().count());
        _logger.debug ("  _entitiesSelectedForBulkAction().count = " + _entitiesSelectedForBulkAction().count());
        
        // same as in editSelectedBulkAction(): pass the selected entities on to the editor
        _logger.debug ("BulkActionSelector.newBulkAction(): entitesForBulkAction = " + entitiesForBulkAction().hashCode() + " count = " + entitiesForBulkAction().count());
        if (inEntityEditor())
            entityBeingEdited().setSelectedForBulkAction (true);
        // The selection array is recomputed after clearSelection, because the display group's
        // selection does not affect which entities are checked.
        entitiesForBulkAction().setArray (_entitiesSelectedForBulkAction());

        return (WOComponent) valueForBinding (_SHOW_BULK_ACTION_EDITOR_KEY);
    }

    /**
     * Deletes the selected bulk action, saves the change and clears the selection.
     * Only admins and the bulk action's creator may delete it.
     */
    public WOComponent deleteSelectedBulkAction() {
        BulkAction selectedBulkAction  = (BulkAction) bulkActionDG().selectedObject();

        // This is the same creator-or-admin rule as editSelectedBulkAction. Here the placeholder
        // is not excluded.
        if (!((Session) session()).currentTech().isAdmin() &&
                !MDSUtils.eoEqualsEo (((Session) session()).currentTech(), selectedBulkAction.bulkActionCreator())) {
            dialogMessageObject().displayErrorMessage ("You cannot delete a " + label() + " you did not create.");
            return null;
        }
        
        WODisplayGroup bulkActionDG = bulkActionDG();
        // The action is removed from the display group and then also deleted in ec(), so the save
        // that follows deletes it from the store.
        bulkActionDG.deleteSelection();
        ec().deleteObject ((EOEnterpriseObject) selectedBulkAction);

        ec().saveChanges();
        // The selection is reset and the displayed objects are refreshed after the save, so the
        // deleted action no longer appears or stays selected.
        bulkActionDG.setSelectedObject (null);
        bulkActionDG.updateDisplayedObjects();

        dialogMessageObject().displayInfoMessage (label() + " was deleted successfully.");
        return null;
    }

    /**
     * A new array is built on every call. It holds the entity being edited alone, or else the
     * displayed entities whose flag is set, and it is empty when neither applies.
     */
    private NSArray _entitiesSelectedForBulkAction() {
        NSMutableArray entitiesSelectedForBulkAction = new NSMutableArray();
        if (entityBeingEdited() != null) {
            entitiesSelectedForBulkAction.addObject (entityBeingEdited());
        } else {
            NSArray displayedEntities = displayedEntities();
            if (!MDSUtils.isEmptyOrNullArray (displayedEntities)) {
                entitiesSelectedForBulkAction = new NSMutableArray();
                Enumeration baProviderEnum = displayedEntities.objectEnumerator();
                while (baProviderEnum.hasMoreElements()) {
                    BulkActionTarget aBulkActionTarget = (BulkActionTarget) baProviderEnum.nextElement();
                    if (aBulkActionTarget.selectedForBulkAction())
                        entitiesSelectedForBulkAction.addObject (aBulkActionTarget);
                }
            }
        }
        return entitiesSelectedForBulkAction;
    }

    private ClientBulkAction _dummyBulkActionCache = null;
    /**
     * A cached, unsaved action marked as the placeholder. With the default label, its name reads
     * "New Bulk Action...".
     */
    private ClientBulkAction _dummyBulkAction() {
        if (_dummyBulkActionCache == null) {
            _dummyBulkActionCache = new ClientBulkAction();
            _dummyBulkActionCache.setIsPlaceHolderForNewBulkAction (true);
            _dummyBulkActionCache.setName ("New " + label() + "..."); 
        }
        return _dummyBulkActionCache;
    }
}
