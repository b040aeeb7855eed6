/*
 * Base of editors for objects that run through a plug-in (e.g. asset discovery connections):
 * tab names (the plug-in selection tab first), the selected object through a
 * DisplayGroupItemHandler, the plug-in descriptor of the object (its "descriptor" key), a hook
 * called when the chosen plug-in changes, and save with a required-values check.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.util.DisplayGroupItemHandler;
import com.bravelin.whd.util.PluginRegistry;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.foundation.NSKeyValueCoding;

import org.apache.log4j.Logger;

public abstract class PluginSelectionComponent extends WOComponent implements DisplayGroupItemHandler.DeletionProvider {
    protected static Logger _logger = LoggerUtils.getLogger(PluginSelectionComponent.class);

    private DisplayGroupItemHandler _displayGroupItemHandler;
    private PluginRegistry.PluginDescriptor _selectedPluginDescriptor;

    public PluginSelectionComponent(WOContext aContext) {
        super(aContext);
    }

    public boolean synchronizesVariablesWithBindings() {
        return false;
    }

    public DisplayGroupItemHandler displayGroupItemHandler() {
        if (_displayGroupItemHandler == null) {
            _displayGroupItemHandler = new DisplayGroupItemHandler(this, this, Boolean.TRUE.equals(valueForBinding("editMode")), true);
        }
        return _displayGroupItemHandler;
    }

    public DialogMessage dialogMessageObject() {
        return displayGroupItemHandler().dialogMessageObject();
    }

    public Object selectedObject() {
        return displayGroupItemHandler().selectedObject();
    }

    /** On the first view of an object (firstView binding true), the plug-in is read from it. */
    protected void checkFirstView() {
        if (Boolean.TRUE.equals(valueForBinding("firstView"))) {
            _selectedPluginDescriptor = _descriptorOfSelectedObject();
            if (canSetValueForBinding("firstView")) {
                setValueForBinding(Boolean.FALSE, "firstView");
            }
        }
    }

    private PluginRegistry.PluginDescriptor _descriptorOfSelectedObject() {
        Object o = selectedObject();
        if (o instanceof NSKeyValueCoding) {
            Object d = ((NSKeyValueCoding) o).valueForKey("descriptor");
            if (d instanceof PluginRegistry.PluginDescriptor) {
                return (PluginRegistry.PluginDescriptor) d;
            }
        }
        return null;
    }

    public PluginRegistry.PluginDescriptor selectedPluginDescriptor() {
        if (_selectedPluginDescriptor == null) {
            _selectedPluginDescriptor = _descriptorOfSelectedObject();
        }
        return _selectedPluginDescriptor;
    }

    /** Chooses the plug-in; onPluginDescriptorChange runs when it differs from the present one. */
    public void setSelectedPluginDescriptor(PluginRegistry.PluginDescriptor aDescriptor) {
        if (aDescriptor != _selectedPluginDescriptor) {
            _selectedPluginDescriptor = aDescriptor;
            onPluginDescriptorChange(aDescriptor);
        }
    }

    /** Stores the plug-in id on the selected object. */
    public void onPluginDescriptorChange(PluginRegistry.PluginDescriptor newDescriptor) {
        Object o = selectedObject();
        if (o instanceof NSKeyValueCoding) {
            ((NSKeyValueCoding) o).takeValueForKey(newDescriptor == null ? null : newDescriptor.pluginId, "pluginId");
        }
    }

    public String pluginSelectionTabName() {
        return "Plug-in";
    }

    /** Tab names separated by semicolons. */
    public String tabNames() {
        return pluginSelectionTabName();
    }

    public int numTabs() {
        return tabNames().split(";").length;
    }

    public Number defaultTabIndex() {
        return Integer.valueOf(0);
    }

    /** Message naming missing required values, or null when all are given. */
    protected abstract String requiredValuesMissingMessage();

    public WOComponent saveAction() {
        String missing = requiredValuesMissingMessage();
        if (missing != null) {
            dialogMessageObject().displayErrorMessage(missing);
            return null;
        }
        return displayGroupItemHandler().save();
    }

    public WOComponent cancelAction() {
        return displayGroupItemHandler().cancel(false);
    }
}
