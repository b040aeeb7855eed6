/*
 * Exercises the inventory screens. AddInventory adds stock per location, zeroes one location and
 * exports its list. PurchaseOrderEditor creates, searches and exports purchase orders.
 * VendorEditor and AllManufacturers each create a record and filter down to it. Names carry the
 * prefix P so that searches find only this run's rows, and the stock helper reads saved counts.
 */
package com.bravelin.whd.ui;

import com.bravelin.whd.*;
import com.webobjects.appserver.WOApplication;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WODisplayGroup;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.bravelin.whd.ui.AdminScreensTest.*;
import static org.junit.jupiter.api.Assertions.*;

/** Parts inventory, purchase orders, vendors, manufacturers. */
public class InventoryScreensTest {

    /**
     * Prefix "inv" plus a number from 0 to 99999, shared by every name and number made here.
     */
    static final String P = "inv" + System.nanoTime() % 100000;

    @BeforeAll
    static void setUp() {
        HelpDeskDBLoader.createOrUpdateDatabase(null);
    }

    /**
     * Fetches the part's stock row at one location with the "PartLocationPartToUpdate" fetch
     * specification, bound on part and partLocation. The fetch runs in a new editing context so
     * saved counts are read. It gives -1 when no row exists, which tells "never stocked" apart
     * from a count of 0.
     */
    static int stock(Part part, Location loc) {
        NSArray rows = EOUtilities.objectsWithFetchSpecificationAndBindings(com.bravelin.util.MDSEditingContext.newEditingContext("t"),
            "PartLocationPart", "PartLocationPartToUpdate", new NSDictionary(new Object[] { part, loc }, new String[] { "part", "partLocation" }));
        return rows.count() == 0 ? -1 : ((PartLocationPart) rows.objectAtIndex(0)).count().intValue();
    }

    @Test
    void stockIsAddedPerLocationZeroedAndExported() {
        WOContext ctx = techContext();
        WODisplayGroup dg = new WODisplayGroup();
        AddInventory page = (AddInventory) WOApplication.application().pageWithName("AddInventory", ctx);
        // The page gets its own display group and hideTabs false, as a parent page would bind
        // them.
        page._setBindings(new NSDictionary(new Object[] { dg, Boolean.FALSE }, new String[] { "listDG", "hideTabs" }));
        EOEditingContext ec = page.ec();
        Location north = (Location) EOUtilities.createAndInsertInstance(ec, "Location");
        north.setLocationName(P + "North");
        north.setHasParts(1);
        // The session's subscriber is brought into the page's editing context before it is linked
        // to the location.
        north.setSubscriber((Subscriber) EOUtilities.localInstanceOfObject(ec, session(ctx).subscriber()));
        Location south = (Location) EOUtilities.createAndInsertInstance(ec, "Location");
        south.setLocationName(P + "South");
        south.setHasParts(1);
        south.setSubscriber(north.subscriber());
        ec.saveChanges();

        // newPart is expected to open the detail for a new part, hiding the list and setting
        // hideTabs true through the binding.
        page.newPart();
        assertFalse(page.listVisible());
        assertEquals(Boolean.TRUE, page.valueForBinding("hideTabs"));
        Part part = page.aPartToEdit;
        part.setName(P + "Toner");
        part.setNumber(P + "-T1");
        ec.saveChanges();
        // Closing the detail shows the list again, with the new part as its only row.
        page.hideDetail();
        assertTrue(page.listVisible());
        assertEquals(1, dg.allObjects().count());

        // A save with no count set is expected to be refused with a message.
        page.save();
        assertTrue(msg(page).contains("No part counts"), msg(page));
        part.addPartCount = 5;
        page.save();
        // A count without a location is refused too.
        assertTrue(msg(page).contains("at least one Location"), msg(page));
        // North receives 5 and then 3, and south receives 2. That gives 5 + 3 = 8 at north and 2
        // at south. Count and location are set again before each save.
        part.addPartLocation = north;
        page.save();
        part.addPartCount = 3;
        part.addPartLocation = north;
        page.save();
        part.addPartCount = 2;
        part.addPartLocation = south;
        page.save();
        assertTrue(msg(page).contains("added successfully"), msg(page));
        assertEquals(8, stock(part, north));
        assertEquals(2, stock(part, south));

        // Zeroing north should leave south's 2 untouched.
        page.selectedLocationToZero = north;
        page.removeInventoryForSelectedLocationToZero();
        assertTrue(msg(page).contains("successfully removed"), msg(page));
        assertEquals(0, stock(part, north));
        assertEquals(2, stock(part, south));
        // Counts the part's PartAdd records flagged as zeroing; only the one made for north is
        // expected.
        int zeroed = 0;
        for (Object o : (NSArray) EOUtilities.objectsMatchingKeyAndValue(com.bravelin.util.MDSEditingContext.newEditingContext("t"), "PartAdd", "part", part)) {
            if (((PartAdd) o).wasInventoryZeroedBoolean()) zeroed++;
        }
        assertEquals(1, zeroed);

        String tsv = body(page.makeSpreadsheet(), ctx);
        // The export is expected to begin with the header cell "*Part Number".
        assertTrue(tsv.startsWith("*Part Number") && tsv.contains(P + "-T1"), tsv);
        // Adding still works after a zeroing: south goes from 2 to 3.
        part.addPartCount = 1;
        part.addPartLocation = south;
        page.save();
        assertEquals(3, stock(part, south));
    }

