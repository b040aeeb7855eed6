/*
 * Persistent record for one rung of a tech group's escalation ladder, holding its level number,
 * its techs and job tickets, its auto-assign choice and its email flags, all read and written as
 * stored key-value properties. Two flags, managerLevel and leadTechLevel, mark a level as hidden.
 * Hidden levels report a fixed level number and handle their email settings differently from
 * visible ones. Moving to a neighbouring level goes through the owning TechGroup's sorted list of
 * visible levels. Most flags are stored as a Number 0 or 1, each with a boolean getter and setter
 * that read and write 1 or 0.
 */
package com.bravelin.whd;

import com.bravelin.util.LoggerUtils;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;

import org.apache.log4j.Logger;

public class TechGroupLevel extends MDSGenericRecord {
	/**
	 * level() reports these instead of the stored value for a hidden manager or lead-tech level. A
	 * level flagged as both reports 99, because the manager check runs first.
	 */
	public static int MANAGER_LEVEL = 99;
	public static int LEAD_TECH_LEVEL = 100;

	/**
	 * Auto-assign codes compared against autoAssign(). LEVEL_TECH has the same value, 1, as
	 * ALL_GROUP_TECHS, so only LEVEL_TECH can appear as a case in autoAssignTypeString: one switch
	 * cannot hold two labels with the same value.
	 */
	public static final int NONE = 0;
	public static final int ALL_GROUP_TECHS = 1; //"Level Tech" auto-assign setting
	public static final int LEVEL_TECH = ALL_GROUP_TECHS;
	public static final int GROUP_MANAGER = 2;
	public static final int LEAD_TECH = 3;

	//--SEND EMAIL UPON CLIENT UPDATE
	public static final Number SEND_TECH_EMAIL_UPON_ALL_CLIENT_UPDATES = new Integer(0);
	public static final Number SEND_TECH_EMAIL_UPON_TICKET_CREATION_ONLY = new Integer(1);
	
	private static final Logger _logger = LoggerUtils.getLogger(TechGroupLevel.class);

	/**
	 * Public constructor
	 */
	public TechGroupLevel() {
		super();
	}

	/**
	 * Hidden levels never expose their stored level: a manager level returns 99 and a lead-tech
	 * level returns 100. Level-based code such as isLevelOne() and levelName() therefore treats
	 * them apart from ordinary levels.
	 */
	public Number level() {
		if (!isHidden())
			return (Number)storedValueForKey("level");
		else if (isManagerLevel())
			return new Integer(MANAGER_LEVEL);
		else
			return new Integer(LEAD_TECH_LEVEL);
	}

	public void setLevel(Number value) {
		takeStoredValueForKey(value, "level");
	}

	public NSArray techs() {
		return (NSArray)storedValueForKey("techs");
	}

	public void setTechs(NSArray value) {
		takeStoredValueForKey(value, "techs");
	}

	public void addToTechs(Tech object) {
		includeObjectIntoPropertyWithKey(object, "techs");
	}

	public void removeFromTechs(Tech object) {
		excludeObjectFromPropertyWithKey(object, "techs");
	}

	public TechGroup techGroup() {
		return (TechGroup)storedValueForKey("techGroup");
	}

	public void setTechGroup(TechGroup value) {
		takeStoredValueForKey(value, "techGroup");
	}
	
	/**
	 * Differs from levelName() only in the manager label.
	 */
	public String shortLevelName() {
		if (isManagerLevel())
			return "Manager";
		else if (isLeadTechLevel())
			return "Lead Tech";
		else
			return "Level " + level();
		
	}
	
	public String levelName() {
		if (isManagerLevel())
			return "Group Manager";
		else if (isLeadTechLevel())
			return "Lead Tech";
		else
			return "Level " + level();
	}
	
	/**
	 * Returns a new array of the techs ordered by lastName ascending; the techs relationship keeps
	 * its own order.
	 */
	public NSArray sortedTechs() {
		EOSortOrdering order1 = EOSortOrdering.sortOrderingWithKey("lastName", EOSortOrdering.CompareAscending);
		NSArray sortOrderings = new NSArray(order1);
		return EOSortOrdering.sortedArrayUsingKeyOrderArray(techs(), sortOrderings);
	}

	public String techGroupNameAndLevel() {
		return techGroup().name() + " - " + levelName();
	}

	public NSArray jobTickets() {
		return (NSArray)storedValueForKey("jobTickets");
	}

	public void setJobTickets(NSArray value) {
		takeStoredValueForKey(value, "jobTickets");
	}

	public void addToJobTickets(JobTicket object) {
		includeObjectIntoPropertyWithKey(object, "jobTickets");
	}

	public void removeFromJobTickets(JobTicket object) {
		excludeObjectFromPropertyWithKey(object, "jobTickets");
	}

	/**
	 * Relies on the group's visible levels being sorted so that level n sits at index n-1.
	 * Indexing by the current level number then yields the next level: level 2 reads index 2,
	 * which holds level 3. The top level gets null.
	 */
	public TechGroupLevel nextLevel() {
		TechGroupLevel nextLevel = null;
		if (!equals(techGroup().topLevel()))
			nextLevel = (TechGroupLevel)techGroup().visibleSortedTechGroupLevels().objectAtIndex(level().intValue());
		return nextLevel;
	}
	
