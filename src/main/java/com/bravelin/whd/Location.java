/*
 * Holds one location record for the enterprise-objects framework. Every persistent property goes
 * through storedValueForKey and takeStoredValueForKey, inherited from MDSGenericRecord, and many
 * numeric flags read as 0, 1 or the subscriber's preference when unset. Derived values are built
 * on top of these accessors: service-time balances, effective tax rates, formatted addresses and
 * sorted contact and room lists, several of which run a fetch in the record's editing context on
 * every call. The _isNew flag is set when the record is inserted and cleared once save validation
 * passes.
 */
package com.bravelin.whd;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSUtils;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;

import java.util.Enumeration;

import org.apache.log4j.Logger;

public class Location extends MDSGenericRecord implements CustomFieldsContainer 
{
		protected static Logger _logger =
         		LoggerUtils.getLogger(Location.class);
    	
		/**
		 * roomCount() never reads this field; it recounts the fetched rooms each time, so
		 * setRoomCount only changes this in-memory value.
		 */
		protected int roomCount;
		/**
		 * Held only in memory on this object, not through the stored-value keys, so it is not part
		 * of any snapshot.
		 */
		protected String openTotal;
		protected boolean defaultAction;
		
    	// A location is new if it has been created but not yet saved
    	private boolean _isNew = false;
	
		/**
		 * Runs when a new record is inserted into an editing context: the deleted flag starts at 0
		 * and _isNew marks the record as unsaved until validateForSave succeeds.
		 */
		@Override
		public void awakeFromInsertion(EOEditingContext ec) 
		{
        	super.awakeFromInsertion(ec);
        	setDeleted(new Integer(0));
        	_isNew = true;
		}
		
		/**
		 * The superclass validation runs first; if it throws, the remaining steps are skipped and
		 * _isNew stays true.
		 */
		@Override
		public void validateForSave()
		{
			super.validateForSave();
			
			// Fall back to a default location name
			if (storedValueForKey("locationName") == null) { setLocationName("Undefined"); }
			
			_isNew = false;
		}
		
		public boolean isNew() { 
			return _isNew; 
		}
		/**
		 * Lets callers set or clear the unsaved marker directly, outside the insertion and
		 * validation hooks.
		 */
		public void setIsNew(boolean newIsNew) { 
			_isNew = newIsNew;
		}
		
		private CustomFieldHandler _customFieldHandler = null;
		/* Convenience method for accessing a custom field handler for 
		 * the Location type */
		public CustomFieldHandler customFieldHandler() {
			
			// The handler is built once on first use and then cached for the life of the record,
			// so subscriber() and its preference must already be set at that first call.
			if (_customFieldHandler == null) {
				_customFieldHandler = new CustomFieldHandler(
						this, 
						CustomField.LOCATION_TYPE,
						subscriber().preference(),
						Preference.customFieldDefsAttributeForType(CustomField.LOCATION_TYPE));
			}
			
			return _customFieldHandler;
		}
    	
		/**
		 * Falls back to the subscriber preference's default zone when the location has none. For
		 * example, an unset zone whose preference default is zone Z returns Z; this requires
		 * subscriber() to be non-null in that case.
		 */
		public com.bravelin.whd.BusinessZone resolvedBusinessZone() { 
			BusinessZone value = businessZone();
			if (value == null) {
				value = subscriber().preference().defaultBusinessZone();
			}
			return value;	
		}
		public com.bravelin.whd.BusinessZone businessZone() { 
			return (com.bravelin.whd.BusinessZone)storedValueForKey("businessZone"); 
		}
		public void setBusinessZone(com.bravelin.whd.BusinessZone value) { 
			takeStoredValueForKey(value, "businessZone");
		}
		
		
		// hasParts
		public Number hasParts() { return (Number)(storedValueForKey("hasParts") == null ? new Integer(0) : storedValueForKey("hasParts")); }
		/**
		 * hasParts() above reads an unset value as Integer 0, so callers never receive null.
		 */
		public void setHasParts(Number value) { takeStoredValueForKey(value, "hasParts"); }
		
		/**
		 * Only a value of exactly 1 gives "Yes"; 0, the unset default and any other number give
		 * "No".
		 */
		public String hasPartsString() { return (hasParts().intValue() == 1) ? "Yes" : "No"; }
		
