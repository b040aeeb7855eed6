/*
 * Lets the user browse `Vendor` records in a paged list and open one for editing or create a new
 * one. List mode and detail mode are toggled with `setListVisible`. When the list is shown,
 * `appendToResponse` refills an empty list and builds the list panel once. `newVendor` inserts a
 * vendor into this component's own editing context and selects it, and `hideDetail` returns to a
 * freshly rebuilt list.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.MDSEditingContext;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Session;
import com.bravelin.whd.Vendor;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eocontrol.EOEditingContext;

public class VendorEditor extends ListComponent {                                     
  
  public Vendor aVendor;
  public Vendor aVendorToEdit;
  
  public VendorEditor(WOContext context) {
    super(context);
  }
  
  // Local instance variables
  private EOEditingContext _ec = null;
    
  /**
   * A single context named "vendorEc" is created on first use and kept for the life of the
   * component.
   */
  public EOEditingContext ec() {
    if (_ec == null) {
      _ec = MDSEditingContext.newEditingContext("vendorEc");
    }
    return _ec;
  }
  
  public void appendToResponse(WOResponse res, WOContext context) {
    if (listVisible()) {
      if (MDSUtils.isEmptyOrNullArray(listDG.allObjects())) {
        rebuildList();
      }
      if (listPanel == null) {
        // The panel is built only once and then reused on later renders.
        listPanel = new ListPanel("Vendors", currentTech(), listDG(), (Session) session());
      }
    }
    super.appendToResponse(res, context);
  }
  
  public WOComponent editVendor() {
    listDG.setSelectedObject(aVendor);
    setListVisible(false);
    return null;
  }
  
	public WOComponent hideDetail() {
    setListVisible(true);
    rebuildList();
	  return null;
	}
  
  public WOComponent newVendor() {
    aVendorToEdit = new Vendor();
    ec().insertObject(aVendorToEdit);
    // The subscriber is set after insertion, so the relationship is recorded in the same editing
    // context.
    aVendorToEdit.setSubscriber(subscriber);
    listDG().setSelectedObject(aVendorToEdit);
    setListVisible(false);
    return null;
  }

  public void rebuildList() {
    buildList("Vendor", "Vendors", 25);
    // After every rebuild, row shading restarts with an unshaded first row.
    rowColorGenerator.setStartRowShaded(false);
  }

  public WOComponent filterVendors() {
    rebuildList();
    // The list is rebuilt first, then the display group's qualifier is applied to the new
    // contents.
    listDG().qualifyDisplayGroup();
    return null;
  }

}
