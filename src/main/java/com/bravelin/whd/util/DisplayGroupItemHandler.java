package com.bravelin.whd.util;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WODisplayGroup;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.eocontrol.EOObjectStore;

import org.apache.log4j.Logger;

/**
 * Drives an item editor over the selected object of a display group: edit mode, saving,
 * cancelling and moving to the next or previous item. The display group, the editing context and
 * the dialog message come from the editor component's bindings ("displayGroup", "ec",
 * "dialogMessageObject") and are cached until clearCaches().
 */
public class DisplayGroupItemHandler
{
	private static Logger _logger = LoggerUtils.getLogger(DisplayGroupItemHandler.class);

	/**
	 * Implemented by the editor that knows how its objects are deleted (many are only marked
	 * deleted).
	 */
	public static interface DeletionProvider
	{
		public void deleteObject(Object anObject);
	}

	private static final String _DISPLAY_GROUP_KEY = "displayGroup";
	private static final String _EC_KEY = "ec";
	private static final String _DIALOG_MESSAGE_OBJECT_KEY = "dialogMessageObject";

	private WOComponent _component;
	private DeletionProvider _deletionProvider;
	private Boolean _editMode;
	private boolean _saveChangesToCurrentEcOnly;

	private WODisplayGroup _displayGroup;
	private EOEditingContext _ec;
	private DialogMessage _dialogMessageObject;

	/**
	 * @param component the editor whose bindings supply display group, ec and dialog message
	 * @param deletionProvider deletes objects for the editor
	 * @param editMode whether the editor starts in edit mode
	 * @param saveChangesToCurrentEcOnly true to save the editor's ec only; false to also save
	 *        its parent editing context when the ec is nested
	 */
	public DisplayGroupItemHandler(WOComponent component, DeletionProvider deletionProvider, boolean editMode, boolean saveChangesToCurrentEcOnly)
	{
		_component = component;
		_deletionProvider = deletionProvider;
		_editMode = Boolean.valueOf(editMode);
		_saveChangesToCurrentEcOnly = saveChangesToCurrentEcOnly;
	}

	/** Drops the values read from the bindings, so the next use reads them again. */
	public void clearCaches()
	{
		_displayGroup = null;
		_ec = null;
		_dialogMessageObject = null;
	}

	private WODisplayGroup _displayGroup()
	{
		if (_displayGroup == null) {
			_displayGroup = (WODisplayGroup) _component.valueForBinding(_DISPLAY_GROUP_KEY);
		}
		return _displayGroup;
	}

	public DialogMessage dialogMessageObject()
	{
		if (_dialogMessageObject == null) {
			_dialogMessageObject = (DialogMessage) _component.valueForBinding(_DIALOG_MESSAGE_OBJECT_KEY);
			if (_dialogMessageObject == null) _dialogMessageObject = new DialogMessage();
		}
		return _dialogMessageObject;
	}

	/** The editing context of the binding, else the one of the selected object. */
	public EOEditingContext ec()
	{
		if (_ec == null) {
			_ec = (EOEditingContext) _component.valueForBinding(_EC_KEY);
			if (_ec == null && selectedObject() instanceof EOEnterpriseObject) {
				_ec = ((EOEnterpriseObject) selectedObject()).editingContext();
			}
		}
		return _ec;
	}

	public Object selectedObject()
	{
		WODisplayGroup dg = _displayGroup();
		return (dg == null) ? null : dg.selectedObject();
	}

	public Boolean editMode()
	{
		return _editMode;
	}

	public void setEditMode(Boolean value)
	{
		_editMode = Boolean.TRUE.equals(value) ? Boolean.TRUE : Boolean.FALSE;
	}

	/** Selects the next displayed object; changes left unsaved are reverted first. */
	public WOComponent nextItem()
	{
		_moveSelection(true);
		return null;
	}

	/** Selects the previous displayed object; changes left unsaved are reverted first. */
	public WOComponent prevItem()
	{
		_moveSelection(false);
		return null;
	}

	private void _moveSelection(boolean forward)
	{
		WODisplayGroup dg = _displayGroup();
		if (dg == null) return;
		if (ec() != null && ec().hasChanges()) ec().revert();
		if (forward) dg.selectNext(); else dg.selectPrevious();
		_ec = null;
		_editMode = Boolean.FALSE;
		dialogMessageObject().clearMessage();
	}

	/**
	 * Leaves edit mode, discarding the changes. A new object is deleted through the deletion
	 * provider and removed from the display group.
	 */
	public WOComponent cancel(boolean isNew)
	{
		Object selected = selectedObject();
		EOEditingContext ec = ec();
		if (isNew && selected != null) {
			_deletionProvider.deleteObject(selected);
			WODisplayGroup dg = _displayGroup();
			if (dg != null) dg.deleteSelection();
		}
		if (ec != null) ec.revert();
		_editMode = Boolean.FALSE;
		dialogMessageObject().clearMessage();
		return null;
	}

	/**
	 * Saves the editing context (and its parent when not limited to the current one) and leaves
	 * edit mode; a failure is shown in the dialog and edit mode is kept.
	 */
	public WOComponent save()
	{
		EOEditingContext ec = ec();
		try {
			if (ec != null) {
				ec.saveChanges();
				if (!_saveChangesToCurrentEcOnly) {
					EOObjectStore parent = ec.parentObjectStore();
					if (parent instanceof EOEditingContext) ((EOEditingContext) parent).saveChanges();
				}
			}
			_editMode = Boolean.FALSE;
			WODisplayGroup dg = _displayGroup();
			if (dg != null) dg.updateDisplayedObjects();
		} catch (Exception e) {
			_logger.error("DisplayGroupItemHandler.save(): " + e, e);
			_editMode = Boolean.TRUE;
			dialogMessageObject().displayErrorMessage("Unable to save changes: " + MDSUtils.beautifiedMessageForThrowable(e));
		}
		return null;
	}
}
