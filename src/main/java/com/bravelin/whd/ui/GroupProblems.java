/*
 * Manages which of the subscriber's problem types belong to the selected tech group. Each render
 * rebuilds the list of problem types not yet assigned to any group. addProblem opens an editor
 * with an empty selection, save links each selected type to the group, and deleteProblem unlinks
 * one. Every change is committed at once and followed by refreshTechs.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.ProblemType;
import com.bravelin.whd.Session;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

import java.util.Enumeration;

import org.apache.log4j.Logger;

/**
 * Associate departmental problem types for use on tech dashboard.
 *
 */

public class GroupProblems extends TechGroupContainer {

	protected static Logger _logger = LoggerUtils.getLogger(GroupProblems.class);

	public ProblemType		aProblemType;
	public ProblemType		aProblemTypeToAdd;
	public boolean			showEditor;
	public NSMutableArray	filteredProblems;
	public NSMutableArray	selectedProblemTypes;


	public GroupProblems(WOContext context) {
		super(context);
	}


	/***  Life-Cycle Methods/Actions  ***/


	@Override
	public void appendToResponse(WOResponse aResponse, WOContext aContext) {

		// Rebuilt on each render, so types assigned elsewhere drop out of the choices.
		qualifyProblems();

		// The inherited reset flag closes the editor once and then clears itself.
		if (resetEditor) {
			showEditor = false;
			resetEditor = false;
		}

		super.appendToResponse(aResponse, aContext);
	}


	/** 
	 * Collect the current subscriber's problem types that are not yet
	 * assigned to a tech group.
	 */

	public void qualifyProblems() {
		
		// Only types with a null group id are kept, so a type can belong to just one group through
		// this editor.
		filteredProblems = new NSMutableArray();

		NSArray leafChildrenProblemTypes = ProblemType.problemTypeArrayForSubscriberId(ec(), 
				((Session) session()).subscriber().id(), false, false, null);

		Enumeration enumerator = leafChildrenProblemTypes.objectEnumerator();

		while (enumerator.hasMoreElements()) {

			ProblemType aProblemType = (ProblemType) enumerator.nextElement();
			Number groupId = aProblemType.groupId();

			if (groupId == null) {
				filteredProblems.addObject(aProblemType);
			}
		}
	}

	
	public WOComponent addProblem() {

		showEditor = true;
		// The selection starts empty each time the editor is opened.
		selectedProblemTypes = new NSMutableArray();
		return null;
 	}


	/* Called by the save button on the editor, adds the selected problem types.
	 * (non-Javadoc)
	 * @see com.bravelin.whd.ui.TechGroupContainer#save()
	 */
	@Override
	public WOComponent save() {

		// A group whose locked value is 1 cannot be changed here.
		if (aTechGroup().locked().intValue() == 1) {
			dialogMessageObject().displayErrorMessage("The E-Mail Reports group cannot be edited.");
			return null;
		}		

		try 
		{
			Enumeration enumerator = selectedProblemTypes.objectEnumerator();

			while (enumerator.hasMoreElements()) {

				ProblemType aProblemTypeToAdd =  (ProblemType) enumerator.nextElement();
				// Each link is committed inside the loop, so if a later type fails, the types
				// before it are already saved.
				aProblemTypeToAdd.addObjectToBothSidesOfRelationshipWithKey(aTechGroup(),"techgroup");
				ec().saveChanges();
			}
		}

		catch (Exception ex) {
			_logger.error("Error inserting problemtype: " + ex);
			dialogMessageObject().displayErrorMessage("Error: " + ex);
			return null;
		}

		refreshTechs();

		showEditor = false;
		qualifyProblems();

		return null;
	}



	/**
	 * Detach a problem type from this tech group.
	 */
	public WOComponent deleteProblem() {

		// The email report problem type can never be detached.
		if (aProblemType.isEmailReportType()) {
			dialogMessageObject().displayErrorMessage("You cannot remove this problem type.");
			return null;
		}

		
		// Only the link to the group is removed. The type itself stays and appears among the
		// unassigned choices again.
		aProblemType.removeObjectFromBothSidesOfRelationshipWithKey(aTechGroup(), "techgroup");

		try {
			ec().saveChanges();					
		}
		catch (Exception ex) {	
			_logger.error("Error while deleting problem type: " + ex);
			dialogMessageObject().displayErrorMessage("Error: " + ex);
			return null;
		}

		refreshTechs();
		qualifyProblems();

		return null;
	}


	public WOComponent cancelAdd() {
		// Closes the editor without linking anything. The selected types stay in the list until
		// addProblem resets it.
		showEditor = false;
		return null;
	}
}
