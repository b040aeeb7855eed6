/*
 * Models a subscriber as an EOF enterprise object whose attributes and to-many relationships are
 * read and written through storedValueForKey and takeStoredValueForKey, so the data lives in the
 * record's stored values rather than in Java fields. The only Java-side state is the _isNew flag.
 * It is set on insertion, cleared during save validation, and decides whether preference() may
 * fall back to a database fetch. Most to-many add and remove methods change the stored array in
 * place after calling willChange(), while surveys and email accounts go through the inherited
 * include and exclude helpers. Derived lists such as active surveys, active techs and client
 * messages are rebuilt on every call, either by filtering in memory or by running a named fetch.
 */
package com.bravelin.whd;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSTimestamp;

import er.extensions.eof.ERXQ;

import java.util.Enumeration;

import org.apache.log4j.Logger;

public class Subscriber extends MDSGenericRecord {	
	/**
	 * Shared by all instances; preference() uses it to report missing or duplicate Preference rows
	 * and to trace successful fallback fetches at debug level.
	 */
	protected static Logger _logger = LoggerUtils.getLogger(Subscriber.class);

	// Set when the object is inserted and cleared once it is validated for save, so that an object which has been
	// created but not yet saved can be told apart from one that was fetched.
	private boolean _isNew;	// defaults to "false"
	public boolean isNew() { return _isNew; }
	public void setIsNew(boolean value) { _isNew = value; }
	/**
	 * Runs when EOF inserts a newly created object into an editing context. The flag is set after
	 * the superclass hook, so preference() will not fetch for a record that has only been
	 * inserted.
	 */
	public void awakeFromInsertion(EOEditingContext ec) {
		super.awakeFromInsertion(ec);
		_isNew = true;
	}
	/**
	 * The flag is cleared only after super.validateForSave() returns, so if validation throws, the
	 * object still counts as new. Once it is cleared, later preference() calls may fall back to a
	 * fetch.
	 */
	public void validateForSave() {
		super.validateForSave();
		_isNew = false;
	}

 	///////////////////////////////////////////////  Relationships and Attributes  //////////////////////////////////////////////////
 	public NSArray activeLdapConnections() {
 		// Delegates to LdapConnection and passes this object's editing context, so the returned
 		// objects live in the same context as the subscriber.
 		return LdapConnection.activeLdapConnectionsForSubscriber(editingContext(), this);
 	}	
 	
 	public NSArray activeDiscoveryConnections() {
 		// Same delegation as activeLdapConnections(), here against DiscoveryConnection.
 		return DiscoveryConnection.activeDiscoveryConnectionsForSubscriber(editingContext(), this);
 	}	

	/**
	 * ignoreEmailTimeout, customerId and active return the stored Number unchanged, including
	 * null; no default is substituted.
	 */
	public Number ignoreEmailTimeout() { return (Number) storedValueForKey("ignoreEmailTimeout"); }
	public void setIgnoreEmailTimeout(Number value) { takeStoredValueForKey(value, "ignoreEmailTimeout"); }

	public Number customerId() { return (Number) storedValueForKey("customerId"); }
	public void setCustomerId(Number value) { takeStoredValueForKey(value, "customerId"); }

	public Number active() { return (Number) storedValueForKey("active"); }
	public void setActive(Number value) { takeStoredValueForKey(value, "active"); }

	public NSArray discoveryConnections() { return (NSArray) storedValueForKey("discoveryConnections"); }
	/**
	 * Accepts only an NSMutableArray, which keeps the stored value castable by the in-place add
	 * and remove methods below.
	 */
	public void setDiscoveryConnections(NSMutableArray value) { takeStoredValueForKey(value, "discoveryConnections"); }
	/**
	 * Changes the stored array in place instead of replacing it, so willChange() must come first
	 * to let the editing context record the object as changed before the array is altered; without
	 * it the addition would go unnoticed at save. The cast requires the stored value to be a
	 * non-null NSMutableArray. Only this side of the relationship is touched, and there is no
	 * duplicate check, so adding the same object twice leaves two entries.
	 */
	public void addToDiscoveryConnections(DiscoveryConnection object) {
		NSMutableArray array = (NSMutableArray) discoveryConnections();
		willChange();
		array.addObject(object);
	}
	/**
	 * Same in-place pattern as the add method, with willChange() before the mutation. removeObject
	 * takes out every entry equal to the argument and does nothing if there is none.
	 */
	public void removeFromDiscoveryConnections(DiscoveryConnection object) { 
		NSMutableArray array = (NSMutableArray) discoveryConnections();
		willChange();
		array.removeObject(object);
	}

