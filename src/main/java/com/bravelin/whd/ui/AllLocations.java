/*
 * Lists locations in a batched display group and switches between that list and a detail view for
 * one selected location. appendToResponse fills the list lazily and works out the table colspan.
 * The edit and new actions select a location and hide the list, and hideDetail shows and rebuilds
 * it. Changes go through a private editing context made on first use, and downloadTsv exports
 * every filtered location, not just the current batch.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.MDSEditingContext;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.importer.ExporterException;
import com.bravelin.util.importer.TsvExporter;
import com.bravelin.whd.Client;
import com.bravelin.whd.CustomField;
import com.bravelin.whd.CustomFieldUtils;
import com.bravelin.whd.Location;
import com.bravelin.whd.Session;
import com.bravelin.whd.importer.LocationImporter;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eocontrol.EOEditingContext;

public class AllLocations extends ListComponent {
  public Location aLocationToEdit, aLocation;
  public int colspan;
  public MDSUtils.BrowserInfo browserInfo;


  public AllLocations(WOContext context) {
    super(context);
    setListVisible(true);
  }

  // override this method to manually synchronize variables with bindings
  public boolean synchronizesVariablesWithBindings() {
    return false;
  }

  // override this method to grab value of iterations before appendToResponse
  public void appendToResponse(WOResponse res, WOContext context) {
    
    if(listVisible()) {
      // An empty or missing list is rebuilt here so the render has rows to show.
      if(MDSUtils.isEmptyOrNullArray(listDG.allObjects())){ refreshList(); }
      // The panel is built once and then reused for the life of the component.
      if(listPanel == null){ 
        listPanel = new ListPanel("Locations", currentTech(), listDG(), (Session)session()); 
      }
      // Columns start at 4 and grow for rooms, for service time and for each location custom
      // field. With rooms on, service time off and two custom fields, the colspan is 7.
      colspan = 4; if( ((Session)session()).useRooms()){colspan++;} 
      if( ((Session)session()).aPreference().serviceTimeEnabledBoolean() ){ colspan++; }
      colspan += CustomFieldUtils.getCustomFieldDefsForPreferenceAndType(
        ((Session)session()).aPreference(), 
        CustomField.LOCATION_TYPE).count();
    }
    
    super.appendToResponse(res, context);
    
  }

  // override this method to store iteration values after takeValuesFromRequest
  public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
     super.takeValuesFromRequest(aRequest, aContext);
     browserInfo = MDSUtils.browserInfo(aRequest);
  }

  //  Accessors

  private EOEditingContext _ecCache = null;
  @Override
  public EOEditingContext ec() {
    if (_ecCache == null) {
      // This context is created on the first call and kept, so a location inserted by newLocation
      // stays in it across requests.
      _ecCache = MDSEditingContext.newEditingContext("allLocationsEc");
    }
    return _ecCache;
  }
  
  
  public Client aClient;


  //  Actions
  public WOComponent editLocation() {
    listDG().setSelectedObject(aLocation);
    setListVisible(false);
    return null;
  }


  public WOComponent newLocation() {
    aLocationToEdit = new Location();
    ec().insertObject(aLocationToEdit);
    aLocationToEdit.setSubscriber(subscriber);
    listDG().setSelectedObject(aLocationToEdit);
    setListVisible(false); 
    return null;
  }


  public WOComponent hideDetail(){ 
    setListVisible(true);
    refreshList();
    return null;
  }
  
  
  public WOComponent filterLocations(){
    // The list is rebuilt before qualifying, so the display group's current filter applies to
    // freshly fetched rows.
    refreshList(); listDG().qualifyDisplayGroup();
    return null;
  }
  


  public void refreshList(){
    buildList("Location", "Locations", 25);
    rowColorGenerator.setStartRowShaded(false);
  }
  
  
  public WOComponent downloadTsv() {
    WOComponent nextPage = null;

    TsvExporter exporter = new LocationImporter(this.aPreference, ((Session)session()).currentTech()).exporter();
    int numberItemsPerBatch = listDG().numberOfObjectsPerBatch();
    int curBatchIdx = listDG().currentBatchIndex();
    // A batch size of 0 turns off batching, so displayedObjects() below returns every filtered
    // location for the export.
    listDG().setNumberOfObjectsPerBatch(0);
    listDG().updateDisplayedObjects();      
    try {
        nextPage = exporter.performExport(listDG().displayedObjects(), context(), this.aPreference.exporterCharset());
    } catch (ExporterException e) {
        _logger.error("Error while exporting location data as TSV: " + e);
        nextPage = null;
    } finally {
        // Restoring in finally puts the user back on the same page size and batch even when the
        // export fails.
        listDG().setNumberOfObjectsPerBatch(numberItemsPerBatch);
        listDG().setCurrentBatchIndex(curBatchIdx);            
        listDG().updateDisplayedObjects();  
    }
    return nextPage;
  }  

}