		/**
		 * Never returns null: an unset name comes back as the empty string.
		 */
		public String locationName() { 
			String value = (String)storedValueForKey("locationName");
			if (value == null) { value = ""; }
			return value; 
		}		
		public void setLocationName(String value) { takeStoredValueForKey(value, "locationName"); }
		
		public String address() { return (String)storedValueForKey("address"); }		
		public void setAddress(String value) { takeStoredValueForKey(value, "address"); }
		
		public String city() { return (String)storedValueForKey("city"); }		
		public void setCity(String value) { takeStoredValueForKey(value, "city"); }
		
		public String state() { return (String)storedValueForKey("state"); }		
		public void setState(String value) { takeStoredValueForKey(value, "state"); }
		
		public String postalCode() { return (String)storedValueForKey("postalCode"); }		
		public void setPostalCode(String value) { takeStoredValueForKey(value, "postalCode"); }
		
		public String country() { return (String)storedValueForKey("country"); }		
		public void setCountry(String value) { takeStoredValueForKey(value, "country"); }
		
		public String phone() { return (String)storedValueForKey("phone"); }		
		public void setPhone(String value) { takeStoredValueForKey(value, "phone"); }
		
		public String phone2() { return (String)storedValueForKey("phone2"); }		
		public void setPhone2(String value) { takeStoredValueForKey(value, "phone2"); }
		
		public String note() { return (String)storedValueForKey("note"); }		
		public void setNote(String value) { takeStoredValueForKey(value, "note"); }
		
		public String fax() { return (String)storedValueForKey("fax"); }		
		public void setFax(String value) { takeStoredValueForKey(value, "fax"); }
		
		public Number deleted() { return (Number)storedValueForKey("deleted"); }		
		/**
		 * awakeFromInsertion sets this to 0 on every newly inserted location.
		 */
		public void setDeleted(Number value) { takeStoredValueForKey(value, "deleted"); }
		
		public Number groupId() { return (Number)storedValueForKey("groupId"); }		
		public void setGroupId(Number value) { takeStoredValueForKey(value, "groupId"); }
		
		public Number subscriberId() { return (Number)storedValueForKey("subscriberId"); }		
		public void setSubscriberId(Number value) { takeStoredValueForKey(value, "subscriberId"); }
		
		public LocationGroup locationgroup() { return (LocationGroup)storedValueForKey("locationgroup"); }		
		public void setLocationgroup(LocationGroup value) { takeStoredValueForKey(value, "locationgroup"); }
		
		
		public Subscriber subscriber() { 
			return (Subscriber)storedValueForKey("subscriber");
		}
		public void setSubscriber(Subscriber value) { takeStoredValueForKey(value, "subscriber"); }
		
		public NSArray rooms() { return (NSArray)storedValueForKey("rooms"); }		
		public void setRooms(NSMutableArray value) { takeStoredValueForKey(value, "rooms"); }		
		/**
		 * Mutates the stored relationship array in place, so it must actually be an
		 * NSMutableArray. willChange is called before the mutation so the editing context records
		 * the change; the same pattern is used for the other to-many relationships below.
		 */
		public void addToRooms(com.bravelin.whd.Room object) {
			NSMutableArray array = (NSMutableArray)rooms();
			willChange();
			array.addObject(object);
		}
		public void removeFromRooms(com.bravelin.whd.Room object) {
			NSMutableArray array = (NSMutableArray)rooms();
			willChange();
			array.removeObject(object);
		}
		
		public NSArray assets() { return (NSArray)storedValueForKey("assets"); }		
		public void setAssets(NSMutableArray value) { takeStoredValueForKey(value, "assets"); }		
		public void addToAssets(com.bravelin.whd.Asset object) {
			NSMutableArray array = (NSMutableArray)assets();
			willChange();
			array.addObject(object);
		}
		public void removeFromAssets(com.bravelin.whd.Asset object) {
			NSMutableArray array = (NSMutableArray)assets();
			willChange();
			array.removeObject(object);
		}
		
		public NSArray clients() { return (NSArray)storedValueForKey("clients"); }		
		public void setClients(NSMutableArray value) { takeStoredValueForKey(value, "clients"); }		
		public void addToClients(com.bravelin.whd.Client object) {
			NSMutableArray array = (NSMutableArray)clients();
			willChange();
			array.addObject(object);
		}
		public void removeFromClients(com.bravelin.whd.Client object) {
			NSMutableArray array = (NSMutableArray)clients();
			willChange();
			array.removeObject(object);
		}
		
