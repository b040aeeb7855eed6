/*
 * Holds one ticket status record, reading and writing each attribute through storedValueForKey and
 * takeStoredValueForKey. The role checks compare this record's statusTypeId with the status types
 * that the owning subscriber's preference assigns to open, resolved, closed and cancelled.
 * countTime, description and isHiddenFromHomeListView are built on those role checks. A transient
 * _isNew flag is set on insertion and cleared during save validation, so a record that has not yet
 * been saved never counts as a special type. Several numeric flags are shown as "Yes" only when
 * they equal 1.
 */
package com.bravelin.whd;

import com.bravelin.util.LoggerUtils;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

import org.apache.log4j.Logger;

public class StatusType extends MDSGenericRecord
{
	private transient Logger _logger;
	/**
	 * True from insertion until validateForSave runs, or whatever setIsNew last set; it is not a
	 * stored key, so it is never persisted and a fetched record starts false.
	 */
	private boolean _isNew;
	
	public StatusType()
	{
		super();
		this._logger = LoggerUtils.getLogger(StatusType.class);
		this._isNew = false;
	}
	
	/**
	 * Runs when a new record is inserted into an editing context: it sets deleted to 0, gives a
	 * placeholder name and marks the record new.
	 */
	public void awakeFromInsertion(EOEditingContext ec)
	{
		super.awakeFromInsertion(ec);
		this.setDeleted(new Integer(0));
		this.setStatusTypeName("New Status Type");
		this._isNew = true;
	}
	
	/**
	 * The superclass validation runs first, so if it throws, the record keeps its new flag and the
	 * name default is not applied.
	 */
	public void validateForSave()
	{
		super.validateForSave();
		
		if (this.statusTypeName() == null)
			this.setStatusTypeName("Undefined");
		
		_isNew = false;
	}
	
	public boolean isNew()
	{
		return _isNew;
	}
	
	public void setIsNew(boolean newIsNew)
	{
		_isNew = newIsNew;
	}
	
	public Number deleted()
	{
		return (Number) this.storedValueForKey("deleted");
	}
	
	public void setDeleted(Number value)
	{
		this.takeStoredValueForKey(value, "deleted");
	}
	
	public void setReminderEnabledBoolean(boolean val)
	{
		this.setReminderEnabled(new Integer( val ? 1 : 0 ) );
	}
	
	/**
	 * Compares with an Integer zero through equals, so only an Integer 0 or a missing value
	 * (mapped to 0 by reminderEnabled) reads as false; any other stored value, such as 2, reads as
	 * true.
	 */
	public boolean reminderEnabledBoolean()
	{
		return ! new Integer( 0 ).equals( this.reminderEnabled() );
	}
	
	/**
	 * A missing value reads as 0, so callers like reminderEnabledString never see null.
	 */
	public Number reminderEnabled()
	{
		return (this.storedValueForKey("reminderEnabled") == null)
			? new Integer(0)
			: (Number) this.storedValueForKey("reminderEnabled");
	}
	
	public void setReminderEnabled(Number value)
	{
		this.takeStoredValueForKey(value, "reminderEnabled");
	}
	
	/**
	 * Only exactly 1 gives "Yes"; for example, 0 or 2 both give "No".
	 */
	public String reminderEnabledString()
	{
		return ( this.reminderEnabled().intValue() == 1 ) ? "Yes" : "No";
	}
	
	public Number subscriberId()
	{
		return (Number) this.storedValueForKey("subscriberId");
	}
	
	public void setSubscriberId(Number value)
	{
		this.takeStoredValueForKey(value, "subscriberId");
	}
	
	public Subscriber subscriber()
	{
		return (Subscriber) this.storedValueForKey("subscriber");
	}
	
	public void setSubscriber(Subscriber value)
	{
		this.takeStoredValueForKey(value, "subscriber");
	}
	
	public Number statusTypeId()
	{
		return (Number) this.storedValueForKey("statusTypeId");
	}
	
	public void setStatusTypeId(Number value)
	{
		this.takeStoredValueForKey(value, "statusTypeId");
	}
	
