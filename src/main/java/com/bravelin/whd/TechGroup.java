/*
 * Persistent technician group record whose accessors read and write attributes and relationships
 * through key-value storage, many returning a fixed default when the stored value is null.
 * Insertion creates the first-level, manager and lead-tech TechGroupLevel records in the same
 * editing context. Later helpers find these levels by scanning techGroupLevels: levelOne and
 * topLevel come from the non-hidden levels sorted by level, while managerLevel and leadTechLevel
 * come from their flags. Adding or removing a problem type also reassigns or clears the level on
 * each of that type's job tickets. The in-memory _isNew flag gates sortedProblemTypes and
 * emailAccountCreatedIfNecessary.
 */
package com.bravelin.whd;

import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;

import java.util.Enumeration;

public class TechGroup extends MDSGenericRecord {

  /**
   * Values of the emailPref attribute, read through __emailPref and used by __emailPrefString and
   * __techsForEmailPref.
   */
  public final static int NONE = 0;
  public final static int ALL_GROUP_TECHS = 1;
  public final static int GROUP_MANAGER = 2;
  public final static int LEAD_TECH = 3;

  public final static int GROUP_LEVEL_TECH = 1;
  public final static int GROUP_LEVEL = 2;

  /**
   * Instance constants for the mail protocol codes; mailTicketsProtocolString compares against
   * POP3.
   */
  public final int IMAP = 1;
  public final int POP3 = 2;

  /**
   * Not persisted; it holds whatever a caller last passed to setOpenTotal.
   */
  protected String openTotal;

  private boolean _isNew = false;

  public void awakeFromInsertion(EOEditingContext ec) {
    super.awakeFromInsertion(ec);
  	setLocked(new Integer(0));
    // Each check runs before its level is created, so a group that already has that kind of level
    // keeps it and gets no second one.
    if (levelOne() == null) {
    	TechGroupLevel levelOne = new TechGroupLevel();
    	ec.insertObject(levelOne);
    	levelOne.setLevel(new Integer(1));
    	levelOne.setTechGroup(this);
    }
    if (managerLevel() == null) {
    	TechGroupLevel managerLevel = new TechGroupLevel();
    	ec.insertObject(managerLevel);
      managerLevel.setManagerLevel(new Integer(1));
    	managerLevel.setTechGroup(this);
    }
    if (leadTechLevel() == null) {
    	TechGroupLevel leadTechLevel = new TechGroupLevel();
    	ec.insertObject(leadTechLevel);
    	leadTechLevel.setLeadTechLevel(new Integer(1));
    	leadTechLevel.setTechGroup(this);
    }
    _isNew = true;
  }
  
  public void validateForSave() {
    super.validateForSave();
    if (name() == null)
      setName("Undefined");
    _isNew = false;
  }
  
  public boolean isNew() {
    return _isNew;
  }
  
  public void setIsNew(boolean newIsNew) {
    _isNew = newIsNew;
  }

  public Number id() {
    return (Number)storedValueForKey("id");
  }

  public Number locked() {
    return (Number)storedValueForKey("locked");
  }
  public void setLocked(Number value) {
    takeStoredValueForKey(value, "locked");
  }
  /**
   * Integer.equals is true only for an Integer, so the group counts as locked only when the stored
   * value is an Integer equal to 1.
   */
  public boolean isLocked() {
  	return new Integer(1).equals(locked());
  }
  public boolean useLocationGroupMgrBoolean() {
  	return new Integer(1).equals(useLocationGroupMgr());
  }

  public void setUseLocationGroupMgrBoolean(boolean value) {
    setUseLocationGroupMgr(new Integer(value ? 1 : 0));
  }

  public Number useLocationGroupMgr() {
    Number value = (Number)storedValueForKey("useLocationGroupMgr");
    // A missing value reads as 0, so useLocationGroupMgrBoolean is false by default.
    if (value==null) value = new Integer(0);
	return value;
  }
  public void setUseLocationGroupMgr(Number value) {
    takeStoredValueForKey(value, "useLocationGroupMgr");
  }

  public Number __emailPref() {
    // A missing preference reads as NONE, so callers never receive null.
    return (Number)storedValueForKey("emailPref")==null?new Integer(NONE):(Number) storedValueForKey("emailPref");
  }

  public void __setEmailPref(Number value) {
    takeStoredValueForKey(value, "emailPref");
  }

  public String __emailPrefString() {
    if (__emailPref() != null) {
      // LEAD_TECH and any unlisted code fall to the default label "None".
      switch (__emailPref().intValue()) {
      case NONE:
        return "None";
      case ALL_GROUP_TECHS:
        return "Group Level Techs";
      case GROUP_MANAGER:
        return "Group Manager";
      default:
        return "None";
      }
    }
    return "None";
  }

