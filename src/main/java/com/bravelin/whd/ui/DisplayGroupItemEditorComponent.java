/*
 * Abstract base component for editing one item of a display group. Selection, navigation, save and
 * cancel are delegated to a DisplayGroupItemHandler taken from the "displayGroupItemHandler"
 * binding, or created around this component when unbound. Before each render, it clears the
 * handler's caches, resets row colouring and, on the first view, selects the default tab.
 * Subclasses supply deleteObject and may override defaultTabName and requiredValuesMissingMessage
 * to block saves.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.RowColorGenerator;
import com.bravelin.whd.util.DisplayGroupItemHandler;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.foundation.NSKeyValueCoding;

import org.apache.log4j.Logger;

public abstract class DisplayGroupItemEditorComponent extends WOComponent implements DisplayGroupItemHandler.DeletionProvider {
	public DisplayGroupItemEditorComponent(WOContext context) {
		super(context);
	}

    public RowColorGenerator rowColorGenerator = new RowColorGenerator();

	/** logging support */
    private static Logger _logger = LoggerUtils.getLogger(DisplayGroupItemEditorComponent.class);

    /**
     * Used only when this component builds its own handler.
     */
    private static boolean _SAVE_CHANGES_TO_CURRENT_EC_ONLY = true;

	private static final String _EC_KEY = "ec";
	private static final String _DIALOG_MESSAGE_OBJECT_KEY = "dialogMessageObject";
	private static final String _DISPLAY_GROUP_ITEM_HANDLER_KEY = "displayGroupItemHandler";
	private static final String _FIRST_VIEW_KEY = "firstView";
	
	public String selectedTabName;
	public int selectedTabIndex;
	
    /**
     * Returning false means bindings are read and written only through explicit valueForBinding
     * and setValueForBinding calls.
     */
    public boolean synchronizesVariablesWithBindings() {
		return false;
    }

	@Override
	public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		_logger.debug("PluginTabComponent.appendToResponse(): Component name = " + name());
		
		// Reset the displayGroupItemHandler and rowColorGenerator
		displayGroupItemHandler().clearCaches();
		rowColorGenerator.reset();

		// if this is the first view, set value
		checkFirstView();
		
		super.appendToResponse(aResponse, aContext);
	}
	
	public abstract void deleteObject(Object anObject);

	protected void checkFirstView() {
		// The firstView flag is consumed once: after the default tab is chosen, FALSE is written
		// back to the binding so that later renders keep the user's tab.
		boolean isFirstView = Boolean.TRUE.equals(valueForBinding(_FIRST_VIEW_KEY));

		if (isFirstView) {
			selectedTabName = defaultTabName();
			
			setValueForBinding(Boolean.FALSE, _FIRST_VIEW_KEY);
		}
	}
	
	public String defaultTabName() {
		return null; // subclasses should override to return default tab name
	}
	
	public DialogMessage dialogMessageObject() { return displayGroupItemHandler().dialogMessageObject(); }

	public Object selectedObject() { return displayGroupItemHandler().selectedObject(); }

    private DisplayGroupItemHandler _itemHandler = null;

    /**
     * The handler is cached after the first lookup, so a handler bound afterwards is not picked up
     * by this component.
     */
    public DisplayGroupItemHandler displayGroupItemHandler() {
		if (_itemHandler == null) {
			_itemHandler = (DisplayGroupItemHandler) valueForBinding(_DISPLAY_GROUP_ITEM_HANDLER_KEY);

			if (_itemHandler == null) {
				_itemHandler = new DisplayGroupItemHandler(this, this, false,
															_SAVE_CHANGES_TO_CURRENT_EC_ONLY);
			}
		}

		return _itemHandler;
    }

	public WOComponent nextItem() { return displayGroupItemHandler().nextItem(); }

	public WOComponent prevItem() { return displayGroupItemHandler().prevItem(); }
	
    /**
     * isNew is read through key-value coding; an object without that key is treated as not new,
     * because the unknown-key exception is swallowed.
     */
    public WOComponent cancelAction() {
		boolean isNew = false;

        if (selectedObject() instanceof EOEnterpriseObject) {
			try {
				isNew = Boolean.TRUE.equals(((EOEnterpriseObject)selectedObject()).valueForKey("isNew"));
			} catch(NSKeyValueCoding.UnknownKeyException e) { }
        }

        return displayGroupItemHandler().cancel(isNew);
    }

    /**
     * The subclass can override to determine whether required values are missing.
     *
     * @return - null if all required values are present
     *         - a pre-translated error message string if required values are missing
     */
    protected String requiredValuesMissingMessage() {
        return null;
    }

    public WOComponent saveAction() {
        _logger.debug("In PluginTabComponent.saveAction()...");
        WOComponent nextPage = null;

        // A non-null message blocks the save and is shown as an error; the null result keeps the
        // current page.
        String requiredValuesMissingMessage = requiredValuesMissingMessage();

        if (requiredValuesMissingMessage == null) {
            nextPage = displayGroupItemHandler().save();
        } else {
            dialogMessageObject().displayErrorMessage(requiredValuesMissingMessage);
        }

        return nextPage;
    }

    public WOComponent altSaveAction() {
        return saveAction();
    }

    public WOComponent shiftSaveAction() {
        WOComponent nextPage = saveAction();

        // The editor closes through cancel only when the save showed no error, so a failed or
        // blocked save keeps the item open.
        if (! dialogMessageObject().isShowingErrorMessage()) nextPage = cancelAction();

        return nextPage;
    }

    public WOComponent altShiftSaveAction() {
        return shiftSaveAction();
    }

    public String tabLabel() { return "Tab"; }

    public Boolean editMode() { return displayGroupItemHandler().editMode(); }

	public WOComponent switchedTab() {
        _logger.debug("PluginTabComponent.switchedTab()...");
		return null;
	}

	public WOComponent updatePanel() {
        return null;
    }
}
