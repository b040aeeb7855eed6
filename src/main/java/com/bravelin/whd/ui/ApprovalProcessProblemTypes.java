/*
 * Lets a user attach problem types to the approval process selected in the parent detail display
 * group, and detach them again. All work happens in this component's own editing context, into
 * which a local copy of the selected process is fetched whenever the selection changes. Before
 * each render, qualifyProblems refills filteredProblems with the subscriber's problem types that
 * have no approval process yet. addProblem opens the editor with an empty selection, save links
 * every chosen type to the process, and deleteProblem unlinks one. After each successful save or
 * delete the candidate list is rebuilt, so linked types leave it and unlinked ones return.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSEditingContext;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.ApprovalProcess;
import com.bravelin.whd.ProblemType;
import com.bravelin.whd.Session;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

import java.util.Enumeration;

import org.apache.log4j.Logger;

public class ApprovalProcessProblemTypes extends DetailComponent {
	protected static Logger _logger = LoggerUtils.getLogger(ApprovalProcessProblemTypes.class);
	
	/**
	 * aProblemType is the row that deleteProblem removes. save declares its own local
	 * aProblemTypeToAdd, so it does not set this field.
	 */
	public ProblemType aProblemType, aProblemTypeToAdd;
	public boolean showEditor;
	/**
	 * Replaced with a new array on every render by qualifyProblems.
	 */
	public NSMutableArray filteredProblems;
	/**
	 * Null until addProblem runs, and save iterates it, so addProblem must come before save.
	 */
	public NSMutableArray selectedProblemTypes;
	
	public ApprovalProcessProblemTypes(WOContext context) {
        super(context);
    }
	
    public boolean synchronizesVariablesWithBindings() {
    	return false;
    }
	
	@Override
	/**
	 * override to build the list on every appendToResponse call
	 */
	public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		// get the list of problems that need to be assigned to ApprovalProcesses
		qualifyProblems();
		// The list is qualified before rendering so the template sees the current candidates.
		super.appendToResponse(aResponse, aContext);
	}
	
	private ApprovalProcess 	_selectedApprovalProcessLocalInstance = null;
	/**
	 * Holds the parent's last selected object; aApprovalProcess compares against it to spot a
	 * change of selection.
	 */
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
		// This is a reference comparison, so any different instance counts as a new selection. On
		// a change, the process is refetched into ec() and the editor is closed so it doesn't stay
		// open for the previous process.
		if (selectedObject != _prevSelectedObject) {
			_selectedApprovalProcessLocalInstance = MDSUtils.localInstanceOfObject(ec(), (ApprovalProcess)selectedObject);
			_prevSelectedObject	= selectedObject;
			showEditor=false;
		}
		return _selectedApprovalProcessLocalInstance;
	}
	
	private EOEditingContext _ecCache = null;
	
	/**
	 * @return this component's own EditingContext
	 */
	@Override
	public EOEditingContext ec () {
		// Created lazily once per component and kept apart from the parent's context, so
		// saveChanges here commits only this component's changes.
		if (_ecCache == null) {
			_ecCache = MDSEditingContext.newEditingContext("approvalProcessProblemTypesEc");
		}
		return _ecCache;
	}
	
	/**
	 * gets the list of problem types for this subscriber that don't have an associated ApprovalProcess
	 */
	public void qualifyProblems() {
		filteredProblems = new NSMutableArray();
		ProblemType aProblemType;
		
		// Fetches into this component's editing context, so the resulting problem types can be
		// linked to the local process copy and saved together.
		NSArray leafChildrenProblemTypes =  ProblemType.problemTypeArrayForSubscriberId(ec(), ((Session)session()).subscriber().id(), false, false, null);

		// now loop through leafChildrenProblemTypes and remove any problems that are set up for approval
		for (Enumeration e1 = leafChildrenProblemTypes.objectEnumerator(); e1.hasMoreElements();) {
			aProblemType = (ProblemType) e1.nextElement();
			// Types already assigned to any approval process are left out, so each type is offered
			// to at most one process.
			if (aProblemType.approvalProcess() == null) {
				filteredProblems.addObject(aProblemType);
			} 
		}
	}
	
	/**
	 * set the add sub-editor visible
	 * @return null
	 */
	public WOComponent addProblem() {
		showEditor = true;
		selectedProblemTypes = new NSMutableArray();
		return null;
	}
	
	/**
	 * assigns the selected ProblemTypes to the selected ApprovalProcess
	 */
	@Override
	public WOComponent save() {
		try {
			// Changes are saved after each type, not once at the end. If the third of five fails,
			// the first two are already committed, the error is shown, and the editor stays open
			// without requalifying.
			for (Enumeration e1 = selectedProblemTypes.objectEnumerator(); e1.hasMoreElements();) {
				ProblemType aProblemTypeToAdd = (ProblemType) e1.nextElement();
				// Setting both sides also sets the problem type's approvalProcess, which is what
				// makes qualifyProblems drop it afterwards.
				aApprovalProcess().addObjectToBothSidesOfRelationshipWithKey(aProblemTypeToAdd, "problemTypes");
				ec().saveChanges();
			}
		} catch (Exception ex) {
			_logger.error("Error inserting problemtype: " + ex);
			dialogMessageObject().displayErrorMessage("Error: " + ex);
			return null;
		}
		showEditor=false;
		this.qualifyProblems();
		return null;
	}
	
	/**
	 * remove the problem type from the approval process
	 */
	public WOComponent deleteProblem () {
		// The removal happens before the try block, so if saving fails the unlink stays pending in
		// ec().
		aApprovalProcess().removeObjectFromBothSidesOfRelationshipWithKey(aProblemType, "problemTypes");
		try {
			ec().saveChanges();
		} catch (Exception ex) {
			_logger.error("Error while deleting problem type: " + ex);
			dialogMessageObject().displayErrorMessage("Error: " + ex);
			return null;
		}
		// Requalifying brings the removed type back into the candidate list.
		this.qualifyProblems();
		return null;
	}
	
	/**
	 * hide the editor
	 * @return null
	 */
	public WOComponent cancelAdd() {
		// The old selection is not cleared here; addProblem replaces it with a new array the next
		// time the editor opens.
		showEditor = false;
		return null;
	}
}
