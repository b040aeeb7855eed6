/*
 * Technician user record for the helpdesk: it reads and writes stored attributes and relationships
 * by key, and derives display strings, permissions, work-schedule availability, message lists and
 * plugin preferences from them. Most permission getters return 1 for admins, otherwise this tech's
 * stored value, or the subscriber preference's value when that is unset. A few of them also depend
 * on another permission first. Besides the stored data, instances keep in-memory state: the
 * new-record flag, a cached admin tech group, an unhashed password confirmation, a cached
 * sort-preference dictionary with its data snapshot, and a reused managed-level array.
 * awakeFromInsertion sets defaults on a new record, and validateForSave writes the cached sort
 * preferences back and hashes the passwords before each save.
 */
package com.bravelin.whd;

import com.bravelin.util.FetchCounting;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MD5;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSDictionaryConverter;
import com.bravelin.util.MDSTimePeriod;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.ObjectWrapper;
import com.bravelin.util.ScheduleCalculator;
import com.bravelin.util.TemporaryEditingContext;
import com.bravelin.util.WorkCalendar;
import com.bravelin.whd.discovery.DiscoveryEngine;
import com.bravelin.whd.discovery.DiscoveryRegistry;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOObjectStoreCoordinator;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSData;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSPropertyListSerialization;
import com.webobjects.foundation.NSTimestamp;

import er.extensions.foundation.ERXArrayUtilities;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Enumeration;

import javax.mail.internet.InternetAddress;

import org.apache.log4j.Logger;

public class Tech extends MDSGenericRecord implements HelpdeskUser
{
    /**
     * One logger shared by all instances; methods here log failures to it and carry on, rather
     * than throwing.
     */
    private static Logger _logger=LoggerUtils.getLogger(Tech.class);
    /**
     * A plain field, not a stored key: it lives only on this in-memory instance, is never saved,
     * and stays null until setOpenTotal is called.
     */
    protected String openTotal;

    /**
     * Path to level 1 status icon (yellow light).
     */
    public static final String LEVEL_1_ICON_PATH="/helpdesk/status_yellow.gif";

    /**
     * Path to level 2 status icon (orange light).
     */
    public static final String LEVEL_2_ICON_PATH="/helpdesk/status_orange.gif";

    /**
     * Path to level 3 status icon (red light).
     */
    public static final String LEVEL_3_ICON_PATH="/helpdesk/status_red.gif";

    /**
     * Page refresh rate: disabled (0 seconds).
     */
    public static final Integer PAGE_REFRESH_DISABLED=new Integer(0);

    /**
     * Page refresh rate: 1 minute.
     */
    public static final Integer PAGE_REFRESH_1_MIN=new Integer(60);

    /**
     * Page refresh rate: 5 minutes.
     */
    public static final Integer PAGE_REFRESH_5_MIN=new Integer(300);

    /**
     * Page refresh rate: 10 minutes.
     */
    public static final Integer PAGE_REFRESH_10_MIN=new Integer(600);

    /**
     * Page refresh rate: 30 minutes.
     */
    public static final Integer PAGE_REFRESH_30_MIN=new Integer(1800);

    /**
     * True only from insertion into an editing context until the next validateForSave, unless
     * setIsNew changes it; it is not stored, so an instance built any other way starts false.
     */
    private boolean _isNew=false;

    @Override
    public void awakeFromInsertion(EOEditingContext ec)
    {
        super.awakeFromInsertion(ec);
        setOnVacation(new Integer(0));
        setSmsEnabled(new Integer(0));
        setUseHTMLEmail(new Integer(1));
        setClientTypeId(new Integer(2));
        setDeleted(new Integer(0));
        setLocked(new Integer(0));
        _isNew=true;
    }

    @Override
    public void updateFromSnapshot(NSDictionary snapshot)
    {
        super.updateFromSnapshot(snapshot);
    }

    @Override
    public void validateForSave()
    {
        super.validateForSave();
        // write the cached sort preferences back to the stored data
        if (_sortPrefsDict!=null)
        {
            // Serializes the dictionary, which callers may have changed in place through
            // sortPrefsDict(), into the NSData attribute. Without this, those edits would never
            // reach the database.
            setSortPrefs(MDSDictionaryConverter.dataForSerializableObject(_sortPrefsDict));
            // Recording the data just written as the snapshot stops sortPrefsDict() from treating
            // this write as an outside change and merging it back into the dictionary.
            _sortPrefsDictSnapshot=sortPrefs();
        }
        // Both values go through MD5.encryptIfUnencrypted on every validation. When no
        // confirmation was set, passwordConfirm() returns the password itself, so both end up
        // holding the same stored result.
        setPassword(MD5.encryptIfUnencrypted(password()));
        setPasswordConfirm(MD5.encryptIfUnencrypted(passwordConfirm()));
        // Checks the raw stored value, because lastName() turns null into an empty string and
        // could not show that the name is missing.
        if (storedValueForKey("lastName")==null)
            setLastName("Undefined");
        // Cleared during validation, so isNew() reports false from here on, before the commit
        // itself takes place.
        _isNew=false;
    }

    public boolean isNew()
    {
        return _isNew;
    }

    public void setIsNew(boolean newIsNew)
    {
        _isNew=newIsNew;
    }

    public NSArray pluginPreferences()
    {
        return (NSArray)storedValueForKey("pluginPreferences");
    }

    public void setPluginPreferences(NSMutableArray value)
    {
        takeStoredValueForKey(value,
            "pluginPreferences");
    }

    /**
     * Mutates the stored to-many array in place. willChange() is called first so the editing
     * context snapshots the object before the change, and the inverse side is not touched. The
     * other add and remove helpers built this way follow the same steps.
     */
    public void addToPluginPreferences(PluginPreference object)
    {
        NSMutableArray array=(NSMutableArray)pluginPreferences();
        willChange();
        array.addObject(object);
    }

    public void removeFromPluginPreferences(Client object)
    {
        NSMutableArray array=(NSMutableArray)pluginPreferences();
        willChange();
        array.removeObject(object);
    }

    
    /**
     * Attempts to fetch the PluginPreference whose pluginId is given. If one cannot be found, this method
     * will use a temporary editing context to try to create a new PluginPreference for this tech with the
     * appropriate plugin id, and then commit that new PluginPreference to the DB.
     * 
     * @param pluginId
     *            the pluginId of the PluginPreference to retreive/create.
     * @return the PluginPreference object for this tech with the specified plugin id.
     */
    public PluginPreference pluginPreferenceForPluginIdCreatedIfNecessary(Number pluginId)
    {
        // Stays null if no matching preference exists and creation fails at any step, so callers
        // must handle a null result.
        PluginPreference pluginPref=null;
        NSArray pluginPrefs=pluginPreferences();
        // Filters the already loaded relationship array in memory, without a database fetch. If
        // several preferences share the plugin id, the first one in array order is returned.
        NSArray filteredPluginPrefs=EOQualifier.filteredArrayWithQualifier(pluginPrefs,
            EOQualifier.qualifierWithQualifierFormat("pluginId = %@",new NSArray(pluginId)));
        if (filteredPluginPrefs.count()==0)
        {// plugin pref does not exist - create it
            // The anonymous client cannot assign to a local variable of this method, so the
            // created object comes back through this holder. An empty holder after execute means
            // creation or saving failed.
            final ObjectWrapper newObjectWrapper=new ObjectWrapper();
            // Captured for the inner class, which needs a copy of this tech inside the temporary
            // context.
            final Tech thisTech=this;
            try
            {
                // The temporary editing context shares this tech's root object store, so an object
                // saved there can afterwards be brought into this tech's own context with
                // localInstanceOfObject.
                TemporaryEditingContext.execute((EOObjectStoreCoordinator)this.editingContext()
                    .rootObjectStore(),
                    new TemporaryEditingContext.Client()
                    {
                        @Override
                        public void executeWithEditingContext(EOEditingContext ec) throws Throwable
                        {
                            // The new preference is inserted into the temporary context ec, not
                            // into this tech's context, so saving ec commits only the work done
                            // inside this block.
                            PluginPreference newPluginPreference=(PluginPreference)EOUtilities
                                .createAndInsertInstance(ec,"PluginPreference");
                            newPluginPreference.setPluginId(pluginId);
                            // Enterprise objects from different editing contexts must not be
                            // mixed, so the subscriber lookup and the plugin engine get the copy
                            // of this tech that belongs to ec.
                            Tech localTech=MDSUtils.localInstanceOfObject(ec,thisTech);
                            NSMutableDictionary bindings=new NSMutableDictionary();
                            // The binding keys must match the variables of the
                            // SubscriberPluginPreferences fetch specification on the
                            // SubscriberPluginPreference entity.
                            bindings.setObjectForKey(localTech.subscriber().id(),"subscriberId");
                            bindings.setObjectForKey(pluginId,"pluginId");
                            NSArray subscriberPluginPrefs=MDSDatabaseUtils
                                .objectsWithFetchSpecificationAndBindings(ec,
                                    "SubscriberPluginPreference","SubscriberPluginPreferences",
                                    bindings);
                            // When no subscriber-level settings exist, the error is logged and the
                            // new preference is still saved, only without initialization by the
                            // plugin engine.
                            if (subscriberPluginPrefs.count()==0)
                            {
                                _logger.error("Could not retreive SubscriberPluginPreference object for subscriberId "
                                    +localTech.subscriber().id()+" and pluginId "+pluginId
                                    +". New PluginPreference object for tech '"+localTech.fullName()
                                    +"' will not be initialized by the plugin engine.");
                            }
                            else
                            {
                                // If several subscriber-level rows match, only the first one in
                                // fetch order is used.
                                SubscriberPluginPreference subscriberPluginPref=(SubscriberPluginPreference)subscriberPluginPrefs
                                    .objectAtIndex(0);
                                // The engine registered for this plugin id fills the new
                                // preference, using the tech and the engine's per-subscriber
                                // properties taken from the subscriber preference row.
                                DiscoveryEngine engine=DiscoveryRegistry
                                    .getDefaultInstance().pluginEngineForPluginId(pluginId);
                                engine
                                    .initPluginPreferenceForTechAndSubscriberProperties(
                                        newPluginPreference,localTech,
                                        engine.perSubscriberProperties(subscriberPluginPref));
                            }
                            try
                            {
                                // Any exception here is logged and the holder stays empty, so the
                                // outer code treats the call as having found nothing.
                                ec.saveChanges();// save the newly created plugin pref
                                // Runs only after saveChanges has succeeded, so the preference is
                                // committed before a copy is made in this tech's own context. The
                                // holder is filled only when both steps succeed.
                                newObjectWrapper.setObject(MDSUtils.localInstanceOfObject(
                                    Tech.this.editingContext(),newPluginPreference));
                            }
                            catch (Exception e)
                            {// log only - caller will recover from null return value
                                _logger.error(
                                    "Error while attempting to save new PluginPreference:"+e,e);
                            }
                        }
                    });
            }
            catch (Throwable t)
            {// log only - caller will recover from null return value
                _logger.error(
                    "Error while attempting to create new PluginPreference: "+t,t);
            }
            // Non-null only if the preference was created, saved and copied. Otherwise nothing is
            // attached and the method returns null.
            if (newObjectWrapper.object()!=null)
            {
                pluginPref=(PluginPreference)newObjectWrapper.object();
                // Updates the relationship from both ends inside this tech's editing context, so
                // the tech's pluginPreferences array and any modelled inverse on the preference
                // agree.
                addObjectToBothSidesOfRelationshipWithKey(pluginPref,"pluginPreferences");
                try
                {
                    // saveChanges commits every pending change in this tech's editing context, not
                    // only the new relationship. If it fails, the error is logged and the
                    // preference is still returned.
                    this.editingContext().saveChanges();
                }
                catch (Exception e)
                {// log only - caller will recover from null return value
                    _logger.error("Error while attmepting to add new PluginPreference object to tech '"+fullName()
                        +"': "+e,e);
                }
            }
        }
        else
        {
            // Reached when the in-memory filter found a match, so no database work is done.
            pluginPref=(PluginPreference)filteredPluginPrefs.objectAtIndex(0);
        }
        return pluginPref;
    }
    


    public Number itemsPerPageForLargeListPopups()
    {
        return (Number)storedValueForKey("itemsPerPageForLargeListPopups");
    }

    public void setItemsPerPageForLargeListPopups(Number value)
    {
        takeStoredValueForKey(value,"itemsPerPageForLargeListPopups");
    }
    
    
    
    /**
     * Convenience method.
     * 
     * @return whether report time range is overridden, as a boolean value.
     * @see #isReportTimeRangeOverridden()
     */
    public boolean isReportTimeRangeOverriddenBoolean()
    {
        // new Integer(1).equals(...) is true only for an Integer equal to 1. Null, 0, or a 1 held
        // in another Number type such as Long or BigDecimal all give false. The other ...Boolean
        // helpers in this class use the same test.
        return new Integer(1).equals(isReportTimeRangeOverridden());
    }
    
    
    /**
     * Convenience method.
     * 
     * @param value Whether report time range is overridden, as a boolean value.
     * @see #isReportTimeRangeOverridden()
     */
    public void setIsReportTimeRangeOverriddenBoolean(boolean value)
    {
        // Stores the flag as an Integer, 1 for true and 0 for false, so the matching boolean
        // getter reads it back correctly.
        setIsReportTimeRangeOverridden(new Integer(value?1:0));
    }
    

    public Number isReportTimeRangeOverridden()
    {
        return (Number)storedValueForKey("isReportTimeRangeOverridden");
    }

    public void setIsReportTimeRangeOverridden(Number value)
    {
        takeStoredValueForKey(value,"isReportTimeRangeOverridden");
    }

    public NSTimestamp overriddenReportStartDate()
    {
        return (NSTimestamp)storedValueForKey("overriddenReportStartDate");
    }

    public void setOverriddenReportStartDate(NSTimestamp value)
    {
        takeStoredValueForKey(value,"overriddenReportStartDate");
    }

