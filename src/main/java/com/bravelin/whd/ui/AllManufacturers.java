/*
 * Lists manufacturers in a batched display group, with a detail view for one selected or newly
 * created manufacturer, and toggles between them through listVisible. appendToResponse builds the
 * list and its panel lazily. New records go into a private editing context made on first use.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.MDSEditingContext;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Manufacturer;
import com.bravelin.whd.Session;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eocontrol.EOEditingContext;

public class AllManufacturers extends ListComponent {
  public Manufacturer aManufacturerToEdit, aManufacturer;


  public AllManufacturers(WOContext context) {
    super(context);
  }

  private EOEditingContext _ec = null;
  @Override
  public EOEditingContext ec() {
    if (_ec == null) {
      _ec = MDSEditingContext.newEditingContext("manufacturerEc");
    }
    return _ec;
  }
  

  // override this method to grab value of iterations before appendToResponse
  public void appendToResponse(WOResponse res, WOContext context) {
    if(listVisible()) {
      // Only an empty or missing list is fetched, so other renders reuse the current rows and
      // filter.
      if(MDSUtils.isEmptyOrNullArray(listDG.allObjects())){ buildList("Manufacturer", "Manufacturers", 25); }
      if(listPanel == null){ 
        listPanel = new ListPanel("Manufacturers", currentTech(), listDG(), (Session)session()); 
      }
    }
    super.appendToResponse(res, context);
  }

  //  Actions


  public WOComponent editManufacturer(){
    setListVisible(false);
    listDG.setSelectedObject(aManufacturer);
    return null;
  }
  
  
  public WOComponent newManufacturer() {
    aManufacturerToEdit = new Manufacturer();
    ec().insertObject(aManufacturerToEdit);
    // The new manufacturer is inserted into ec() before its subscriber is set, and it is then
    // selected so the detail view shows it.
    aManufacturerToEdit.setSubscriber(subscriber);
    listDG().setSelectedObject(aManufacturerToEdit);
    setListVisible(false); 
    return null;
  }
  
  
  
  public WOComponent hideDetail(){ 
    setListVisible(true);
    
    // Unlike refreshList, this rebuild leaves the starting row shade as it was.
    buildList("Manufacturer", "Manufacturers", 25);
    return null;
  }
  
  
  public void refreshList(){
    buildList("Manufacturer", "Manufacturers", 25);
    rowColorGenerator.setStartRowShaded(false);
  }
   
  
  public WOComponent filterManufacturers(){
    refreshList(); listDG().qualifyDisplayGroup();
    return null;
  }

}
