/*
 * Link that opens a ClientDetailsPopup page for the item given in the detailItem binding.
 * openDetailPopup marks the list as hidden for the two previous context ids, selects the item in
 * this component's display group, and hands that group, the parent object and the target type to
 * the new page. The new page opens in edit mode with firstView set. Bindings are read on demand
 * because automatic sync is off.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.Session;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WODisplayGroup;
import com.webobjects.eocontrol.EOEnterpriseObject;

import org.apache.log4j.Logger;

public class ClientDetailsPopupLink extends WOComponent {
	
	private Logger _logger = LoggerUtils.getLogger(ClientDetailsPopupLink.class);

	public EOEnterpriseObject detailItem;
	/**
	 * The popup is given this same group instance, so a selection change on either side is seen by
	 * both.
	 */
	public WODisplayGroup detailItemDG = new WODisplayGroup();
	public boolean isNewItem;
	public boolean editingNew;
	public EOEnterpriseObject parentObject;
	public int targetType;
	/**
	 * These are the values the targetType binding is compared against; the binding must be
	 * non-null because intValue() is called on it.
	 */
	public static final int CLIENT_TARGET = 1;
	public static final int ASSET_TARGET = 2;
	public int popupWidth;
	
	private static final String _PARENT_OBJECT_KEY = "parentObject";
	private static final String _TARGET_TYPE_KEY = "targetType";
	private static final String _DETAIL_ITEM_KEY = "detailItem";
	
	public ClientDetailsPopupLink(WOContext context) {
		super(context);
	}

	public boolean synchronizesVariablesWithBindings() {
		return false;
	}
	
	public WOComponent openDetailPopup() {
		
		// Assumes a numeric context id, since parseInt throws otherwise; for id 12, the list state
		// for ids 11 and 10 is set to not visible.
		int currentContextId = Integer.parseInt(context().contextID());
		_logger.debug("ClientDetailsPopupLink.openDetailPopup(): "
			+ "Setting previous context " + (currentContextId - 1) + " listVisible to false...");
		
		((Session) session()).setIsListVisibleForContextId(false, Integer.toString(currentContextId - 1));
		((Session) session()).setIsListVisibleForContextId(false, Integer.toString(currentContextId - 2));

		ClientDetailsPopup nextPage = (ClientDetailsPopup)pageWithName("ClientDetailsPopup");
		
		detailItemDG.setSelectedObject(detailItem());
		nextPage.detailItemDG = this.detailItemDG;
		nextPage.parentObject = parentObject();
		nextPage.targetType = targetType().intValue();
		nextPage.editMode = true;
		
		nextPage.firstView = true;

		return nextPage;
	}
	
	public EOEnterpriseObject detailItem() {
		return (EOEnterpriseObject)valueForBinding(_DETAIL_ITEM_KEY);
	}
	
	public EOEnterpriseObject parentObject() {
		return (EOEnterpriseObject)valueForBinding(_PARENT_OBJECT_KEY);
	}
	
	public Number targetType() {
		return (Number)valueForBinding(_TARGET_TYPE_KEY);
	}
}
