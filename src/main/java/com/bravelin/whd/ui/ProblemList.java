/*
 * Lists top-level problem types and opens the editor for one of them. refreshList() loads the
 * parent types into listDG sorted by name. It runs when the list is empty at render time, when
 * defaultAction is set true, or when the detail is hidden. newProblem() and edit() fill
 * aProblemTypeToEdit and allProblemTypesDG and then set showEditor.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.ProblemType;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WODisplayGroup;
import com.webobjects.appserver.WOResponse;
import com.webobjects.foundation.NSMutableArray;

import er.extensions.eof.ERXQ;

public class ProblemList extends ListComponent
{
    public String callBackAction;
    public ProblemType aProblemType;
    public ProblemType aProblemTypeToEdit;

    /** show the editor? **/
    public boolean showEditor;

    public WODisplayGroup detailItemDG;
    public DialogMessage dialogMessage;

    /** Used in uiParent filter. **/
    public WODisplayGroup allProblemTypesDG = new WODisplayGroup();
    /** all the parents for a subscriber **/
    public NSMutableArray parentList;

    public ProblemList(WOContext context)
    {
        super(context);
    }
        

    public void appendToResponse(WOResponse aResponse, WOContext aContext)
    {
        // this ensures that refresh will be performed upon reentry.
        if (MDSUtils.isEmptyOrNullArray(listDG.allObjects()))
        {
            // An empty list is treated as stale, so a subscriber with no parent types triggers a
            // reload on every render.
            refreshList();
        } // end if

        super.appendToResponse(aResponse, aContext);
    } // end appendToResponse()

        

    public void setDefaultAction(boolean newDefaultAction)
    {
        defaultAction = newDefaultAction;

        // hide the editor and refresh the list, then reset the flag
        if (defaultAction)
        {
            showEditor = false;

            refreshList();

            // The recursive call with false only stores the flag, so the recursion stops after one
            // level.
            setDefaultAction(false);
        } //end if
    } //end setDefaultAction()
	


    public void refreshList()
    {
        NSMutableArray parentList = allProblemTypesArray().mutableClone();

        // ERXQ.filter removes, in place, every type whose isParent is not true; working on a
        // mutable clone leaves the array from allProblemTypesArray() unchanged.
        ERXQ.filter(parentList, ERXQ.isTrue("isParent"));

        // This array is local to the method; listDG receives ec() instances of the filtered
        // parents.
        listDG.setObjectArray(MDSUtils.localInstancesOfObjects(ec(), parentList));

        problemSort();
    }	/** end refreshList() **/



    /**
    * Refreshes the list and hides the editor.
    */
    public WOComponent hideDetail()
    {
        refreshList();

        showEditor = false;

        return null;
    }	/** end hideDetail() **/




    public String callBackAction()
    {
        return callBackAction;
    }

    public void setCallBackAction(String newCallBackAction)
    {
        callBackAction = newCallBackAction;
    }

    public ProblemType aProblemType()
    {
        return aProblemType;
    }

    public void setAProblemType(ProblemType newAProblemType)
    {
        aProblemType = newAProblemType;
    }

    public ProblemType aProblemTypeToEdit()
    {
        return aProblemTypeToEdit;
    }
		
    public void setAProblemTypeToEdit(ProblemType newAProblemTypeToEdit)
    {
        aProblemTypeToEdit = newAProblemTypeToEdit;
    }
		
        
    public WOComponent newProblem()
    {
        // revert() discards unsaved edits in ec() before inserting the new object, so an abandoned
        // edit is not committed along with it.
        ec().revert();
        setAProblemTypeToEdit(new ProblemType());
        ec().insertObject(aProblemTypeToEdit());
        aProblemTypeToEdit().setSubscriber(subscriber);
        // Inserted at index 0, so the new type comes first in allProblemTypesDG.
        allProblemTypesDG.insertObjectAtIndex(aProblemTypeToEdit(), 0);
        showEditor = true;
        return null;
    }	/** end newProblem() */
	
    public WOComponent edit()
    {
        // Reloads every type into the group on each edit, with batching off (0 shows every object
        // on one page), and selects the type to edit.
        allProblemTypesDG.setObjectArray(MDSUtils.localInstancesOfObjects(ec(), allProblemTypesArray()));
        allProblemTypesDG.setNumberOfObjectsPerBatch(0);
        allProblemTypesDG.setSelectedObject(aProblemTypeToEdit());

        showEditor = true;
        return null;
    }


    public WOComponent problemSort()
    {
        resetColumnHeaders();
        // Sets the column header state for the name column before listDG is sorted by
        // problemTypeName.
        col1 = true;
        sortDescending = true;

        clientSort(listDG, "problemTypeName", null, null);

        listDG.setNumberOfObjectsPerBatch(0);

        return null;
    }	/** end problemSort() **/




}	/** end ProblemList **/