    public NSTimestamp overriddenReportEndDate()
    {
        return (NSTimestamp)storedValueForKey("overriddenReportEndDate");
    }

    public void setOverriddenReportEndDate(NSTimestamp value)
    {
        takeStoredValueForKey(value,"overriddenReportEndDate");
    }
    
    
    /**
     * Convenience method.
     * 
     * @return Whether a notification email should be sent to the tech when a ticket is assigned to him, as
     *         a boolean value.
     * @see #emailOnTicketAssignment()
     */
    public boolean emailOnTicketAssignmentBoolean()
    {
        return new Integer(1).equals(emailOnTicketAssignment());
    }

    /**
     * Returns whether an autogenerated messsage should be emailed to the tech when a ticket is assigned to
     * him.
     * 
     * @return whether message is emailed to tech on ticket assignment: 1: message should be emailed 0:
     *         message should not be emailed
     */
    public Number emailOnTicketAssignment()
    {
        return (Number)storedValueForKey("emailOnTicketAssignment");
    }

    public void setEmailOnTicketAssignment(Number value)
    {
        takeStoredValueForKey(value,"emailOnTicketAssignment");
    }



    /**
     * Convenience method.
     * 
     * @return Whether a notification email should be sent to the tech when a ticket is re-assigned to him,
     *         as a boolean value.
     * @see #emailOnTicketReassignment()
     */
    public boolean emailOnTicketReassignmentBoolean()
    {
        return new Integer(1).equals(emailOnTicketReassignment());
    }

    /**
     * Returns whether an autogenerated messsage should be emailed to the tech when a ticket is re-assigned to
     * him.
     * 
     * @return whether message is emailed to tech on ticket re-assignment: 1: message should be emailed 0:
     *         message should not be emailed
     */

    public Number emailOnTicketReassignment()
    {
        return (Number)storedValueForKey("emailOnTicketReassignment");
    }

    public void setEmailOnTicketReassignment(Number value)
    {
        takeStoredValueForKey(value,"emailOnTicketReassignment");
    }

    /**
     * Same Integer-1 test as the other boolean helpers; null counts as false.
     */
    public boolean emailOnSupervisedTechReassignmentBoolean()
    {
        return new Integer(1).equals(emailOnSupervisedTechReassignment());
    }

    public Number emailOnSupervisedTechReassignment()
    {
        return (Number)storedValueForKey("emailOnSupervisedTechReassignment");
    }

    public void setEmailOnSupervisedTechReassignment(Number value)
    {
        takeStoredValueForKey(value,"emailOnSupervisedTechReassignment");
    }
    
    public boolean emailOnTicketUpdateBoolean() {
    	// Same Integer-1 test; an unset value counts as false.
    	return new Integer(1).equals(emailOnTicketUpdate());
    }
    
    public Number emailOnTicketUpdate() {
    	return (Number) storedValueForKey("emailOnTicketUpdate");
    }
    
    public void setEmailOnTicketUpdate(Number value) {
    	takeStoredValueForKey(value, "emailOnTicketUpdate");
    }
    
    /**
     * Calculates the time zone provider representing the business time zone to which this tech belongs. In the
     * case of a tech, this is his own business zone if he has one and the preference's default business zone
     * otherwise.
     * 
     * @return tech's business zone or the preference's default business zone
     */
    public TimeZoneProvider timeZoneProvider()
    {
        return resolvedBusinessZone();
    }

    /**
     * Used by timeZoneProvider and isTimeWithinSchedule. When this tech has no zone, it falls back
     * to the subscriber preference's default zone, so subscriber() must be set, and the result is
     * null if the preference has no default either.
     */
    public BusinessZone resolvedBusinessZone()
    {
        BusinessZone value=businessZone();
        if (value==null)
            value=preference().defaultBusinessZone();
        return value;
    }

    /**
     * Always returns false. For technical users, the time zone name is not shown on a ticket or
     * asset, since dates for tech users are presented in the tech's own time zone.
     * 
     * @return false
     */
    public boolean showTimeZone()
    {
        return false;
    }

    /**
     * @return whether Windows time zone names are used for iCalendars. Always true for tech users.
     */
    public boolean useWindowsTimeZoneNamesForICalendars()
    {
        return true;
    }

    public BusinessZone businessZone()
    {
        return (BusinessZone)storedValueForKey("businessZone");
    }

    public void setBusinessZone(BusinessZone value)
    {
        takeStoredValueForKey(value,"businessZone");
    }

    
    /**
     * Indicates whether this tech can edit unapproved FAQ entries, as a boolean value.
     *
     * @return whether this tech can edit unapproved FAQs.
     * @see #canEditApprovedFaqs()
     */
    public boolean canEditUnapprovedFaqs()
    {
        // Admins always pass. Any other tech needs allowTechFaqEdit() to be exactly Integer 1,
        // which is this tech's own setting or, when unset, the preference's setting.
        if ((!isAdmin()) && (!new Integer(1).equals(allowTechFaqEdit())))
        {
            return false;
        }
        return true;
    }


    /**
     * Indicates whether this tech can edit approved FAQ entries, as a boolean value.
     *
     * @return whether this tech can edit approved FAQs.
     * @see #canEditUnapprovedFaqs()
     */
    public boolean canEditApprovedFaqs()
    {
        // A non-admin needs both flags to be 1. For example, FAQ edit 1 with approved-FAQ edit 0
        // gives false, while FAQ edit 0 gives false whatever the second flag holds.
        if ((!isAdmin()) && (
                            (!new Integer(1).equals(allowTechFaqEdit())
                            || (!new Integer(1).equals(allowTechApprovedFaqEdit())))))
        {
            return false;
        }
        return true;
    }


    /**
     * A null or blank first name gives only the last name. Because lastName() never returns null,
     * a tech with no names gives an empty string rather than null.
     */
    public String fullName()
    {
        if (firstName()==null || firstName().trim().equals(""))
        {
            return lastName();
        }
        return firstName()+" "+lastName();

    }

    /**
     * Builds the first character of the first name, a period and a space, then the last name. A
     * missing or blank first name gives only the last name, and with neither name the result is an
     * empty string.
     */
    public String firstInitialAndLastName()
    {
        String name="";
        if (firstName()!=null && firstName().trim().length()>=1)
        {
            name+="" + firstName().charAt(0) + ". ";
        }
        name+=lastName() == null?"":lastName();
        return name;
    }

    public String firstInitialAndLastNameBolded()
    {
        // Wraps the name in [b] and [/b] markers; rendering them is left to whatever displays the
        // string.
        return "[b]"+firstInitialAndLastName()+"[/b]";
    }

    /**
     * Later checks overwrite earlier ones, so only the strongest status is shown: deleted [D]
     * beats inactive [I], which beats vacation [V], which beats out of schedule [S]. For example,
     * a tech who is both on vacation and outside his hours gets "[V]". An available tech gets an
     * empty string.
     */
    public String isAvailableString()
    {
        String str="";
        if (!isTimeWithinSchedule(new NSTimestamp()))
        {
            str="[S]";
        }
        if (new Integer(1).equals(onVacation()))
        {
            str="[V]";
        }
        if (new Integer(1).equals(inactive()))
        {
            str="[I]";
        }
        if (new Integer(1).equals(deleted()))
        {
            str="[D]";
        }
        return str;
    }

    /**
     * Appends the status marker after a space only when there is one, giving for example "Last,
     * First [I]", or just "Last, First" for an available tech.
     */
    public String lastFirstIsAvailable()
    {
        String str=lastFirst();
        String isAvailableStr=isAvailableString();
        if (!MDSUtils.isEmptyOrNullString(isAvailableStr))
            str+=" "+isAvailableStr;

        return str;
    }

    /**
     * Mirrors fullName: a blank or null first name gives only the last name, so no dangling comma
     * appears.
     */
    public String lastFirst()
    {
        if (firstName()==null || firstName().trim().equals(""))
        {
            return lastName();
        }
        else
        {
            return lastName()+", "+firstName();
        }
    }

    /**
     * The login id in brackets tells apart techs who share a name.
     */
    public String lastFirstLoginId()
    {
        return lastFirst()+" ["+loginId()+"]";
    }

    public String mailTo()
    {
        return "mailto:"+email();
    }

    public boolean isClientUser()
    {
        return false;
    }

    /**
     * A tech with no client type is never treated as admin. Admin status drives the permission
     * getters below, the admin tech group in techGroups() and the message list.
     */
    public boolean isAdmin()
    {
        return clienttype()!=null?clienttype().isAdminType():false;
    }

    public void setOpenTotal(String newOpenTotal)
    {
        openTotal=newOpenTotal;
    }

    public String openTotal()
    {
        return openTotal;
    }

    /**
     * Addresses of up to 22 characters are returned whole; longer ones are cut to their first 22
     * characters, so a 30-character address loses its last 8. A null email gives an empty string.
     */
    public String shortMail()
    {
        String shortMail="";
        if (email()!=null)
        {
            if (email().length()<=22)
            {
                shortMail=email();
            }
            else
            {
                shortMail=email().substring(0,22);
            }
        }
        return shortMail;
    }

    /**
     * For admins techGroups() also holds the cached admin group, so that group appears in the
     * sorted result as well.
     */
    public NSArray sortedTechGroups()
    {
        EOSortOrdering nameOrder=EOSortOrdering.sortOrderingWithKey("name",
            EOSortOrdering.CompareAscending);
        NSArray orderings=new NSArray(nameOrder);
        return EOSortOrdering.sortedArrayUsingKeyOrderArray(this.techGroups(),orderings);
    }

    public NSArray sortedLocationGroups()
    {
        EOSortOrdering nameOrder=EOSortOrdering.sortOrderingWithKey("name",
            EOSortOrdering.CompareAscending);
        NSArray orderings=new NSArray(nameOrder);
        return EOSortOrdering.sortedArrayUsingKeyOrderArray(this.locationGroups(),orderings);
    }

    /**
     * Department groups sort on groupName, not name as the tech and location groups do.
     */
    public NSArray sortedDepartmentGroups()
    {
        EOSortOrdering nameOrder=EOSortOrdering.sortOrderingWithKey("groupName",
            EOSortOrdering.CompareAscending);
        NSArray orderings=new NSArray(nameOrder);
        return EOSortOrdering.sortedArrayUsingKeyOrderArray(this.departmentGroups(),orderings);
    }

    public String smsEmail()
    {
        return (String)storedValueForKey("smsEmail");
    }

    public void setSmsEmail(String value)
    {
        takeStoredValueForKey(value,"smsEmail");
    }

    /**
     * @return an array of InternetAddress objects created from this tech's SMS email addresses.
     */
    public NSArray smsInternetAddresses() {
    	NSMutableArray internetAddresses = new NSMutableArray();
    	try {
    		// Parsing and address building share one try block, so a failure part-way through
    		// stops the loop.
    		NSArray addressStrings = MDSUtils.parseEmailAddressesFromDelimitedString(smsEmail());
        	Enumeration objEnum = addressStrings.objectEnumerator();
        	while (objEnum.hasMoreElements()) {
        		String address = (String) objEnum.nextElement();
        		// use the preference's character set
        		internetAddresses.addObject(new InternetAddress(address, this.fullName(), this.preference().charset()));
        	}
        	return internetAddresses;
    	}catch(Exception e) {
    		_logger.error("Tech.smsInternetAddresses: Could not create SMS Internet addresses for Tech: "+fullName(),e);
    		return internetAddresses;
    	}    	
    }
    
    /**
     * Maps 1 to ticket, 2 to asset and 3 to client column preferences. Any other type throws a
     * RuntimeException instead of returning null.
     */
    public String columnPrefsForType(int type) {
    	String value = null;
        switch(type) {
        case 1: // ticket columns
        	value = ticketColumnPrefs();
        	break;
        case 2: // asset columns
        	value = assetColumnPrefs();
        	break;
        case 3: // client columns
        	value = clientColumnPrefs();
        	break;
        default:
        	throw new RuntimeException("INTERNAL ERROR: Unrecognized column set type '"+type+"'");        	
        }
        return value;
    }

    /**
     * Reads the selections of the asset column set. When there is no column set or its selections
     * are null, a default dictionary is built with each listed column key mapped to true and
     * returned as property-list text. This default is regenerated on every call and never stored.
     */
    public String assetColumnPrefs()
    {
    	String value = null;
    	if (assetColumnSet() != null) {
    		value = assetColumnSet().selections();
    	}
        if (value == null) {
            NSMutableDictionary prefs=new NSMutableDictionary();
            String[] defaults={ "clientColumn","locationColumn","modelColumn","serialColumn","statusColumn",
                                "typeColumn","versionColumn","basicAssetSearch"};

            for (int i=0;i<defaults.length;i++)
            {
                prefs.setObjectForKey(new Boolean(true),defaults[i]);
            }
            // Serializes the defaults into the same text form that a column set's selections
            // string is returned in, so callers can parse either the same way.
            value = NSPropertyListSerialization.stringFromPropertyList(prefs);
            return value;

        } else {         
            return value;
        }
    }

    public void setColumnPrefs(String value)
    {
        takeStoredValueForKey(value,"columnPrefs");
    }

    /**
     * Same lookup and fallback as assetColumnPrefs, with the default ticket columns plus the basic
     * ticket search flag.
     */
    public String ticketColumnPrefs()
    {
    	String value = null;
    	if (ticketColumnSet() != null) {
    		value = ticketColumnSet().selections();
    	}
        if (value == null) {
            NSMutableDictionary prefs=new NSMutableDictionary();
            String[] defaults={ "jobAlertLevel","jobClient","jobDate","jobLastUpdate","jobLocation",
                                "jobPriority","jobProblemReport","jobProblemType","jobStatus","jobTech",
                                "basicTicketSearch"};

            for (int i=0;i<defaults.length;i++)
            {
                prefs.setObjectForKey(new Boolean(true),defaults[i]);
            }
            value = NSPropertyListSerialization.stringFromPropertyList(prefs);
            return value;

        } else {
            return value;
        }
    }

    public void setTicketColumnPrefs(String value)
    {
        takeStoredValueForKey(value,"ticketColumnPrefs");
    }
    
