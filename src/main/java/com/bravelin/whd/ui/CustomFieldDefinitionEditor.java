/*
 * Edits one custom field definition inside a parent list component, working in a child editing
 * context nested under the bound or session-default editing context. The definition comes from the
 * bound display group's selection; when nothing is selected, a new definition is created and
 * appended to that group. Before saving, the options text has its line breaks turned into
 * semicolons and each option is checked against a maximum width. Save, cancel and delete each ask
 * the parent to close the editor, and save and delete also set the subscriber's refresh flag. The
 * lazily cached accessors are reset together by _onFirstView, which runs on the first render and
 * whenever the editor steps to another item.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.DisplayOrderHandler;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSEditingContext;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.CustomField;
import com.bravelin.whd.CustomFieldDefinition;
import com.bravelin.whd.CustomFieldUtils;
import com.bravelin.whd.Permission;
import com.bravelin.whd.Preference;
import com.bravelin.whd.RefreshFlagHandler;
import com.bravelin.whd.Session;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WODisplayGroup;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOObjectStoreCoordinator;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSTimestamp;

import java.util.Enumeration;

import org.apache.log4j.Logger;

public class CustomFieldDefinitionEditor extends WOComponent {
    protected static Logger _logger =
      LoggerUtils.getLogger(CustomFieldDefinitionEditor.class);

    /**
     * Longest allowed option, in characters, used by the check in _validateOptionsFile and to
     * shorten the option quoted in its error message.
     */
    public static final int MAX_OPTION_WIDTH = 150;

    private static final String _EC_KEY = "ec";
    private static final String _DIALOG_MESSAGE_OBJECT_KEY =
        "dialogMessageObject";
    private static final String _CUSTOM_FIELD_DEF_DG_KEY =
        "customFieldDefinitionDG";
    private static final String _SAVE_ACTION_KEY = "saveAction";
    private static final String _CANCEL_ACTION_KEY = "cancelAction";
    private static final String _DELETE_ACTION_KEY = "deleteAction";
    private static final String _IS_NEW_KEY = "isNew";
    private static final String _IS_FIRST_VIEW = "isFirstView";

    public CustomFieldDefinitionEditor(WOContext context) {
        super(context);                                                             
    }

    /* (non-Javadoc)
     * @see com.webobjects.appserver.WOComponent#synchronizesVariablesWithBindings()
     */
    public boolean synchronizesVariablesWithBindings() {
        // Returning false means bindings are read and written only through the explicit
        // valueForBinding and setValueForBinding calls in this class.
        return false;
    }

    /* (non-Javadoc)
     * @see com.webobjects.appserver.WOComponent#appendToResponse(com.webobjects.appserver.WOResponse, com.webobjects.appserver.WOContext)
     */
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        // When the isFirstView binding is true, it is set back to false and the caches are
        // cleared. State cached for a previous item is therefore dropped once per opening, not on
        // every render.
        if(Boolean.TRUE.equals(valueForBinding(_IS_FIRST_VIEW))) {
            setValueForBinding(Boolean.FALSE, _IS_FIRST_VIEW);
            _onFirstView();
        }
        _logger.debug("Client visibility = " +
                      customFieldDefToEdit().clientVisibility());
        _logger.debug("Tech visibility = " +
                customFieldDefToEdit().techVisibility());

        super.appendToResponse(aResponse, aContext);
    }

    /* (non-Javadoc)
     * @see com.webobjects.appserver.WOElement#takeValuesFromRequest(com.webobjects.appserver.WORequest, com.webobjects.appserver.WOContext)
     */
    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
        _logger.debug("Request headers:\n" + aRequest.headers());

        _logger.debug("Request content:\n" + aRequest.contentString());

        // Form values are pushed into the cached definition during this call, so the log lines
        // after it show the submitted visibility settings.
        super.takeValuesFromRequest(aRequest, aContext);

        _logger.debug("Custom Field Def Editor: Take values from request: Client visibility = " +
                      customFieldDefToEdit().clientVisibility());
        _logger.debug("Tech visibility = " +
                customFieldDefToEdit().techVisibility());
    }

    private EOEditingContext _ecCache = null;
    
    /**
     * Returns an editing context to use for interacting with objects edited
     * by this controller. This is a nested editing context created off the
     * editing context given by the 'ec' binding.
     * 
     * If there is no binding for 'ec', the 'parent ec' becomes the session
     * default ec.
     *  
     * @return EOEditingContext to use for getting objects to work with and saving
     * changes.
     */
    public EOEditingContext ec() {
        // Created once and reused until _onFirstView clears it, so edits, saves and revert() all
        // act on the same child context.
        if (_ecCache == null) {
            _ecCache = (EOEditingContext)valueForBinding(_EC_KEY);
            if (_ecCache == null) {
                /* Fall back to the session default editing context when
                 * none is provided by the binding.
                 */
                _logger.debug("CustomFieldDefinitionEditor: No 'ec' binding provided; using session-default editing context.");
                _ecCache = session().defaultEditingContext();
            }
            // Saving the child pushes its changes into the parent context, while revert() discards
            // them without touching the parent.
            _ecCache = MDSEditingContext.newEditingContext(_ecCache);
        }
        _logger.debug("CustomFieldDefinitionEditor.ec() = " + _ecCache +
                " (parent ec: " + _ecCache.parentObjectStore() + ")");
        return _ecCache;
    }

    /**
     * When nothing is bound, a fresh DialogMessage is used so callers never get null. _onFirstView
     * does not clear this cache.
     */
    DialogMessage _dialogMessageObjectCache = null;
    public DialogMessage dialogMessageObject() {
        if (_dialogMessageObjectCache == null) {
            _dialogMessageObjectCache =
                (DialogMessage)valueForBinding(_DIALOG_MESSAGE_OBJECT_KEY);

            if (_dialogMessageObjectCache == null)
                _dialogMessageObjectCache = new DialogMessage();
        }
        return _dialogMessageObjectCache;
    }

    /**
     * Cleared by _onFirstView so that it is read from the binding again after each opening.
     */
    private WODisplayGroup _customFieldDefDG = null;
    public WODisplayGroup customFieldDefDG() {
        if (_customFieldDefDG == null)
            _customFieldDefDG =
                (WODisplayGroup)valueForBinding(_CUSTOM_FIELD_DEF_DG_KEY);
        return _customFieldDefDG;
    }

    private Boolean _isNew = null;
    /**
     * Defaults to FALSE only when the binding is absent. A binding whose value is null leaves
     * _isNew null, so the next call reads the binding again.
     */
    public Boolean isNew() {
        if (_isNew == null) {
            if (hasBinding(_IS_NEW_KEY))
                _isNew = (Boolean)valueForBinding(_IS_NEW_KEY);
            else
                _isNew = Boolean.FALSE;
        }
        return _isNew;
    }

    private CustomFieldDefinition _customFieldDefToEdit = null;

    /**
     * Resolves the definition to edit. When the display group has a selection, that object is
     * brought into ec(). Otherwise a new definition is inserted into ec(), appended to the group
     * and selected. For example, with 3 definitions already in the group, the new one gets display
     * order 4 and label "Custom 4". Adding requires the parent to answer the keys preference and
     * entityType.
     */
    public CustomFieldDefinition customFieldDefToEdit() {
        if (_customFieldDefToEdit == null) {
        	CustomFieldDefinition newDef = null;
            _customFieldDefToEdit =
                (CustomFieldDefinition)customFieldDefDG().selectedObject();

            // If we're adding a custom field, create this custom field def
            if (_customFieldDefToEdit == null) {
                newDef = (CustomFieldDefinition)EOUtilities.createAndInsertInstance(
                        ec(),
                        "CustomFieldDefinition");
                Preference preference =
                    (Preference)parent().valueForKey("preference");
                Number entityType = (Number)parent().valueForKey("entityType");
                Integer displayOrder =
                    new Integer(customFieldDefDG().allObjects().count()+1);

                newDef.setType(entityType);
                // The preference comes from another context, so it is brought into ec() first,
                // because EOF relationships must not cross editing contexts.
                newDef.setPreference(
                        MDSUtils.localInstanceOfObject(ec(), preference));
                newDef.setDisplayOrder(displayOrder);
                newDef.setLabel("Custom " + displayOrder);
                newDef.setClientVisibility(Permission.EDIT);
                newDef.setTechVisibility(Permission.EDIT);
                newDef.setDataType(new Integer(0));
                newDef.setCreationTime(new NSTimestamp());
                // The definition is added at the end, matching the display order computed above.
                // It is then selected so the group's selection and this cache agree.
                customFieldDefDG().insertObjectAtIndex(
                        newDef,
                        customFieldDefDG().allObjects().count());
                customFieldDefDG().setSelectedObject(newDef);

                _customFieldDefToEdit = newDef;

                // force cache to be recreated in next invocation.
                _localInstancesOfCustomFieldDefs = null;
            } else {
                // Converting the selection into ec() keeps edits away from the display group's own
                // objects until the child context is saved.
                CustomFieldDefinition localDef = 
                    MDSUtils.localInstanceOfObject(
                        ec(), _customFieldDefToEdit);
                
                /* This should never return null, but it's nice to be defensive
                 * in cases like this.
                 */
                _customFieldDefToEdit =
                    (localDef == null ? _customFieldDefToEdit : localDef);
            }
        }
        return _customFieldDefToEdit;
    }
    
    /**
     * Copies of all the display group's objects in ec(). The cache is reset when a new definition
     * is added, so the rebuilt list includes it.
     */
    private NSArray _localInstancesOfCustomFieldDefs = null;

    public NSArray localInstancesOfCustomFieldDefs() {
        if (_localInstancesOfCustomFieldDefs == null) {
            _localInstancesOfCustomFieldDefs =
                MDSUtils.localInstancesOfObjects(ec(), customFieldDefDG().allObjects());
        }
        return _localInstancesOfCustomFieldDefs;
    }

    private String _filePath;
    public String filePath() {
        _logger.debug("ComponentFieldDefinitionEditor.filePath() = " +
                _filePath);
        return _filePath;
    }
    public void setFilePath(String path) {
        _filePath = path;
        _logger.debug("ComponentFieldDefinitionEditor.setFilePath( " +
                _filePath + " )");
    }

    /**
     * Clears both the file and the options. Returning null redisplays the current page.
     */
    public WOComponent removeOptionsFile() {
        customFieldDefToEdit().setOptionsFile(null);
        customFieldDefToEdit().setOptions(null);
        return null;
    }
    
    /**
     * Rewrites optionsFileString in place, turning each "\r\n" and then each remaining "\n" into
     * ";", and then checks every entry of optionsArray. The order matters: replacing "\n" first
     * would leave stray "\r" characters in front of the semicolons. An empty or null string only
     * clears the options file. On failure, the options file is cleared before the exception is
     * thrown.
     */
    private void _validateOptionsFile()
    throws IllegalArgumentException {
        _logger.debug("CustomFieldDefinitionEditor.uploadOptionsFile(): optionsFileString = '" +
                customFieldDefToEdit().optionsFileString() + "'");

        String optionsFileString =
            customFieldDefToEdit().optionsFileString();
        if (!MDSUtils.isEmptyOrNullString(optionsFileString)) {
            /* MS Windows plain text files created with Notepad.exe use
             * "\r\n" as the newline delimiter.
             */
            optionsFileString =
                optionsFileString.replaceAll("(?s)\\r\\n", ";");
            
            /* Unix-style plain text files use "\n" as the line feed
             * separator, so...
             */
            optionsFileString =
                optionsFileString.replaceAll("(?s)\\n", ";");
            
            // The normalized string is written back before optionsArray is read for the width
            // check.
            customFieldDefToEdit().setOptionsFileString(
                    optionsFileString);
            /* Validate the options file. Throw an IllegalArgumentException
             * if it does not conform to the requirements (max width,
             * delimited by ";" or separate lines.)
             */
            Enumeration objEnum =
                customFieldDefToEdit().optionsArray().objectEnumerator();
            while(objEnum.hasMoreElements()) {
                String anOption = (String)objEnum.nextElement();
                int firstSemiIdx = anOption.indexOf(';');

                _logger.debug("  Uploaded option: '" + anOption + "' firstSemiIdx: " + firstSemiIdx);

                // An entry fails when its first semicolon lies beyond index 150, or when it has no
                // semicolon and is longer than 150 characters. For example, "a;b" passes, while a
                // 160-character entry with no semicolon fails with a message quoting it cut to 150
                // characters.
                if ((firstSemiIdx >  MAX_OPTION_WIDTH) ||
                    ((firstSemiIdx == -1) &&
                    (anOption.length() > MAX_OPTION_WIDTH))) {
                    /* If the option width exceeds the max, clear out
                     * the stored options...
                     */
                    customFieldDefToEdit().setOptionsFile(null);
                    
                    /* ...Throw an IllegalArgumentException...
                     */
                    throw new IllegalArgumentException(
                            "Option \"" +
                            MDSUtils.cutoffString(anOption, MAX_OPTION_WIDTH) +
                            "\" exceeds maximum width of " +
                            MAX_OPTION_WIDTH +
                            " characters. (Options must be semicolon or newline delimited.)"
                    );
                }
            }
            
        } else {
            /* Save the "" to the database as null.
             */
            customFieldDefToEdit().setOptionsFile(null);
        }
    }

    /**
     * Runs the same normalization and check as saving, but only reports errors. Nothing is saved,
     * and null keeps the current page.
     */
    public WOComponent uploadOptionsFile() {
        _logger.debug("CustomFieldDefinitionEditor.uploadOptionsFile(): optionsFileString = '" +
                customFieldDefToEdit().optionsFileString() + "'");

        System.err.println("CustomFieldDefinitionEditor.uploadOptionsFile(): request = " + context().request());
        
        context().request().toString();

        try {
            _validateOptionsFile();
        } catch (IllegalArgumentException e) {
            dialogMessageObject().displayErrorMessage(e.getMessage());
        }
        return null;
    }

    /**
     * Steps run in a fixed order: reject a blank label, drop options for the text display style,
     * validate the options, then save. A failure in the first checks returns null with an error
     * and leaves the edits in ec(). After a save attempt, whether it succeeds or fails, the group
     * is refreshed, the message is shown, the parent closes the editor and the subscriber's
     * refresh flag is set.
     */
    public WOComponent saveAction() {
        CustomFieldDefinition customFieldDefToEdit = customFieldDefToEdit();
        // Read before the save so the preference relationship is added only for a definition being
        // created.
        boolean isNew = customFieldDefToEdit.isNew();
        String msg = "";
        WOComponent nextPage = null;

        // Disallow blank labels
        if (MDSUtils.isEmptyOrNullString(customFieldDefToEdit.label())) {
            dialogMessageObject().displayErrorMessage(
                    "Label may not be blank.");
            return null;
        }

        // For the TEXT display style the stored options are cleared before validation, so leftover
        // options cannot block saving a text field.
        if (AnswerTypeSelector.TEXT.equals(customFieldDefToEdit.displayStyle())) {
            customFieldDefToEdit.setOptions(null);
        }
        
        try {
            _validateOptionsFile();
        } catch (IllegalArgumentException e) {
            dialogMessageObject().displayErrorMessage(e.getMessage());
            return null;
        }

        // Save changes to the database
        try {
            _logger.debug("  Saving changes in " + ec());

            if (isNew) {
                // Adding the new definition to its preference's customFieldDefs before saving puts
                // both sides of the relationship into the same save.
                customFieldDefToEdit.preference().addToCustomFieldDefs(customFieldDefToEdit);
            }
            
            // If this fails, the catch block reverts ec(), so every unsaved edit in the editor is
            // discarded rather than left pending.
            MDSDatabaseUtils.saveChangesToDatabase(ec());
            _logger.debug("CustomFieldDefinitionEditor.saveAction(): customFieldDefToEdit.id after child save = " + customFieldDefToEdit.id());
            // Reselects the saved definition so the group points at the object that now carries
            // its stored id.
            customFieldDefDG().setSelectedObject(customFieldDefToEdit);
            msg = "Changes have been saved.";
            dialogMessageObject().displayInfoMessage(msg);
        } catch (Exception e) {
            msg = "An error occurred while attempting to save changes: " +
                MDSUtils.beautifiedMessageForThrowable(e);
            _logger.error("CustomFieldDefinitionEditor: " + msg, e);
            dialogMessageObject().displayErrorMessage(msg);
            try {
                ec().revert();
            } catch (Exception e2) {
                _logger.error("CustomFieldDefinitionEditor: An error occurred while attempting to revert editing context after save failure: " +
                        MDSUtils.beautifiedMessageForThrowable(e2), e2);
            }
        }

        customFieldDefDG().updateDisplayedObjects();

        ((CustomFieldsDefinitionListComponent)parent()).closeEditor();

    	RefreshFlagHandler.updateRefreshFlagForSubscriber(
    			((Session)session()).aPreference().subscriber(),
    			true);

        return nextPage;
    }

    /**
     * Discards every unsaved change in ec(), including a definition created for adding, then asks
     * the parent to close the editor.
     */
    public WOComponent cancelAction() {
        ec().revert();
        WOComponent nextPage = null;
        ((CustomFieldsDefinitionListComponent)parent()).closeEditor();
        return nextPage;
    }

    /**
     * Deletes by flagging rather than removing. Every custom field row of this definition in its
     * entity gets deleted = 1 directly in the database, the definition itself is flagged, the
     * remaining definitions for the same preference and type have their displayOrder refreshed,
     * and ec() is saved. A definition with no id cannot be matched by definitionId, so its edits
     * are reverted, the group is requeried and the editor closes through cancelAction.
     */
    public WOComponent deleteAction() {
        Number entityType = customFieldDefToEdit().type();
        // The table to update is chosen from the definition's type, so each entity type keeps its
        // field values in its own entity.
        String entityName = CustomField.entityNameForType(entityType);

        _logger.debug("Deleting from entity '" + entityName + "'");

        if (customFieldDefToEdit().id() == null) {
        	dialogMessageObject().displayErrorMessage(
        			"Internal error occurred while attempting " +
        			"to delete the custom field: primary key for " +
        			"the custom field definition is null.");
        	// Undo all changes and get some fresh data.
        	ec().revert();
        	// Requerying replaces the group's objects with freshly fetched ones before the editor
        	// closes.
        	customFieldDefDG().qualifyDataSource();
        	return cancelAction();
        }
        /* Mark the records of this custom field as deleted directly in the
         * database. This avoids the overhead of instantiating the qualified
         * records for no reason.
         */
        int updateCount =
            MDSDatabaseUtils.updateQualifiedRowsWithBindings(
                    entityName,
                    EOQualifier.qualifierWithQualifierFormat(
                            "definitionId = %@",
                            new NSArray(customFieldDefToEdit().id())),
                            new NSDictionary(new Integer(1), "deleted"),
                            (EOObjectStoreCoordinator)ec().rootObjectStore());
        
        // The direct update goes through the root object store before ec() is saved, so it is
        // applied separately from the later saveChanges call.
        _logger.info("Marked " + updateCount + " " +
                CustomField.friendlyEntityNameForType(entityType) +
                " as deleted.");

        customFieldDefToEdit().setDeleted(new Integer(1));
        
        // Fetched after the definition has been flagged. An empty result skips the reordering,
        // because there is nothing left to number.
        NSArray newCustomFieldDefs =
            CustomFieldUtils.getCustomFieldDefsForPreferenceAndType(
                    customFieldDefToEdit().preference(),
                    entityType);
        /* Only refresh the display ordering when there are custom field
         * defs left in the collection.
         */
        if (newCustomFieldDefs.count() > 0) {
            DisplayOrderHandler displayOrderHandler =
                new DisplayOrderHandler(newCustomFieldDefs, "displayOrder", null);
            displayOrderHandler.refreshOrdering();
        }
        // Saves the child context through to the database, carrying the deleted flag and any new
        // display order.
        MDSDatabaseUtils.saveChangesToDatabase(ec());
        // The group is replaced with the fetched list, so the deleted definition no longer appears
        // in it.
        customFieldDefDG().setObjectArray(newCustomFieldDefs);
        
    	RefreshFlagHandler.updateRefreshFlagForSubscriber(
    			((Session)session()).aPreference().subscriber(),
    			true);
        
        ((CustomFieldsDefinitionListComponent)parent()).closeEditor();
        
        return null;
    }
    
    /**
     * Drops unsaved edits and moves the selection, then clears the caches so the next render loads
     * the newly selected definition into a fresh child context.
     */
    public WOComponent nextItem() {
        ec().revert();
        customFieldDefDG().selectNext();
        _onFirstView();
        return null;
    }
    public WOComponent prevItem() {
        ec().revert();
        customFieldDefDG().selectPrevious();
        _onFirstView();
        return null;
    }

    /**
     * Resets every lazily cached value except the dialog message. The next accessor call then
     * rebuilds each value from the current bindings and selection, including a new child editing
     * context.
     */
    private void _onFirstView() {
        _logger.debug("CustomFieldDefinitionEditor._onFirstView()...");
        _ecCache = null;
        _customFieldDefToEdit = null;
        _isNew = null;
        _customFieldDefDG = null;
        _localInstancesOfCustomFieldDefs = null;
    }
}
