/*
 * Web session of the help-desk application. It holds the logged-in user (a Tech or a Client), the
 * subscriber and its preference, the licence seat values checked at login, the translation
 * dictionary of the request that started it, and the values a ticket link from an e-mail leaves
 * for the login page. The lookup lists that the list pages offer (techs, locations, status
 * types...) are fetched for the subscriber on first use and cached; a page that changes one of
 * them clears its cache field so that the next call fetches it again.
 */
package com.bravelin.whd;

import com.bravelin.util.LocalizationUtils;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSEditingContext;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.TranslationDictionary;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOSession;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOFetchSpecification;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;

import org.apache.log4j.Logger;

public class Session extends WOSession {
    private static Logger _logger = LoggerUtils.getLogger(Session.class);

    /** The session's editing context, an MDSEditingContext made on first use. */
    private EOEditingContext _defaultEditingContext = null;

    private TranslationDictionary _translationDictionary;

    private HelpdeskUser _currentUser;
    private Preference _aPreference;
    private Subscriber _subscriber;

    /** Licence values checked at login: limited licence and its number of techs. */
    private boolean _limited = false;
    private int _things = 0;

    private boolean _clientMessagesViewed = false;
    private Integer _messageViewerState = null;
    private boolean _columnSetAddedByLastHttpRequest = false;

    /** Subscriber id from the direct action (or cookie) that opened the session. */
    public Integer subscriberIdFromDirectAction = null;
    /** Ticket to open after login (ticket link from an e-mail) and what to do with it. */
    public Integer viewTicketId = null;
    public Boolean resolveTicket = null;
    public boolean takeSurvey = false;
    public JobTicket viewTicketObject = null;
    /** Set by the Menubar's "My Account" link; WHD opens that tab and clears it. */
    public boolean isMyAccountSelected = false;
    /** Whether the ticket page edits quick tickets rather than bulk actions. */
    public boolean quickTicket = false;

    /** List visibility recorded per page context id by the list components. */
    private final NSMutableDictionary _listVisibleByContextId = new NSMutableDictionary();
    private String _lastListContextId = null;

    // cached lookup lists; pages set a field to null to have it fetched again
    public NSArray _techArray;
    public NSArray _locationArray;
    public NSArray _locationGroupArray;
    public NSArray _techGroupArray;
    public NSArray _modelByManufacturerArray;
    public NSArray _manufacturerArray;
    public NSArray _departmentArray;
    public NSArray _departmentGroupArray;
    public NSArray _assetTypeArray;
    public NSArray _warrantyTypeArray;
    public NSArray _assetStatusArray;
    public NSArray _leaseTypeArray;
    public NSArray _vendorArray;
    public NSArray _statusTypeArray;
    public NSArray _listFilterStatusTypesArray;
    public NSArray _priorityTypeArray;
    public NSArray _problemTypeArrayForCurrentTech;
    public NSArray _allProblemTypeArray;
    public NSArray _allFAQCategoriesArray;
    public NSArray _billingRateArray;
    private NSArray _ticketColumnSets;
    private NSArray _assetColumnSets;
    private NSArray _clientColumnSets;

    /** Values kept for the session's fetches, such as the user's "subscriberId". */
    private final NSMutableDictionary _bindings = new NSMutableDictionary();

    public NSMutableDictionary bindings() {
        return _bindings;
    }

    public Session() {
        super();
        // Changes are not recorded for undo.
        defaultEditingContext().setUndoManager(null);
    }

    @Override
    public EOEditingContext defaultEditingContext() {
        if (_defaultEditingContext == null) {
            _defaultEditingContext = MDSEditingContext.newEditingContext("sessionEc");
        }
        return _defaultEditingContext;
    }

    // translation

    /** The session's translation dictionary, made from the current request on first use. */
    public TranslationDictionary translationDictionary() {
        if (_translationDictionary == null) {
            WOContext ctx = context();
            _translationDictionary = LocalizationUtils.translationDictionaryForRequest(ctx == null ? null : ctx.request());
        }
        return _translationDictionary;
    }