    /**
     * Same lookup and fallback as the other column preference getters, with the default client
     * columns and the basic client search flag.
     */
    public String clientColumnPrefs() {
    	String value = null;
    	if (clientColumnSet() != null) {
    		value = clientColumnSet().selections();
    	}
        if (value == null) {
            NSMutableDictionary prefs=new NSMutableDictionary();
            String[] defaults={ "userName","email","location","phone","basicClientSearch"};

            for (int i=0;i<defaults.length;i++)
            {
                prefs.setObjectForKey(new Boolean(true),defaults[i]);
            }
            value = NSPropertyListSerialization.stringFromPropertyList(prefs);
            return value;

        } else {         
            return value;
        }
    }
    
    public void setClientColumnPrefs(String value) {
        takeStoredValueForKey(value,"clientColumnPrefs");
    }

    public Number smsRepeatingAlerts()
    {
        return (Number)storedValueForKey("smsRepeatingAlerts");
    }

    public void setSmsRepeatingAlerts(Number value)
    {
        takeStoredValueForKey(value,"smsRepeatingAlerts");
    }

    public String smsRepeatingAlertsString()
    {
        // Only a stored 1 gives "Yes"; null and any other number give "No".
        return(smsRepeatingAlerts()!=null)&&(smsRepeatingAlerts().intValue()==1)?"Yes":"No";
    }

    public Number smsEnabled()
    {
        return (Number)storedValueForKey("smsEnabled");
    }

    public void setSmsEnabled(Number value)
    {
        takeStoredValueForKey(value,"smsEnabled");
    }

    public Number smsThresholdAlertLevel()
    {
        return (Number)storedValueForKey("smsThresholdAlertLevel");
    }

    public void setSmsThresholdAlertLevel(Number value)
    {
        takeStoredValueForKey(value,"smsThresholdAlertLevel");
    }
    
    /**
     * Retrieve the name of the CSS class which specifies the font color of the alert level icon for
     * this Tech.
     * @return name of CSS class which specifies font color for Tech alert level icon.
     */
    public String alertLevelCssClass() {
    	// Levels 1, 2 and 3 map to the yellow, orange and red CSS classes. A null level or any
    	// other value gives null, so callers must allow for no class.
    	String cssClass = null;
    	if(this.smsThresholdAlertLevel() == null) {
    		return null;
    	}
    	switch(this.smsThresholdAlertLevel().intValue()) {
    	case 1:
    		cssClass = "statusYellow";
    		break;
    	case 2:
    		cssClass = "statusOrange";
    		break;
    	case 3:
    		cssClass = "statusRed";
    		break;
    	default:
    		cssClass = null;
    		break;
    	}
    	
    	return cssClass;
    }
    
    /**
     * Retrieve the alert level icon for this Tech.
     * @return alert level icon.
     */
    public String alertLevelIcon() {
    	// Uses the same level mapping as alertLevelCssClass but returns the icon path constants. A
    	// null or unknown level gives the invisible.gif path instead of null, so an image source
    	// is always present.
    	String icon = null;
    	if(this.smsThresholdAlertLevel() == null) {
    		return "/helpdesk/invisible.gif";
    	}
    	switch(this.smsThresholdAlertLevel().intValue()) {
    	case 1:
    		icon = LEVEL_1_ICON_PATH;
    		break;
    	case 2:
    		icon = LEVEL_2_ICON_PATH;
    		break;
    	case 3:
    		icon = LEVEL_3_ICON_PATH;
    		break;
    	default:
    		icon = "/helpdesk/invisible.gif";
    		break;
    	}
    	return icon;
    }

    public Number smsThresholdPriorityId()
    {
        return (Number)storedValueForKey("smsThresholdPriorityId");
    }

    public void setSmsThresholdPriorityId(Number value)
    {
        takeStoredValueForKey(value,"smsThresholdPriorityId");
    }

    public PriorityType smsThresholdPriority()
    {
        return (PriorityType)storedValueForKey("smsThresholdPriority");
    }

    public void setSmsThresholdPriority(PriorityType value)
    {
        takeStoredValueForKey(value,"smsThresholdPriority");
    }

    public String firstName()
    {
        return (String)storedValueForKey("firstName");
    }

    public void setFirstName(String value)
    {
        takeStoredValueForKey(value,"firstName");
    }

    public String lastName()
    {
        // Never returns null: a missing name becomes an empty string, which fullName, lastFirst
        // and firstInitialAndLastName rely on.
        String value=(String)storedValueForKey("lastName");
        if (value==null)
            value="";
        return value;
    }

    public void setLastName(String value)
    {
        takeStoredValueForKey(value,"lastName");
    }

    public String email()
    {
        return (String)storedValueForKey("email");
    }

    public void setEmail(String value)
    {
        takeStoredValueForKey(value,"email");
    }
    
    public String secondaryEmail() {
    	return (String)storedValueForKey("secondaryEmail");
    }
    
    public void setSecondaryEmail(String value) {
    	takeStoredValueForKey(value, "secondaryEmail");
    }
    
    /**
     * @return an InternetAddress object representing this helpdesk user's primary email address.
     */
    public InternetAddress internetAddress() {
		// Built from the primary email and full name, encoded with the preference's character set.
		InternetAddress address = null;
		try {
			// use the preference's character set
			address = new InternetAddress(this.email(), this.fullName(), this.preference().charset());
			
		} catch (UnsupportedEncodingException e) {
			// give back an empty InternetAddress instead of null
        	_logger.error("Tech.internetAddress: Could not create Internet address object for Tech: "+fullName()
            	+" Eamil: "+email(),e);
            // Only UnsupportedEncodingException is caught here; in that case an empty address
            // object is returned rather than null.
            address = new InternetAddress();
        } 
		return address;
    }

    public String phone()
    {
        return (String)storedValueForKey("phone");
    }

    public void setPhone(String value)
    {
        takeStoredValueForKey(value,"phone");
    }

    public String userName()
    {
        return (String)storedValueForKey("userName");
    }

    public void setUserName(String value)
    {
        takeStoredValueForKey(value,"userName");
    }


    public String password()
    {
        return (String)storedValueForKey("password");
    }

    public void setPassword(String value)
    {
        takeStoredValueForKey(value,"password");
    }

    public NSTimestamp passwordCacheDate()
    {
        return (NSTimestamp)storedValueForKey("passwordCacheDate");
    }

    public void setPasswordCacheDate(NSTimestamp value)
    {
        takeStoredValueForKey(value,"passwordCacheDate");
    }

    /**
     * Held only in memory for confirmation forms; it is not a stored key.
     */
    private String _passwordConfirm;

    /**
     * Falls back to the current password the first time it is read, so a tech edited without
     * touching the password passes a match check and gets the same hashing in validateForSave.
     */
    public String passwordConfirm()
    {
        if (_passwordConfirm==null)
            _passwordConfirm=password();
        return _passwordConfirm;
    }

    public void setPasswordConfirm(String value)
    {
        // Null is stored as an empty string, so after this call the password fallback in
        // passwordConfirm() no longer applies.
        if (value==null)
            value="";
        _passwordConfirm=value;
    }

    public Number locked()
    {
        return (Number)storedValueForKey("locked");
    }

    public void setLocked(Number value)
    {
        takeStoredValueForKey(value,"locked");
    }

    public Number clientTypeId()
    {
        return (Number)storedValueForKey("clientTypeId");
    }

    public void setClientTypeId(Number value)
    {
        takeStoredValueForKey(value,"clientTypeId");
    }

    public Number onVacation()
    {
        // An unset value reads as Integer 0, so onVacationString and the availability checks never
        // see null.
        return (Number)storedValueForKey("onVacation")==null?new Integer(0):(Number)storedValueForKey("onVacation");
    }

    public void setOnVacation(Number value)
    {
        takeStoredValueForKey(value,"onVacation");
    }

    public String onVacationString()
    {
        // Safe without a null check because onVacation() never returns null.
        return onVacation().intValue()==1?"Yes":"No";
    }

    public Number supervisorId()
    {
        return (Number)storedValueForKey("supervisorId");
    }

    public void setSupervisorId(Number value)
    {
        takeStoredValueForKey(value,"supervisorId");
    }

    public boolean sendEmailForRedBoolean()
    {
        return new Integer(1).equals(sendEmailForRed());
    }

    public void setSendEmailForRedBoolean(boolean value)
    {
        setSendEmailForRed(new Integer(value?1:0));
    }

    public Number sendEmailForRed()
    {
        return (Number)storedValueForKey("sendEmailForRed");
    }

    public void setSendEmailForRed(Number value)
    {
        takeStoredValueForKey(value,"sendEmailForRed");
    }

    public boolean sendSMSForRedBoolean()
    {
        // The per-level SMS flag counts only while SMS is enabled for the tech: sendSMSForRed 1
        // with smsEnabled 0 gives false.
        if ((new Integer(1).equals(sendSMSForRed()))
            &&(new Integer(1).equals(smsEnabled())))
            return true;
        return false;
    }

    public void setSendSMSForRedBoolean(boolean value)
    {
        setSendSMSForRed(new Integer(value?1:0));
    }

    public Number sendSMSForRed()
    {
        return (Number)storedValueForKey("sendSMSForRed");
    }

    public void setSendSMSForRed(Number value)
    {
        takeStoredValueForKey(value,"sendSMSForRed");
    }

    public boolean sendEmailForYellowBoolean()
    {
        return new Integer(1).equals(sendEmailForYellow());
    }

    public void setSendEmailForYellowBoolean(boolean value)
    {
        setSendEmailForYellow(new Integer(value?1:0));
    }

    public Number sendEmailForYellow()
    {
        return (Number)storedValueForKey("sendEmailForYellow");
    }

    public void setSendEmailForYellow(Number value)
    {
        takeStoredValueForKey(value,"sendEmailForYellow");
    }

    public String sendEmailForYellowString()
    {
        return sendEmailForYellowBoolean()?"Yes":"No";
    }

    public String sendSMSForYellowString()
    {
        return sendSMSForYellowBoolean()?"Yes":"No";
    }

    public String sendEmailForRedString()
    {
        return sendEmailForRedBoolean()?"Yes":"No";
    }

    public String sendSMSForRedString()
    {
        return sendSMSForRedBoolean()?"Yes":"No";
    }
    
    public boolean useHTMLEmailBoolean() {
    	// useHTMLEmail() turns null into 1, so an unset value reads as true here.
    	return new Integer(1).equals(useHTMLEmail());
    }
    
    /**
     * Overload taking a boolean; it stores 1 or 0 through the Number setter.
     */
    public void setUseHTMLEmail(boolean value) {
    	setUseHTMLEmail(new Integer(value?1:0));
    }
    
    public Number useHTMLEmail() {
    	// Defaults to 1 when unset, matching the value awakeFromInsertion stores on new techs.
    	return (Number)storedValueForKey("useHTMLEmail") == null? new Integer(1): (Number)storedValueForKey("useHTMLEmail");
    }
    
    public void setUseHTMLEmail(Number value) {
    	takeStoredValueForKey(value,"useHTMLEmail");
    }
    
    public String useHTMLEmailString() {
    	return this.useHTMLEmailBoolean()?"Yes":"No";
    }

    public boolean sendSMSForYellowBoolean()
    {
        // Same rule as sendSMSForRedBoolean: the yellow-level SMS flag counts only while
        // smsEnabled is 1.
        if ((new Integer(1).equals(sendSMSForYellow()))
            &&(new Integer(1).equals(smsEnabled())))
            return true;
        return false;
    }

    public void setSendSMSForYellowBoolean(boolean value)
    {
        setSendSMSForYellow(new Integer(value?1:0));
    }

    public Number sendSMSForYellow()
    {
        return (Number)storedValueForKey("sendSMSForYellow");
    }

    public void setSendSMSForYellow(Number value)
    {
        takeStoredValueForKey(value,"sendSMSForYellow");
    }

    public String phone2()
    {
        return (String)storedValueForKey("phone2");
    }

    public void setPhone2(String value)
    {
        takeStoredValueForKey(value,"phone2");
    }

    public String phone3()
    {
        return (String)storedValueForKey("phone3");
    }

    public void setPhone3(String value)
    {
        takeStoredValueForKey(value,"phone3");
    }

    public Number deleted()
    {
        return (Number)storedValueForKey("deleted");
    }

    public void setDeleted(Number value)
    {
        takeStoredValueForKey(value,"deleted");
    }

    public String custom1()
    {
        return (String)storedValueForKey("custom1");
    }

    public void setCustom1(String value)
    {
        takeStoredValueForKey(value,"custom1");
    }

    public String custom2()
    {
        return (String)storedValueForKey("custom2");
    }

    public void setCustom2(String value)
    {
        takeStoredValueForKey(value,"custom2");
    }

    public Number subscriberId()
    {
        return (Number)storedValueForKey("subscriberId");
    }

    public void setSubscriberId(Number value)
    {
        takeStoredValueForKey(value,"subscriberId");
    }


    public void setReportGroupFilterPref(ReportGroup value)
    {
        takeStoredValueForKey(value,"reportGroupFilterPref");
    }

    public ReportGroup reportGroupFilterPref()
    {
        return (ReportGroup)storedValueForKey("reportGroupFilterPref");
    }

    public ClientType clienttype()
    {
        return (ClientType)storedValueForKey("clienttype");
    }

    public void setClienttype(ClientType value)
    {
        takeStoredValueForKey(value,"clienttype");
    }

    public Tech supervisor()
    {
        return (Tech)storedValueForKey("supervisor");
    }

    public void setSupervisor(Tech value)
    {
        takeStoredValueForKey(value,"supervisor");
    }

    public Subscriber subscriber()
    {
        return (Subscriber)storedValueForKey("subscriber");
    }

    public void setSubscriber(Subscriber value)
    {
        takeStoredValueForKey(value,"subscriber");
    }

    public NSArray jobticketsTech()
    {
        return (NSArray)storedValueForKey("jobticketsTech");
    }

