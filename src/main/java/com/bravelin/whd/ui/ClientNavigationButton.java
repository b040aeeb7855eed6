/*
 * Navigation button whose label, selected state, CSS classes and action all come from bindings
 * read on every access. buttonAction calls performParentAction with the action name taken from the
 * parentAction binding and returns the parent's result cast to WOComponent.
 */
package com.bravelin.whd.ui;

import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;

public class ClientNavigationButton extends WOComponent {
	
	private static final String _LABEL_KEY = "label";
	private static final String _IS_SELECTED_KEY = "isSelected";
	private static final String _PARENT_ACTION_KEY = "parentAction";
	private static final String _SELECTED_BUTTON_CLASS_KEY = "selectedButtonClass";
	private static final String _NOT_SELECTED_BUTTON_CLASS_KEY = "notSelectedButtonClass";

	public ClientNavigationButton(WOContext context) {
        super(context);
    }

	public boolean synchronizesVariablesWithBindings() {
		return false;
	}
	
	public String label() {
		return (String)valueForBinding(_LABEL_KEY);
	}
	
	/**
	 * Returns null when the binding is unset, so the template must handle a missing value.
	 */
	public Boolean isSelected() {
		return (Boolean)valueForBinding(_IS_SELECTED_KEY);
	}
	
	public WOComponent buttonAction() {
		// The parent must have a method with the bound name, and its result must be a WOComponent
		// or null, or the cast fails.
		return (WOComponent)performParentAction((String)valueForBinding(_PARENT_ACTION_KEY));
	}
	
	public String selectedButtonClass() {
		return (String)valueForBinding(_SELECTED_BUTTON_CLASS_KEY);
	}

	public String notSelectedButtonClass() {
		return (String)valueForBinding(_NOT_SELECTED_BUTTON_CLASS_KEY);
	}
}