  /**
   * Returns a new array on every call. ALL_GROUP_TECHS gives the techs, GROUP_MANAGER gives the
   * manager if one is set, and any other value gives an empty array.
   */
  public NSArray __techsForEmailPref() {
    NSMutableArray techs = new NSMutableArray();
    switch (__emailPref().intValue()) {
    case ALL_GROUP_TECHS:
      if (techs() != null) {
        // The techs are copied into a fresh array, so a caller changing the result does not change
        // the relationship array.
        Enumeration enumerator = techs().objectEnumerator();
        while(enumerator.hasMoreElements()) techs.addObject(enumerator.nextElement());
      }
      break;
    case GROUP_MANAGER:
      if (manager() != null) techs.addObject(manager());
      break;
    }
    return techs;
  }

  public Number __autoAssign() {
    // A missing autoAssign value reads as 1.
    return (Number)storedValueForKey("autoAssign")==null?new Integer(1):(Number) storedValueForKey("autoAssign");
  }

  public void __setAutoAssign(Number value) {
    takeStoredValueForKey(value, "autoAssign");
  }

  public Number __autoAssignType() {
    // A missing autoAssignType value reads as 1.
    return (Number)storedValueForKey("autoAssignType")==null?new Integer(1):(Number) storedValueForKey("autoAssignType");
  }

  public void __setAutoAssignType(Number value) {
    takeStoredValueForKey(value, "autoAssignType");
  }

	public String autoAssignTypeString() {
		// The label comes from the first visible level; a group with no visible level reports
		// "No".
		if (levelOne() != null)
			return levelOne().autoAssignTypeString();
		else
			return "No";
	}

  public String autoAssignStatusString() {
    // Gives the same result as autoAssignTypeString.
    if (levelOne() != null)
      return levelOne().autoAssignTypeString();
    else
      return "No";
  }

  public String name() {
    return (String)storedValueForKey("name");
  }
  
  public void setName(String value) {
    takeStoredValueForKey(value, "name");
  }
  
  public Number managerId() { 
    return (Number)storedValueForKey("managerId");
  }

  public void setManagerId(Number value) {
	takeStoredValueForKey(value, "managerId");
  }

  public Number subscriberId() {
    return (Number)storedValueForKey("subscriberId");
  }

  public void setSubscriberId(Number value) {
    takeStoredValueForKey(value, "subscriberId");
  }

  public Tech manager() {
    return (Tech)storedValueForKey("manager");
  }

  public void setManager(Tech value) {
    takeStoredValueForKey(value, "manager");
  }

  public Subscriber subscriber() {
    return (Subscriber)storedValueForKey("subscriber");
  }

  public void setSubscriber(Subscriber value) {
    takeStoredValueForKey(value, "subscriber");
  }
  public NSArray sortedTechs() {
    NSArray techs = null;
    EOSortOrdering nameOrder = EOSortOrdering.sortOrderingWithKey(
      "lastName", EOSortOrdering.CompareAscending);
    NSArray orderings = new NSArray(nameOrder);
    // Returns a new array of the techs ordered by lastName ascending; the relationship array
    // itself is not reordered.
    techs = EOSortOrdering.sortedArrayUsingKeyOrderArray(techs(), orderings);
    return techs;
  }

  public NSArray clients() {
    return (NSArray)storedValueForKey("clients");
  }

  public void setClients(NSMutableArray value) {
    takeStoredValueForKey(value, "clients");
  }

  public void addToClients(Client object) {
    // The relationship array is cast to a mutable array and changed in place. willChange is called
    // first so the editing context records the change before the mutation.
    NSMutableArray array = (NSMutableArray)clients();
    willChange();
    array.addObject(object);
  }

  public void removeFromClients(Client object) {
    NSMutableArray array = (NSMutableArray)clients();
    willChange();
    array.removeObject(object);
  }

  public NSArray problemtypes() {
    return (NSArray)storedValueForKey("problemtypes");
  }

  public void setProblemtypes(NSMutableArray value) {
    takeStoredValueForKey(value, "problemtypes");
  }

  public void addToProblemtypes(ProblemType object) {
    // Tickets of the added problem type move to this group's first visible level. If the group has
    // no visible level, the tickets keep their current level.
    if (levelOne() != null) {
    	Enumeration ticketsEnum = object.jobtickets().objectEnumerator();
      while (ticketsEnum.hasMoreElements()) {
        JobTicket aTicket = (JobTicket)ticketsEnum.nextElement();
        aTicket.setTechGroupLevel(levelOne());
      }
    }
    NSMutableArray array = (NSMutableArray)problemtypes();
    willChange();
    array.addObject(object);
  }