    public void setJobticketsTech(NSMutableArray value)
    {
        takeStoredValueForKey(value,"jobticketsTech");
    }

    public void addToJobticketsTech(JobTicket object)
    {
        NSMutableArray array=(NSMutableArray)jobticketsTech();
        willChange();
        array.addObject(object);
    }

    public void removeFromJobticketsTech(JobTicket object)
    {
        NSMutableArray array=(NSMutableArray)jobticketsTech();
        willChange();
        array.removeObject(object);
    }

    public NSArray jobticketsLoggedBy()
    {
        return (NSArray)storedValueForKey("jobticketsLoggedBy");
    }

    public void setJobticketsLoggedBy(NSMutableArray value)
    {
        takeStoredValueForKey(value,"jobticketsLoggedBy");
    }

    public void addToJobticketsLoggedBy(JobTicket object)
    {
        NSMutableArray array=(NSMutableArray)jobticketsLoggedBy();
        willChange();
        array.addObject(object);
    }

    public void removeFromJobticketsLoggedBy(JobTicket object)
    {
        NSMutableArray array=(NSMutableArray)jobticketsLoggedBy();
        willChange();
        array.removeObject(object);
    }

    public NSArray technotes()
    {
        return (NSArray)storedValueForKey("technotes");
    }

    public void setTechnotes(NSMutableArray value)
    {
        takeStoredValueForKey(value,"technotes");
    }

    public void addToTechnotes(TechNote object)
    {
        NSMutableArray array=(NSMutableArray)technotes();
        willChange();
        array.addObject(object);
    }

    public void removeFromTechnotes(TechNote object)
    {
        NSMutableArray array=(NSMutableArray)technotes();
        willChange();
        array.removeObject(object);
    }

    public NSArray problemtypes()
    {
        return (NSArray)storedValueForKey("problemtypes");
    }

    public void setProblemtypes(NSMutableArray value)
    {
        takeStoredValueForKey(value,"problemtypes");
    }

    public void addToProblemtypes(ProblemType object)
    {
        NSMutableArray array=(NSMutableArray)problemtypes();
        willChange();
        array.addObject(object);
    }

    public void removeFromProblemtypes(ProblemType object)
    {
        NSMutableArray array=(NSMutableArray)problemtypes();
        willChange();
        array.removeObject(object);
    }


    public NSArray supervisedTechs()
    {
        return (NSArray)storedValueForKey("supervisedTechs");
    }

    public void setSupervisedTechs(NSMutableArray value)
    {
        takeStoredValueForKey(value,"supervisedTechs");
    }

    public void addToSupervisedTechs(Tech object)
    {
        NSMutableArray array=(NSMutableArray)supervisedTechs();
        willChange();
        array.addObject(object);
    }

    public void removeFromSupervisedTechs(Tech object)
    {
        NSMutableArray array=(NSMutableArray)supervisedTechs();
        willChange();
        array.removeObject(object);
    }
    
    public NSArray departments() {
    	// Union of managed and assigned departments, with duplicates joined by
    	// MDSUtils.arrayByJoiningDistinctObjectsFromArrays; it is computed anew on each call.
    	return MDSUtils.arrayByJoiningDistinctObjectsFromArrays(managedDepartments(), assignedDepartments());
    }
    
    public NSArray assignedDepartments() {
    	return (NSArray)storedValueForKey("assignedDepartments");
    }
    
    public NSArray managedDepartments() {
    	return (NSArray)storedValueForKey("managedDepartments");
    }
    
    public NSArray legacyDepartments() {
    	return (NSArray)storedValueForKey("legacyDepartments");
    }

    public NSArray historyentries()
    {
        return (NSArray)storedValueForKey("historyentries");
    }

    public void setHistoryentries(NSMutableArray value)
    {
        takeStoredValueForKey(value,"historyentries");
    }

    public void addToHistoryentries(HistoryEntry object)
    {
        NSMutableArray array=(NSMutableArray)historyentries();
        willChange();
        array.addObject(object);
    }

    public void removeFromHistoryentries(HistoryEntry object)
    {
        NSMutableArray array=(NSMutableArray)historyentries();
        willChange();
        array.removeObject(object);
    }

    // caching
    private TechGroup _adminGroupCache=null;

    /**
     * For admins the result also holds the subscriber's admin-only tech group and is a new array
     * on each call. For other techs it is the stored relationship array itself.
     */
    public NSArray techGroups()
    {
        if (isAdmin())
        {
            if (_adminGroupCache==null)
            {
                // Fetches with the AdminOnly specification, bound to this tech's subscriber, in
                // this tech's editing context.
                NSArray adminGroups=MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(
                    editingContext(),"TechGroup","AdminOnly",
                    new NSDictionary(subscriber(),"subscriber"));
                // Only the first matching group is cached, and it stays cached for the life of
                // this instance. If nothing matches, the cache stays null and the fetch runs again
                // on the next call.
                if (adminGroups.count()>0)
                    _adminGroupCache=(TechGroup)adminGroups.objectAtIndex(0);
            }

            // Copies the stored array before adding the admin group, so the stored relationship
            // itself is not changed.
            NSMutableArray groups=new NSMutableArray((NSArray)storedValueForKey("techGroups"));
            if (_adminGroupCache!=null)
                groups.addObject(_adminGroupCache);
            return groups;
        }
        else
            return (NSArray)storedValueForKey("techGroups");

    }

    public void setTechGroups(NSMutableArray value)
    {
        takeStoredValueForKey(value,"techGroups");
    }

    public void addToTechGroups(TechGroup object)
    {
        // Reads the stored array directly: for an admin, techGroups() returns a fresh copy, and
        // adding to that copy would not change the relationship.
        NSMutableArray array=(NSMutableArray)storedValueForKey("techGroups");
        willChange();
        array.addObject(object);
    }

    public void removeFromTechGroups(TechGroup object)
    {
        NSMutableArray array=(NSMutableArray)techGroups();
        willChange();
        array.removeObject(object);
    }

    public NSMutableArray problemTypes()
    {
        // Starts from the filtered tech-group types, which is already a new array, and adds each
        // managed type not yet in it. The result is rebuilt on each call, so changing it does not
        // change stored data.
        NSMutableArray problemTypes=techGroupProblemTypes();

        // add managed problem types not already present
        Enumeration enumerator=managedProblemTypes().objectEnumerator();
        while (enumerator.hasMoreElements())
        {
            ProblemType aProblemType=(ProblemType)enumerator.nextElement();
            // Uses MDSUtils.eoArrayContainsEo for the test instead of containsObject.
            if (!MDSUtils.eoArrayContainsEo(problemTypes,aProblemType))
                problemTypes.addObject(aProblemType);
        }

        return problemTypes;

    }

    public NSMutableArray techGroupProblemTypes()
    {
        // Reads the types reached through the tech's groups, which can repeat when groups share a
        // type.
        NSArray groupTypes=(NSArray)storedValueForKey("techGroupProblemTypes");
        NSMutableArray filteredTypes=new NSMutableArray();
        Enumeration ptEnum=groupTypes.objectEnumerator();

        // filter out deleted types and remove duplicates
        while (ptEnum.hasMoreElements())
        {
            ProblemType aProblemType=(ProblemType)ptEnum.nextElement();
            // Drops null entries, types whose deleted flag is the Integer 1, and repeats (tested
            // with contains), keeping the first occurrence in its original order.
            if (aProblemType!=null
                    &&(!new Integer(1).equals(aProblemType.deleted()))
                    &&(!filteredTypes.contains(aProblemType)))
            {
                filteredTypes.addObject(aProblemType);
            }
        }

        return filteredTypes;
    }

    public NSArray managedProblemTypes()
    {
        return (NSArray)storedValueForKey("managedGroups_problemtypes");
    }

    public NSArray managedLocations()
    {
        return (NSArray)storedValueForKey("managedLocations");
    }

    public void addToProblemTypes(ProblemType object)
    {
        NSMutableArray array=problemTypes();
        willChange();
        array.addObject(object);
    }

    public void removeFromProblemTypes(ProblemType object)
    {
        NSMutableArray array=problemTypes();
        willChange();
        array.removeObject(object);
    }

    public NSArray managedGroups()
    {
        return (NSArray)storedValueForKey("managedGroups");
    }

    public void setManagedGroups(NSMutableArray value)
    {
        takeStoredValueForKey(value,
            "managedGroups");
    }

    public void addToManagedGroups(TechGroup object)
    {
        NSMutableArray array=(NSMutableArray)managedGroups();
        willChange();
        array.addObject(object);
    }

    public void removeFromManagedGroups(TechGroup object)
    {
        NSMutableArray array=(NSMutableArray)managedGroups();
        willChange();
        array.removeObject(object);
    }

    public NSArray locationGroups()
    {
        return (NSArray)storedValueForKey("locationGroups");
    }

    public void setLocationGroups(NSMutableArray value)
    {
        takeStoredValueForKey(value,"locationGroups");
    }

    public void addToLocationGroups(LocationGroup object)
    {
        NSMutableArray array=(NSMutableArray)locationGroups();
        willChange();
        array.addObject(object);
    }

    public void removeFromLocationGroups(LocationGroup object)
    {
        NSMutableArray array=(NSMutableArray)locationGroups();
        willChange();
        array.removeObject(object);
    }

    /**
     * Combines the locations reached through managed groups with those assigned directly, joining
     * duplicates into one entry; the array is rebuilt on each call.
     */
    public NSArray locations()
    {
        // join managed locations with directly assigned locations
        NSArray managedLocations=managedLocations();
        NSArray assignedLocations=(NSArray)storedValueForKey("locations");
        return MDSUtils.arrayByJoiningDistinctObjectsFromArrays(managedLocations,assignedLocations);
    }

    public void setLocations(NSMutableArray value)
    {
        takeStoredValueForKey(value,"locations");
    }

    public void addToLocations(Location object)
    {
        // Reads the stored direct-assignment array, since locations() returns a new joined array
        // that is not the relationship.
        NSMutableArray array=(NSMutableArray)storedValueForKey("locations");
        willChange();
        array.addObject(object);
    }

    public void removeFromLocations(Location object)
    {
        NSMutableArray array=(NSMutableArray)locations();
        willChange();
        array.removeObject(object);
    }

    /**
     * Determine whether the specified timestamp (minute time-granularity) falls within the work schedule
     * of this tech. This method will always return true if the work schedule is not specified.
     * 
     * @param timestamp
     *            The timestamp to verify lies within the work schedule
     * @return true if the specified timestamp falls within the work schedule of this tech, or false
     *         otherwise
     */
    public boolean isTimeWithinSchedule(NSTimestamp timestamp)
    {
        // Starts false; both branches below assign it before it is returned.
        boolean isWithinSchedule=false;
        // Simple case - there is no work schedule for this tech.
        if (!new Integer(1).equals(specifyWorkSchedule()))
        {
            isWithinSchedule=true;
        }
        else
        {
            // Get the current minute of day and day of week in the business zone's time zone.
            WorkCalendar cal=resolvedBusinessZone().newWorkCalendarForTimestamp(timestamp);
            // get the minute in day
            int minuteOfDay=cal.timeOfDayInMinutes();
            // Both bounds are minutes after midnight in the business zone and both are inclusive;
            // the getters supply defaults when nothing is stored.
            int startMinute=workStartMinute().intValue();
            int endMinute=workEndMinute().intValue();
            int dayOfWeek=cal.get(Calendar.DAY_OF_WEEK);

            // Overnight example with start 1320 and end 360: at minute 120 on a Wednesday, 120 <=
            // 360, so the day moves back to Tuesday and the time matches if Tuesday is a work day;
            // at minute 600 neither test holds. When start equals end, the else branch accepts
            // every minute of the day.
            boolean isMinuteWithinRange;
            // Same-day example with start 480 and end 960: minutes 480 and 960 both match, while
            // minutes 479 and 961 do not.
            if (endMinute>startMinute)
            {// end > start indicates that end time is within same day as start
                // We do not care about midnight rollover in this case, we're all within the same day.
                isMinuteWithinRange=(minuteOfDay>=startMinute)&&(minuteOfDay<=endMinute);
            }
            else
            {// start >= end indicates end time occurs in day following start time
                // See if it's after midnight, e.g. minute is less than the end minute
                if (minuteOfDay<=endMinute)
                {// after midnight, so set the day of week back 1
                    // add -1 day to get the right day of week for start of schedule
                    cal.add(Calendar.DAY_OF_WEEK,-1);
                    // The work day checked is the day the shift started, so early-morning minutes
                    // of an overnight shift are tested against the previous day's work-day flag.
                    dayOfWeek=cal.get(Calendar.DAY_OF_WEEK);
                }
                // it's a match if the minute is part of the work day, starting with the start minute and
                // ending with the end minute, some time on the following day.
                isMinuteWithinRange=(minuteOfDay>=startMinute)||(minuteOfDay<=endMinute);
            }

            // get the day of the week that matches the above minute calculations      		    
            boolean isWorkDay=ScheduleCalculator.isTriggerScheduledOnDayOfWeek(dayOfWeek,workDaysFlag()
                .intValue());
            // Current minute must occur in the correct day and minute in day
            isWithinSchedule=isWorkDay&&isMinuteWithinRange;
        }
        return isWithinSchedule;
    }

    /**
     * Returns whether the tech is available (i.e. not deleted, inactive, vacationing or scheduled off),
     * indicated by a boolean value.
     *
     * @return whether this tech is available.
     */
    public boolean isAvailable()
    {
        // Deleted, inactive or on-vacation techs are unavailable whatever their schedule.
        // Otherwise the current time must fall within the work schedule, which always holds when
        // no schedule is specified.
        if (new Integer(1).equals(deleted())||new Integer(1).equals(inactive())
            ||new Integer(1).equals(onVacation()))
        {
            return false;
        }
        else if (isTimeWithinSchedule(new NSTimestamp()))
        {
            return true;
        }

        return false;

    }

