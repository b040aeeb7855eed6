/*
 * Edits the ordered steps of the approval process selected in the parent display group, using this
 * component's own editing context. When the selection changes, aApprovalProcess fetches a local
 * copy of the process and reloads listDG with its steps. newApprovalProcessStep and edit place a
 * step in aApprovalProcessStepToEdit, then call checkApproverType, which sets exactly one approver
 * flag so the template shows the matching chooser. save, deleteStep and cancelEdit then commit or
 * revert the context, reload the list and close the editor. The popup lists at the end are fetched
 * on demand through named fetch specifications.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.MDSEditingContext;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.ApprovalProcess;
import com.bravelin.whd.ApprovalProcessStep;
import com.bravelin.whd.CAB;
import com.bravelin.whd.Client;
import com.bravelin.whd.DepartmentApproverType;
import com.bravelin.whd.LocationApproverType;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;

/**
 * Allows editing of the sub-steps for an ApprovalProcess
 *
 */
public class ApprovalProcessSteps extends DetailComponent {
	
	public boolean showEditor;
	/**
	 * aApprovalProcessStep is the row being iterated in the list; aApprovalProcessStepToEdit is
	 * the step open in the editor, and the one that assignClient, deleteStep and checkApproverType
	 * act on.
	 */
	public ApprovalProcessStep aApprovalProcessStep, aApprovalProcessStepToEdit;
	// WOPopupButton values
	public Client selectedClient;
	/**
	 * After checkApproverType, exactly one of these is true.
	 */
	public boolean clientApproverSelected, CABApproverSelected, locationApproverSelected, departmentApproverSelected;
	public LocationApproverType aLocationApproverType;
	public DepartmentApproverType aDepartmentApproverType;
	public CAB aCab;
		
	public ApprovalProcessSteps(WOContext context) {
        super(context);
    }

    public boolean synchronizesVariablesWithBindings() {
    	return false;
    }
	
	private EOEditingContext _ecCache = null;
	
	/**
	 * @return this component's own EditingContext
	 */
	@Override
	public EOEditingContext ec () {
		// Created lazily once per component, so unsaved edits here stay apart from the parent's
		// context until save.
		if (_ecCache == null) {
			_ecCache = MDSEditingContext.newEditingContext("approvalProcessStepEc");
		}
		return _ecCache;
	}
	
	private ApprovalProcess 	_selectedApprovalProcessLocalInstance = null;
	private Object				_prevSelectedObject = null;
	
	/**
	 * Use lazy loading to get our local instance depending on what's
	 * selected from the parent list of ApprovalProcesses. _prevSelectedObject keeps
	 * track of whether the selected process has changed. If it has, 
	 * fetch a new local instance
	 * 
	 * @return the current ApprovalProcess from the parent list
	 */
	public ApprovalProcess aApprovalProcess() {
		Object selectedObject = detailItemDG().selectedObject();
		// _prevSelectedObject is updated before refreshListDG runs. That matters because
		// refreshListDG calls back into this method, and the updated value stops it from seeing
		// another change.
		if (selectedObject != _prevSelectedObject) {
			_selectedApprovalProcessLocalInstance = MDSUtils.localInstanceOfObject(ec(), (ApprovalProcess)selectedObject);
			_prevSelectedObject	= selectedObject;
			refreshListDG();
			showEditor=false;
		}
		return _selectedApprovalProcessLocalInstance;
	}
	
	/**
	 * sets up a new ApprovalProcessStep
	 * @return null
	 */
	public WOComponent newApprovalProcessStep() {
		// The new step exists only in ec() until save; cancelEdit's revert discards it.
		aApprovalProcessStepToEdit = new ApprovalProcessStep();
		ec().insertObject(aApprovalProcessStepToEdit);
		// With three steps already present, the new step gets step number 4 and is inserted at
		// index 3, which is the end of the list.
		int maxDisplayOrder = aApprovalProcess().sortedAppovalProcessSteps().count();
		aApprovalProcessStepToEdit.setStepNumber(new Integer(maxDisplayOrder + 1));
		// Setting both sides makes the step appear in the process's approvalProcessSteps before it
		// is saved.
		aApprovalProcessStepToEdit.addObjectToBothSidesOfRelationshipWithKey(aApprovalProcess(), "approvalProcess");
		listDG.insertObjectAtIndex(aApprovalProcessStepToEdit, maxDisplayOrder);
		listDG.setSelectedObject(aApprovalProcessStepToEdit);

		// The editor then opens on the chooser that matches the new step's approverType.
		checkApproverType();

		// set the editor visible
		showEditor = true;
		return null;
	}
	