		public NSArray jobtickets() { return (NSArray)storedValueForKey("jobtickets"); }		
		public void setJobtickets(NSMutableArray value) { takeStoredValueForKey(value, "jobtickets"); }		
		public void addToJobtickets(com.bravelin.whd.JobTicket object) {
			NSMutableArray array = (NSMutableArray)jobtickets();
			willChange();
			array.addObject(object);
		}
		public void removeFromJobtickets(com.bravelin.whd.JobTicket object) {
			NSMutableArray array = (NSMutableArray)jobtickets();
			willChange();
			array.removeObject(object);
		}
		
		/**
		 * Each call runs the room fetch in sortedRooms and counts the result, so it reflects the
		 * rooms saved for this location rather than the roomCount field.
		 */
		public int roomCount() { 
			return sortedRooms().count();
		}
		
		public void setRoomCount(int newRoomCount) {
			roomCount = newRoomCount;
		}
		
		public void setOpenTotal(String newOpenTotal) {
			openTotal = newOpenTotal;
		}
		
		public String openTotal() {
			return openTotal;
		}
		
		/**
		 * Runs the fetch specification named "Rooms" on the Room entity, binding "location" to
		 * this record, then sorts the result in memory. A new fetch happens on every call, and
		 * rooms not yet saved may be absent from the result.
		 */
		public NSArray sortedRooms() {
			// fetch the rooms of this location
			NSArray rooms = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(
					editingContext(), "Room", "Rooms", new NSDictionary(this,"location"));
			
			EOSortOrdering roomOrder = EOSortOrdering.sortOrderingWithKey(
					"paddedRoomName", 
	          		EOSortOrdering.CompareAscending);
	        // A single ascending ordering on paddedRoomName; the sort returns a new array and
	        // leaves the fetched one untouched.
	        NSArray orderings = new NSArray(roomOrder);
	        
	        // Do the actual sort and return the value
	        return EOSortOrdering.sortedArrayUsingKeyOrderArray(
	        		rooms,
					orderings);
		}
		
		
		// The supervisor is treated as the billing contact.
		public Client billingContact() { 
			return supervisor(); 
		}
		/**
		 * Writes the supervisor relationship, since the billing contact is read from the
		 * supervisor.
		 */
		public void setBillingContact(Client value) { setSupervisor(value); }
		
		public Client supervisor() { return (Client)storedValueForKey("supervisor"); }		
		public void setSupervisor(Client value) { takeStoredValueForKey(value, "supervisor"); }
		
		/**
		 * Integer.equals matches only an Integer with value 1, so an unset value, read as Integer
		 * 0, gives false.
		 */
		public boolean sendSupervisorTktUpdatesBoolean() { 
				return new Integer(1).equals(sendSupervisorTktUpdates());
		}
		/**
		 * Converts true to 1 and false to 0, then stores the value through the Number overload
		 * below.
		 */
		public void setSendSupervisorTktUpdates(boolean value) { 
				setSendSupervisorTktUpdates(new Integer(value ? 1 : 0)); 
		}
		public Number sendSupervisorTktUpdates() { 
				// An unset value reads as Integer 0, never null.
				return (Number)
						(storedValueForKey("sendSupervisorTktUpdates") == null ?
								new Integer(0)
								: storedValueForKey("sendSupervisorTktUpdates"));
		}
		public void setSendSupervisorTktUpdates(Number value) { 
			takeStoredValueForKey(value, "sendSupervisorTktUpdates"); 
		}
		public String sendSupervisorTktUpdatesString() { 
			return sendSupervisorTktUpdatesBoolean() ? "Yes" : "No";
		}
		
		public BillingRate billingRate() { return (BillingRate)storedValueForKey("billingRate"); }		
		public void setBillingRate(BillingRate value) { takeStoredValueForKey(value, "billingRate"); }
		
		public NSArray faqs() { return (NSArray)storedValueForKey("faqs"); }		
		
		/**
		 * True exactly when a supervisor, which serves as the billing contact, is set.
		 */
		public boolean showClientDeleteOption() {
			if (billingContact() != null) 
				return true;
			return false;
		}
		
		public String domainName() { 
			return (String)storedValueForKey("domainName"); 
		}		
		public void setDomainName(String value) { 
			takeStoredValueForKey(value, "domainName"); 
		}
		
