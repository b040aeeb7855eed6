/*
 * Location list page whose tabs and help titles are keyed by translated labels. "Location List"
 * and "Location Groups" are always present; the two department tabs are added only under session
 * and tech conditions.
 */
package com.bravelin.whd.ui;

import com.bravelin.whd.Session;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;

public class Locations extends ListComponent {

	public String componentName;
    public boolean allLocations;
    public boolean newLocation;
    

    public Locations(WOContext aContext) {
        super(aContext);
    }

    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        // Clearing the cache makes tabs() rebuild on every render, so the department tabs follow
        // the current session and tech settings.
        _tabs = null;
        super.appendToResponse(aResponse, aContext);        
    }

    /**
     * Computed once when the instance is built, from the session's translation dictionary. These
     * strings act both as tab entries and as titlesDict keys, so the two always match. A missing
     * "lbl.location" entry produces labels such as "null List".
     */
    public final String LOCATION_LIST = locationListLbl();
    public final String LOCATION_GROUPS = locationGroupsLbl();
    public final String DEPARTMENT_LIST = departmentListLbl();
    public final String DEPARTMENT_GROUPS = departmentGroupsLbl();
    
    private NSMutableDictionary _titlesDict = null;
    /**
     * Built once per instance. Unlike _tabs, it is not reset in appendToResponse. A missing
     * help-message key stores a null value for that tab.
     */
    public NSMutableDictionary titlesDict() {
        if (_titlesDict == null) {
            NSMutableDictionary transDict = ((Session) session()).translationDict();
            _titlesDict = new NSMutableDictionary();
            _titlesDict.setObjectForKey(transDict.objectForKey("helpMsg.location.locationList"),LOCATION_LIST);
            _titlesDict.setObjectForKey(transDict.objectForKey("helpMsg.location.locationList"),LOCATION_LIST);
            _titlesDict.setObjectForKey(transDict.objectForKey("helpMsg.location.locationGroups"),LOCATION_GROUPS);
            _titlesDict.setObjectForKey(transDict.objectForKey("helpMsg.location.departments"),DEPARTMENT_LIST);
            _titlesDict.setObjectForKey(transDict.objectForKey("helpMsg.location.departmentGroups"),DEPARTMENT_GROUPS);
        }
        return _titlesDict;
    }

    
    private NSMutableArray _tabs = null;
    public NSMutableArray tabs() {
        if (_tabs == null) {
            _tabs = new NSMutableArray();
            _tabs.addObject(LOCATION_LIST);
            _tabs.addObject(LOCATION_GROUPS);
            // Integer.equals makes a null or any value other than 1 from allowTechDeptEdit() leave
            // out both department tabs.
            if (
                   ((Session) session()).useDepartments()
                && (new Integer(1).equals(currentTech.allowTechDeptEdit()))
            ) {
                _tabs.addObject(DEPARTMENT_LIST);
                _tabs.addObject(DEPARTMENT_GROUPS);
            }
        }
        return _tabs;
    }

    public String locationGroupsLbl() {
        return ((Session) session()).translationDict().objectForKey("lbl.location") + " Groups";
    }
    
    public String locationListLbl() {
        return ((Session) session()).translationDict().objectForKey("lbl.location") + " List";
    }

    public String departmentListLbl() {
        return ((Session) session()).translationDict().objectForKey("lbl.department") + " List";
    }

    public String departmentGroupsLbl() {
        return ((Session) session()).translationDict().objectForKey("lbl.department") + " Groups";
    }
    
}