	/**
	 * Same indexing as nextLevel(), shifted back by two: level 3 reads index 1, which holds level
	 * 2. Level one gets null.
	 */
	public TechGroupLevel previousLevel() {
		TechGroupLevel prevLevel = null;
		if (!equals(techGroup().levelOne()))
			prevLevel = (TechGroupLevel)techGroup().visibleSortedTechGroupLevels().objectAtIndex(level().intValue()-2);
		return prevLevel;
	}
	
	public boolean isLevelOne() {
		return new Integer(1).equals(level());
	}
	
	public Number leadTechLevel() {
		return (Number)storedValueForKey("leadTechLevel");
	}

	public void setLeadTechLevel(Number value) {
		takeStoredValueForKey(value, "leadTechLevel");
	}

	public boolean isLeadTechLevel() {
		return new Integer(1).equals(leadTechLevel());
	}
	
	public Number managerLevel() {
		return (Number)storedValueForKey("managerLevel");
	}

	public void setManagerLevel(Number value) {
		takeStoredValueForKey(value, "managerLevel");
	}

	public boolean isManagerLevel() {
		return new Integer(1).equals(managerLevel());
	}

	public boolean isHidden() {
		return isManagerLevel() || isLeadTechLevel();
	}
	
	/**
	 * A missing stored value is reported as NONE, so callers always get a non-null code.
	 */
	public Number autoAssign() {
		return (Number)storedValueForKey("autoAssign") == null ? new Integer(NONE) : (Number)storedValueForKey("autoAssign");
	}

	public void setAutoAssign(Number value) {
		takeStoredValueForKey(value, "autoAssign");
	}
	
	public boolean isAutoAssignLevelTech() {
		return new Integer(ALL_GROUP_TECHS).equals(autoAssign());
	}
	
	public boolean isAutoAssignNone() {
		return (autoAssign() == null || new Integer(NONE).equals(autoAssign()) ? true : false);
	}
	
	public boolean isAutoAssignGroupManager() {
		return new Integer(GROUP_MANAGER).equals(autoAssign());
	}

	public boolean isAutoAssignLeadTech() {
		return new Integer(LEAD_TECH).equals(autoAssign());
	}

	/**
	 * Any code outside 0 to 3 is shown as None, the same as an unset value.
	 */
	public String autoAssignTypeString() {
		switch (autoAssign().intValue()) {
		case NONE:
			return "None";
		case LEVEL_TECH:
			return "Level Tech";
		case GROUP_MANAGER:
			return "Group Manager";
		case LEAD_TECH:
			return "Problem Type Lead Tech";
		default:
			return "None";
		}
	}

	/**
	 * Visible levels return their own stored flag. Hidden levels ignore it and take the default
	 * from the subscriber preference. Any exception along that chain, such as a missing group,
	 * subscriber or preference, is logged and null is returned, which sendClientEmailBoolean()
	 * reads as false.
	 */
	public Number sendClientEmail() {
		Number value = null;
		if (!isManagerLevel() && !isLeadTechLevel())
			value = (Number)storedValueForKey("sendClientEmail");
		else {
			try {
				value = techGroup().subscriber().preference().defaultSendClientEmail();
			} catch (Exception e) {
				_logger.error(e, e);
			}
		}
		return value;
	}

	public void setSendClientEmail(Number value) {
		takeStoredValueForKey(value, "sendClientEmail");
	}

	public boolean sendClientEmailBoolean() {
		return new Integer(1).equals(sendClientEmail());
	}

	public void setSendClientEmailBoolean(boolean value) {
		// The boolean setters store Integer 1 or 0, matching the getters, which treat only 1 as
		// true.
		setSendClientEmail(new Integer(value ? 1 : 0));
	}

	/**
	 * Same split as sendClientEmail(), but hidden levels use the preference's tech-email default.
	 */
	public Number sendTechEmail() {
		Number value = null;
		if (!isManagerLevel() && !isLeadTechLevel())
			value = (Number)storedValueForKey("sendTechEmail");
		else {
			try {
				value = techGroup().subscriber().preference().defaultSendTechEmail();
			} catch (Exception e) {
				_logger.error(e, e);
			}
		}
		return value;
	}

	public void setSendTechEmail(Number value) {
		takeStoredValueForKey(value, "sendTechEmail");
	}

	public boolean sendTechEmailBoolean() {
		return new Integer(1).equals(sendTechEmail());
	}

	public void setSendTechEmailBoolean(boolean value) {
		setSendTechEmail(new Integer(value ? 1 : 0));
	}

	/**
	 * Hidden levels always get null here, with no fallback to a default, so the boolean form is
	 * false for them.
	 */
	public Number sendLevelTechEmail() {
		Number value = null;
		if (!isManagerLevel() && !isLeadTechLevel())
			value = (Number)storedValueForKey("sendLevelTechEmail");
		return value;
	}