		// adminTicketEdit
		public Number adminTicketEdit() { 
			// An unset value reads as Integer 0.
			return (Number)(storedValueForKey("adminTicketEdit") == null 
					? new Integer(0)
					: storedValueForKey("adminTicketEdit")); 
		}
		
		public void setAdminTicketEdit(Number value) { 
			takeStoredValueForKey(value, "adminTicketEdit"); 
		}
		
		public String adminTicketEditString() { 
			// An Integer 1 gives "Edit"; 0, the unset default and any other value give "View".
			return new Integer(1).equals(adminTicketEdit()) ? "Edit" : "View"; 
		}
		
		// priorityType 
		public PriorityType priorityType() { 
			return (PriorityType)storedValueForKey("priorityType"); 
		}		
		public void setPriorityType(PriorityType value) { 
			takeStoredValueForKey(value, "priorityType"); 
		}
		
		// noteTimeVisible
		public Number noteTimeVisible() { 
			// An unset value reads as Integer 0.
			return (Number)(storedValueForKey("noteTimeVisible") == null ? 
					new Integer(0) : 
						storedValueForKey("noteTimeVisible")); 
		}
		public void setNoteTimeVisible(Number value) { 
			takeStoredValueForKey(value, "noteTimeVisible"); 
		}
		
		public NSArray adminContacts() { return (NSArray)storedValueForKey("adminContacts"); }		
		public void setAdminContacts(NSMutableArray value) { takeStoredValueForKey(value, "adminContacts"); }		
		public void addToAdminContacts(com.bravelin.whd.Client object) {
			NSMutableArray array = (NSMutableArray)adminContacts();
			willChange();
			array.addObject(object);
		}
		public void removeFromAdminContacts(com.bravelin.whd.Client object) {
			NSMutableArray array = (NSMutableArray)adminContacts();
			willChange();
			array.removeObject(object);
		}
		
		/**
		 * Sorts the admin contacts in memory by lastName ascending and returns a new array; the
		 * relationship array keeps its own order.
		 */
		public NSArray sortedAdminContacts() {
			// build an array of sort orderings
	        EOSortOrdering nameOrder = EOSortOrdering.sortOrderingWithKey(
	        		"lastName", 
	        		EOSortOrdering.CompareAscending);
	        
	        NSArray orderings = new NSArray(nameOrder);
	        
	        // Do the actual sort and return the value
	        return EOSortOrdering.sortedArrayUsingKeyOrderArray(
	        		adminContacts(),
					orderings);
		}
		
		/**
		 * Returns the contact whose last name sorts first, or null when there are none. For
		 * example, contacts Smith and Adams give Adams.
		 */
		public Client adminContact() {
			if ((sortedAdminContacts() == null) || (sortedAdminContacts().count() <= 0)) {
				return null;
			}

			return (Client)sortedAdminContacts().objectAtIndex(0);
		}
		
		// serviceTimeBlocks
		public NSArray serviceTimeBlocks() { 
			return (NSArray)storedValueForKey("serviceTimeBlocks"); 
		}		
		public void setServiceTimeBlocks(NSMutableArray value) { 
			takeStoredValueForKey(value, "serviceTimeBlocks"); 
		}		
		public void addToServiceTimeBlocks(com.bravelin.whd.ServiceTimeBlock object) {
			NSMutableArray array = (NSMutableArray)serviceTimeBlocks();
			willChange();
			array.addObject(object);
		}
		public void removeFromServiceTimeBlocks(com.bravelin.whd.ServiceTimeBlock object) {
			NSMutableArray array = (NSMutableArray)serviceTimeBlocks();
			willChange();
			array.removeObject(object);
		}
		
		/**
		 * Runs the fetch specification named "ticketsForLocationWithServiceTime" on JobTicket with
		 * "location" bound to this record, so each call queries again.
		 */
		public NSArray ticketsWithServiceEnabled() { 
			// return tickets for a location with service time enabled
			NSArray tickets = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings 
					(editingContext(), 
					"JobTicket", 
					"ticketsForLocationWithServiceTime", 
					new NSDictionary(this, "location")
					); 
			return tickets;
		}	
		
		public Number serviceTimeRemaining() { 
			// Total block minutes minus minutes used by tickets, truncated to int. For example,
			// blocks of 120 and 60 give 180; tickets using 200 leave -20, which
			// serviceTimeOverdrawn reports as overdrawn.
			return new Integer(totalServiceMinutes().intValue() - usedServiceMinutes().intValue());
		}
		