  public void removeFromProblemtypes(ProblemType object) {
  	// Each ticket of the removed type loses its level, whether or not that level belonged to this
  	// group.
  	Enumeration ticketsEnum = object.jobtickets().objectEnumerator();
    while (ticketsEnum.hasMoreElements()) {
      JobTicket aTicket = (JobTicket)ticketsEnum.nextElement();
      aTicket.setTechGroupLevel(null);
    }
    NSMutableArray array = (NSMutableArray)problemtypes();
    willChange();
    array.removeObject(object);
  }

	public NSMutableArray sortedProblemTypes() {
    NSMutableArray groupProblems = new NSMutableArray();
	// A group that has not been saved yet gets an empty array. Otherwise, the subscriber's problem
	// types from ProblemType.problemTypeArrayForSubscriberId are kept only when their techgroup
	// equals this group.
	if (!isNew()) {
      NSDictionary bindings = new NSDictionary(subscriberId(), "subscriberId");
      EOEditingContext ec = editingContext();
	  NSArray leafChildrenProblemTypes = ProblemType.problemTypeArrayForSubscriberId(ec, subscriberId(), false, false, null);
  	  Enumeration enumerator = leafChildrenProblemTypes.objectEnumerator();
  	  while (enumerator.hasMoreElements()) {
  		ProblemType aProblemType = (ProblemType) enumerator.nextElement();
  		if (aProblemType.techgroup() != null && aProblemType.techgroup().equals(this))
  			groupProblems.addObject(aProblemType);
  	  }
	  return groupProblems;
	} else
      return groupProblems;
  }
  
  public void setOpenTotal(String newOpenTotal) {
  	openTotal = newOpenTotal;
  }
  public String openTotal() {
  	return openTotal;
  }

	public EmailAccount emailAccountCreatedIfNecessary () { 
		EmailAccount value = emailAccount();
		// An account is created only when none exists and the group is not new. It is then linked
		// on both sides and given this group's subscriber. A new group without an account gets
		// null.
		if (value == null && !isNew()) {
			EmailAccount aEmailAccount = new EmailAccount();
			editingContext().insertObject(aEmailAccount);
			this.addObjectToBothSidesOfRelationshipWithKey(aEmailAccount, "emailAccount");
			aEmailAccount.addObjectToBothSidesOfRelationshipWithKey(this, "techgroup");
			aEmailAccount.setSubscriber(subscriber());
      		value = aEmailAccount;
		}
		return value;
	}

  /**
   * Return Email Account
   */
  public EmailAccount emailAccount() {
    return (EmailAccount)storedValueForKey("emailAccount");
  }
  public void setEmailAccount(EmailAccount value) {
    takeStoredValueForKey(value, "emailAccount");
  }

  public String mailProtocolString() {
    String protocol="None";
    if(emailAccount()!=null && emailAccount().mailTicketsProtocol()!=null){
      // Protocol code 1 is labelled "IMAP" and any other non-null code "POP". "None" is returned
      // when there is no account or no protocol.
      return emailAccount().mailTicketsProtocol().equals(new Integer(1)) ? "IMAP" : "POP";
    }
    return protocol;
  }

  public String mailTicketsProtocolString() {
    // Only POP3 (2) gives "pop3". Any other value, including null, gives "imap". This method reads
    // emailAccount() with no null check.
    return new Integer(POP3).equals(emailAccount().mailTicketsProtocol()) ? "pop3" : "imap";
  } 

  public String statusIcon(){
    String icon="";
    if(!isLocked()){
      // An unlocked group shows its own account's icon, or the disabled icon when it has no
      // account. A locked group shows the icon of the subscriber preference's email account.
      icon=emailAccount()==null?"/helpdesk/status_disabled.gif":emailAccount().statusIcon();
    }else{
        icon=subscriber().preference().emailAccount().statusIcon();
    }  
    return icon; 
  }
 
  public NSArray messages() {
    return (NSArray)storedValueForKey("messages");
  }
  public void setMessages(NSArray value) {
    takeStoredValueForKey(value, "messages");
  }
  public void addToMessages(Message object) {
	includeObjectIntoPropertyWithKey(object, "messages");
  }
  public void removeFromMessages(Message object) {
	excludeObjectFromPropertyWithKey(object, "messages");
  }

