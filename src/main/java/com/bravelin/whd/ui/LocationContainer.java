/*
 * Detail view for a location that decides whether the room editor and service-time-block sections
 * are turned off, based on session preferences and the location currently selected in the detail
 * display group.
 */
package com.bravelin.whd.ui;

import com.bravelin.whd.Location;
import com.bravelin.whd.Session;
import com.webobjects.appserver.WOContext;

public class LocationContainer extends DetailComponent {
    /** Creates a new instance of LocationContainer */
    public LocationContainer(WOContext aContext) {
        super(aContext);
    }

    @Override
    public boolean synchronizesVariablesWithBindings() {
        return false;
    }

    /**
     * Turned off unless rooms are enabled in the preferences and the selected location exists and
     * is already saved, meaning it is not new.
     */
    public boolean roomEditorDisabled() {
        return ! (((Session) session()).aPreference().useRoomsBoolean() && (selectedLocation() != null) && ! selectedLocation().isNew());
    }

    public boolean serviceTimeBlocksDisabled() {
        return ! (((Session) session()).aPreference().serviceTimeEnabledBoolean() && (selectedLocation() != null) && ! selectedLocation().isNew());
    }

    public Location selectedLocation() {
        return (Location) detailItemDG().selectedObject();
    }
}