	public void setSendLevelTechEmail(Number value) {
		takeStoredValueForKey(value, "sendLevelTechEmail");
	}

	public boolean sendLevelTechEmailBoolean() {
		return new Integer(1).equals(sendLevelTechEmail());
	}

	public void setSendLevelTechEmailBoolean(boolean value) {
		setSendLevelTechEmail(new Integer(value ? 1 : 0));
	}

	public Number sendGroupMgrEmail() {
		Number value = null;
		if (!isManagerLevel() && !isLeadTechLevel())
			value = (Number)storedValueForKey("sendGroupMgrEmail");
		return value;
	}

	public void setSendGroupMgrEmail(Number value) {
		takeStoredValueForKey(value, "sendGroupMgrEmail");
	}

	public boolean sendGroupMgrEmailBoolean() {
		return new Integer(1).equals(sendGroupMgrEmail());
	}

	public void setSendGroupMgrEmailBoolean(boolean value) {
		setSendGroupMgrEmail(new Integer(value ? 1 : 0));
	}
	
	public Number sendClientUpdateToTech() {
		return (Number)storedValueForKey("sendClientUpdateToTech");
	}

	public void setSendClientUpdateToTech(Number value) {
		takeStoredValueForKey(value, "sendClientUpdateToTech");
	}

	public boolean sendClientUpdateToTechBoolean() {
		return new Integer(1).equals(sendClientUpdateToTech());
	}

	public void setSendClientUpdateToTechBoolean(boolean value) {
		setSendClientUpdateToTech(new Integer(value ? 1 : 0));
	}

	/**
	 * An unset value means 1, so a level with no stored value does send to level techs while a
	 * ticket is unassigned.
	 */
	public Number sendClientUpdateToLevelTechsIfUnassigned() {
		Number value = (Number)storedValueForKey("sendClientUpdateToLevelTechsIfUnassigned");
		if (value == null)
			value = new Integer(1);
		return value;
	}

	public void setSendClientUpdateToLevelTechsIfUnassigned(Number value) {
		takeStoredValueForKey(value, "sendClientUpdateToLevelTechsIfUnassigned");
	}

	public boolean sendClientUpdateToLevelTechsIfUnassignedBoolean() {
		return new Integer(1).equals(sendClientUpdateToLevelTechsIfUnassigned());
	}

	public void setSendClientUpdateToLevelTechsIfUnassignedBoolean(boolean value) {
		setSendClientUpdateToLevelTechsIfUnassigned(new Integer(value ? 1 : 0));
	}

	public Number sendClientUpdateToLevelTechs() {
		return (Number)storedValueForKey("sendClientUpdateToLevelTechs");
	}

	public void setSendClientUpdateToLevelTechs(Number value) {
		takeStoredValueForKey(value, "sendClientUpdateToLevelTechs");
	}

	public boolean sendClientUpdateToLevelTechsBoolean() {
		return new Integer(1).equals(sendClientUpdateToLevelTechs());
	}

	public void setSendClientUpdateToLevelTechsBoolean(boolean value) {
		setSendClientUpdateToLevelTechs(new Integer(value ? 1 : 0));
	}
	
	public Number sendClientUpdateToGroupMgr() {
		return (Number)storedValueForKey("sendClientUpdateToGroupMgr");
	}

	public void setSendClientUpdateToGroupMgr(Number value) {
		takeStoredValueForKey(value, "sendClientUpdateToGroupMgr");
	}
	
	public boolean sendClientUpdateToGroupMgrBoolean() {
		return new Integer(1).equals(sendClientUpdateToGroupMgr());
	}

	public void setSendClientUpdateToGroupMgrBoolean(boolean value) {
		setSendClientUpdateToGroupMgr(new Integer(value ? 1 : 0));
	}

	/**
	 * This method determines if email is sent to the techs within this group
	 * upon creation of a ticket by a client. It always returns true.
	 * See also isEmailSentToTechsOnClientTicketUpdates()
	 */
	public boolean isEmailSentToTechsOnClientTicketCreation() {
		return true;
	}
	
	/**
	 * This method determines if email is sent to the techs within this group
	 * upon updates to a ticket by a client, based on clientUpdateMailPref().
	 * See also isEmailSentToTechsOnClientTicketCreation()
	 */
	public boolean isEmailSentToTechsOnClientTicketUpdates() {
		// clientUpdateMailPref() turns an unset value into 0, so this is true unless 1 (creation
		// only) has been stored.
		return SEND_TECH_EMAIL_UPON_ALL_CLIENT_UPDATES.equals(clientUpdateMailPref());
	}
	
	public Number clientUpdateMailPref() {
		Number value = (Number)storedValueForKey("clientUpdateMailPref");
		if (value == null)
			value = SEND_TECH_EMAIL_UPON_ALL_CLIENT_UPDATES;
		return value;
	}

	public void setClientUpdateMailPref(Number value) {
		takeStoredValueForKey(value, "clientUpdateMailPref");
	}
}