    public void setTranslationDictionary(TranslationDictionary newDictionary) {
        _translationDictionary = newDictionary;
    }

    /** The labels with their substitutions made, as a dictionary the caller may change. */
    public NSMutableDictionary translationDict() {
        return new NSMutableDictionary(translationDictionary().dictWithSubstitutions());
    }

    // user, subscriber, preference

    public HelpdeskUser currentUser() {
        return _currentUser;
    }

    public void setCurrentUser(HelpdeskUser aUser) {
        _currentUser = aUser;
        _clearCaches();
    }

    /** The logged-in tech, or null when no tech is logged in. */
    public Tech currentTech() {
        return _currentUser instanceof Tech ? (Tech) _currentUser : null;
    }

    public void setCurrentTech(Tech aTech) {
        setCurrentUser(aTech);
    }

    /** The logged-in client, or null when no client is logged in. */
    public Client currentClient() {
        return _currentUser instanceof Client ? (Client) _currentUser : null;
    }

    public Preference aPreference() {
        return _aPreference;
    }

    public void setAPreference(Preference aPreference) {
        _aPreference = aPreference;
    }

    public Subscriber subscriber() {
        return _subscriber;
    }

    public void setSubscriber(Subscriber aSubscriber) {
        if (_subscriber != aSubscriber) {
            _clearCaches();
        }
        _subscriber = aSubscriber;
    }

    /** Whether the application runs as the demo (WHDdemo or WHDliveDemo set). */
    public boolean demoMode() {
        return AppProperties.isDemo() || AppProperties.isLiveDemo();
    }

    public boolean useRooms() {
        return _aPreference != null && _aPreference.useRoomsBoolean();
    }

    public boolean useDepartments() {
        return _aPreference != null && _aPreference.useDepartmentsBoolean();
    }

    /**
     * Sets the session time-out from the preference: tech or client time-out, in minutes.
     */
    public void setSessionTimeout() {
        if (_aPreference == null) {
            return;
        }
        double minutes = (_currentUser != null && _currentUser.isClientUser())
                ? _aPreference.clientSessionTimeout()
                : _aPreference.techSessionTimeout();
        setTimeOut(minutes * 60);
        _logger.debug("Session time-out set to " + minutes + " minutes.");
    }

    // licence

    public boolean limited() {
        return _limited;
    }

    public void setLimited(boolean value) {
        _limited = value;
    }

    /** Number of techs the licence allows (0 when unlimited). */
    public int things() {
        return _things;
    }

    public void setThings(int value) {
        _things = value;
    }

    // flags

    public boolean clientMessagesViewed() {
        return _clientMessagesViewed;
    }

    public void setClientMessagesViewed(boolean value) {
        _clientMessagesViewed = value;
    }

    /** Tab of the message viewer: 1 unread, 2 all messages, null not chosen yet. */
    public Integer messageViewerState() {
        return _messageViewerState;
    }

    public void setMessageViewerState(Integer value) {
        _messageViewerState = value;
    }

    public boolean quickTicket() {
        return quickTicket;
    }

    public void setQuickTicket(boolean value) {
        quickTicket = value;
    }

    public boolean columnSetAddedByLastHttpRequest() {
        return _columnSetAddedByLastHttpRequest;
    }

    public void setColumnSetAddedByLastHttpRequest(boolean value) {
        _columnSetAddedByLastHttpRequest = value;
    }

    // list visibility per page

    /** Records whether the list of the page rendered under that context id was visible. */
    public void setIsListVisibleForContextId(boolean visible, String contextId) {
        if (contextId == null) {
            return;
        }
        _listVisibleByContextId.setObjectForKey(Boolean.valueOf(visible), contextId);
        int last = _intValue(_lastListContextId);
        if (_intValue(contextId) >= last) {
            _lastListContextId = contextId;
        }
    }

    /** Whether the list of the page the current request comes from was visible. */
    public boolean isListVisible() {
        String requestContextId = _requestContextId();
        return requestContextId != null
                && Boolean.TRUE.equals(_listVisibleByContextId.objectForKey(requestContextId));
    }

