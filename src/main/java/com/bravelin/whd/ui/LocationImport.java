/*
 * Page for importing locations that supplies a LocationImporter built from the session's
 * preferences and current tech.
 */
package com.bravelin.whd.ui;

import com.bravelin.whd.Session;
import com.bravelin.whd.importer.HelpDeskImporter;
import com.bravelin.whd.importer.LocationImporter;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;

public class LocationImport extends DetailComponent {


    /** 
     * Creates a new instance of LocationImport 
     */
    public LocationImport(WOContext aContext) {
        super(aContext);
    }
    
    @Override
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        // Created on the first render only, then reused by this component instance on later
        // renders.
        if (helpDeskImporter == null) {
            helpDeskImporter = new LocationImporter(((Session) session()).aPreference(),((Session) session()).currentTech());
        }
        super.appendToResponse(aResponse, aContext);
    }

    public HelpDeskImporter helpDeskImporter = null;

}