    /**
     * Returns the number of tickets counted by the 'loadBalanceTicketsForTech' fetch specification for
     * this tech.
     *
     * @return the number of tickets counted for this tech.
     */
    public Integer openJobsCount()
    {
        // The binding keys must match the variables of the loadBalanceTicketsForTech fetch
        // specification on JobTicket; the count runs in this tech's editing context.
        NSMutableDictionary openJobsDict=new NSMutableDictionary();
        openJobsDict.setObjectForKey(this,"tech");
        openJobsDict.setObjectForKey(this.subscriber(),"subscriber");
        return (new Integer(FetchCounting.objectCountWithFetchSpecificationAndBindings(this.editingContext(),
            "JobTicket","loadBalanceTicketsForTech",openJobsDict)));
    }


    /**
     * Convenience method, as method signature has object.
     * 
     * @see #isMemberOfLocationGroup(LocationGroup)
     * @param object
     */
    public boolean isMemberOfLocationGroup(Object object)
    {
        // Any argument that is not a LocationGroup, including null, gives false instead of a
        // ClassCastException.
        boolean value=(object instanceof LocationGroup)
            &&isMemberOfLocationGroup((LocationGroup)object);
        return value;
    }

    /**
     * Convenience method, as method signature has object.
     * 
     * @see #isMemberOfDepartmentGroup(DepartmentGroup)
     * @param object
     */
    public boolean isMemberOfDepartmentGroup(Object object)
    {
        // Like the location-group overload: anything but a DepartmentGroup gives false.
        if (object instanceof DepartmentGroup)
        {
            if (isMemberOfDepartmentGroup((DepartmentGroup)object))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns whether this tech belongs to the specified LocationGroup.
     * 
     * @param aLocationGroup
     *            LocationGroup to which membership is tested.
     * @return whether this tech belongs to the specified LocationGroup.
     */
    public boolean isMemberOfLocationGroup(LocationGroup aLocationGroup)
    {
        // A null relationship array counts as no membership.
        if ((locationGroups()!=null)&&(MDSUtils.eoArrayContainsEo(locationGroups(),aLocationGroup)))
        {
            return true;
        }
        return false;
    }

    /**
     * Returns whether this tech belongs to the specified DepartmentGroup.
     * 
     * @param aDepartmentGroup
     *            DepartmentGroup to which membership is tested.
     * @return whether this tech belongs to the specified DepartmentGroup.
     */
    public boolean isMemberOfDepartmentGroup(DepartmentGroup aDepartmentGroup)
    {
        // Tests only the department groups stored on this tech; departments reached in other ways
        // do not count.
        if ((departmentGroups()!=null)&&(MDSUtils.eoArrayContainsEo(departmentGroups(),aDepartmentGroup)))
        {
            return true;
        }
        return false;
    }

    /**
     * Returns whether this tech belongs to the specified TechGroup.
     * 
     * @param aTechGroup
     *            TechGroup to which membership is tested.
     * @return whether this tech belongs to the specified TechGroup.
     */
    public boolean isMemberOfTechGroup(TechGroup aTechGroup)
    {
        // Membership counts groups the tech manages as well as those he belongs to, and for admins
        // the admin-only group as well.
        if ((memberAndManagedTechGroups()!=null)
            &&(MDSUtils.eoArrayContainsEo(memberAndManagedTechGroups(),aTechGroup)))
        {
            return true;
        }
        return false;
    }

    /**
     * Returns whether this tech belongs to at least one group in the specified non-null,
     * non-empty array.
     * 
     * @param techGroupArray
     *            an array of TechGroups to which membership is tested.
     * @return whether this tech belongs to at least one group in the specified array.
     */
    public boolean isMemberOfAnyGroupInTechGroupArray(NSArray techGroupArray)
    {
        NSArray techGroups=memberAndManagedTechGroups();
        // Either array being null or empty gives false at once.
        if ((MDSUtils.isEmptyOrNullArray(techGroups)) || (MDSUtils.isEmptyOrNullArray(techGroupArray)))
        {
            return false;
        }
        // firstObjectCommonWithArray returns the first group found in both arrays, or null when
        // they share none.
        Object commonObject=techGroups.firstObjectCommonWithArray(techGroupArray);
        if (commonObject!=null)
        {
            return true;
        }
        return false;
    }

    /**
     * Returns whether this tech is assigned to the specified Department.
     * 
     * @param aDepartment
     *            Department to which membership is tested.
     * @return whether this tech belongs to the specified Department.
     */
    public boolean isAssignedToDepartment(Department aDepartment)
    {
        // Checks the joined managed and assigned departments with containsObject, so membership
        // through either route counts.
        if ((departments()!=null)&&(departments().containsObject(aDepartment)))
        {
            return true;
        }
        return false;
    }


    public Number ticketRowPref()
    {
        // The stored value is capped at the preference's maxBatchSize, which must be set: a stored
        // 500 with a maximum of 100 gives 100, a stored 20 stays 20, and an unset value gives the
        // maximum.
        Number ticketRowPref=(Number)storedValueForKey("ticketRowPref");
        Number maxBatchSize=preference().maxBatchSize();
        if ((ticketRowPref==null)||(ticketRowPref.intValue()>maxBatchSize.intValue()))
        {
            ticketRowPref=maxBatchSize;
        }
        return ticketRowPref;
    }

    public void setTicketRowPref(Number value)
    {
        takeStoredValueForKey(value,"ticketRowPref");
    }


    public Number assetRowPref()
    {
        // Same cap as ticketRowPref, applied to the asset row count.
        Number assetRowPref=(Number)storedValueForKey("assetRowPref");
        Number maxBatchSize=preference().maxBatchSize();
        if ((assetRowPref==null)||(assetRowPref.intValue()>maxBatchSize.intValue()))
        {
            assetRowPref=maxBatchSize;
        }
        return assetRowPref;
    }

    public void setAssetRowPref(Number value)
    {
        takeStoredValueForKey(value,"assetRowPref");
    }

    public String getTicketStatusChangeMessageForYellow()
    {
        // Picks one of four texts from the email and SMS flags. The SMS flag counts only while SMS
        // is enabled, so with SMS disabled an SMS-only choice reads as "Do not send". Each text
        // ends with "to " for the status name to follow.
        String yellowMessageString="";
        if (sendEmailForYellowBoolean())
        {
            if (sendSMSForYellowBoolean())
            {
                yellowMessageString="Send E-Mail and SMS notification when status changes to ";
            }
            else
            {
                yellowMessageString="Send E-Mail notification when status changes to ";
            }
        }
        else
        {
            if (sendSMSForYellowBoolean())
            {
                yellowMessageString="Send SMS notification when status changes to ";
            }
            else
            {
                yellowMessageString="Do not send message when status changes to ";
            }
        }
        return yellowMessageString;
    }

    public String getTicketStatusChangeMessageForRed()
    {
        // Same four-way choice as the yellow version, driven by the red-level flags.
        String redMessageString="";
        if (sendEmailForRedBoolean())
        {
            if (sendSMSForRedBoolean())
            {
                redMessageString="Send E-Mail and SMS notification when status changes to ";
            }
            else
            {
                redMessageString="Send E-Mail notification when status changes to ";
            }
        }
        else
        {
            if (sendSMSForRedBoolean())
            {
                redMessageString="Send SMS notification when status changes to ";
            }
            else
            {
                redMessageString="Do not send message when status changes to ";
            }
        }
        return redMessageString;
    }

    public Preference preference()
    {
        // Needs subscriber() to be non-null. Every permission fallback, charset and default
        // business zone in this class goes through here.
        return subscriber().preference();
    }

    public boolean allowTechProblemEditBoolean()
    {
        return new Integer(1).equals(allowTechProblemEdit());
    }

    public Number allowTechProblemEdit()
    {
        // Permission pattern used by most getters below: admins get 1 whatever is stored.
        // Otherwise this tech's own value is returned, or the subscriber preference's value when
        // the tech has none, so a null override follows later preference changes.
        if (isAdmin())
            return new Integer(1);
        else
            return (Number)storedValueForKey("allowTechProblemEdit")==null?preference()
                .allowTechProblemEdit():(Number)storedValueForKey("allowTechProblemEdit");

    }

    public void setAllowTechProblemEdit(Number value)
    {
        takeStoredValueForKey(value,"allowTechProblemEdit");
    }

    public Number allowTechReports()
    {
        if (isAdmin())
            return new Integer(1);
        else
            return (Number)storedValueForKey("allowTechReports")==null?preference()
                .allowTechReports():(Number)storedValueForKey("allowTechReports");
    }

    public void setAllowTechReports(Number value)
    {
        takeStoredValueForKey(value,"allowTechReports");
    }

    public Number allowTechReportsEdit()
    {
        if (isAdmin())
            return new Integer(1);
        else
            return (Number)storedValueForKey("allowTechReportsEdit")==null?preference()
                .allowTechReports():(Number)storedValueForKey("allowTechReportsEdit");
    }

    public void setAllowTechReportsEdit(Number value)
    {
        takeStoredValueForKey(value,"allowTechReportsEdit");
    }

    public Number allowTechReassign()
    {
        if (isAdmin())
            return new Integer(1);
        else
            return (Number)storedValueForKey("allowTechReassign")==null?preference()
                .allowTechReassign():(Number)storedValueForKey("allowTechReassign");
    }

    public void setAllowTechReassign(Number value)
    {
        takeStoredValueForKey(value,"allowTechReassign");
    }

    public Number allowTechFaqEdit()
    {
        if (isAdmin())
            return new Integer(1);
        else
            return (Number)storedValueForKey("allowTechFaqEdit")==null?preference()
                .allowTechFaqEdit():(Number)storedValueForKey("allowTechFaqEdit");
    }

    public void setAllowTechFaqEdit(Number value)
    {
        takeStoredValueForKey(value,"allowTechFaqEdit");
    }

    public Number allowTechApprovedFaqEdit()
    {
        if (isAdmin())
            return new Integer(1);
        else
            return (Number)storedValueForKey("allowTechApprovedFaqEdit")==null?preference()
                .allowTechApprovedFaqEdit():
                (Number)storedValueForKey("allowTechApprovedFaqEdit");
    }

    public void setAllowTechApprovedFaqEdit(Number value)
    {
        takeStoredValueForKey(value,"allowTechApprovedFaqEdit");
    }


    public Number allowTechPartEdit()
    {
        if (isAdmin())
            return new Integer(1);
        else
            return (Number)storedValueForKey("allowTechPartEdit")==null?preference()
                .allowTechPartEdit():(Number)storedValueForKey("allowTechPartEdit");
    }

    public void setAllowTechPartEdit(Number value)
    {
        takeStoredValueForKey(value,"allowTechPartEdit");
    }

    public Number allowTechModelEdit()
    {
        if (isAdmin())
            return new Integer(1);
        else
            return (Number)storedValueForKey("allowTechModelEdit")==null?preference()
                .allowTechModelEdit():(Number)storedValueForKey("allowTechModelEdit");
    }

    public void setAllowTechModelEdit(Number value)
    {
        takeStoredValueForKey(value,"allowTechModelEdit");
    }

    public Number allowPOEdit()
    {
        if (isAdmin())
            return new Integer(1);
        else
            return (Number)storedValueForKey("allowPOEdit")==null?preference()
                .allowPOEdit():(Number)storedValueForKey("allowPOEdit");
    }

    public void setAllowPOEdit(Number value)
    {
        takeStoredValueForKey(value,"allowPOEdit");
    }
    
    /**
     * Asset editing depends on asset viewing: a non-admin who cannot view assets gets 0 here,
     * whatever is stored for editAsset or set in the preference.
     */
    public Number editAsset() {
    	if (isAdmin())
            return new Integer(1);
        else {
        	if ( !(new Integer(1).equals(allowTechViewAssets()))) {
        		return new Integer(0);
        	}
        	
            return (Number)storedValueForKey("editAsset")==null?preference()
                .editAsset():(Number)storedValueForKey("editAsset");
        }
    }
    
    public void setEditAsset(Number value) {
    	takeStoredValueForKey(value, "editAsset");
    }
    
    /**
     * Forced to 0 only when editAsset() is exactly Integer 0. Chain example: view 0 gives edit 0,
     * which gives create 0 and asset import 0, whatever values are stored further down.
     */
    public Number createAsset() {
    	if (isAdmin())
            return new Integer(1);
        else {
        	// if editAsset is disabled, createAsset must be disabled
        	if(new Integer(0).equals(editAsset())) {
        		return new Integer(0);
        	}
            return (Number)storedValueForKey("createAsset")==null?preference()
                .createAsset():(Number)storedValueForKey("createAsset");
        }
    }
    
    public void setCreateAsset(Number value) {
    	takeStoredValueForKey(value, "createAsset");
    }

    public Number allowDateEdit()
    {
        if (isAdmin())
            return new Integer(1);
        else
            return (Number)storedValueForKey("allowDateEdit")==null?preference()
                .allowDateEdit():(Number)storedValueForKey("allowDateEdit");
    }

    public void setAllowDateEdit(Number value)
    {
        takeStoredValueForKey(value,"allowDateEdit");
    }

    public Number techPriorityEdit()
    {
        if (isAdmin())
            return new Integer(1);
        else
            return (Number)storedValueForKey("techPriorityEdit")==null?preference()
                .techPriorityEdit():(Number)storedValueForKey("techPriorityEdit");
    }

    public void setTechPriorityEdit(Number value)
    {
        takeStoredValueForKey(value,"techPriorityEdit");
    }

    public Number editOthersTickets()
    {
        if (isAdmin())
            return new Integer(1);
        else
            return (Number)storedValueForKey("editOthersTickets")==null?preference()
                .editOthersTickets():(Number)storedValueForKey("editOthersTickets");
    }

    public void setEditOthersTickets(Number value)
    {
        takeStoredValueForKey(value,"editOthersTickets");
    }

    public Number allowTechLocationEdit()
    {
        if (isAdmin())
            return new Integer(1);
        else
            return (Number)storedValueForKey("allowTechLocationEdit")==null?preference()
                .allowTechLocationEdit():(Number)storedValueForKey("allowTechLocationEdit");
    }

    public void setAllowTechLocationEdit(Number value)
    {
        takeStoredValueForKey(value,"allowTechLocationEdit");
    }
    
    /**
     * Location import needs location editing: a non-admin whose allowTechLocationEdit() is
     * anything but 1 gets 0. Otherwise the stored value is used, or the preference's value when
     * unset.
     */
    public Number allowTechLocationImport() {
        Number value;
    	if (isAdmin()) {
            value=new Integer(1);
        } else {// if tech doesn't have authorization to edit locations, they can't import locations
        	if (!new Integer(1).equals(allowTechLocationEdit())) {
        		value = new Integer(0);
        	} else {
                value =(Number)storedValueForKey("allowTechLocationImport");
                if (value == null) {
                	value = preference().allowTechLocationImport();
                }
            }
        }
    	return value;
    }
    
    public void setAllowTechLocationImport(Number value) {
    	takeStoredValueForKey(value,"allowTechLocationImport");
    }

    public Number allowTechDeptEdit()
    {
        if (isAdmin())
            return new Integer(1);
        else
            return (Number)storedValueForKey("allowTechDeptEdit")==null?preference()
                .allowTechDeptEdit():(Number)storedValueForKey("allowTechDeptEdit");
    }

    public void setAllowTechDeptEdit(Number value)
    {
        takeStoredValueForKey(value,"allowTechDeptEdit");
    }
    

    /**
     * Asset import needs createAsset() to be exactly 1, which in turn needs editAsset and
     * allowTechViewAssets to allow it.
     */
    public Number allowTechAssetImport() {
    	if (isAdmin()) {
            return new Integer(1);
        } else {
        	// if tech doesn't have authorization to create assets, they can't import assets
        	if (!new Integer(1).equals(createAsset())) {
        		return new Integer(0);
        	}
            return (Number)storedValueForKey("allowTechAssetImport")==null?preference()
                .allowTechAssetImport():(Number)storedValueForKey("allowTechAssetImport");
        }
    }
    
    public void setAllowTechAssetImport(Number value) {
    	takeStoredValueForKey(value,"allowTechAssetImport");
    }
    
    /**
     * Client import needs allowTechClientEdit() to be 1; otherwise the result is 0 whatever is
     * stored.
     */
    public Number allowTechClientImport() {
    	if (isAdmin())
            return new Integer(1);
        else {
        	// if tech doesn't have authorization to edit Clients, they can't import Clients
        	if (!new Integer(1).equals(allowTechClientEdit())) {
        		return new Integer(0);
        	}
            return (Number)storedValueForKey("allowTechClientImport")==null?preference()
                .allowTechClientImport():(Number)storedValueForKey("allowTechClientImport");
        }
    }
    
    public void setAllowTechClientImport(Number value) {
    	takeStoredValueForKey(value,"allowTechClientImport");
    }
    
    /**
     * FAQ import needs allowTechFaqEdit() to be 1; otherwise the result is 0.
     */
    public Number allowTechFaqImport() {
    	if (isAdmin())
            return new Integer(1);
        else {
        	// if tech doesn't have authorization to edit FAQs, they can't import FAQs
        	if (!new Integer(1).equals(allowTechFaqEdit())) {
        		return new Integer(0);
        	}
            return (Number)storedValueForKey("allowTechFaqImport")==null?preference()
                .allowTechFaqImport():(Number)storedValueForKey("allowTechFaqImport");
        }
    }
    
    public void setAllowTechFaqImport(Number value) {
    	takeStoredValueForKey(value,"allowTechFaqImport");
    }
    
    /**
     * Unlike the other import permissions, ticket import does not depend on any edit permission.
     */
    public Number allowTechTicketImport() {
    	if (isAdmin())
            return new Integer(1);
        else {
            return (Number)storedValueForKey("allowTechTicketImport")==null?preference()
                .allowTechTicketImport():(Number)storedValueForKey("allowTechTicketImport");
        }
    }
    
    public void setAllowTechTicketImport(Number value) {
    	takeStoredValueForKey(value,"allowTechTicketImport");
    }
    
    /**
     * Purchase-order import likewise has no prerequisite permission; it is the stored value, or
     * the preference's value when unset.
     */
    public Number allowTechPOImport() {
        Number value;
    	if (isAdmin()) {
            value=new Integer(1);
        } else {
            value =(Number)storedValueForKey("allowTechPOImport");
            if (value == null) {
            	value = preference().allowTechPOImport();
            }
        }
    	return value;
    }
    
    public void setAllowTechPOImport(Number value) {
    	takeStoredValueForKey(value,"allowTechPOImport");
    }
    
    public Number ticketSortColumn() {
    	// Defaults to column 1 when nothing is stored.
    	return (Number)storedValueForKey("ticketSortColumn") == null? new Integer(1):(Number)storedValueForKey("ticketSortColumn");
    }
    
    public void setTicketSortColumn(Number value) {
    	takeStoredValueForKey(value,"ticketSortColumn");
    }
    
    /**
     * Saves only when the column actually changes, so repeated clicks on the same column cause no
     * database write. The save commits every pending change in this tech's editing context.
     */
    public void updateTicketSortColumn(int colNum) {
    	Integer col = new Integer(colNum);
    	if (!ticketSortColumn().equals(col)) {
    		setTicketSortColumn(col);
    		editingContext().saveChanges();
    	}    	
    }
    
    public Number assetSortColumn() {
    	return (Number)storedValueForKey("assetSortColumn") == null? new Integer(1):(Number)storedValueForKey("assetSortColumn");
    }
    
    public void setAssetSortColumn(Number value) {
    	takeStoredValueForKey(value,"assetSortColumn");
    } 
    
    /**
     * Same rule as updateTicketSortColumn, applied to the asset sort column.
     */
    public void updateAssetSortColumn(int colNum) {
    	Integer col = new Integer(colNum);
    	if (!assetSortColumn().equals(col)) {
    		setAssetSortColumn(col);
    		editingContext().saveChanges();
    	}    	
    }
    

    public Number sortOrder()
    {
        // Defaults to 1 when nothing is stored.
        return (Number)storedValueForKey("sortOrder")==null?new Integer(1):(Number)storedValueForKey(
            "sortOrder");
    }

    public void setSortOrder(Number value)
    {
        takeStoredValueForKey(value,"sortOrder");
    }

    public String subOptionPrefs()
    {
        // An unset value reads as "{}", the property-list text for an empty dictionary, so callers
        // can always parse it.
        return(String)storedValueForKey("subOptionPrefs")!=null?(String)storedValueForKey(
            "subOptionPrefs")
            :"{}";
    }

    public void setSubOptionPrefs(String value)
    {
        takeStoredValueForKey(value,"subOptionPrefs");
    }

    public void updateSubOptionPrefs(NSMutableDictionary prefsDict)
    {
        // Stores the dictionary as property-list text, the form subOptionPrefs() returns.
        setSubOptionPrefs(NSPropertyListSerialization.stringFromPropertyList(prefsDict));
    }
    
    /**
     * Convenience method.
     * 
     * @return whether view of tickets is limited, as a boolean value.
     *
     * @see #limitTicketView()
     */
    public boolean limitTicketViewBoolean() {
    	return new Integer(1).equals(limitTicketView());
    }
    /**
     * Determines whether this tech's view of tickets is limited. Always 0 for admins.
     * 
     * @return whether view of tickets is limited for this tech
     */

    public Number limitTicketView()
    {
        // The reverse of the permission getters: admins get 0, so their ticket view is never
        // limited.
        if (isAdmin())
            return new Integer(0);
        else
            return (Number)storedValueForKey("limitTicketView")==null?preference()
                .limitTicketView():(Number)storedValueForKey("limitTicketView");
    }
    

    public void setLimitTicketView(Number value)
    {
        takeStoredValueForKey(value,"limitTicketView");
    }

    public boolean limitTicketByTechGroupBoolean() {
    	return new Integer(1).equals(limitTicketByTechGroup());
    }
    
    /**
     * Determines whether this tech's tickets are limited by tech group. Always 0 for admins.
     * 
     * @return whether tickets are limited by tech group
     */
    public Number limitTicketByTechGroup() {
        // Admins get 0 here as well, so tech-group limits never apply to them.
        if (isAdmin())
            return new Integer(0);
        else
            return (Number)storedValueForKey("limitTicketByTechGroup")==null?preference().limitTicketByTechGroup():(Number)storedValueForKey("limitTicketByTechGroup");

    }
    

    public void setLimitTicketByTechGroup(Number value)
    {
        takeStoredValueForKey(value,"limitTicketByTechGroup");
    }


    public Number allowTechClientEdit()
    {
        if (isAdmin())
            return new Integer(1);
        else
            return (Number)storedValueForKey("allowTechClientEdit")==null?preference()
                .allowTechClientEdit():(Number)storedValueForKey("allowTechClientEdit");
    }

    public void setAllowTechClientEdit(Number value)
    {
        takeStoredValueForKey(value,"allowTechClientEdit");
    }

    public Number allowTechTaskEdit()
    {
        if (isAdmin())
            return new Integer(1);
        else
            return (Number)storedValueForKey("allowTechTaskEdit")==null?preference()
                .allowTechTaskEdit():(Number)storedValueForKey("allowTechTaskEdit");
    }

    public void setAllowTechTaskEdit(Number value)
    {
        takeStoredValueForKey(value,"allowTechTaskEdit");
    }

    public Number allowTechTicketDelete()
    {
        if (isAdmin())
            return new Integer(1);
        else
            return (Number)storedValueForKey("allowTechTicketDelete")==null?preference()
                .allowTechTicketDelete():(Number)storedValueForKey("allowTechTicketDelete");
    }

    public void setAllowTechTicketDelete(Number value)
    {
        takeStoredValueForKey(value,"allowTechTicketDelete");
    }

    public boolean allowTechTicketDeleteBoolean()
    {
        return new Integer(1).equals(allowTechTicketDelete());
    }

    public Number allowTechAssetDelete()
    {
        if (isAdmin())
            return new Integer(1);
        else
            return (Number)storedValueForKey("allowTechAssetDelete")==null?preference()
                .allowTechAssetDelete():(Number)storedValueForKey("allowTechAssetDelete");
    }

    public void setAllowTechAssetDelete(Number value)
    {
        takeStoredValueForKey(value,"allowTechAssetDelete");
    }

    public boolean allowTechAssetDeleteBoolean()
    {
        return new Integer(1).equals(allowTechAssetDelete());
    }
    
    public Number allowTechEditAssetAttachment()
    {
        if (isAdmin())
        	return new Integer(1);
        else
            return (Number)storedValueForKey("allowTechEditAssetAttachment")==null? preference().allowTechEditAssetAttachment(): (Number)storedValueForKey("allowTechEditAssetAttachment");
    }
    
    public void setAllowTechEditAssetAttachment(Number value)
    {
        takeStoredValueForKey(value,"allowTechEditAssetAttachment");
    }
    
    public boolean allowTechEditAssetAttachmentBoolean()
    {
        return new Integer(1).equals(allowTechEditAssetAttachment());
    }
    
    

    public Number allowTechClientDelete()
    {
        if (isAdmin())
            return new Integer(1);
        else
            return (Number)storedValueForKey("allowTechClientDelete")==null?preference()
                .allowTechClientDelete():(Number)storedValueForKey("allowTechClientDelete");
    }

    public void setAllowTechClientDelete(Number value)
    {
        takeStoredValueForKey(value,"allowTechClientDelete");
    }

    public boolean allowTechClientDeleteBoolean()
    {
        return new Integer(1).equals(allowTechClientDelete());
    }

    public Number allowTechCreateTechMessages()
    {
        if (isAdmin())
            return new Integer(1);
        else
            return (Number)storedValueForKey("allowTechCreateTechMessages")==null?preference()
                .allowTechCreateTechMessages():(Number)storedValueForKey("allowTechCreateTechMessages");
    }

    public void setAllowTechCreateTechMessages(Number value)
    {
        takeStoredValueForKey(value,"allowTechCreateTechMessages");
    }

    public boolean allowTechCreateTechMessagesBoolean()
    {
        return new Integer(1).equals(allowTechCreateTechMessages());
    }

    public Number allowTechCreatePublicMessages()
    {
        if (isAdmin())
            return new Integer(1);
        else
            return (Number)storedValueForKey("allowTechCreatePublicMessages")==null?preference()
                .allowTechCreatePublicMessages():
                (Number)storedValueForKey("allowTechCreatePublicMessages");
    }

    public void setAllowTechCreatePublicMessages(Number value)
    {
        takeStoredValueForKey(value,"allowTechCreatePublicMessages");
    }

    public boolean allowTechCreatePublicMessagesBoolean()
    {
        return new Integer(1).equals(allowTechCreatePublicMessages());
    }

    public Number allowTechVacationOption()
    {
        if (isAdmin())
            return new Integer(1);
        else
            return (Number)storedValueForKey("allowTechVacationOption")==null?preference()
                .allowTechVacationOption():(Number)storedValueForKey("allowTechVacationOption");
    }

    public void setAllowTechVacationOption(Number value)
    {
        takeStoredValueForKey(value,"allowTechVacationOption");
    }

    public Number allowTechViewTechs()
    {
        if (isAdmin())
            return new Integer(1);
        else
            return (Number)storedValueForKey("allowTechViewTechs")==null?preference()
                .allowTechViewTechs():(Number)storedValueForKey("allowTechViewTechs");
    }

    public void setAllowTechViewTechs(Number value)
    {
        takeStoredValueForKey(value,"allowTechViewTechs");
    }

    public Number allowTechViewAssets()
    {
        if (isAdmin())
            return new Integer(1);
        else
            return (Number)storedValueForKey("allowTechViewAssets")==null?preference()
                .allowTechViewAssets():(Number)storedValueForKey("allowTechViewAssets");
    }

    public void setAllowTechViewAssets(Number value)
    {
        takeStoredValueForKey(value,"allowTechViewAssets");
    }

    public Number myTicketsRefreshRate()
    {
        Number refreshRate=(Number)storedValueForKey("myTicketsRefreshRate");
        // An unset rate reads as PAGE_REFRESH_DISABLED (0 seconds).
        if (refreshRate == null)
            refreshRate = PAGE_REFRESH_DISABLED;
        
        return refreshRate;
    }

    public void setMyTicketsRefreshRate(Number value)
    {
        takeStoredValueForKey(value,"myTicketsRefreshRate");
    }
    
    public Number groupTicketsRefreshRate()
    {
        // Same default as the my-tickets rate: disabled when nothing is stored.
        Number refreshRate=(Number)storedValueForKey("groupTicketsRefreshRate");
        if (refreshRate == null)
            refreshRate = PAGE_REFRESH_DISABLED;
        
        return refreshRate;
    }

    public void setGroupTicketsRefreshRate(Number value)
    {
        takeStoredValueForKey(value,"groupTicketsRefreshRate");
    }
    
	public String friendlyLoginAttributeName() {
		// Fixed label for login forms; the matching stored key is given by loginAttributeName.
		return "User Name";
	}	

	public String loginAttributeName() {
		// Names the stored key that userName() and loginId() read.
		return "userName";
	}

	public String loginId() {
		return userName();
	}
	
	public boolean isLdapClient() {
		// All three must hold: the LDAP flag is Integer 1, a connection is linked, and an rdn is
		// stored. Missing any one makes the tech a non-LDAP user.
		return (new Integer(1).equals(useLdapAuthentication())
				&& (ldapConnection() != null) && (rdn() != null));
	}
	
	/*
	 * Close/Read Messages
	 */
    public NSArray closedMessages()
    {
        return (NSArray)storedValueForKey("closedMessages");
    }

    public void setClosedMessages(
            NSArray value)
    {
        takeStoredValueForKey(value,"closedMessages");
    }

    public void addToClosedMessages(
            Message object)
    {
        // These message helpers go through includeObjectIntoPropertyWithKey and
        // excludeObjectFromPropertyWithKey, which edit the to-many key with change notification
        // instead of mutating the array directly.
        includeObjectIntoPropertyWithKey(object,"closedMessages");
    }

    public void removeFromClosedMessages(
            Message object)
    {
        excludeObjectFromPropertyWithKey(object,"closedMessages");
    }

    public NSArray readMessages()
    {
        return (NSArray)storedValueForKey("readMessages");
    }

    public void setReadMessages(NSArray value)
    {
        takeStoredValueForKey(value,"readMessages");
    }

    public void addToReadMessages(Message object)
    {
        includeObjectIntoPropertyWithKey(object,"readMessages");
    }

    public void removeFromReadMessages(Message object)
    {
        excludeObjectFromPropertyWithKey(object,"readMessages");
    }

    public NSArray createdMessages()
    {
        return (NSArray)storedValueForKey("createdMessages");
    }

    public void setCreatedMessages(NSArray value)
    {
        takeStoredValueForKey(value,"createdMessages");
    }

    public void addToCreatedMessages(Message object)
    {
        includeObjectIntoPropertyWithKey(object,"createdMessages");
    }

    public void removeFromCreatedMessages(Message object)
    {
        excludeObjectFromPropertyWithKey(object,"createdMessages");
    }
    
    /**
     * Returns the tech groups this tech is a member of, together with the groups he manages.
     * 
     * @return member and managed tech groups
     */
    public NSMutableArray memberAndManagedTechGroups()
    {
        // Works on a copy, so the stored relationships are not changed. A group the tech both
        // belongs to and manages appears twice, and for admins the admin-only group is included.
        NSMutableArray groups=techGroups().mutableClone();
        groups.addObjectsFromArray(managedGroups());
        return groups;
    }

    public NSArray myMessages()
    {
        // Only messages this tech created, through the NotDeleted specification bound by creator.
        return MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(editingContext(),"Message",
            "NotDeleted",new NSDictionary(this,"creator"));
    }

    public NSArray allMessages()
    {
        // Same specification but bound by subscriber id, so every message of the subscriber is
        // included.
        return MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(editingContext(),"Message",
            "NotDeleted",new NSDictionary(subscriber().id(),"subscriberId"));
    }
    
    public NSArray allTechMessages()
    {
    	NSMutableDictionary bindings=new NSMutableDictionary();
    	bindings.setObjectForKey(subscriber().id(),"subscriberId");
    	// The current time is passed as the scheduledStartDate binding of the TechMessages
    	// specification, so the result depends on when it is called.
    	bindings.setObjectForKey(new NSTimestamp(),"scheduledStartDate");
        return MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(editingContext(),"Message",
            "TechMessages", bindings);
    }
    
    /**
     * Admins manage all of the subscriber's messages; other techs only their own.
     */
    public NSArray messageList()
    {
        if (isAdmin())
        {
            return allMessages();
        }
        else
        {
            return myMessages();
        }
    }

    
    /**
     * Gets an array of all tech Message objects available to this tech, including those Messages which
     * have been read or closed. A message that is specifically scheduled for delivery to tech groups is
     * only included if this tech is a member or manager of one of those groups.
     * 
     * @return an array of Message objects which are available to the tech.
     */
    public NSMutableArray availableMessages()
    {
        NSMutableArray availableMessages=new NSMutableArray();
        Enumeration enumerator=allTechMessages().objectEnumerator();
        while (enumerator.hasMoreElements())
        {
            Message aMessage=(Message)enumerator.nextElement();
            // Group restriction applies only when specifyTechGroups is Integer 1 and at least one
            // group is attached. A flagged message with no groups, or an unflagged one, is shown
            // to every tech.
            if (new Integer(1).equals(aMessage.specifyTechGroups()) && !(aMessage.techGroups()==null
                || aMessage.techGroups().count()==0))
            {
                // Example: a message for groups X and Y, with the tech in Y only, is added once
                // when Y is reached. A message for group Z alone is skipped.
                Enumeration techGroupEnum=memberAndManagedTechGroups().objectEnumerator();
                while (techGroupEnum.hasMoreElements())
                {
                    TechGroup aTechGroup=(TechGroup)techGroupEnum.nextElement();
                    if (aMessage.techGroups().containsObject(aTechGroup))
                    {
                        // add the message only once, on the first matching tech group
                        availableMessages.addObject(aMessage);
                        break;
                    }
                }
            }
            else
            {
                availableMessages.addObject(aMessage);
            }
        }
        return availableMessages;
    }

    
    /**
     * Returns an array consisting of Message objects which are available to this tech and which the
     * tech has not closed.
     * 
     * @return an array of Message objects which the tech has not closed.
     * @see #availableMessages()
     */
    public NSMutableArray visibleMessages()
    {
        NSMutableArray messages=new NSMutableArray();

        Enumeration enumerator=availableMessages().objectEnumerator();
        while (enumerator.hasMoreElements())
        {
            Message aMessage=(Message)enumerator.nextElement();
            {
                // closedMessages() is read anew for each message, so messages closed since the
                // last call are left out.
                if (!closedMessages().containsObject(aMessage))
                {
                    messages.addObject(aMessage);
                }
            }
        }
        return messages;
    }
    
    
    /**
     * Returns an array consisting of Message objects which are both visible to this tech and which the
     * tech has not yet read.
     * 
     * @return an array of Message objects which the tech has not yet read.
     * @see #visibleMessages()
     */
    public NSArray unreadMessages()
    {
        NSMutableArray messages=new NSMutableArray();

        Enumeration enumerator=visibleMessages().objectEnumerator();
        while (enumerator.hasMoreElements())
        {
            Message aMessage=(Message)enumerator.nextElement();
            {
                // Excludes messages whose read relationship contains them, leaving only unread
                // visible messages.
                if (!readMessages().containsObject(aMessage))
                {
                    messages.addObject(aMessage);
                }
            }
        }

        // Newest first by the message date key.
        NSArray orderings=new NSArray(new EOSortOrdering("date",EOSortOrdering.CompareDescending));
        return EOSortOrdering.sortedArrayUsingKeyOrderArray(messages,orderings);
    }

    
    /**
     * Returns an array consisting of Message objects which are both visible to this tech and which the
     * tech has read.
     * 
     * @return an array of Message objects which the tech has read.
     * @see #visibleMessages()
     */
    public NSArray visibleReadMessages()
    {
        NSMutableArray messages=new NSMutableArray();
        Enumeration enumerator=visibleMessages().objectEnumerator();
        while (enumerator.hasMoreElements())
        {
            Message aMessage=(Message)enumerator.nextElement();
            {
                // The reverse test of unreadMessages: only visible messages already marked read
                // are kept.
                if (readMessages().containsObject(aMessage))
                {
                    messages.addObject(aMessage);
                }
            }
        }

        NSArray orderings=new NSArray(new EOSortOrdering("date",EOSortOrdering.CompareDescending));
        return EOSortOrdering.sortedArrayUsingKeyOrderArray(messages,orderings);
    }

    
    /**
     * Returns whether the tech has visible messages which he has not yet read.
     * 
     * @return whether the tech has unread visible messages
     * @see #unreadMessages()
     */
    public boolean hasUnreadMessages()
    {
        // Builds the whole chain (fetch, group filter, closed and read filters, sort) on every
        // call, only to test whether the result is empty.
        if (unreadMessages().count()>0)
        {
            return true;
        }
        return false;

    }

    public Number workDaysFlag()
    {
        // Falls back to a fixed default flag value when nothing is stored; the value is read as a
        // day-of-week mask by ScheduleCalculator in isTimeWithinSchedule.
        Number value=(Number)storedValueForKey("workDaysFlag");
        if (value==null)
            value=new Integer(0x3e);
        return value;
    }

    public void setWorkDaysFlag(Number value)
    {
        if ((value!=null)&&(new Integer(0).equals(value)))
        {
        }
        takeStoredValueForKey(value,"workDaysFlag");
    }

    public Number workStartMinute()
    {
        // Fixed default start minute when unset, so schedule checks never see null.
        Number value=(Number)storedValueForKey("workStartMinute");
        if (value==null)
            value=new Integer(0x21c);
        return value;
    }

    public void setWorkStartMinute(Number value)
    {
        takeStoredValueForKey(value,"workStartMinute");
    }

    public Number workEndMinute()
    {
        // Fixed default end minute when unset, compared inclusively in isTimeWithinSchedule.
        Number value=(Number)storedValueForKey("workEndMinute");
        if (value==null)
            value=new Integer(0x3fc);
        return value;
    }

    public void setWorkEndMinute(Number value)
    {
        takeStoredValueForKey(value,"workEndMinute");
    }

    public Number specifyWorkSchedule()
    {
        // The schedule is used only when this is Integer 1; null or any other value means no
        // schedule, and the tech counts as always on shift.
        return (Number)storedValueForKey("specifyWorkSchedule");
    }

    public void setSpecifyWorkSchedule(Number value)
    {
        takeStoredValueForKey(value,"specifyWorkSchedule");
    }

    public NSData sortPrefs()
    {
        return (NSData)storedValueForKey("sortPrefs");
    }

    public void setSortPrefs(NSData value)
    {
        takeStoredValueForKey(value,"sortPrefs");
    }

    /**
     * Cached, editable form of the stored sort preferences; validateForSave writes it back. It is
     * transient, so it is not serialized with the object.
     */
    private transient NSMutableDictionary _sortPrefsDict=null;

    /**
     * The data the cache was last built from or written as, used to detect that the stored
     * sortPrefs changed.
     */
    private transient NSData _sortPrefsDictSnapshot=null;

    public NSMutableDictionary sortPrefsDict()
    {
        // Rebuilds when there is no cache yet, or when stored data exists and differs from the
        // snapshot, for example after another context saved new preferences. Null stored data with
        // an existing cache leaves the cache unchanged.
        if ((_sortPrefsDict==null)||((sortPrefs()!=null)&&(!sortPrefs()
            .equals(_sortPrefsDictSnapshot))))
        { // refresh only on null or if data changed
            _sortPrefsDictSnapshot=sortPrefs();
            // modify-in-place (on the existing IVAR)
            if (_sortPrefsDict==null)
                _sortPrefsDict=new NSMutableDictionary();
            NSDictionary dictFromDb=(NSDictionary)MDSDictionaryConverter
                .serializableObjectFromData(sortPrefs());
            // Merges the stored entries into the existing dictionary: keys present in the data
            // overwrite cached ones, while cached keys absent from the data remain.
            _sortPrefsDict.addEntriesFromDictionary(dictFromDb);
        }

        // Called on every access, because callers change the returned dictionary in place; this
        // marks the tech as changed so validateForSave writes the edits out.
        willChange();
        return _sortPrefsDict;
    }

    /**
     * Reused by managedTechGroupLevels, which clears and refills this same array on each call.
     */
    private NSMutableArray _managedTechGroupLevels;

    public Number __emailOnClientUpdate()
    {
        Number emailOnClientUpdate=(Number)storedValueForKey("emailOnClientUpdate");
        // An unset value falls back to the EMAIL_ON_ALL_CLIENT_UPDATES constant, not to a
        // preference value.
        return emailOnClientUpdate!=null?emailOnClientUpdate:Preference.EMAIL_ON_ALL_CLIENT_UPDATES;
    }

    public String __emailOnClientUpdateString()
    {
        String str;
        Number emailOnClientUpdate=__emailOnClientUpdate();
        // Only the no-email and ticket-creation-only constants get their own labels; any other
        // value, the default included, reads "All client updates".
        if (Preference.NO_EMAIL_ON_CLIENT_UPDATES.equals(emailOnClientUpdate))
        {
            str="Never";
        }
        else if (Preference.EMAIL_ON_TICKET_CREATION_ONLY.equals(emailOnClientUpdate))
        {
            str="Ticket creation only";
        }
        else
        {// must be emailOnClientUpdate.intValue()==Preference.EMAIL_ON_ALL_CLIENT_UPDATES or something
            // else
            str="All client updates";
        }
        return str;
    }

    public void __setEmailOnClientUpdate(Number value)
    {
        takeStoredValueForKey(value,"emailOnClientUpdate");
    }

    // ui

    public Number noteCollapsingTreshold()
    {
        Number thresh=(Number)storedValueForKey("noteCollapsingTreshold");
        // Defaults to 4 when unset; the history threshold below defaults to 5.
        return thresh!=null?thresh:new Integer(4);
    }

    public void setNoteCollapsingTreshold(Number value)
    {
        takeStoredValueForKey(value,"noteCollapsingTreshold");
    }

    public Number historyCollapsingTreshold()
    {
        Number thresh=(Number)storedValueForKey("historyCollapsingTreshold");
        return thresh!=null?thresh:new Integer(5);
    }

    public void setHistoryCollapsingTreshold(Number value)
    {
        takeStoredValueForKey(value,"historyCollapsingTreshold");
    }

    public Tech backupTech()
    {
        return (Tech)storedValueForKey("backupTech");
    }

    public void setBackupTech(Tech value)
    {
        takeStoredValueForKey(value,"backupTech");
    }

    public StatusType groupTicketsStatusType()
    {
        return (StatusType)storedValueForKey("groupTicketsStatusType");
    }

    public void setGroupTicketsStatusType(StatusType value)
    {
        takeStoredValueForKey(value,"groupTicketsStatusType");
    }
    
    public Number allowTechTicketClose() {
    	if (isAdmin())
            return new Integer(1);
        else
            return (Number)storedValueForKey("allowTechTicketClose")==null? preference().allowTechTicketClose(): (Number)storedValueForKey("allowTechTicketClose");
    }
        
    public void setAllowTechTicketClose(Number value) {
    	takeStoredValueForKey(value,"allowTechTicketClose");
    }

    //properties for LDAP ---BEGIN ----

	/**
	 * LDAP information for setting up connection
	 */
	public LdapConnection ldapConnection() {
		return (LdapConnection) storedValueForKey("ldapConnection");
	}

	public void setLdapConnection(LdapConnection value) {
		takeStoredValueForKey(value, "ldapConnection");
	}
	
	//useLdapAuthentication will be 1 for LDAP Clients
	public Number useLdapAuthentication() {
		// Null reads as 0, so isLdapClient treats an unset value as not LDAP.
		return (Number) storedValueForKey("useLdapAuthentication") == null ? new Integer(0)
				: (Number) storedValueForKey("useLdapAuthentication");
	}

	public void setUseLdapAuthentication(Number value) {
		takeStoredValueForKey(value, "useLdapAuthentication");
	}
	
	public String rdn() {
		return (String) storedValueForKey("rdn");
	}

	public void setRdn(String value) {
		takeStoredValueForKey(value, "rdn");
	}
	
	// -- END --- for LDAP properties-------------------------
	
	
    /**
     * @return value of preference which specifies whether the backup tech is used when this tech is outside his work schedule.  Defaults to true.
     */
    public Number useBackupForSchedule() {
		// An unset value reads as 1, so out-of-schedule techs hand over to their backup by
		// default.
		return (Number) storedValueForKey("useBackupForSchedule") == null ? new Integer(1)
				: (Number) storedValueForKey("useBackupForSchedule");
	}

	public void setUseBackupForSchedule(Number value) {
		takeStoredValueForKey(value, "useBackupForSchedule");
	}

	/**
     * @return value of preference which specifies whether the backup tech is used when this tech is on vacation.  Defaults to true.
     */
    public Number useBackupForVacation() {
		// Also 1 when unset, so vacationing techs hand over to their backup by default.
		return (Number) storedValueForKey("useBackupForVacation") == null ? new Integer(1)
				: (Number) storedValueForKey("useBackupForVacation");
	}

	public void setUseBackupForVacation(Number value) {
		takeStoredValueForKey(value, "useBackupForVacation");
	}
	
	/**
	 * Retrieve this tech or his first available backup, considering schedule and vacation time.
	 * @return first available tech in this tech's backup chain, if he is not in scheduled work time or on vacation, his backup has not met the same conditions, etc.. If no backup tech is available, this tech is returned.
	 */
    public Tech thisTechOrFirstAvailableBackup() {
		try {
			// Trace: if tech A is on vacation and his backup B is available, the result is B. If B
			// is also on vacation with backup C, the search continues to C. An available tech ends
			// the search.
			if (isAvailable()) {
				return this;
			}
			if(new Integer(1).equals(onVacation())) {
				// Vacation is checked before schedule. With backup for vacation turned off, or no
				// backup set, the vacationing tech himself is returned.
				if(!new Integer(1).equals(useBackupForVacation()) || backupTech() == null) {
					return this;
				}
				else { 
					return backupTech().thisTechOrFirstAvailableBackup();
				}
			}
			else if(new Integer(1).equals(specifyWorkSchedule())) {
				// Reached only when the tech is not on vacation but has a schedule. A backup is
				// used only when the tech is outside his hours, the schedule handover is enabled
				// and a backup exists.
				if(!isTimeWithinSchedule(new NSTimestamp()) && new Integer(1).equals(useBackupForSchedule()) && backupTech() != null) {
					return backupTech().thisTechOrFirstAvailableBackup();
				}
				else {
					return this;
				}
			}
			// Covers a tech that is unavailable only because he is deleted or inactive: no backup
			// is tried, and the tech himself is returned.
			return this;
		} 
		//prevent stack overflow from recursive backups.  this will only occur if the backup chain loops back on itself.
		catch(StackOverflowError ex) { 
			return this;
		}
	}
	
	public ColumnSet assetColumnSet() {
        return (ColumnSet)storedValueForKey("assetColumnSet");
    }

    public void setAssetColumnSet(ColumnSet value) {
        takeStoredValueForKey(value,"assetColumnSet");
    }
    
    public ColumnSet clientColumnSet() {
        return (ColumnSet)storedValueForKey("clientColumnSet");
    }

    public void setClientColumnSet(ColumnSet value) {
        takeStoredValueForKey(value,"clientColumnSet");
    }
    
    public ColumnSet ticketColumnSet() {
    	return (ColumnSet)storedValueForKey("ticketColumnSet");
    }

    public void setTicketColumnSet(ColumnSet value) {
        takeStoredValueForKey(value,"ticketColumnSet");
    }
    
    /**
     * Identifies whether the tech can create or edit surveys.
     */
    public Number allowSurveyEdit() {
    	if (isAdmin()) {
            return new Integer(1);
        } else {
            // Same admin and preference fallback as the other permissions, reaching the preference
            // through subscriber() directly.
            return (Number)storedValueForKey("allowSurveyEdit")==null?subscriber().preference().allowSurveyEdit():(Number)storedValueForKey("allowSurveyEdit");
        }
    }
    
    public void setAllowSurveyEdit(Number value) {
    	takeStoredValueForKey(value,"allowSurveyEdit");
    }
    
    public NSArray techGroupLevels() {
    	return (NSArray) storedValueForKey("techGroupLevels");
    }
    
    public NSArray sortedTechGroupLevels() {
    	// Orders by level, then by group name within a level: levels (1, B), (2, A), (1, A) come
    	// out as (1, A), (1, B), (2, A).
    	EOSortOrdering levelOrder = EOSortOrdering.sortOrderingWithKey("level", EOSortOrdering.CompareAscending);
    	EOSortOrdering nameOrder = EOSortOrdering.sortOrderingWithKey("techGroup.name", EOSortOrdering.CompareAscending);
    	NSMutableArray orderings = new NSMutableArray(levelOrder);
    	orderings.addObject(nameOrder);
    	return EOSortOrdering.sortedArrayUsingKeyOrderArray(techGroupLevels(),orderings);
    }
    
    public NSMutableArray managedTechGroupLevels() {
    	// The same array instance is returned each time and refilled from the managed groups'
    	// levels, so callers must not keep it across calls or rely on its earlier contents.
    	if (_managedTechGroupLevels==null) {
    		_managedTechGroupLevels=new NSMutableArray();        	
           }
        // reuse the cached array instead of allocating a new one on each call
    	_managedTechGroupLevels.removeAllObjects();
    	for (Object aTechGroup: managedGroups()) {
    		_managedTechGroupLevels.addObjectsFromArray(((TechGroup)aTechGroup).techGroupLevels());
    	}
    	return _managedTechGroupLevels;
    }
    
    public NSArray techGroupLevelsForQuery() {
    	// Union of the tech's own levels and those of the groups he manages, without duplicates.
    	return ERXArrayUtilities.arrayByAddingObjectsFromArrayWithoutDuplicates(techGroupLevels(), managedTechGroupLevels());
    }

    /**
     * Determines whether this tech's view is limited by department group. Always 0 for admins;
     * otherwise falls back to the organization preference when not set for this tech.
     */
    public Number limitByDeptGroup() {
        if (isAdmin())
            return new Integer(0);
        else
            return (Number)storedValueForKey("limitByDeptGroup")
           		   == null ? preference().limitByDeptGroup() : (Number)storedValueForKey("limitByDeptGroup");
    }
    
    public void setLimitByDeptGroup(Number value) {
    	takeStoredValueForKey(value, "limitByDeptGroup");
    }
    
    public boolean limitByDeptGroupBoolean() {
    	return new Integer(1).equals(limitByDeptGroup());
    }
    
    /**
     * @return department groups to which this tech belongs
     */
    public NSArray departmentGroups()
    {
        return (NSArray)storedValueForKey("departmentGroups");
    }

    
    /**
     * Sets department groups to which this tech belongs.
     * @param value array of department groups
     */
    public void setDepartmentGroups(NSMutableArray value)
    {
        takeStoredValueForKey(value,"departmentGroups");
    }

    
    /**
     * Adds a department group to which this tech belongs.
     * @param object department group to which we're associating this tech
     */
    public void addToDepartmentGroups(LocationGroup object)
    {
        includeObjectIntoPropertyWithKey(object,"departmentGroups");
    }

    
    /**
     * Removes a department group from those to which this tech belongs.
     * @param object department group which we no longer associate with this tech
     */
    public void removeFromDepartmentGroups(LocationGroup object)
    {
        excludeObjectFromPropertyWithKey(object,"departmentGroups");
    }
    
    /**
     * Reports whether this tech is inactive (TRUE) or active (FALSE), as a number
     */
   public Number inactive() {
        // Null reads as 0, so availability checks and isAvailableString treat an unset value as
        // active.
        return (Number) 
            storedValueForKey("inactive")==null? 
                new Integer(0) : (Number)storedValueForKey("inactive");
    }

    /**
     * Sets whether this tech is inactive (TRUE/FALSE)
     * @param value number indicating whether this tech is inactive
     */
    public void setInactive(Number value) {
        takeStoredValueForKey(value,"inactive");
    }

    
    public Integer recentTicketAmount() {
    	// Defaults to 1 when unset; the stored value is cast to Integer.
    	return (Integer)storedValueForKey("recentTicketAmount")==null? new Integer(1):(Integer)storedValueForKey("recentTicketAmount");
    }

    
    public void setRecentTicketAmount(Number value) {
    	takeStoredValueForKey(value, "recentTicketAmount");
    }
    
    
    public Integer recentTicketUnit() {
    	// Also defaults to 1 when unset; it is paired with the amount in recentTicketTimePeriod.
    	return (Integer)storedValueForKey("recentTicketUnit")==null? new Integer(1):(Integer)storedValueForKey("recentTicketUnit");
    }

    
    public void setRecentTicketUnit(Number value) {
    	takeStoredValueForKey(value, "recentTicketUnit");
    }
    

    public MDSTimePeriod recentTicketTimePeriod()
    {
    	// Built from the amount and unit with their defaults, so it never receives null.
    	return new MDSTimePeriod(recentTicketAmount(), recentTicketUnit());
    }

    
    /**
     * Returns whether this tech can edit techs.
     * @return whether this tech can edit techs.
     */
	public Number allowTechEditTechs()
    {
        // Same pattern as the other permissions: admins get 1, otherwise the tech's value or the
        // preference's value.
        if (isAdmin())
            return new Integer(1);
        else
            return (Number)storedValueForKey("allowTechEditTechs")==null?preference()
                .allowTechEditTechs():(Number)storedValueForKey("allowTechEditTechs");
    }

	
	/**
     * Sets whether this tech can edit techs.
     * @param value whether this tech can edit techs
     */
    public void setAllowTechEditTechs(Number value)
    {
        takeStoredValueForKey(value,"allowTechEditTechs");
    }
    
    
    /**
     * Returns whether this tech can create tickets for groups other than those to which he belongs.
     * @return whether this tech can create tickets for groups other than those to which he belongs.
     */
	public Number allowTechTicketCreateForOtherGroups() {
		if (isAdmin()) {
			return new Integer(1);
		} else {
			// Admin override first, then the tech's own value, then the preference default.
			return (Number) storedValueForKey("allowTechTicketCreateForOtherGroups") == null ? preference()
				.allowTechTicketCreateForOtherGroups()
				: (Number) storedValueForKey("allowTechTicketCreateForOtherGroups");
		}
	}

	
	/**
	 * Sets whether this tech can create tickets for groups other than those to which he belongs.
	 * @param value whether this tech can create tickets for other groups
	 */
	public void setAllowTechTicketCreateForOtherGroups(Number value) {
		takeStoredValueForKey(value, "allowTechTicketCreateForOtherGroups");
	}

	
	/**
	 * Determines whether this tech can assign techs to tickets despite schedule/vacation status.
	 * @return whether this tech can assign tickets to techs who are not on shift or not available (on vacation, etc.)
	 */
	public Number allowTechAssignOverride() {
		if (isAdmin()) {
			return new Integer(1);
		}
		else {
			// Admins may always assign off-shift or unavailable techs; others follow their own
			// setting or the preference default.
			return (Number) storedValueForKey("allowTechAssignOverride")==null 
				? preference().allowTechAssignOverride()
				: (Number)storedValueForKey("allowTechAssignOverride");
		}
		
	}
	
	/**
	 * Sets whether this tech can assign techs to tickets despite schedule/vacation status.
	 * @param value whether this tech can override assignment availability
	 */
	public void setAllowTechAssignOverride(Number value) {
		takeStoredValueForKey(value, "allowTechAssignOverride");
	}
	
}
