/*
 * Base of the tech group editor panels: the group is the selected object of the detailItemDG
 * binding. refreshTechs() drops the session's cached techs and tech groups after the group's
 * members or request types changed.
 */
package com.bravelin.whd.ui;

import com.bravelin.whd.Session;
import com.bravelin.whd.TechGroup;
import com.webobjects.appserver.WOContext;

public class TechGroupContainer extends DetailComponent {

    /** Set when the group changed so the panel's editor starts afresh. */
    public boolean resetEditor;

    public TechGroupContainer(WOContext aContext) {
        super(aContext);
    }

    public TechGroup aTechGroup() {
        return detailItemDG() == null ? null : (TechGroup) detailItemDG().selectedObject();
    }

    public void refreshTechs() {
        Session session = (Session) session();
        session._techArray = null;
        session._techGroupArray = null;
        session._problemTypeArrayForCurrentTech = null;
        resetEditor = true;
    }
}
