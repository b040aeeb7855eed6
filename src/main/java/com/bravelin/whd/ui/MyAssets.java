/*
 * Lists the assets of the bound job ticket's client reporter so the user can attach them to that
 * ticket. The ticket, a refresh flag and the selected room all come through bindings. The list
 * reloads before a render whenever the flag is not FALSE, and assigning an asset sets the flag to
 * TRUE again.
 */
package com.bravelin.whd.ui;

import com.bravelin.whd.Asset;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Room;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;

public class MyAssets extends ListComponent {
    public Asset aAsset;
	
	private static final String _JOB_TICKET_KEY = "aJobTicket";
	private static final String _REFRESH_ASSETS_KEY = "refreshAssignedAssetsList";
	private static final String _SELECTED_ROOM_KEY = "selectedRoom";
    
    public MyAssets(WOContext context) {
        super(context);
    	rowColorGenerator.setNumberOfRowsBetweenColorChanges( 1 );
    	rowColorGenerator.setStartRowShaded( true );
    }
    
    @Override
    public void appendToResponse (WOResponse aResponse, WOContext aContext) {
    	checkForAssetListRefresh();
        super.appendToResponse(aResponse, aContext);
    }
    
    
    public boolean synchronizesVariablesWithBindings() {
        return false;
    }

	public JobTicket aJobTicket () {
		return (JobTicket)valueForBinding( _JOB_TICKET_KEY );
	}


	public WOComponent assignAsset () {
		// An asset already on the ticket is ignored. Only the first asset added copies its
		// location and room, so later assets do not overwrite them. Example: a ticket with no
		// assets gets one, the count is 1, and the location and room are taken from that asset.
		if ( !aJobTicket().assets().containsObject(aAsset)) {
			aJobTicket().addObjectToBothSidesOfRelationshipWithKey(aAsset, "assets");
			if ( aJobTicket().assets().count() == 1 ) {
				if ( aAsset.location() != null ) {
					aJobTicket().setLocation( aAsset.location() );
				}
				if ( aAsset.room() != null ) {
					setSelectedRoom(aAsset.room() );
				}
			}
			setValueForBinding(Boolean.TRUE,_REFRESH_ASSETS_KEY );
		}
		return null;
	}
	
	public Room selectedRoom () {
		return (Room)valueForBinding(_SELECTED_ROOM_KEY);
	}
	
	public void setSelectedRoom( Room newRoom ) {
		setValueForBinding( newRoom, _SELECTED_ROOM_KEY );
	}

	public void checkForAssetListRefresh () {
		// A null or unbound flag counts as a request to refresh, so the first render always loads
		// the list. The flag then stays FALSE until assignAsset() sets it to TRUE.
		if ( !Boolean.FALSE.equals(
				(Boolean)valueForBinding(_REFRESH_ASSETS_KEY)) ) {
			listDG.setObjectArray( aJobTicket().clientReporter().assetArray() );
			listDG.setNumberOfObjectsPerBatch( 30 );
			setValueForBinding(Boolean.FALSE,_REFRESH_ASSETS_KEY );
		}
	}
}