  public NSArray faqs() {
    return (NSArray)storedValueForKey("faqs");
  }
  public void setFaqs(NSMutableArray value) {
    takeStoredValueForKey(value, "faqs");
  }
  public void addToFaqs(FAQ object) {
    NSMutableArray array = (NSMutableArray)faqs();
    willChange();
    array.addObject(object);
  }
  public void removeFromFaqs(FAQ object) {
    NSMutableArray array = (NSMutableArray)faqs();
    willChange();
    array.removeObject(object);
  }


  public Number adminOnly() {
    // A missing adminOnly value reads as 0.
    return (Number)storedValueForKey("adminOnly")==null?new Integer(0):(Number) storedValueForKey("adminOnly");
  }
  
  public void setAdminOnly(Number value) {
    takeStoredValueForKey(value, "adminOnly");
  }
  
  public NSArray techGroupLevels() {
    return (NSArray)storedValueForKey("techGroupLevels");
  }
  public void setTechGroupLevels(NSArray value) {
    takeStoredValueForKey(value, "techGroupLevels");
  }
  public void addToTechGroupLevels(TechGroupLevel object) {
    includeObjectIntoPropertyWithKey(object, "techGroupLevels");
  }
  public void removeFromTechGroupLevels(TechGroupLevel object) {
    excludeObjectFromPropertyWithKey(object, "techGroupLevels");
  }
  public NSArray sortedTechGroupLevels() {
    NSArray techs = null;
    EOSortOrdering nameOrder = EOSortOrdering.sortOrderingWithKey("level",
      EOSortOrdering.CompareAscending);
    NSArray orderings = new NSArray(nameOrder);
    // Returns a new array of levels ordered by the level number ascending.
    techs = EOSortOrdering.sortedArrayUsingKeyOrderArray(techGroupLevels(), orderings);
    return techs;
  }

	public NSArray visibleSortedTechGroupLevels() {
    // The removals are made on a copy while the loop enumerates a separately sorted array, so
    // removing a hidden level does not disturb the enumeration.
    NSMutableArray groupArray = new NSMutableArray(sortedTechGroupLevels());
    Enumeration groupEnum = sortedTechGroupLevels().objectEnumerator();
    while (groupEnum.hasMoreElements()) {
      TechGroupLevel aLevel = (TechGroupLevel)groupEnum.nextElement();
      if (aLevel.isHidden()) groupArray.removeObject(aLevel);
    }
    return groupArray;
  }
  
  public NSArray techs() {
    return (NSArray)storedValueForKey("techs");
  }

  public TechGroupLevel levelOne() {
    // Takes the lowest-numbered visible level. For example, with levels 1, 2 and 3 where level 1
    // is hidden, the result is level 2. The result is null when every level is hidden or none
    // exist.
    return visibleSortedTechGroupLevels().isEmpty() ? null : (TechGroupLevel)visibleSortedTechGroupLevels().objectAtIndex(0);
  }
  
  public TechGroupLevel topLevel() {
	// Takes the highest-numbered visible level. NSArray.lastObject gives null when no level is
	// visible.
	return (TechGroupLevel)visibleSortedTechGroupLevels().lastObject();
  }

  public Number escalationType() {
  	// A missing value reads as 1, so escalateToGroupLevelTech is true by default.
  	return (Number)storedValueForKey("escalationType") == null ? new Integer(1) : (Number)storedValueForKey("escalationType");
  }
  public void setEscalationType(Number value) {
  	takeStoredValueForKey(value, "escalationType");
  }
  public boolean escalateToGroupLevelTech() {
	return new Integer(1).equals(escalationType());
  }
  public String escalationTypeString() {
  	return escalateToGroupLevelTech() ? "Auto-Assign Tech at Next Level" : "No Tech Assignment at Next Level";
  }
  public TechGroupLevel managerLevel() {
	  // Returns the first level whose managerLevel flag is Integer 1, in relationship order and
	  // including hidden levels, or null when none is flagged.
	  Enumeration groupLevelEnum = techGroupLevels().objectEnumerator();
	  while (groupLevelEnum.hasMoreElements()) {
	  	TechGroupLevel aLevel = (TechGroupLevel)groupLevelEnum.nextElement();
	  	if (new Integer(1).equals(aLevel.managerLevel())) {
	  		return aLevel;
	  	}
	  }
	  return null;
  }
  public TechGroupLevel leadTechLevel() {
	  // Works like managerLevel but tests the leadTechLevel flag.
	  Enumeration groupLevelEnum = techGroupLevels().objectEnumerator();
	  while (groupLevelEnum.hasMoreElements()) {
	  	TechGroupLevel aLevel = (TechGroupLevel)groupLevelEnum.nextElement();
	  	if (new Integer(1).equals(aLevel.leadTechLevel())) {
	  		return aLevel;
	  	}
	  }
	  return null;
  }
}
