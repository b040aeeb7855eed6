/*
 * Backs a purchase-order page that searches one subscriber's purchase orders, lists them in the
 * display group `listDG`, exports the list as TSV, and switches between list and detail views to
 * create or edit an order. `searchForPO` builds an AND of qualifiers from the search fields and
 * fetches into the lazily created editing context from `ec()`. It then loads the results into
 * `listDG` and resets batching. `newPO` and `hideDetail` work as a pair: a new order is inserted
 * and selected, and is deleted again if the detail is hidden while it is still new.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.MDSEditingContext;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.importer.ExporterException;
import com.bravelin.util.importer.TsvExporter;
import com.bravelin.whd.CustomField;
import com.bravelin.whd.CustomFieldUtils;
import com.bravelin.whd.PurchaseOrder;
import com.bravelin.whd.Session;
import com.bravelin.whd.Vendor;
import com.bravelin.whd.importer.POImporter;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eocontrol.EOAndQualifier;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOFetchSpecification;
import com.webobjects.eocontrol.EOKeyValueQualifier;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSSelector;
import com.webobjects.foundation.NSTimestamp;

public class PurchaseOrderEditor extends ListComponent {
    public PurchaseOrder aPurchaseOrder;
    public Vendor aVendor;
    public NSTimestamp searchDate;
    public String searchDateString;

    //search vars
    public String orderOperator = null;
    public String invoiceOperator = null;
    public PurchaseOrder aPurchaseOrderToEdit;
    public boolean purchaseOrderDefaultAction;
    public String originatorLastName;
    public String deliverToLastName;
    public NSTimestamp orderDate, invoiceDate;
    public String purchaseOrderNumber;
    public Vendor vendor;
    /**
     * Column count for the list table, recomputed on every render.
     */
    public int colspan;
    public NSArray customSearchFields;
    public EOQualifier customFieldsQualifier;

    /**
     * Set by `searchForPO` when the fetch returned exactly the preference's limit, meaning more
     * matches may exist.
     */
    public boolean fetchLimitReached = false;
    public Boolean clearSearchFields = null;

    public MDSUtils.BrowserInfo browserInfo;

    public PurchaseOrderEditor(WOContext context) {
        super(context);
    }

    /**
     * The list panel is only built once the list is visible, and is then kept for later renders.
     */
    public void appendToResponse(WOResponse res, WOContext context) {
        if(listVisible() && listPanel == null) {
            listPanel = new ListPanel("PurchaseOrders", currentTech(), listDG(), ((Session) session()));
        }
        // Seven fixed columns plus one per purchase-order custom field, so with 3 custom fields
        // `colspan` is 10.
        colspan = 7;
        NSArray poCustomFields = CustomFieldUtils.sortedCustomFieldDefsForPreferenceAndType(aPreference, CustomField.PO_TYPE);
        colspan += poCustomFields.count();
        super.appendToResponse(res, context);
    }

    public void takeValuesFromRequest(WORequest req, WOContext c) {
        // Captured before the superclass reads form values, so browser details are current for
        // this request.
        browserInfo = MDSUtils.browserInfo(req);
        super.takeValuesFromRequest(req, c);
    }

    private EOEditingContext _ec = null;
    /**
     * Created on first use and then reused, so fetched orders and orders inserted by `newPO` share
     * one editing context.
     */
    public EOEditingContext ec() {
        if(_ec == null) {
			_ec = MDSEditingContext.newEditingContext("purchaseOrderEc");
        }
        return _ec;
    }

    /**
     * Exports every object in `listDG`, not just the current batch. On an `ExporterException` it
     * logs the error and returns null, which keeps the user on this page.
     */
    public WOComponent makeSpreadsheet() {
        WOComponent nextPage = null;
        TsvExporter exporter = (new POImporter(aPreference, ((Session) session()).currentTech())).exporter();
        try {
            nextPage = exporter.performExport(listDG.allObjects(), context(),
                    aPreference.exporterCharset());
        } catch(ExporterException e) {
            _logger.error("Error while exporting purchase order data as TSV: " + e);
            nextPage = null;
        }
        return nextPage;
    }

    public WOComponent searchForPO() {
        fetchLimitReached = false;
        // A fresh array on every search, so conditions from an earlier search never carry over.
        qualifierArray = new NSMutableArray();
        addEqualsQualifierToArray("subscriberId", ((Session) session()).subscriber().id());
        EOQualifier notDeletedQual = EOQualifier.qualifierWithQualifierFormat("(deleted=0) or (deleted=nil)", null);
        qualifierArray.addObject(notDeletedQual);
        if(orderDate != null) {
            // A null `orderOperator` or an unrecognised one makes `dateComparisonQualifier` throw
            // once a date is entered.
            qualifierArray.addObject(dateComparisonQualifier("orderDate", orderOperator, orderDate));
        }
        if(invoiceDate != null) {
            qualifierArray.addObject(dateComparisonQualifier("invoiceDate", invoiceOperator, invoiceDate));
        }
        if(originatorLastName != null) {
            addEqualsOrLikeQualifierToArray("originatorclient.lastName", originatorLastName);
        }
        if(deliverToLastName != null) {
            addEqualsOrLikeQualifierToArray("delivertoclient.lastName", deliverToLastName);
        }
        if(purchaseOrderNumber != null) {
            addEqualsOrLikeQualifierToArray("purchaseOrderNumber", purchaseOrderNumber);
        }
        if(vendor != null) {
            addEqualsQualifierToArray("vendor", vendor);
        }
        if(customFieldsQualifier != null) {
            qualifierArray.addObject(customFieldsQualifier);
        }
        EOQualifier fetchQualifier = new EOAndQualifier(qualifierArray);
        // No sort or distinct here; the case-insensitive descending sort is set below, so "PO-10"
        // lists before "po-09".
        EOFetchSpecification fetchSpec = new EOFetchSpecification("PurchaseOrder", fetchQualifier, null, false, false, null);
        // Refreshes objects this context already holds, so results reflect the database rather
        // than earlier cached values.
        fetchSpec.setRefreshesRefetchedObjects(true);
        // Prefetches both client relationships, so the last-name columns need no per-row fetch.
        fetchSpec.setPrefetchingRelationshipKeyPaths(new NSArray(new String[]{"originatorclient", "delivertoclient"}));
        EOSortOrdering ordering = EOSortOrdering.sortOrderingWithKey("purchaseOrderNumber", EOSortOrdering.CompareCaseInsensitiveDescending);
        fetchSpec.setSortOrderings(new NSArray(ordering));
        Number fetchLimit = aPreference.maxFetchResults();
        if(fetchLimit != null) {
            fetchSpec.setFetchLimit(fetchLimit.intValue());
        }
        NSArray fetchResults = ec().objectsWithFetchSpecification(fetchSpec);
        // Checked on the raw fetch count, before the custom-field filtering below can shrink the
        // array.
        if(fetchLimit != null && fetchResults != null && fetchLimit.intValue() == fetchResults.count()) {
            fetchLimitReached = true;
        }
        // The fetched array is filtered again in memory against the same qualifier for the
        // multiple custom search fields.
        fetchResults = InlineCustomFieldsSearch.objectsFilteredForMultipleCustomSearchFields(fetchResults, fetchQualifier);
		listDG.setObjectArray(fetchResults);
		listDG.qualifyDisplayGroup();
		// After qualifying, the display group's qualifier is cleared and the displayed objects are
		// recomputed, so the list shows the search result with no display-group filter left over.
		listDG.setQualifier(null);
		listDG.updateDisplayedObjects();
        updateBatching();
        return null;
    }

    private static EOQualifier dateComparisonQualifier(String key, String operator, NSTimestamp value) {
        // The operator is trimmed, so " >= " maps to the same selector as ">=". A null or unknown
        // operator yields no selector and throws `IllegalArgumentException`.
        NSSelector selector = (operator != null) ? EOQualifier.operatorSelectorForString(operator.trim()) : null;
        if(selector == null) {
            throw new IllegalArgumentException("Unsupported comparison operator: " + operator);
        }
        return new EOKeyValueQualifier(key, selector, value);
    }

    public WOComponent editThisPurchaseOrder() {
        setListVisible(false);
        listDG().setSelectedObject(aPurchaseOrder);
        return null;
    }

    public WOComponent clearForm() {
        this.listDG().queryMatch().removeAllObjects();
        deliverToLastName = null;
        originatorLastName = null;
        orderDate = null;
        invoiceDate = null;
        orderOperator = null;
        invoiceOperator = null;
        vendor = null;
        // Set so the page can reset its custom search fields, which are not cleared here.
        clearSearchFields = Boolean.TRUE;
        return null;
    }

    public void updateBatching() {
        this.listDG().setNumberOfObjectsPerBatch(25);
        rowColorGenerator.setStartRowShaded(false);
    }

    /**
     * Inserts the order into `ec()` right away and selects it, so the detail view edits it in
     * place.
     */
    public WOComponent newPO() {
        aPurchaseOrderToEdit = new PurchaseOrder();
        ec().insertObject(aPurchaseOrderToEdit);
        aPurchaseOrderToEdit.setSubscriber(subscriber);
        listDG().setSelectedObject(aPurchaseOrderToEdit);
        setListVisible(false);
        return null;
    }

    public WOComponent hideDetail() {
        // A still-new selection is an unsaved order from `newPO`, so hiding the detail removes it
        // from the display group.
        if(((PurchaseOrder) listDG().selectedObject()).isNew()) {
            listDG().deleteSelection();
        }
        setListVisible(true);
        return null;
    }


}