		public Number totalServiceMinutes() { 
			// Sums timeActual over the service time blocks using the @sum key-path operator. This
			// needs serviceTimeBlocks() to be non-null.
			return (Number)serviceTimeBlocks().valueForKeyPath("@sum.timeActual"); 
		}	
		
		public Number usedServiceMinutes() { 
			// Sums jobTimeFromTechNotesWithSubtractTimeEnabled over the fetched service-time
			// tickets, so this runs the ticket fetch each time.
			return (Number)ticketsWithServiceEnabled().valueForKeyPath("@sum.jobTimeFromTechNotesWithSubtractTimeEnabled"); 
		}	
		
		public boolean hasServiceTimeBlocks() { 
			// A null or empty relationship counts as having no blocks.
			if (serviceTimeBlocks() != null && serviceTimeBlocks().count() > 0)
				return true; 
			return false;
		}
		
		public boolean serviceTimeOverdrawn() { 
			// The block check comes first and the && short-circuits, so the remaining time, whose
			// sum needs a non-null block array, is computed only when blocks exist.
			if (hasServiceTimeBlocks() && 
					(serviceTimeRemaining().intValue() < 0))
				return true;
			return false;
		}
		
		public void setServiceTimeRemaining(Number value) { 
		}
		
		public void setTotalServiceMinutes(Number value) { 
		}
		
		public void setUsedServiceMinutes(Number value) { 
		}

		public Number serviceTimeEnabled() { 
			/* If the subscriber has disabled service hours, always return 0;
			 * otherwise, use the service time value on this record, or 0 if it
			 * has not been set */			
			if (new Integer(0).equals(subscriber().preference().serviceTimeEnabled())) { 
				// Requires subscriber() and its preference to be non-null. A subscriber switch of
				// 0 overrides whatever is stored on the location.
				return new Integer(0);
			}
			
			return 
					(Number) 
						(storedValueForKey("serviceTimeEnabled") == null ? 
								new Integer(0) : 
									storedValueForKey("serviceTimeEnabled")); 
		}
		
		public void setServiceTimeEnabled(Number value) { 
			takeStoredValueForKey(value, "serviceTimeEnabled"); 
		}
		
		
		/* Return true if service time is enabled and we have blocks available */
		public boolean hasTimeBlocksAndServiceTimeEnabled() {
			// Because serviceTimeEnabled returns 0 whenever the subscriber has disabled service
			// time, this is true only when both switches are on and at least one block exists.
			if (hasServiceTimeBlocks() && new Integer(1).equals(serviceTimeEnabled())) 
				return true;
			
			return false;
		}
		
		// createWebTickets
		public Number createWebTickets() { 
			// A value stored on the location wins; when it is unset, the subscriber preference
			// supplies it, so subscriber() must be non-null in that case.
			return 
				(Number)(storedValueForKey("createWebTickets") == null ? 
						subscriber().preference().createWebTickets() 
						: storedValueForKey("createWebTickets")); 
		}
		public void setCreateWebTickets(Number value) 
		{
			takeStoredValueForKey(value, "createWebTickets"); 
		}
		
		// createEmailTickets
		public Number createEmailTickets() { 
			// Same rule as createWebTickets: the location's own value wins, otherwise the
			// subscriber preference's value is used.
			return 
				(Number)(storedValueForKey("createEmailTickets") == null ? 
						subscriber().preference().createEmailTickets() : 
							storedValueForKey("createEmailTickets")); 
		}
		public void setCreateEmailTickets(Number value) 
		{
			takeStoredValueForKey(value, "createEmailTickets"); 
		}
		
		// clientLoginEnabled
		public Number clientLoginEnabled() {
			/* Must guard against null pointer exceptions in the event the location
			 * 	is not actually tied to a subscriber (for example, in cases where we need
			 *  to determine what the default value is for a new location */
			if (subscriber() != null) { 
				// With a subscriber present, the location's own value wins over the preference's
				// value.
				return 
					(Number)(storedValueForKey("clientLoginEnabled") == null ? 
							subscriber().preference().clientLoginEnabled() : 
								storedValueForKey("clientLoginEnabled")); 
			}
			
			// If there isn't even a valid subscriber, we'd better just return yes for this value
			return new Integer(1);
		}
		public void setClientLoginEnabled(Number value) 
		{
			takeStoredValueForKey(value, "clientLoginEnabled"); 
		}
		