	public String statusTypeName()
	{
		return (String) this.storedValueForKey("statusTypeName");
	}
	
	public void setStatusTypeName(String value)
	{
		this.takeStoredValueForKey(value, "statusTypeName");
	}
	
	public Number displayOrder()
	{
		return (Number) this.storedValueForKey("displayOrder");
	}
	
	public void setDisplayOrder(Number value)
	{
		this.takeStoredValueForKey(value, "displayOrder");
	}
	
	public NSArray jobtickets()
	{
		return (NSArray) this.storedValueForKey("jobtickets");
	}
	
	public void setJobtickets(NSMutableArray value)
	{
		this.takeStoredValueForKey(value, "jobtickets");
	}
	
	/**
	 * Casts the relationship array to a mutable one and calls willChange before mutating it, so
	 * the editing context records the change before the array is altered in place.
	 */
	public void addToJobtickets(JobTicket object)
	{
		NSMutableArray array = (NSMutableArray) this.jobtickets();
		willChange();
		array.addObject(object);
	}
	
	public void removeFromJobtickets(JobTicket object)
	{
		NSMutableArray array = (NSMutableArray) this.jobtickets();
		willChange();
		array.removeObject(object);
	}
	
	/**
	 * Compares IDs rather than objects, and a record without a statusTypeId never matches.
	 */
	public boolean isOpenStatusType()
	{
		// Needs to return false when the subscriber or its preference is missing.
		if(this.subscriber() == null || this.subscriber().preference() == null || this.subscriber().preference().statusTypeOpen() == null )
			return false;
		
		if ( this.statusTypeId() == null )
			return false;
		
		return this.statusTypeId().equals(this.subscriber().preference().statusTypeOpen().statusTypeId());
	}
	
	public boolean isResolvedStatusType()
	{
		// Needs to return false when the subscriber or its preference is missing.
		if(this.subscriber() == null || this.subscriber().preference() == null || this.subscriber().preference().statusTypeResolved() == null )
			return false;
		
		if ( this.statusTypeId() == null )
			return false;
		
		return this.statusTypeId().equals(this.subscriber().preference().statusTypeResolved().statusTypeId());
	}
	
	public boolean isClosedStatusType()
	{
		// Needs to return false when the subscriber or its preference is missing.
		if(this.subscriber() == null || this.subscriber().preference() == null || this.subscriber().preference().statusTypeClosed() == null )
			return false;
		
		if ( this.statusTypeId() == null )
			return false;
		
		return this.statusTypeId().equals(this.subscriber().preference().statusTypeClosed().statusTypeId());
	}
	
	public boolean isCancelledStatusType()
	{
		// Needs to return false when the subscriber or its preference is missing.
		if(this.subscriber() == null || this.subscriber().preference() == null || this.subscriber().preference().statusTypeCancelled() == null )
			return false;
		
		if ( this.statusTypeId() == null )
			return false;
		
		return this.statusTypeId().equals(this.subscriber().preference().statusTypeCancelled().statusTypeId());
	}
	
	/**
	 * Open types and any other custom types stay visible; only the resolved, cancelled and closed
	 * roles are hidden.
	 */
	public boolean isHiddenFromHomeListView()
	{
		if (this.isResolvedStatusType() || this.isCancelledStatusType() || this.isClosedStatusType())
			return true;
		else
			return false;
	}
	
	/**
	 * New records are never special. The check also needs all four role types set on the
	 * preference; if one is missing, the result is false even when this record matches another
	 * role. Past the new check, statusTypeId must be non-null.
	 */
	public boolean isSpecialType()
	{
		if ( this.isNew() )
			return false;
		
		if ( this.subscriber() != null && this.subscriber().preference() != null && this.subscriber().preference().statusTypeOpen() != null && this.subscriber().preference().statusTypeCancelled() != null && this.subscriber().preference().statusTypeClosed() != null && this.subscriber().preference().statusTypeResolved() != null )
		{
			if ( this.statusTypeId().equals( this.subscriber().preference().statusTypeCancelled().statusTypeId() ) ||
			     this.statusTypeId().equals( this.subscriber().preference().statusTypeClosed().statusTypeId() ) ||
			     this.statusTypeId().equals( this.subscriber().preference().statusTypeOpen().statusTypeId() ) ||
			     this.statusTypeId().equals( this.subscriber().preference().statusTypeResolved().statusTypeId() ) ) 
				return true;
			else
				return false;
		}
		else
			return false;
	}
	