	public NSArray ldapConnections() { return (NSArray) storedValueForKey("ldapConnections"); }
	public void setLdapConnections(NSMutableArray value) { takeStoredValueForKey(value, "ldapConnections"); }
	public void addToLdapConnections(LdapConnection object) {
		NSMutableArray array = (NSMutableArray) ldapConnections();
		willChange();
		array.addObject(object);
	}
	public void removeFromLdapConnections(LdapConnection object) { 
		NSMutableArray array = (NSMutableArray) ldapConnections();
		willChange();
		array.removeObject(object);
	}

	/**
	 * The relationship and its raw key refreshFlagsId are separate stored properties, and neither
	 * accessor here updates the other.
	 */
	public RefreshFlag refreshFlag() { return (RefreshFlag) storedValueForKey("refreshFlag"); }
	public void setRefreshFlag(RefreshFlag value) { takeStoredValueForKey(value, "refreshFlag"); }

	public Number refreshFlagsId() { return (Number) storedValueForKey("refreshFlagsId"); }
	public void setRefreshFlagsId(Number value) { takeStoredValueForKey(value, "refreshFlagsId"); }

	// If the stored relationship yields nothing and the object is not new, the Preference is fetched directly by
	// subscriberId instead.
	public Preference preference() { 
		Preference pref = (Preference) storedValueForKey("preference"); 
		// The isNew() guard keeps the fallback from running for a subscriber that has been
		// inserted but not yet validated for save.
		if (pref == null && !isNew()) {
			// Matches the subscriberId attribute against this object's id(). The fetched result is
			// not stored back into the relationship, so every call that finds the relationship
			// empty repeats this fetch.
			NSArray prefs = EOUtilities.objectsMatchingKeyAndValue(editingContext(), "Preference", "subscriberId", id());
			// Zero matches is tolerated: an error is logged and null is returned.
			if (prefs.count() == 0) {
				_logger.error("INTERNAL ERROR: No PREFERENCE record found corresponding to subscriber " + id() + ". " +
					"Returning null for Subscriber.preference()...");
				pref = null;
			}
			else if (prefs.count() != 1) {
				// More than one match is treated as fatal, and the message lists every matching
				// preferenceId so the duplicate rows can be found.
				throw new RuntimeException("INTERNAL ERROR: Multiple PREFERENCE records found for subscriber " + id() + ": " + 
					"PREFERENCE_IDs = " + prefs.valueForKey("preferenceId"));
			}
			else {
				pref = (Preference) prefs.objectAtIndex(0);
			}
			// This also logs on the zero-match path, where Preference shows as null.
			if (_logger.isDebugEnabled()) _logger.debug("Found Subscriber.preference via fetch for subscriber " + id() + ". Preference = " + pref);
		} 
		return pref; 
	}
	public void setPreference(Preference value) { takeStoredValueForKey(value, "preference"); }

	/**
	 * preference() and clientMessages() both use this stored key as the subscriber's identifier in
	 * their queries.
	 */
	public Number id() { return (Number) storedValueForKey("id"); }
	public void setId(Number value) { takeStoredValueForKey(value, "id"); }

	public NSArray taxRates() { return (NSArray) storedValueForKey("taxRates"); }
	public void setTaxRates(NSMutableArray value) { takeStoredValueForKey(value, "taxRates"); }
	public void addToTaxRates(TaxRate object) {
		NSMutableArray array = (NSMutableArray) taxRates();
		willChange();
		array.addObject(object);
	}
	public void removeFromTaxRates(TaxRate object) { 
		NSMutableArray array = (NSMutableArray) taxRates();
		willChange();
		array.removeObject(object);
	}

	public NSArray jobtickets() { return (NSArray) storedValueForKey("jobtickets"); }
	public void setJobtickets(NSMutableArray value) { takeStoredValueForKey(value, "jobtickets"); }
	/**
	 * Like every in-place add method in this class, this depends on the relationship already
	 * holding an array; if the stored value were null, addObject would fail with a
	 * NullPointerException.
	 */
	public void addToJobtickets(JobTicket object) {
		NSMutableArray array = (NSMutableArray) jobtickets();
		willChange();
		array.addObject(object);
	}
	public void removeFromJobtickets(JobTicket object) { 
		NSMutableArray array = (NSMutableArray) jobtickets();
		willChange();
		array.removeObject(object);
	}

