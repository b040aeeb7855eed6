/*
 * Renders a clickable header for one sortable column of a ListPanel and drives its sorting through
 * a SortableColumn built from the listPanel and sortKey bindings. Bindings are pulled by hand and
 * each is cached in a field on first read, so a value stays fixed for the life of the component
 * instance. Rendering sets the two CSS class fields from the column's selection and direction, and
 * the first render of the selected column applies its sort without toggling. The component also
 * keeps its own editing context and a dialog message, which saveAction and cancelAction use.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSEditingContext;
import com.bravelin.util.MDSUtils;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOObjectStore;

import org.apache.log4j.Logger;

public class SortingColumnHeader extends WOComponent {

    protected static Logger _logger =
            LoggerUtils.getLogger(SortingColumnHeader.class);
    /**
     * Kept true, so saveAction saves only this component's own editing context and skips the walk
     * up the parent object stores.
     */
    private static boolean _SAVE_CHANGES_TO_CURRENT_EC_ONLY = true;
    public String cssColumnSelection;
    public String cssSortDirection;
    /**
     * Per instance; it is set after the first sort so that later renders do not apply the sort
     * again.
     */
    private boolean _initialized;

    public SortingColumnHeader(WOContext context) {
        super(context);
    }

    public boolean synchronizesVariablesWithBindings() {
        return false;
    }

    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        if (column().isCurrentSelection()) {
            cssColumnSelection = "columnDown";

            // Initialize the sorting of the list.
            if (!_initialized) {
                // Runs only while this column is the current selection, and it uses sortNoToggle
                // rather than sort so the first render does not go through select().
                sortNoToggle();
                _initialized = true;
            }
        } else {
            cssColumnSelection = "columnUp";
        }

        if (column().isAscending()) {
            cssSortDirection = "sortAscending";
        } else {
            cssSortDirection = "sortDescending";
        }

        super.appendToResponse(aResponse, aContext);
    }

    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
        super.takeValuesFromRequest(aRequest, aContext);
    }

    private EOEditingContext _ecCache = null;

    /**
     * Created lazily once per instance under the given name, then reused by every save and revert
     * afterwards.
     */
    public EOEditingContext ec() {
        if (_ecCache == null) {
            _ecCache = MDSEditingContext.newEditingContext("SortingColumnHeaderEc");
        }

        return _ecCache;
    }

    private static final String _EC_KEY = "ec";
    private static final String _DIALOG_MESSAGE_OBJECT_KEY =
            "dialogMessageObject";
    private static final String _COLUMN_IMAGE_SRC_KEY = "columnImageSrc";
    private static final String _COLUMN_NAME_KEY = "columnName";
    private static final String _SORT_KEY = "sortKey";
    private static final String _LIST_PANEL_KEY = "listPanel";

    DialogMessage _dialogMessageObjectCache = null;

    /**
     * Falls back to a new DialogMessage when nothing is bound, so saveAction always has an object
     * to post its message to.
     */
    public DialogMessage dialogMessageObject() {
        if (_dialogMessageObjectCache == null) {
            _dialogMessageObjectCache =
                    (DialogMessage) valueForBinding(_DIALOG_MESSAGE_OBJECT_KEY);

            if (_dialogMessageObjectCache == null) {
                _dialogMessageObjectCache = new DialogMessage();
            }
        }

        return _dialogMessageObjectCache;
    }

    public WOComponent saveAction() {
        String msg = "";

        try {
            // Save changes to this EC.
            ec().saveChanges();
            // Save changes ref'd and modified in CAs we're nested in.
            if (!_SAVE_CHANGES_TO_CURRENT_EC_ONLY) {
                EOEditingContext ec = ec();
                EOObjectStore parentObjectStore;
                while (((parentObjectStore = ec.parentObjectStore()) instanceof EOEditingContext)) {
                    ec = (EOEditingContext) parentObjectStore;
                    ec.saveChanges();
                }
            }

            // Set notification message.
            msg = "Changes have been saved.";
            dialogMessageObject().displayInfoMessage(msg);
        } catch (Exception e) {
            // On failure the pending changes are reverted so the editing context does not keep the
            // edits that failed to save. A failing revert is only logged, and the error message is
            // still shown.
            msg =
                    "An error occurred while attempting to save changes: " +
                    MDSUtils.beautifiedMessageForThrowable(e);
            _logger.error("SortingColumnHeader: " + msg, e);
            dialogMessageObject().displayErrorMessage(msg);

            try {
                ec().revert();
            } catch (Exception e2) {
                String detailMsg =
                        "SortingColumnHeader: " +
                        "An error occurred while attempting to revert " +
                        "editing context after save failure: " +
                        MDSUtils.beautifiedMessageForThrowable(e2);
                _logger.error(detailMsg, e2);
            }
        }

        return null;
    }

    /**
     * Discards every unsaved change in this component's editing context and redraws the page.
     */
    public WOComponent cancelAction() {
        ec().revert();
        return null;
    }

    String _columnName = null;
    
    public String columnName() {
        if (_columnName == null)
            _columnName = (String) valueForBinding(_COLUMN_NAME_KEY);
        return _columnName;
    }

    String _columnImageSrc = null;
    
    public String columnImageSrc() {
        if (_columnImageSrc == null)
            _columnImageSrc = (String) valueForBinding(_COLUMN_IMAGE_SRC_KEY);
        return _columnImageSrc;
    }

    ListPanel _listPanel = null;
    
    public ListPanel listPanel() {
        if (_listPanel == null) {
            _listPanel = (ListPanel) valueForBinding(_LIST_PANEL_KEY);
        }
        return _listPanel;
    }

    String _sortKey = null;
    
    public String sortKey() {
        if (_sortKey == null)
            _sortKey = (String) valueForBinding(_SORT_KEY);
        return _sortKey;
    }

    private SortableColumn _column = null;

    /**
     * Built once from the cached listPanel and sortKey values, so every later render and click
     * works on the same column object.
     */
    public SortableColumn column() {
        if (_column == null) {
            _column = new SortableColumn(listPanel(), sortKey());
        }
        return _column;
    }

    /**
     * Unlike sortNoToggle, this goes through select(). Both return null, so the same page is
     * redrawn with the new order.
     */
    public WOComponent sort() {
        column().select();
        return null;
    }

    public WOComponent sortNoToggle() {
        column().selectNoToggle();
        return null;
    }
}