	/**
	 * refresh the steps
	 */
	public void refreshListDG() {
		// Reloads from the process's relationship, so steps inserted or changed in ec() but not
		// yet saved are shown as well.
		listDG.setObjectArray(aApprovalProcess().approvalProcessSteps());
	}
	
	/**
	 * revert the edit context and hide the editor
	 * @return null
	 */
	public WOComponent cancelEdit() {
		// revert drops every unsaved change in this context, including a newly inserted step, and
		// the reload then removes it from the list.
		ec().revert();
		refreshListDG();
		showEditor = false;
		return null;
	}
	
	/**
	 * add the selected client to this client type approval step
	 * @return null
	 */
	public WOComponent assignClient() {
		if (selectedClient != null) {
			// The client is stored only when approverType is 1, the client case in
			// checkApproverType. A null approverType also fails this test, so the selection is
			// ignored.
			if (new Integer(1).equals(aApprovalProcessStepToEdit.approverType())) {
				aApprovalProcessStepToEdit.setClient(selectedClient);
			} 
		}
		return null;
	}
	
	/**
	 * sets up the aApprovalProcessStepToEdit
	 * @return null
	 */
	public WOComponent edit() {
		// The listed step object itself is edited in ec(), so changes made in the editor stay
		// pending until save or cancelEdit.
		aApprovalProcessStepToEdit = aApprovalProcessStep;
		checkApproverType();
		showEditor = true;
		return null;
	}
	
	@Override
	public WOComponent save() {
		try {
			// Commits everything pending in ec(), including new steps and client assignments.
			ec().saveChanges();
		} catch (Exception ex) {
			// On failure the editor stays open and the list is not reloaded, so the user can
			// correct the step and retry.
			_logger.debug("Problem saving ApprovalProcessStep: " + ex);
			dialogMessageObject().displayErrorMessage("Problem saving ApprovalProcessStep: " + ex);
			return null;
		}
		dialogMessageObject().displayInfoMessage("Approval Process Step saved successfully");
		refreshListDG();
		showEditor = false;
		return null;
	}
	
	/**
	 * delete the approval process step
	 */
	public WOComponent deleteStep () {
		// The step is only flagged as deleted, not removed from the context. The target is the
		// step open in the editor, not the list row.
		aApprovalProcessStepToEdit.setDeleted(new Integer(1));
		try {
			ec().saveChanges();
		} catch (Exception ex) {
			_logger.debug("Problem deleting ApprovalProcessStep: " + ex);
			dialogMessageObject().displayErrorMessage("Problem deleting ApprovalProcessStep: " + ex);
			return null;
		}
		refreshListDG();
		dialogMessageObject().displayInfoMessage("Approval Process Step deleted successfully");
		showEditor = false;
		return null;
	}
		
	/**
	 * check the approver type and show the proper interface
	 * @return null
	 */
	public WOComponent checkApproverType() {
		resetApproverSelections();
		// approverType must be non-null here, because intValue is called on it directly.
		switch (aApprovalProcessStepToEdit.approverType().intValue()) {
			// client
			case 1:
				clientApproverSelected = true;
				break;
			// CAB
			case 2:
				CABApproverSelected = true;
				break;
			// location
			case 3:
				locationApproverSelected = true;
				break;
			// department type
			case 4:
				departmentApproverSelected = true;
				break;
			// set the default to client
			default:
				// Any value outside 1 to 4, such as 0 or 5, falls back to the client chooser.
				clientApproverSelected= true;
				break;
		}
		return null;
	}
	
	/**
	 * set the approver type boolean variables to false
	 */
	public void resetApproverSelections() {
		// Clearing all four first ensures the switch leaves exactly one flag set.
		departmentApproverSelected = false;
		locationApproverSelected = false;
		CABApproverSelected = false;
		clientApproverSelected = false;
	}
	
	// ---- convenience methods ----

	/**
	 * @return an array of location approver types
	 */
	public NSArray locationApproverTypes() {
		// Runs the named fetch specification with the bindings() values every time it is called,
		// so each render that reads this list fetches again.
		return EOUtilities.objectsWithFetchSpecificationAndBindings(ec(), "LocationApproverType", "LocationApproverTypes", bindings());		
	}
	
	public NSArray departmentApproverTypes() {
		// Same pattern as locationApproverTypes, applied to the DepartmentApproverType entity.
		return EOUtilities.objectsWithFetchSpecificationAndBindings(ec(), "DepartmentApproverType", "DepartmentApproverTypes", bindings());		
	}
	
	public NSArray cabs() {
		// Same pattern, applied to the CAB entity.
		return EOUtilities.objectsWithFetchSpecificationAndBindings(ec(), "CAB", "CABs", bindings());		
	}
	
	// ----end convenience methods ----
	
}
