/*
 * Lists parts so a tech can add stock to a storage location, zero a location's stock, or export
 * the list as a spreadsheet. The list display group and the hideTabs flag come from bindings and
 * are read and written by hand; newPart and edit open the detail view, and hideDetail returns to
 * the list. save walks every listed part. For each part with a non-zero entered count it records a
 * PartAdd and raises the matching PartLocationPart, creating that record when none is found, then
 * saves the editing context once. removeInventoryForSelectedLocationToZero sets every
 * PartLocationPart at one location to zero and logs a zeroed PartAdd for each.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.importer.ExporterException;
import com.bravelin.util.importer.TsvExporter;
import com.bravelin.whd.Location;
import com.bravelin.whd.Part;
import com.bravelin.whd.PartAdd;
import com.bravelin.whd.PartLocationPart;
import com.bravelin.whd.Session;
import com.bravelin.whd.importer.HelpDeskExporter;
import com.bravelin.whd.importer.InventoryImporter;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WODisplayGroup;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSTimestamp;

import java.util.Enumeration;

public class AddInventory
	extends ListComponent
{
	public Location aLocation;
	public NSArray partLocationArray;
	
	public Part aPart; // The Part pointed to by the repetition
	public Part aPartToEdit;	//  The selected Part to be edited or is new

	public Location selectedLocationToZero;  // The currently selected location to remove all inventory

    /**
     * Refreshed from each incoming request in takeValuesFromRequest.
     */
    public MDSUtils.BrowserInfo browserInfo;
	
	// Binding strings
	private static final String _LIST_DG_KEY = "listDG";
	private static final String _SEARCH_INITIATED_KEY = "searchInitiated";
	private static final String _HIDE_TABS_KEY = "hideTabs";
	
	public AddInventory( WOContext context )
	{ 
		super( context ); 
	}

	public boolean synchronizesVariablesWithBindings()
	{
		// bindings are pulled and pushed manually
		return false;
	}
	
	public void appendToResponse( WOResponse response, WOContext context )
	{
		// Locations are fetched again on each render, so the list reflects the database at render
		// time.
		partLocationArray = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings( ec(), "Location", "PartLocations", bindings() );
		super.appendToResponse( response, context );
	}
	
	public void takeValuesFromRequest( WORequest req, WOContext c )
	{
        browserInfo = MDSUtils.browserInfo( req );
		super.takeValuesFromRequest( req, c );
	}
	
	public WOComponent newPart()
	{
		// Discards every pending change in the editing context first, so edits left over from an
		// earlier detail view are not saved along with the new part.
		ec().revert();
		aPartToEdit = new Part();
		ec().insertObject( aPartToEdit );
		aPartToEdit.setSubscriber( subscriber );
		// Placed first in the list and selected, so the detail view shows it.
		listDG().insertObjectAtIndex( aPartToEdit, 0 );
		listDG().setSelectedObject( aPartToEdit );
		
		// Manage display of tabs/pages
		setValueForBinding( Boolean.TRUE, _HIDE_TABS_KEY );
		setListVisible( false );

		return null;
	}

	public WOComponent hideDetail()
	{
		//  Get rid of empty new object on cancel
		if ( listDG().selectedObject() != null && ( ( Part )listDG().selectedObject() ).isNew() )
		{
			listDG().deleteSelection();
		}
		setListVisible( true );
		setValueForBinding( Boolean.FALSE, _HIDE_TABS_KEY );
		return null;
	}
	
	public WOComponent edit()
	{
		listDG().setSelectedObject( aPart );
		setValueForBinding( Boolean.TRUE, _HIDE_TABS_KEY );
		setListVisible( false );
		return null;
	}
	
	ListPanel _listPanel = null;
	public ListPanel listPanel()
	{
		// Created once per component instance from the display group bound at the first call.
		if ( _listPanel == null )
		{
			_listPanel = new ListPanel( "Inventory", currentTech(), listDG(), (Session)session() );
		}
		return _listPanel;
	}

	public WODisplayGroup listDG()
	{
		return ( WODisplayGroup )valueForBinding( _LIST_DG_KEY );
	}

	public WOComponent save()
	{
		int partCounter = 0;
		Enumeration enumerator = listDG().allObjects().objectEnumerator();
		while ( enumerator.hasMoreElements() )
		{
			Part addPart = ( Part )enumerator.nextElement();
			// Parts left blank or at 0 are skipped and do not count toward partCounter.
			if ( addPart.addPartCount == null || 
				addPart.addPartCount.intValue() == 0 )
			{
				// Ignore inputs of 0 or null 
				continue;
			}

			// A counted part with no location ends the pass before saveChanges, so nothing from
			// this pass is written to the database.
			if ( addPart.addPartLocation == null )
			{
				dialogMessageObject().displayErrorMessage( "You must define at least one Location to store parts." );
				return null;
			}
			PartAdd aPartAdd = new PartAdd();
			ec().insertObject( aPartAdd );

			aPartAdd.addObjectToBothSidesOfRelationshipWithKey( addPart, "part" );
			aPartAdd.addObjectToBothSidesOfRelationshipWithKey( addPart.addPartLocation, "location" );
			aPartAdd.setCount( addPart.addPartCount );
			aPartAdd.setAddDate( new NSTimestamp() );
			aPartAdd.addObjectToBothSidesOfRelationshipWithKey( currentTech(), "tech" );

			// Create partLocationPart if not exist already or update information.
			NSMutableDictionary bindings = new NSMutableDictionary();
			bindings.setObjectForKey( addPart, "part" );
			bindings.setObjectForKey( addPart.addPartLocation, "partLocation" );

			PartLocationPart aPartLocationPart;
			try
            {
				// Any exception from the single-object fetch is taken to mean that no record
				// exists for this part and location, so a new one is inserted with a count of 0.
				aPartLocationPart = ( PartLocationPart )MDSDatabaseUtils.objectWithFetchSpecificationAndBindings( ec(), "PartLocationPart", "PartLocationPartToUpdate", bindings );
            }
			catch ( Exception ex )
            {
			    aPartLocationPart = new PartLocationPart();
    			ec().insertObject( aPartLocationPart );
    			aPartLocationPart.addObjectToBothSidesOfRelationshipWithKey( addPart, "part" );
    			aPartLocationPart.addObjectToBothSidesOfRelationshipWithKey( addPart.addPartLocation, "partLocation" );
    			aPartLocationPart.setCount( new Integer( 0 ) );
            }
			
			partCounter++;
			// Example: entering 3 for a part records a PartAdd of 3 and passes 3 to addCount on
			// the part's record at that location. The entry is then set back to 0, so a second
			// save does not add it again.
			aPartLocationPart.addCount( addPart.addPartCount.intValue() );
			addPart.addPartCount = new Integer( 0 );
		}
		// One saveChanges covers every PartAdd and PartLocationPart made in the loop; with no
		// counted parts nothing is saved.
		if ( partCounter == 0 )
		{
			dialogMessageObject().displayWarningMessage( "No part counts specified." );
		}
		else
		{
			ec().saveChanges();
			dialogMessageObject().displayInfoMessage( "The inventory was added successfully." );
		}

		return null;
	}
	
	public WOComponent removeInventoryForSelectedLocationToZero()
	{
        _logger.debug( "AddInventory.removeInventoryForSelectedLocationToZero()" );
		if ( selectedLocationToZero != null )
		{
			// Find PartLocationParts matching selected Location
			NSMutableDictionary bindings = new NSMutableDictionary();
			bindings.setObjectForKey( selectedLocationToZero, "partLocation" );
			// A failed fetch leaves this null, which the emptiness check below treats like an
			// empty result and answers with the no-inventory warning.
			NSArray partLocationParts = null;
			try
			{
				partLocationParts = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings( ec(), "PartLocationPart", "PartLocationPartToUpdate", bindings );
			}
			catch ( Exception e )
			{}
			if( !MDSUtils.isEmptyOrNullArray( partLocationParts ) )
			{
				Enumeration partLocationPartEnum = partLocationParts.objectEnumerator();
				while( partLocationPartEnum.hasMoreElements() )
				{
					PartLocationPart aPartLocationPart = ( PartLocationPart )partLocationPartEnum.nextElement();
					
					// Record that the inventory was zeroed
					PartAdd aPartAdd = new PartAdd();
					ec().insertObject( aPartAdd );
					aPartAdd.addObjectToBothSidesOfRelationshipWithKey( aPartLocationPart.part(), "part" );
					aPartAdd.addObjectToBothSidesOfRelationshipWithKey( aPartLocationPart.partLocation(), "location" );
					aPartAdd.setCount( new Integer( 0 ) );
					aPartAdd.setAddDate( new NSTimestamp() );
					aPartAdd.addObjectToBothSidesOfRelationshipWithKey( currentTech(), "tech" );
					// A PartAdd with count 0 and the zeroed flag keeps a record of each reset
					// alongside the regular additions.
					aPartAdd.setWasInventoryZeroedBoolean( true );
					
					// Reset current PartLocationPart inventory to zero
					aPartLocationPart.setCount( new Integer( 0 ) );
				}
				try
				{
					ec().saveChanges();
					dialogMessageObject().displayInfoMessage( "All inventory was successfully removed from location '" + selectedLocationToZero.locationName() + "'." );
				}
				catch ( Exception e )
				{
					// On failure the revert drops every pending change, including the PartAdds
					// made above, so stock stays as it is in the database.
					ec().revert();
					dialogMessageObject().displayErrorMessage( "Error while attempting to remove parts from location '" + selectedLocationToZero.locationName() + "': " + MDSUtils.beautifiedMessageForThrowable( e ) );
				}
			}
			else
				dialogMessageObject().displayWarningMessage( "There is currently no inventory at location '" + selectedLocationToZero.locationName() + "'." );
		}
		return null;
	}
	
	public WOComponent makeSpreadsheet()
	{
		WOComponent nextPage = null;
		HelpDeskExporter inventoryExporter = new InventoryImporter( aPreference, ( ( Session )session() ).currentTech() );
		TsvExporter exporter = inventoryExporter.exporter();
		try
		{
			// Wrap each listed part in a PartAdd for export.
			NSMutableArray addPartArray = new NSMutableArray();
			Enumeration enumerator = MDSUtils.allObjectsSorted( listDG() ).objectEnumerator();
			while ( enumerator.hasMoreElements() )
			{
				// These PartAdds are never inserted into an editing context; they only carry each
				// part to the exporter in the list's sort order.
				PartAdd aPartAdd = new PartAdd();
				aPartAdd.takeValueForKey( ( Part )enumerator.nextElement(), "part" );
				addPartArray.addObject( aPartAdd );
			}
			nextPage = exporter.performExport( addPartArray, context(), aPreference.exporterCharset() );
			System.out.println( "listDG = " + listDG() );
		}
		catch ( ExporterException e )
		{
			// Returning null keeps the user on this page.
			_logger.error( "Error while exporting client data as TSV: " + e );
			nextPage = null;
		}
		return nextPage;
	}
}