    /**
     * True when the request comes from a page older than the last list page rendered, i.e. the
     * user went back in the browser and submitted from there.
     */
    public boolean isBacktrackedPage() {
        String requestContextId = _requestContextId();
        return requestContextId != null && _lastListContextId != null
                && _intValue(requestContextId) < _intValue(_lastListContextId);
    }

    private String _requestContextId() {
        WOContext ctx = context();
        return ctx == null ? null : ctx._requestContextID();
    }

    private static int _intValue(String s) {
        if (s == null) {
            return -1;
        }
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    // lookup lists

    private void _clearCaches() {
        _techArray = null;
        _locationArray = null;
        _locationGroupArray = null;
        _techGroupArray = null;
        _modelByManufacturerArray = null;
        _manufacturerArray = null;
        _departmentArray = null;
        _departmentGroupArray = null;
        _assetTypeArray = null;
        _warrantyTypeArray = null;
        _assetStatusArray = null;
        _leaseTypeArray = null;
        _vendorArray = null;
        _statusTypeArray = null;
        _listFilterStatusTypesArray = null;
        _priorityTypeArray = null;
        _problemTypeArrayForCurrentTech = null;
        _allProblemTypeArray = null;
        _allFAQCategoriesArray = null;
        _billingRateArray = null;
        _ticketColumnSets = null;
        _assetColumnSets = null;
        _clientColumnSets = null;
    }

    /**
     * Fetches the subscriber's objects of the entity that match the extra qualifier format (may be
     * null), sorted ascending by the keys given.
     */
    private NSArray _fetch(String entityName, String extraFormat, NSArray extraArgs, String... sortKeys) {
        if (_subscriber == null) {
            return NSArray.EmptyArray;
        }
        NSMutableArray args = new NSMutableArray(_subscriber.id());
        String format = "subscriberId = %@";
        if (extraFormat != null) {
            format = format + " and (" + extraFormat + ")";
            if (extraArgs != null) {
                args.addObjectsFromArray(extraArgs);
            }
        }
        NSMutableArray orderings = new NSMutableArray();
        for (String key : sortKeys) {
            orderings.addObject(EOSortOrdering.sortOrderingWithKey(key, EOSortOrdering.CompareCaseInsensitiveAscending));
        }
        EOFetchSpecification fs = new EOFetchSpecification(entityName,
                EOQualifier.qualifierWithQualifierFormat(format, args), orderings);
        return defaultEditingContext().objectsWithFetchSpecification(fs);
    }

    private static final String NOT_DELETED = "deleted = 0 or deleted = nil";

    public NSArray techArray() {
        if (_techArray == null) {
            _techArray = _fetch("Tech", "(" + NOT_DELETED + ") and (inactive = 0 or inactive = nil)", null, "lastName", "firstName");
        }
        return _techArray;
    }

    public NSArray locationArray() {
        if (_locationArray == null) {
            _locationArray = _fetch("Location", NOT_DELETED, null, "locationName");
        }
        return _locationArray;
    }

    public NSArray locationGroupArray() {
        if (_locationGroupArray == null) {
            _locationGroupArray = _fetch("LocationGroup", null, null, "name");
        }
        return _locationGroupArray;
    }

    public NSArray techGroupArray() {
        if (_techGroupArray == null) {
            _techGroupArray = _fetch("TechGroup", null, null, "name");
        }
        return _techGroupArray;
    }

    /** Models sorted by manufacturer name, then model name. */
    public NSArray modelByManufacturerArray() {
        if (_modelByManufacturerArray == null) {
            _modelByManufacturerArray = _fetch("Model", NOT_DELETED, null, "manufacturer.name", "modelName");
        }
        return _modelByManufacturerArray;
    }

    public NSArray manufacturerArray() {
        if (_manufacturerArray == null) {
            _manufacturerArray = _fetch("Manufacturer", NOT_DELETED, null, "name");
        }
        return _manufacturerArray;
    }

    public NSArray departmentArray() {
        if (_departmentArray == null) {
            _departmentArray = _fetch("Department", NOT_DELETED, null, "name");
        }
        return _departmentArray;
    }

    public NSArray departmentGroupArray() {
        if (_departmentGroupArray == null) {
            _departmentGroupArray = _fetch("DepartmentGroup", null, null, "groupName");
        }
        return _departmentGroupArray;
    }

    /** Not cached: connections are edited in the preferences. */
    public NSArray ldapConnectionArray() {
        return _fetch("LdapConnection", NOT_DELETED, null, "displayName");
    }

    /** Not cached: connections are edited in the preferences. */
    public NSArray discoveryConnectionArray() {
        return _fetch("DiscoveryConnection", NOT_DELETED, null, "name");
    }

    public NSArray assetTypeArray() {
        if (_assetTypeArray == null) {
            _assetTypeArray = _fetch("AssetType", NOT_DELETED, null, "assetType");
        }
        return _assetTypeArray;
    }

    public NSArray warrantyTypeArray() {
        if (_warrantyTypeArray == null) {
            _warrantyTypeArray = _fetch("WarrantyType", NOT_DELETED, null, "name");
        }
        return _warrantyTypeArray;
    }

    public NSArray assetStatusArray() {
        if (_assetStatusArray == null) {
            _assetStatusArray = _fetch("AssetStatus", NOT_DELETED, null, "name");
        }
        return _assetStatusArray;
    }

    public NSArray leaseTypeArray() {
        if (_leaseTypeArray == null) {
            _leaseTypeArray = _fetch("LeaseType", NOT_DELETED, null, "name");
        }
        return _leaseTypeArray;
    }

    public NSArray vendorArray() {
        if (_vendorArray == null) {
            _vendorArray = _fetch("Vendor", NOT_DELETED, null, "name");
        }
        return _vendorArray;
    }

    /** The subscriber's status types in display order. */
    public NSArray statusTypeArray() {
        if (_statusTypeArray == null) {
            _statusTypeArray = _fetch("StatusType", NOT_DELETED, null, "displayOrder");
        }
        return _statusTypeArray;
    }

    /** Status types that are not closed ones. */
    public NSArray activeStatusTypes() {
        NSMutableArray result = new NSMutableArray();
        for (Object o : statusTypeArray()) {
            if (!((StatusType) o).isClosedStatusType()) {
                result.addObject(o);
            }
        }
        return result;
    }

    /** Status types flagged (listFilterType 1) to be shown by the ticket lists' default filter. */
    public NSArray listFilterStatusTypes() {
        if (_listFilterStatusTypesArray == null) {
            NSMutableArray result = new NSMutableArray();
            for (Object o : statusTypeArray()) {
                if (Integer.valueOf(1).equals(_int(((StatusType) o).listFilterType()))) {
                    result.addObject(o);
                }
            }
            _listFilterStatusTypesArray = result;
        }
        return _listFilterStatusTypesArray;
    }

    private static Integer _int(Number n) {
        return n == null ? null : Integer.valueOf(n.intValue());
    }

    public NSArray priorityTypeArray() {
        if (_priorityTypeArray == null) {
            _priorityTypeArray = _fetch("PriorityType", NOT_DELETED, null, "displayOrder");
        }
        return _priorityTypeArray;
    }

    /** All the subscriber's request types. */
    public NSArray allProblemTypeArray() {
        if (_allProblemTypeArray == null) {
            _allProblemTypeArray = _fetch("ProblemType", NOT_DELETED, null, "problemTypeName");
        }
        return _allProblemTypeArray;
    }

    /** Request types the current tech may use: all for admins, else the tech's own. */
    public NSArray problemTypeArrayForCurrentTech() {
        if (_problemTypeArrayForCurrentTech == null) {
            Tech tech = currentTech();
            if (tech == null || tech.isAdmin()) {
                _problemTypeArrayForCurrentTech = allProblemTypeArray();
            } else {
                NSArray own = tech.problemTypes();
                NSMutableArray result = new NSMutableArray();
                for (Object o : allProblemTypeArray()) {
                    if (own.containsObject(o)) {
                        result.addObject(o);
                    }
                }
                _problemTypeArrayForCurrentTech = result;
            }
        }
        return _problemTypeArrayForCurrentTech;
    }

    public NSArray billingRateArray() {
        if (_billingRateArray == null) {
            _billingRateArray = _fetch("BillingRate", NOT_DELETED, null, "name");
        }
        return _billingRateArray;
    }

    /** The billing terms of the preference, one per line (or comma). */
    public NSArray billingTermArray() {
        if (_aPreference == null || MDSUtils.isEmptyOrNullString(_aPreference.billingTerms())) {
            return NSArray.EmptyArray;
        }
        NSMutableArray result = new NSMutableArray();
        for (String term : _aPreference.billingTerms().split("[\\r\\n,]+")) {
            if (term.trim().length() > 0) {
                result.addObject(term.trim());
            }
        }
        return result;
    }

    // column sets and bulk actions

    /** Column sets of the type (1 ticket, 2 asset, 3 client): shared ones and the tech's own. */
    private NSArray _columnSets(int type) {
        if (_subscriber == null) {
            return NSArray.EmptyArray;
        }
        Tech tech = currentTech();
        NSMutableArray args = new NSMutableArray(_subscriber);
        args.addObject(Integer.valueOf(type));
        String format = "subscriber = %@ and columnSetType = %@ and (tech = nil";
        if (tech != null) {
            format += " or tech = %@";
            args.addObject(tech);
        }
        format += ")";
        EOFetchSpecification fs = new EOFetchSpecification("ColumnSet",
                EOQualifier.qualifierWithQualifierFormat(format, args),
                new NSArray(EOSortOrdering.sortOrderingWithKey("columnSetName", EOSortOrdering.CompareCaseInsensitiveAscending)));
        return defaultEditingContext().objectsWithFetchSpecification(fs);
    }

    public NSArray ticketColumnSets() {
        if (_ticketColumnSets == null) {
            _ticketColumnSets = _columnSets(1);
        }
        return _ticketColumnSets;
    }

    public NSArray assetColumnSets() {
        if (_assetColumnSets == null) {
            _assetColumnSets = _columnSets(2);
        }
        return _assetColumnSets;
    }

    public NSArray clientColumnSets() {
        if (_clientColumnSets == null) {
            _clientColumnSets = _columnSets(3);
        }
        return _clientColumnSets;
    }

    /** Drops the cached column sets, so the lists show added or deleted sets. */
    public void refreshColumnSets() {
        _ticketColumnSets = null;
        _assetColumnSets = null;
        _clientColumnSets = null;
    }

    /** Ticket bulk actions (quick ticket or not) the tech may use: shared ones and the tech's own. */
    private NSArray _ticketBulkActions(int isQuickTicket) {
        if (_subscriber == null) {
            return NSArray.EmptyArray;
        }
        Tech tech = currentTech();
        NSMutableArray args = new NSMutableArray(_subscriber.id());
        args.addObject(Integer.valueOf(isQuickTicket));
        String format = "subscriberId = %@ and isQuickTicket = %@";
        if (isQuickTicket == 0) {
            format = "subscriberId = %@ and (isQuickTicket = %@ or isQuickTicket = nil)";
        }
        format += " and (isShared = 1";
        if (tech != null) {
            format += " or bulkActionCreator = %@";
            args.addObject(tech);
        }
        format += ")";
        NSArray orderings = new NSArray(new Object[] {
                EOSortOrdering.sortOrderingWithKey("isShared", EOSortOrdering.CompareDescending),
                EOSortOrdering.sortOrderingWithKey("name", EOSortOrdering.CompareCaseInsensitiveAscending) });
        EOFetchSpecification fs = new EOFetchSpecification("TicketBulkAction",
                EOQualifier.qualifierWithQualifierFormat(format, args), orderings);
        return defaultEditingContext().objectsWithFetchSpecification(fs);
    }

    public NSArray ticketBulkActions() {
        return _ticketBulkActions(0);
    }

    public NSArray quickTicketActions() {
        return _ticketBulkActions(1);
    }
}