    @Test
    void purchaseOrdersAreCreatedSearchedAndExported() {
        WOContext ctx = techContext();
        PurchaseOrderEditor page = (PurchaseOrderEditor) WOApplication.application().pageWithName("PurchaseOrderEditor", ctx);
        EOEditingContext ec = page.ec();
        Vendor acme = (Vendor) EOUtilities.createAndInsertInstance(ec, "Vendor");
        acme.setName(P + "Acme");
        acme.setSubscriber((Subscriber) EOUtilities.localInstanceOfObject(ec, session(ctx).subscriber()));
        // Each newPO puts a fresh order in aPurchaseOrderToEdit, so the first is kept in po before
        // the second replaces it.
        page.newPO();
        assertFalse(page.listVisible());
        PurchaseOrder po = page.aPurchaseOrderToEdit;
        po.takeValueForKey(P + "PO1", "purchaseOrderNumber");
        po.setVendor(acme);
        page.newPO();
        page.aPurchaseOrderToEdit.takeValueForKey(P + "PO2", "purchaseOrderNumber");
        // Both orders are saved together; PO2 has no vendor.
        ec.saveChanges();
        page.hideDetail();

        // Searching by vendor finds only PO1.
        page.vendor = acme;
        page.searchForPO();
        assertEquals(1, page.listDG().allObjects().count());
        // clearForm resets the search fields, the vendor included.
        page.clearForm();
        assertNull(page.vendor);
        page.purchaseOrderNumber = P + "PO2";
        page.searchForPO();
        assertEquals(1, page.listDG().allObjects().count());
        assertEquals(P + "PO2", ((PurchaseOrder) page.listDG().allObjects().objectAtIndex(0)).valueForKey("purchaseOrderNumber"));

        // A partial number is expected to match both orders.
        page.purchaseOrderNumber = P + "PO";
        page.searchForPO();
        assertEquals(2, page.listDG().allObjects().count());
        String tsv = body(page.makeSpreadsheet(), ctx);
        // The export is expected to include the vendor's name next to the order.
        assertTrue(tsv.contains(P + "PO1") && tsv.contains(P + "Acme"), tsv);
    }

    @Test
    void vendorsAndManufacturersAreCreatedAndFiltered() {
        WOContext ctx = techContext();
        VendorEditor vendors = (VendorEditor) WOApplication.application().pageWithName("VendorEditor", ctx);
        // newVendor makes the new vendor the list's selected object, which is where its name is
        // set.
        vendors.newVendor();
        assertFalse(vendors.listVisible());
        ((Vendor) vendors.listDG().selectedObject()).setName(P + "Globex");
        vendors.ec().saveChanges();
        vendors.hideDetail();
        // Filtering goes through the display group's queryMatch on name; displayedObjects holds
        // the result.
        vendors.listDG().queryMatch().setObjectForKey(P + "Globex", "name");
        vendors.filterVendors();
        assertEquals(1, vendors.listDG().displayedObjects().count());

        AllManufacturers makers = (AllManufacturers) WOApplication.application().pageWithName("AllManufacturers", ctx);
        // Same pattern as the vendors: select the new manufacturer, name it, save, then filter on
        // the name.
        makers.newManufacturer();
        assertFalse(makers.listVisible());
        ((Manufacturer) makers.listDG().selectedObject()).setName(P + "Initech");
        makers.ec().saveChanges();
        makers.hideDetail();
        makers.listDG().queryMatch().setObjectForKey(P + "Initech", "name");
        makers.filterManufacturers();
        assertEquals(1, makers.listDG().displayedObjects().count());
        assertEquals(P + "Initech", ((Manufacturer) makers.listDG().displayedObjects().objectAtIndex(0)).name());
    }
}