		/* Convenience method which returns a textual string representation
		 * of the caller's create tickets attribute */
		public String createTicketsString() {
			// Labels are collected only for flags equal to Integer 1 and joined with ", ". For
			// example, both on gives "Web Interface, E-Mail", only e-mail gives "E-Mail", and
			// neither keeps "None".
			String createTicketsString = "None";
				
			// Create an array and add only the types that are enabled
			NSMutableArray componentsArray = new NSMutableArray();
			  
			if (new Integer(1).equals(createWebTickets())) {
				componentsArray.addObject("Web Interface");
			}
			
			if (new Integer(1).equals(createEmailTickets())) {
				componentsArray.addObject("E-Mail");
			}
				
			// Now, if there is at least one object in the array, join the
			// strings together
			if (componentsArray.count() != 0) {
				createTicketsString = 
						componentsArray.componentsJoinedByString(", ");
			}
		    return createTicketsString;
		} 

        /**
         * Builds an HTML fragment from whichever parts are non-null: address followed by a <br>,
         * then city and state each followed by a non-breaking space, then the postal code. For
         * example, "1 Main", "Town", a null state and "12345" give "1 Main<br>Town&nbsp;12345".
         * Country is not included.
         */
        public String webFormattedAddress() {
        	String addressString = "";
        	addressString = (address() != null) ? MDSUtils.escapeHTML(address()) + "<br>" : "";
        	addressString += (city() != null) ? MDSUtils.escapeHTML(city()) + "&nbsp;" : "";
        	addressString += (state() != null) ? MDSUtils.escapeHTML(state()) + "&nbsp;" : "";
        	addressString += (postalCode() != null) ? MDSUtils.escapeHTML(postalCode()) : "";
        	return addressString;
        }
     
        /**
         * Same layout as webFormattedAddress, but in plain text: the address is followed by " \r",
         * and city and state by a single space. For example, "1 Main", "Town", "ST" and "12345"
         * give "1 Main \rTown ST 12345".
         */
        public String textFormattedAddress() {
        	String addressString = "";
        	addressString = (address() != null) ? address() + " \r" : "";
        	addressString += (city() != null) ? city() + " " : "";
        	addressString += (state() != null) ? state() + " " : "";
        	addressString += (postalCode() != null) ? postalCode() : "";
        	return addressString;
        }

    public boolean hasLocationGroup() {
    	if (locationgroup() != null) return true;
    	
    	return false;
    }
		
    	// adminReportForOthers 
    	public Number adminReportForOthers() { 
    		// An unset value reads as Integer 0.
    		return 
    				(Number)
    					(storedValueForKey("adminReportForOthers") == null ?
        					new Integer(0) : 
        						storedValueForKey("adminReportForOthers"));
    	}
    		
    	public void setAdminReportForOthers(Number value) { 
    			takeStoredValueForKey(value, "adminReportForOthers"); 
    	}
    	
    	public boolean showMapButton() {
    		// Returns false only when all five address parts are null; an empty string counts as
    		// present.
    		if (address() == null && 
    				city() == null && 
    				state() == null && 
    				postalCode() == null && 
    				country() == null)
    			return false;
    		
    		return true;
    	}
    	
       	// taxRateOption
       	public Number taxRateOption() { 
       		// An unset value reads as Integer 0, which taxRates and taxRateOptionString treat as
       		// the default option.
       		return (Number)(storedValueForKey("taxRateOption") == null ? 
       				new Integer(0) : 
       				storedValueForKey("taxRateOption")); 
           }
       	public void setTaxRateOption(Number value) { 
       		takeStoredValueForKey(value, "taxRateOption"); 
       	}

