/*
 * Top-level screen for approval processes, switching between a list and a detail editor via
 * listVisible. The list is built into the inherited listDG, and picking or creating a process
 * makes it listDG's selected object. The detail components read that selection from their own
 * editing contexts. Returning to the list rebuilds it so it shows what was saved in the meantime.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.MDSEditingContext;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.ApprovalProcess;
import com.bravelin.whd.ProblemType;
import com.bravelin.whd.Session;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eocontrol.EOEditingContext;

/**
* main container for editing approval processes
*
*/

public class ApprovalProcessesContainer extends ListComponent {

	public ApprovalProcess aApprovalProcess, aApprovalProcessToEdit;
	public ProblemType aProblemType;
	
	public ApprovalProcessesContainer(WOContext context) {
        super(context);
    }
	
	private EOEditingContext _ec=null;
	
	@Override
	public EOEditingContext ec() {
		// Created lazily once and kept for the component's life; a new process is inserted here.
		if (_ec == null) {
			_ec = MDSEditingContext.newEditingContext("approvalProcessesContainerEc");
		}
		return _ec;
	}
	
	@Override
	public void appendToResponse(WOResponse res, WOContext context) {
		if (listVisible()) {
			// The list is rebuilt only while it is visible and empty, so ordinary renders reuse
			// the loaded rows.
			if (MDSUtils.isEmptyOrNullArray(listDG.allObjects()) ) {
				rebuildList();
			}
			
			// The panel is created only once, around the same listDG.
			if (listPanel == null) {
				listPanel = new ListPanel("ApprovalProcesses", currentTech(), listDG(), (Session)session());
			} 
		}
		
		super.appendToResponse(res, context);
	}
	
	/**
	 * put the current ApprovalProcess into the editor
	 * @return null
	 */
	public WOComponent editApprovalProcess() {
		// The selected object is how the detail components learn which process to edit.
		listDG.setSelectedObject(aApprovalProcess);
		setListVisible(false);
		return null;
	}
	
	/**
	 * show the list
	 * @return null
	 */
	@Override
	public WOComponent hideDetail() {		
		setListVisible(true);
		// The list is rebuilt on return because edits were saved through other editing contexts.
		rebuildList();
		return null;
	}
	
	/**
	 * create a new approval process and show it in the editor
	 * @return null
	 */
	public WOComponent newApprovalProcess() {
		aApprovalProcessToEdit = new ApprovalProcess();
		ec().insertObject(aApprovalProcessToEdit);
		// The new process is tied to the current subscriber before any save.
		aApprovalProcessToEdit.setSubscriber(subscriber);
		listDG().setSelectedObject(aApprovalProcessToEdit);
		setListVisible(false);
		return null;
	}
	
	public void rebuildList() {
		// Each rebuild also resets the row shading so the first row is drawn unshaded.
		buildList("ApprovalProcess", "ApprovalProcesses", 25);
		rowColorGenerator.setStartRowShaded(false);
		
	}
	
	/**
	 * filter the list based on the user-entered criteria
	 */
	public WOComponent filterApprovalProcesses() {
		rebuildList();
		// The list is refetched first, so the user's filter applies to fresh rows rather than the
		// old ones.
		listDG().qualifyDisplayGroup();
		rowColorGenerator.setStartRowShaded(false);
		return null;
	}
}
