/*
 * Lists the subscriber's technicians and switches, through listVisible, between that list and a
 * detail view for one technician. appendToResponse fills the list only when it is empty and builds
 * its ListPanel once. The actions select a technician, clear the selection for a new one after a
 * seat check, or return to the list and fetch it again.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Department;
import com.bravelin.whd.DepartmentGroup;
import com.bravelin.whd.LocationGroup;
import com.bravelin.whd.Session;
import com.bravelin.whd.Tech;
import com.bravelin.whd.TechGroup;
import com.bravelin.whd.TechGroupLevel;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;

/** The "Technicians" component is used to display the company's technicians.
 */
public class Technicians extends ListComponent {
    
    public ListPanel listPanel = null;
    
    //
    //-- Repetitions ------------------------------
    //
    public Tech aTechnician;
    public Tech aTechnicianToEdit;
    public Department aDepartment;
    public TechGroup aTechGroup;
    public LocationGroup aLocationGroup;
    public TechGroupLevel aTechGroupLevel;
    public DepartmentGroup aDepartmentGroup;
    
    
    public Technicians(WOContext context) {
        super(context);
        setListVisible(true);
    }
    
    public boolean synchronizesVariablesWithBindings() {
        return false;
    }
    
    public void appendToResponse(WOResponse res, WOContext context) {
        if (listVisible()) {
            // The fetch runs whenever the display group holds no objects, so an empty result is
            // fetched again on every render.
            if (MDSUtils.isEmptyOrNullArray(listDG.allObjects())) {
                refreshList();
            }
            // The panel is created once and then reused for later renders.
            if (listPanel == null) {
                listPanel = new ListPanel("TechnicianList", currentTech(), listDG(), (Session)session());
            }
        }
        rowColorGenerator.setStartRowShaded(false); //Set technician rows to start unshaded
        super.appendToResponse(res, context);
    }
    
    public void refreshList() {
        buildList("Tech", "Technicians", 25);
        rowColorGenerator.setStartRowShaded(false); //Set technician rows to start unshaded
    }
    
    public WOComponent editTechnician() {
        // aTechnician is the row the action was fired from; the detail view then shows that
        // technician with edit mode off.
        listDG().setSelectedObject(aTechnician);
        setListVisible(false);
        setEditMode(false);
        return null;
    }
    
    public WOComponent newTech() {
        NSArray techArray = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec(), "Tech", "LoginTechnicians", 
                new NSDictionary(subscriber.id(), "subscriberId"));
        // Creation is blocked only when limited() is true and the existing login technicians fill
        // the seat count. For example, things() of 5 with 5 technicians already present shows the
        // error and keeps the list visible.
        if (techArray.count() >= ((Session)session()).things() && ((Session)session()).limited() ) {
            dialogMessageObject().displayErrorMessage(("You have reached the maximum number of licensed seats."));
            return null;
        }
        // Clearing the selection makes the detail view open with no technician selected.
        listDG().setSelectedObject(null);
        setListVisible(false);
        return null;
    }
    
    public WOComponent hideDetail() {
        // Make detail invisible
        setListVisible(true);
        // The list is fetched again so changes made in the detail view show up in it.
        refreshList();
        return null;
    }
    
    public WOComponent filterTechs() {
        refreshList();
        // The list is fetched first and the display group qualified afterwards, so the filter
        // applies to the new data.
        listDG().qualifyDisplayGroup();
        return null;
    }
    
}