	/**
	 * Uses equals with an Integer 1, so the result depends on countTime returning an Integer.
	 */
	public boolean isCountingTime()
	{
		return new Integer( 1 ).equals( this.countTime() );
	}
	
	/**
	 * Gives 0 without an ID, and 0 for the closed and cancelled roles whatever is stored.
	 * Otherwise it gives the stored value, or 1 if none is stored. For example, an open type with
	 * no stored value gives 1, so isCountingTime is true.
	 */
	public Number countTime()
	{
		if ( this.statusTypeId() == null )
			return new Integer( 0 );
		
		if ( this.isClosedStatusType() || this.isCancelledStatusType() )
			return new Integer( 0 );
		else
			return (this.storedValueForKey("countTime") == null) ? new Integer(1) : (Number) this.storedValueForKey("countTime");
	}
	
	public void setCountTime(Number value)
	{
		this.takeStoredValueForKey(value, "countTime");
	}
	
	/**
	 * Reflects the role override in countTime, so a closed type shows "No" even if 1 is stored.
	 */
	public String countTimeEnabledString()
	{
		return ( this.countTime().intValue() == 1 ) ? "Yes" : "No";
	}
	
	public Number clientReminderEnabled()
	{
		return (this.storedValueForKey("clientReminderEnabled") == null)
			? new Integer(0)
			: (Number) this.storedValueForKey("clientReminderEnabled");
	}
	
	public void setClientReminderEnabled(Number value)
	{
		this.takeStoredValueForKey(value, "clientReminderEnabled");
	}
	
	public String clientReminderEnabledString()
	{
		return ( this.clientReminderEnabled().intValue() == 1 ) ? "Yes" : "No";
	}
	
	public Number listFilterType()
	{
		return (Number) this.storedValueForKey("listFilterType");
	}
	
	public void setListFilterType(Number value)
	{
		this.takeStoredValueForKey(value, "listFilterType");
	}
	
	public Number loadBalance()
	{
		return (Number) this.storedValueForKey("loadBalance");
	}
	
	public void setLoadBalance(Number value)
	{
		this.takeStoredValueForKey(value, "loadBalance");
	}
	
	public Number calendarEnabled()
	{
		return (Number) this.storedValueForKey("calendarEnabled");
	}
	
	public void setCalendarEnabled(Number value)
	{
		this.takeStoredValueForKey(value, "calendarEnabled");
	}
	
	/**
	 * Unlike the ID-based role checks, this compares whole objects with equals; a preference entry
	 * that is null simply matches nothing.
	 */
	public boolean isApprovalType()
	{
		if ( this.subscriber() != null && this.subscriber().preference() != null )
		{
			if ( this.equals( this.subscriber().preference().statusTypeApprovalDenied() ) ||
			     this.equals( this.subscriber().preference().statusTypeApproved() ) ||
			     this.equals( this.subscriber().preference().statusTypeNeedsApproval() ) )
				return true;
			else
				return false;
		}
		else
			return false;
	}
	
	/**
	 * The role text wins in the order open, closed, cancelled, resolved; the stored description is
	 * returned only for other types, so a value set through setDescription on a role type is kept
	 * but not read back here.
	 */
	public String description()
	{
		if ( this.isOpenStatusType() )
			return "Initial Status";
		else if ( this.isClosedStatusType() )
			return "Status for Closed Tickets";
		else if ( this.isCancelledStatusType() )
			return "Status for Cancelled Tickets";
		else if ( this.isResolvedStatusType() )
			return "Status for Resolved Tickets";
		else
			return (String) this.storedValueForKey("description");
	}
	
	public void setDescription(String value)
	{
		this.takeStoredValueForKey(value, "description");
	}
}