	public NSArray clients() { return (NSArray) storedValueForKey("clients"); }
	public void setClients(NSMutableArray value) { takeStoredValueForKey(value, "clients"); }
	public void addToClients(Client object) {
		NSMutableArray array = (NSMutableArray) clients();
		willChange();
		array.addObject(object);
	}
	public void removeFromClients(Client object) { 
		NSMutableArray array = (NSMutableArray) clients();
		willChange();
		array.removeObject(object);
	}

	public NSArray locations() { return (NSArray) storedValueForKey("locations"); }
	public void setLocations(NSMutableArray value) { takeStoredValueForKey(value, "locations"); }
	public void addToLocations(Location object) {
		NSMutableArray array = (NSMutableArray) locations();
		willChange();
		array.addObject(object);
	}
	public void removeFromLocations(Location object) { 
		NSMutableArray array = (NSMutableArray) locations();
		willChange();
		array.removeObject(object);
	}

	public NSArray assets() { return (NSArray) storedValueForKey("assets"); }
	public void setAssets(NSMutableArray value) { takeStoredValueForKey(value, "assets"); }
	public void addToAssets(Asset object) {
		NSMutableArray array = (NSMutableArray) assets();
		willChange();
		array.addObject(object);
	}
	public void removeFromAssets(Asset object) { 
		NSMutableArray array = (NSMutableArray) assets();
		willChange();
		array.removeObject(object);
	}

	public NSArray problemtypes() { return (NSArray) storedValueForKey("problemtypes"); }
	public void setProblemtypes(NSMutableArray value) { takeStoredValueForKey(value, "problemtypes"); }
	public void addToProblemtypes(ProblemType object) {
		NSMutableArray array = (NSMutableArray) problemtypes();
		willChange();
		array.addObject(object);
	}
	public void removeFromProblemtypes(ProblemType object) { 
		NSMutableArray array = (NSMutableArray) problemtypes();
		willChange();
		array.removeObject(object);
	}

	public NSArray departments() { return (NSArray) storedValueForKey("departments"); }
	public void setDepartments(NSMutableArray value) { takeStoredValueForKey(value, "departments"); }
	public void addToDepartments(Department object) {
		NSMutableArray array = (NSMutableArray) departments();
		willChange();
		array.addObject(object);
	}
	public void removeFromDepartments(Department object) { 
		NSMutableArray array = (NSMutableArray) departments();
		willChange();
		array.removeObject(object);
	}

	public NSArray faqs() { return (NSArray) storedValueForKey("faqs"); }
	public void setFaqs(NSMutableArray value) { takeStoredValueForKey(value, "faqs"); }
	public void addToFaqs(FAQ object) {
		NSMutableArray array = (NSMutableArray) faqs();
		willChange();
		array.addObject(object);
	}
	public void removeFromFaqs(FAQ object) { 
		NSMutableArray array = (NSMutableArray) faqs();
		willChange();
		array.removeObject(object);
	}

	public NSArray models() { return (NSArray) storedValueForKey("models"); }
	public void setModels(NSMutableArray value) { takeStoredValueForKey(value, "models"); }
	public void addToModels(Model object) {
		NSMutableArray array = (NSMutableArray) models();
		willChange();
		array.addObject(object);
	}
	public void removeFromModels(Model object) { 
		NSMutableArray array = (NSMutableArray) models();
		willChange();
		array.removeObject(object);
	}

	public NSArray warrantytypes() { return (NSArray) storedValueForKey("warrantytypes"); }
	public void setWarrantytypes(NSMutableArray value) { takeStoredValueForKey(value, "warrantytypes"); }
	public void addToWarrantytypes(WarrantyType object) {
		NSMutableArray array = (NSMutableArray) warrantytypes();
		willChange();
		array.addObject(object);
	}
	public void removeFromWarrantytypes(WarrantyType object) { 
		NSMutableArray array = (NSMutableArray) warrantytypes();
		willChange();
		array.removeObject(object);
	}

	public NSArray purchaseorders() { return (NSArray) storedValueForKey("purchaseorders"); }
	public void setPurchaseorders(NSMutableArray value) { takeStoredValueForKey(value, "purchaseorders"); }
	public void addToPurchaseorders(PurchaseOrder object) {
		NSMutableArray array = (NSMutableArray) purchaseorders();
		willChange();
		array.addObject(object);
	}
	public void removeFromPurchaseorders(PurchaseOrder object) { 
		NSMutableArray array = (NSMutableArray) purchaseorders();
		willChange();
		array.removeObject(object);
	}

