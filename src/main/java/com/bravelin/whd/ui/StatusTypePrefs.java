/*
 * Manages a subscriber's list of status types: it lists them, opens an editor for an existing or
 * new one, and saves, marks deleted or cancels the edit. All work goes through the editing context
 * and display group inherited from DetailComponent, and the list is built on the first render
 * while the group is empty. insert and save run the same checks before saving: a required name,
 * and a name unique within the subscriber. After any successful change the session's two status
 * type arrays are cleared, the subscriber's refresh flag is updated and the list is rebuilt.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Preference;
import com.bravelin.whd.RefreshFlagHandler;
import com.bravelin.whd.Session;
import com.bravelin.whd.StatusType;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eoaccess.EOObjectNotAvailableException;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;

import er.extensions.eof.ERXQ;

import org.apache.log4j.Logger;

public class StatusTypePrefs extends DetailComponent {

    protected static Logger _logger = LoggerUtils.getLogger(StatusTypePrefs.class);
    public StatusType aStatusTypeToEdit;
    public StatusType aStatusType;
    public boolean showEditor;
    public Number aDisplayOrder;
    public boolean showReminderOption;
    public boolean showCountTimeOption;
    public NSMutableArray reopenStatusTypeList;
    public DialogMessage dialogMessage;
    public Preference aPreference;

    public StatusTypePrefs(WOContext context) {
        super(context);
    }

    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        // Builds the list only when the display group holds no objects, so later renders keep the
        // current list and its selection.
        if (MDSUtils.isEmptyOrNullArray(listDG.allObjects())) {
            buildList("StatusType", "StatusTypes", 10);
        }
        super.appendToResponse(aResponse, aContext);
    }

    // Only want status types which are not closed, cancelled or resolved.
    public NSArray reopenStatusTypeList() {
        // Keeps a status type only when all three flags are false; for example, a resolved type is
        // dropped even if it is neither closed nor cancelled.
        return (ERXQ.filtered(super.noApprovalStatusTypesArray(), ERXQ.and(new EOQualifier[]{ERXQ.isFalse("isClosedStatusType"), ERXQ.isFalse("isCancelledStatusType"), ERXQ.isFalse("isResolvedStatusType")})));
    }

    public int colspan() {
        return 5;
    }

    /**
     * Offers one position per existing status type, plus one more while a new one is being added;
     * with four types and a new one, the choices are 1 to 5.
     */
    public NSArray displayOrders() {
        int count = statusTypeArray().count();
        if (isNew()) {
            count++;
        }
        NSMutableArray displayOrders = new NSMutableArray();
        for (int i = 0; i < count; i++) {
            displayOrders.addObject(new Integer(i + 1));
        }
        return (displayOrders);
    }

    public StatusType aStatusTypeToEdit() {
        return aStatusTypeToEdit;
    }

    public void setAStatusTypeToEdit(StatusType newAStatusTypeToEdit) {
        aStatusTypeToEdit = newAStatusTypeToEdit;
    }

    public WOComponent edit() {
        // Edits a copy local to this component's editing context, so changes stay there until they
        // are saved or reverted.
        setAStatusTypeToEdit(MDSUtils.localInstanceOfObject(ec(), aStatusType));
        // Reminder and count-time options are hidden for closed or cancelled types and shown for
        // all others, including resolved ones.
        if (aStatusTypeToEdit.isClosedStatusType() || aStatusTypeToEdit.isCancelledStatusType()) {
            showReminderOption = false;
        } else {
            showReminderOption = true;
        }
        if (aStatusTypeToEdit.isClosedStatusType() || aStatusTypeToEdit.isCancelledStatusType()) {
            showCountTimeOption = false;
        } else {
            showCountTimeOption = true;
        }
        setShowEditor(true);
        setIsNew(false);
        return (null);
    }

    public WOComponent insert() {
        // A null name stops the insert before any fetch or save.
        if (aStatusTypeToEdit.statusTypeName() == null) {
            dialogMessage.displayErrorMessage("You must give the Status Type a name.");
            return (null);
        }

        // Check to see if another Status Type has this name already.
        NSMutableDictionary bindings = new NSMutableDictionary();
        bindings.setObjectForKey(((Session) session()).subscriber().id(), "subscriberId");
        bindings.setObjectForKey(aStatusTypeToEdit.statusTypeName(), "statusTypeName");
        try {
            // Looks up a status type with the same name for this subscriber. A match with a
            // different id is a duplicate, while a match with the same id is the object being
            // edited.
            StatusType st = (StatusType) MDSDatabaseUtils.objectWithFetchSpecificationAndBindings(ec(), "StatusType", "StatusTypeWithName", bindings);
            if (!st.statusTypeId().equals(aStatusTypeToEdit.statusTypeId())) {
                dialogMessage.displayErrorMessage("Another Status Type already has this name.");
                return (null);
            }
        } catch (EOObjectNotAvailableException objectNotAvailable) {
            // No Status Type with this name exists yet, so we can save this one.
        }

        try {
            ec().saveChanges();
            // Only reached when the save succeeds; on failure the editor stays open with the error
            // and the session arrays are left as they were.
            ec().refreshObject(aStatusTypeToEdit);
        } catch (Exception ex) {
            _logger.error("Problem inserting new Status Type: " + ex, ex);
            dialogMessage.displayErrorMessage("Problem inserting new Status Type: " + ex);
            return (null);
        }

        ((Session) session())._statusTypeArray = null;
        ((Session) session())._listFilterStatusTypesArray = null;
        // Runs after the session's two status type arrays are cleared and before the list is
        // rebuilt, the same order that save and delete use.
        RefreshFlagHandler.updateRefreshFlagForSubscriber(subscriber(), false);

        dialogMessage.displayInfoMessage("The Status Type was added successfully.");
        setShowEditor(false);

        // Rebuild the list to take into account the new Status Type.
        buildList("StatusType", "StatusTypes", 10);

        return (null);
    }

    public WOComponent newStatusType() {
        // Reverts first so that edits left from an earlier, unsaved editor do not go out with the
        // new object.
        ec().revert();

        StatusType newStatusType = new StatusType();
        ec().insertObject(newStatusType);
        newStatusType.setSubscriber(((Session) session()).subscriber());

        // With four existing types, the new one gets display order 5, is placed at index 4 of the
        // display group and is then selected.
        int maxDisplayOrder = statusTypeArray().count();
        newStatusType.setDisplayOrder(new Integer(maxDisplayOrder + 1));

        listDG.insertObjectAtIndex(newStatusType, maxDisplayOrder);
        listDG.setSelectedObject(newStatusType);

        setAStatusTypeToEdit(newStatusType);

        showReminderOption = true;
        showCountTimeOption = true;

        setShowEditor(true);

        return (null);
    }

    /**
     * Saves whatever is pending in the editing context; unlike save, it runs no name checks and
     * clears no session arrays.
     */
    public WOComponent savePrefs() {
        System.out.println("savePrefs");
        try {
            ec().saveChanges();
        } catch (Exception ex) {
            dialogMessage.displayErrorMessage("Problem saving the preferences: " + ex);
            return (null);
        }
        dialogMessage.displayInfoMessage("Preferences saved successfully");
        return (null);
    }

    /**
     * Runs the same name checks as insert, but does not refresh the object after saving.
     */
    public WOComponent save() {
        if (aStatusTypeToEdit.statusTypeName() == null) {
            dialogMessage.displayErrorMessage("You must give the Status Type a name.");
            return (null);
        }

        // Check to see if another Status Type has this name already.
        NSMutableDictionary bindings = new NSMutableDictionary();
        bindings.setObjectForKey(((Session) session()).subscriber().id(), "subscriberId");
        bindings.setObjectForKey(aStatusTypeToEdit.statusTypeName(), "statusTypeName");
        try {
            StatusType st = (StatusType) MDSDatabaseUtils.objectWithFetchSpecificationAndBindings(ec(), "StatusType", "StatusTypeWithName", bindings);
            if (!st.statusTypeId().equals(aStatusTypeToEdit.statusTypeId())) {
                dialogMessage.displayErrorMessage("Another Status Type already has this name.");
                return (null);
            }
        } catch (EOObjectNotAvailableException objectNotAvailable) {
            // No Status Type with this name exists yet, so we can save this one.
        }

        try {
            ec().saveChanges();
        } catch (Exception ex) {
            _logger.error("Problem saving the Status Type: " + ex, ex);
            dialogMessage.displayErrorMessage("Problem saving the Status Type: " + ex);
            return (null);
        }

        ((Session) session())._statusTypeArray = null;
        ((Session) session())._listFilterStatusTypesArray = null;
        RefreshFlagHandler.updateRefreshFlagForSubscriber(subscriber(), false);

        dialogMessage.displayInfoMessage("The Status Type was saved successfully.");
        setShowEditor(false);

        // Rebuild the list in order to take into account the changes.
        buildList("StatusType", "StatusTypes", 10);

        return (null);
    }

    public boolean showEditor() {
        return showEditor;

    }

    public void setShowEditor(boolean newShowEditor) {
        showEditor = newShowEditor;

    }

    public WOComponent delete() {
        try {
            // Marks the type deleted with 1 instead of removing the row. If the save fails, the
            // method returns before clearing the session arrays or rebuilding the list.
            aStatusTypeToEdit.setDeleted(new Integer(1));
            ec().saveChanges();
        } catch (Exception ex) {
            _logger.error("Problem deleing the Status Type: " + ex, ex);
            dialogMessage.displayErrorMessage("Problem deleting the Status Type: " + ex);
            return (null);
        }

        dialogMessage.displayInfoMessage("The Status Type was deleted successfully.");
        setShowEditor(false);

        ((Session) session())._statusTypeArray = null;
        ((Session) session())._listFilterStatusTypesArray = null;
        RefreshFlagHandler.updateRefreshFlagForSubscriber(subscriber(), false);

        // Rebuild the list in order to take into account the changes.
        buildList("StatusType", "StatusTypes", 10);

        return (null);
    }

    public WOComponent cancel() {
        // A new, unsaved type is removed from the display group before the revert, because revert
        // drops it from the editing context but not from the group.
        if (aStatusTypeToEdit.isNew()) {
            listDG.deleteSelection();
        }

        ec().revert();
        setShowEditor(false);

        return (null);
    }

}