       	/**
       	 * Resolves the effective rates. Without any subscriber id, the result is an empty array.
       	 * Option 0 gives the subscriber's default rates. Any other option gives the location's own
       	 * rates, or the defaults when the location has none. For example, option 1 with no rates
       	 * of its own still returns the defaults.
       	 */
       	public NSArray taxRates() { 
           	NSArray rates = NSArray.EmptyArray; 
           	Number subscriberId = null;
           	
           	// The subscriber id may not be set yet on an unsaved location,
           	// so fall back to the subscriber relationship in that case
           	if (subscriberId() != null) {
           		// The subscriberId attribute is preferred, and the related subscriber's id is used
           		// only when the attribute is null.
           		subscriberId = subscriberId();
           	} else if (subscriber() != null) {
           		subscriberId = subscriber().id();
           	}
           	
            	if (subscriberId != null) {
            		if (new Integer(0).equals(taxRateOption())) { 
            			rates = TaxRate.defaultTaxRatesForSubscriberId(editingContext(), subscriberId);
            		} else {
            			// The location's own rates are read directly; count() below requires this
            			// stored array to be non-null.
            			NSArray locationTaxRates = (NSArray)storedValueForKey("taxRates"); 
            							
            			// Allow a reversal to the default in the event the location doesn't have its own rates
            			if (locationTaxRates.count() == 0) {
            				rates = TaxRate.defaultTaxRatesForSubscriberId(editingContext(), subscriberId);
            			} else {
            				rates = locationTaxRates;
            			}
            		}
            	}

            	return rates; 
             }
         	public void setTaxRates(NSMutableArray value) { takeStoredValueForKey(value, "taxRates");  }		
         	public void addToTaxRates(com.bravelin.whd.TaxRate object) {
         		NSMutableArray array = (NSMutableArray)storedValueForKey("taxRates");
         		willChange();
         		array.addObject(object);
         	}
         	public void removeFromTaxRates(com.bravelin.whd.TaxRate object) {
         		NSMutableArray array = (NSMutableArray)taxRates();
         		willChange();
         		array.removeObject(object);
         	}

         public String taxRateOptionString() { 
         	// Only an Integer 0, which includes the unset default, reads as "Default"; any other
         	// value reads as "Specific".
         	return (new Integer(0).equals(taxRateOption())) ? "Default" : "Specific";  
         }

         // locationApproverTypeLocations
     	public NSArray locationApproverTypeLocations() { return (NSArray)storedValueForKey("locationApproverTypeLocations"); }		
     	public void setLocationApproverTypeLocations(NSMutableArray value) { takeStoredValueForKey(value, "locationApproverTypeLocations"); }		
     	/**
     	 * Same in-place pattern as addToRooms: cast to NSMutableArray, call willChange, then
     	 * mutate.
     	 */
     	public void addToLocationApproverTypeLocations(LocationApproverTypeLocation object) {
     		NSMutableArray array = (NSMutableArray)locationApproverTypeLocations();
     		willChange();
     		array.addObject(object);
     	}
     	public void removeFromLocationApproverTypeLocations(LocationApproverTypeLocation object) {
     		NSMutableArray array = (NSMutableArray)locationApproverTypeLocations();
     		willChange();
     		array.removeObject(object);
     	}
     	
     	// costVisible
    	public Number costVisible() { 
    		// Unlike the other flags, an unset value reads as Integer 1, so costs show by default.
    		return 
    				(Number)(storedValueForKey("costVisible") == null ? 
    						new Integer(1) : 
    						storedValueForKey("costVisible")); 
    	}
		public void setCostVisible(Number value) { 
			takeStoredValueForKey(value, "costVisible"); 
		}

     	// Approver types of the subscriber that are not yet assigned to this location
     	public NSArray availableLocationApproverTypes() {
     		NSMutableArray availableLocationApproverTypes = 
 				new NSMutableArray();
     		
     		// Runs the fetch specification named "LocationApproverTypes" with "subscriberId" bound
     		// to this record's subscriberId attribute; there is no fallback to the subscriber
     		// relationship, unlike taxRates.
     		NSArray allLocationApproverTypes = 
 				EOUtilities.objectsWithFetchSpecificationAndBindings(
 						editingContext(),
 						"LocationApproverType", 
 						"LocationApproverTypes", 
 						new NSDictionary(
 								subscriberId(), 
 								"subscriberId"));
     		
     		Enumeration allApproverTypeEnum = allLocationApproverTypes.objectEnumerator();
     		while (allApproverTypeEnum.hasMoreElements()) {
     			LocationApproverType aType = 
     				(LocationApproverType)allApproverTypeEnum.nextElement();
     			
     			// Keeps each fetched type for which MDSUtils.eoArrayContainsEo reports no match in
     			// this location's current approver types, preserving the fetch order.
     			// locationApproverTypes() is read again on every iteration.
     			if (!MDSUtils.eoArrayContainsEo(locationApproverTypes(), aType)) {
     				availableLocationApproverTypes.addObject(aType);
     			}
     		}
     		
     		return availableLocationApproverTypes;
     	}

     	public NSArray locationApproverTypes() { 
     		return (NSArray)storedValueForKey("locationApproverTypes"); 
     	}
     	
}