	public NSArray leasetypes() { return (NSArray) storedValueForKey("leasetypes"); }
	public void setLeasetypes(NSMutableArray value) { takeStoredValueForKey(value, "leasetypes"); }
	public void addToLeasetypes(LeaseType object) {
		NSMutableArray array = (NSMutableArray) leasetypes();
		willChange();
		array.addObject(object);
	}
	public void removeFromLeasetypes(LeaseType object) { 
		NSMutableArray array = (NSMutableArray) leasetypes();
		willChange();
		array.removeObject(object);
	}

	public NSArray assetstatus() { return (NSArray) storedValueForKey("assetstatus"); }
	public void setAssetstatus(NSMutableArray value) { takeStoredValueForKey(value, "assetstatus"); }
	public void addToAssetstatus(AssetStatus object) {
		NSMutableArray array = (NSMutableArray) assetstatus();
		willChange();
		array.addObject(object);
	}
	public void removeFromAssetstatus(AssetStatus object) { 
		NSMutableArray array = (NSMutableArray) assetstatus();
		willChange();
		array.removeObject(object);
	}

	public NSArray manufacturers() { return (NSArray) storedValueForKey("manufacturers"); }
	public void setManufacturers(NSMutableArray value) { takeStoredValueForKey(value, "manufacturers"); }
	public void addToManufacturers(Manufacturer object) {
		NSMutableArray array = (NSMutableArray) manufacturers();
		willChange();
		array.addObject(object);
	}
	public void removeFromManufacturers(Manufacturer object) { 
		NSMutableArray array = (NSMutableArray) manufacturers();
		willChange();
		array.removeObject(object);
	}

	public NSArray techgroups() { return (NSArray) storedValueForKey("techgroups"); }
	public void setTechgroups(NSMutableArray value) { takeStoredValueForKey(value, "techgroups"); }
	public void addToTechgroups(TechGroup object) {
		NSMutableArray array = (NSMutableArray) techgroups();
		willChange();
		array.addObject(object);
	}
	public void removeFromTechgroups(TechGroup object) { 
		NSMutableArray array = (NSMutableArray) techgroups();
		willChange();
		array.removeObject(object);
	}

	public NSArray vendors() { return (NSArray) storedValueForKey("vendors"); }
	public void setVendors(NSMutableArray value) { takeStoredValueForKey(value, "vendors"); }
	public void addToVendors(Vendor object) {
		NSMutableArray array = (NSMutableArray) vendors();
		willChange();
		array.addObject(object);
	}
	public void removeFromVendors(Vendor object) { 
		NSMutableArray array = (NSMutableArray) vendors();
		willChange();
		array.removeObject(object);
	}

	public NSArray assettypes() { return (NSArray) storedValueForKey("assettypes"); }
	public void setAssettypes(NSMutableArray value) { takeStoredValueForKey(value, "assettypes"); }
	public void addToAssettypes(AssetType object) {
		NSMutableArray array = (NSMutableArray) assettypes();
		willChange();
		array.addObject(object);
	}
	public void removeFromAssettypes(AssetType object) { 
		NSMutableArray array = (NSMutableArray) assettypes();
		willChange();
		array.removeObject(object);
	}

	public NSArray locationgroups() { return (NSArray) storedValueForKey("locationgroups"); }
	public void setLocationgroups(NSMutableArray value) { takeStoredValueForKey(value, "locationgroups"); }
	public void addToLocationgroups(LocationGroup object) {
		NSMutableArray array = (NSMutableArray) locationgroups();
		willChange();
		array.addObject(object);
	}
	public void removeFromLocationgroups(LocationGroup object) { 
		NSMutableArray array = (NSMutableArray) locationgroups();
		willChange();
		array.removeObject(object);
	}

	public NSArray rooms() { return (NSArray) storedValueForKey("rooms"); }
	public void setRooms(NSMutableArray value) { takeStoredValueForKey(value, "rooms"); }
	public void addToRooms(Room object) {
		NSMutableArray array = (NSMutableArray) rooms();
		willChange();
		array.addObject(object);
	}
	public void removeFromRooms(Room object) { 
		NSMutableArray array = (NSMutableArray) rooms();
		willChange();
		array.removeObject(object);
	}

	public NSArray poitems() { return (NSArray) storedValueForKey("poitems"); }
	public void setPoitems(NSMutableArray value) { takeStoredValueForKey(value, "poitems"); }
	public void addToPoitems(POItem object) {
		NSMutableArray array = (NSMutableArray) poitems();
		willChange();
		array.addObject(object);
	}
	public void removeFromPoitems(POItem object) { 
		NSMutableArray array = (NSMutableArray) poitems();
		willChange();
		array.removeObject(object);
	}

	/**
	 * Always returns a new mutable array owned by the caller, and an empty one when the surveys
	 * relationship is null, so adding to or removing from the result leaves the stored
	 * relationship unchanged.
	 */
	public NSMutableArray activeSurveys() {
		NSMutableArray activeSurveys = new NSMutableArray();
		NSArray allSurveys = this.surveys();
		if (allSurveys != null) {
			Enumeration surveysEnum = allSurveys.objectEnumerator();
			while (surveysEnum.hasMoreElements()) {
				Survey aSurvey = (Survey)surveysEnum.nextElement();
				// Keeps a survey only when isDeleted() is false and preserves the relationship's
				// order; for example, surveys [A deleted, B, C] yield [B, C].
				if (!aSurvey.isDeleted())
					activeSurveys.addObject(aSurvey);
			}
			return activeSurveys;
		}
		else
			return activeSurveys;
	}
	
	public NSArray surveys() { return (NSArray) storedValueForKey("surveys"); }
	public void setSurveys(NSArray value) { takeStoredValueForKey(value, "surveys"); }
	public void addToSurveys(Survey object) {
		// Uses the inherited includeObjectIntoPropertyWithKey instead of casting the stored array,
		// so, unlike the in-place add methods above, the stored value need not be an
		// NSMutableArray, and setSurveys accepts a plain NSArray.
		includeObjectIntoPropertyWithKey(object, "surveys");
	}
	public void removeFromSurveys(Survey object) { 
		excludeObjectFromPropertyWithKey(object, "surveys");
	}

	public NSArray emailAccounts() { return (NSArray) storedValueForKey("emailAccounts"); }
	public void setEmailAccounts(NSArray value) { takeStoredValueForKey(value, "emailAccounts"); }
	public void addToEmailAccounts(EmailAccount object) {
		// Same helper-based pattern as addToSurveys, which is why setEmailAccounts also takes a
		// plain NSArray.
		includeObjectIntoPropertyWithKey(object, "emailAccounts");
	}
	public void removeFromEmailAccounts(EmailAccount object) { 
		excludeObjectFromPropertyWithKey(object, "emailAccounts");
	}

	/**
	 * Runs the ClientMessages fetch specification on the Message entity, binding subscriberId to
	 * id() and scheduledStartDate to the current time. A new fetch runs on every call, and because
	 * the time binding changes, two calls can return different results without any data change.
	 */
	public NSArray clientMessages() { 
		NSMutableDictionary bindings = new NSMutableDictionary();
		bindings.setObjectForKey(id(), "subscriberId");
		bindings.setObjectForKey(new NSTimestamp(), "scheduledStartDate");
		return MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(editingContext(), "Message", 
				"ClientMessages", bindings);
	}

	public NSTimestamp mostRecentClientMessageDate() { 
		if (clientMessages() != null && clientMessages().count() > 0) {
			// Takes the first message in fetched order, so which message counts as most recent
			// depends on the ordering that the ClientMessages fetch specification defines.
			Message aMessage = (Message)clientMessages().objectAtIndex(0);
			return aMessage.date();
		}
		else {
			NSTimestamp aDate = new NSTimestamp();
			// With no messages, returns NSTimestamp.DistantPast rather than null, so a caller
			// comparing dates always gets a value earlier than any real message date.
			return aDate.DistantPast;
		}
	}
	
	/**
	 * Read-only here: the class has no setter or add and remove methods for techs.
	 */
	public NSArray techs() { return (NSArray) storedValueForKey("techs"); }
	
	public NSArray activeTechs() {		
		// Filters techs() in memory rather than fetching. A tech is kept when inactive is 0 or
		// null and deleted is 0 or null; for example, inactive null with deleted 0 is kept, while
		// inactive 1 is dropped whatever deleted holds.
		return ERXQ.filtered(techs(), 
				ERXQ.and(
						new EOQualifier[]{ERXQ.or(
								new EOQualifier[]{ERXQ.equals("inactive", new Integer(0)), 
										ERXQ.isNull("inactive")}),
										ERXQ.or(
												new EOQualifier[]{ERXQ.equals("deleted", new Integer(0)), 
														ERXQ.isNull("deleted")})}));
	}
}
