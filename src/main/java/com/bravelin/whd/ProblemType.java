/*
 * Models a problem type as a WebObjects enterprise object that can sit under a parent, forming a
 * tree scoped to one subscriber, and provides static helpers that build flat lists from that tree.
 * The list builders fetch the top-level types through named fetch specifications and then walk
 * children depth-first. Along the way they filter by lock state, leaf status, the tech's assigned
 * types, FAQ visibility, and a client's or ticket's locations and departments. The display-name
 * methods all join the root-to-self path from problemTypeHierarchy with different separators.
 * Survey settings fall back to the parent's when a type's own value is unset, so a subtree can
 * inherit them.
 */
package com.bravelin.whd;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSUtils;
import com.webobjects.eocontrol.EOAndQualifier;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOKeyValueQualifier;
import com.webobjects.eocontrol.EOOrQualifier;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSKeyValueCoding;
import com.webobjects.foundation.NSKeyValueCodingAdditions;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;

import er.extensions.eof.ERXQ;
import er.extensions.foundation.ERXArrayUtilities;

import java.util.Collection;
import java.util.Enumeration;

import org.apache.log4j.Logger;

/**
 * Attribute accessors read and write through storedValueForKey and takeStoredValueForKey. Several
 * getters substitute a default when the stored value is null, so a getter's result can differ from
 * what is actually stored.
 */
public class ProblemType extends MDSGenericRecord {

	// Static class logger setup and global variables
	protected static Logger _logger = LoggerUtils.getLogger(ProblemType.class);
	/**
	 * Holds the same string detailDisplayName passes as its separator. It contains an HTML
	 * character entity, so text joined with it is meant for HTML output.
	 */
	public static final String PROBLEM_TYPE_DOT_SEPARATOR = " &#8226; ";
	/**
	 * These three values are the codes stored in specificCustomFields. Note that a null stored
	 * value reads back as 0, which matches ALL_CUSTOM_FIELDS.
	 */
	public static final int ALL_CUSTOM_FIELDS = 0;
	public static final int SPECIFIC_CUSTOM_FIELDS = 1;
	public static final int NO_CUSTOM_FIELDS = 2;

	// Transient instance variables
	public String openTotal;

	/**
	 * Becomes true in awakeFromInsertion and false once validateForSave passes, so fetched objects
	 * start with false.
	 */
	private boolean _isNew;

	public ProblemType() {
		super();
	}

	/**
	 * Gives a newly inserted type its defaults: not deleted, not locked, model required, shown to
	 * clients, not limited to locations, and no custom fields.
	 */
	@Override
	public void awakeFromInsertion(EOEditingContext ec) {
		super.awakeFromInsertion(ec);
		this.setDeleted(new Integer(0));
		this.setModelRequired(new Integer(1));
		this.setShowClient(new Integer(1));
		this.setSpecificLocations(new Integer(0));
		this.setSpecificCustomFields(NO_CUSTOM_FIELDS);
		this.setDeleted(new Integer(0));
		this.setLocked(new Integer(0));
		this._isNew = true;
	}

	public boolean isNew() {
		return _isNew;
	}

	public void setIsNew(boolean newIsNew) {
		_isNew = newIsNew;
	}

	/**
	 * The raw stored name is checked rather than problemTypeName(), because that getter
	 * substitutes a default and never returns null. The super call runs first, so if it throws,
	 * the name is not filled in and _isNew stays true.
	 */
	@Override
	public void validateForSave() {
		super.validateForSave();
		if (storedValueForKey("problemTypeName") == null)
			setProblemTypeName("Undefined");
		this._isNew = false;
	}

	/**
	 * Returns an OR of "relationshipName = type" clauses for pt and every non-deleted descendant,
	 * with no lock or tech filtering. For example, A with child B, and B with child C, gives three
	 * clauses matching A, B and C.
	 */
	public static EOOrQualifier orQualifierForProblemTypeAndChildren(ProblemType pt, String relationshipName) {
		NSMutableArray qualArray = new NSMutableArray();
		// pt is seeded into the array first, so the qualifier matches the type itself as well as
		// its subtree.
		NSMutableArray problemTypes = new NSMutableArray(pt);
		_addChildrenToProblemTypeArrayForParent(problemTypes, pt, false, false, null);
		EOQualifier qual;
		// The loop runs over an immutable copy, so the array it reads is not the one being built.
		for (ProblemType aProblemType : (Collection<ProblemType>)problemTypes.immutableClone()) {
			qual = EOQualifier.qualifierWithQualifierFormat(relationshipName + " = %@", new NSArray(aProblemType));
			qualArray.addObject(qual);
		}
		return new EOOrQualifier(qualArray);
	}

	public EOOrQualifier orQualifierForProblemTypeAndChildren(String relationshipName) {
		return orQualifierForProblemTypeAndChildren(this, relationshipName);
	}

	/**
	 * Matches objects in memory when the problem type found at key is the selected type or one of
	 * its descendants. It is built as an equality key-value qualifier, but evaluateWithObject
	 * replaces the plain equality test.
	 */
	public static class DescendantQualifier extends EOKeyValueQualifier {

    public DescendantQualifier(String key, ProblemType value) {
      super(key, EOQualifier.QualifierOperatorEqual, value);
      _logger.debug("Using DescendantQualifier");
    }

    /**
     * Evaluates the descendant qualifier matching against every ancestor
     */
    public boolean evaluateWithObject(Object object) {
			// The evaluated object must support key paths, because key() may be a path such as a
			// relationship followed by another key.
			NSKeyValueCodingAdditions container = (NSKeyValueCodingAdditions)object;
      ProblemType problemTypeForKey = (ProblemType)container.valueForKeyPath(key());
      ProblemType selectedProblemType = (value() == NSKeyValueCoding.NullValue) ? null : (ProblemType)value();
      boolean isDescendantOf = false;

      // With nothing selected, every object matches, including objects whose key value is null.
      if (selectedProblemType == null) {
      	isDescendantOf = true;
      } else if (selectedProblemType != null && problemTypeForKey != null) {
      	isDescendantOf = problemTypeForKey.isDescendantOf(selectedProblemType);
      }

      return isDescendantOf;
    }

  }

	/**
	 * Returns true only when locked() holds an Integer equal to 1. A Long 1 would not match,
	 * because Integer.equals requires an Integer.
	 */
	public boolean isEmailReportType() {
		return new Integer(1).equals(locked());
	}

	/**
	 * Adds unsaved top-level types inserted in ec to the fetched parents, so types created in this
	 * editing context but not yet saved appear too. Locked parents are included.
	 */
	public static NSArray allParentProblemTypesForSubscriberId(EOEditingContext ec, Number subscriberId) {
		NSMutableArray parentProblemTypes = parentProblemTypesForSubscriberId(ec, subscriberId, false).mutableClone();
		ProblemType.addNewlyInsertedChildProblemTypesFromEcToArrayForParent(ec, parentProblemTypes, null);
		return parentProblemTypes;
	}

	public static NSArray parentProblemTypesForSubscriberId(EOEditingContext ec, Number subscriberId, final boolean hideLockedProblemTypes) {
		NSArray parents;
    // An NSDictionary does not accept null values, so subscriberId must be non-null.
    NSDictionary bindings = new NSDictionary(subscriberId, "subscriberId");
    // Chooses between the "ParentsNotLocked" and "Parents" fetch specifications of the ProblemType
    // entity. Both are bound only to subscriberId.
    if (hideLockedProblemTypes) {
    	parents = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, "ProblemType", "ParentsNotLocked", bindings);
    } else {
    	parents = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, "ProblemType", "Parents", bindings);
    }
		return parents;
	}

	/**
	 * Scans every object inserted in ec and keeps the ProblemType ones. When parent is null, it
	 * appends those with no parent; otherwise it appends those whose parent equals the given one.
	 * It does not check whether problemTypes already holds an object before appending.
	 */
	public static void addNewlyInsertedChildProblemTypesFromEcToArrayForParent(EOEditingContext ec, NSMutableArray problemTypes, ProblemType parent) {
		_logger.debug("Array size before newly inserted chilren: " + problemTypes.count());
		NSArray newlyInsertedProblemTypes = ec.insertedObjects();
		if (newlyInsertedProblemTypes.count() > 0) {
			Enumeration ptEnum = newlyInsertedProblemTypes.objectEnumerator();
			while (ptEnum.hasMoreElements()) {
				Object nextElement = ptEnum.nextElement();
				_logger.debug("\tInserted object: " + nextElement);
				if (nextElement instanceof ProblemType) {
					ProblemType aProblemType = (ProblemType)nextElement;
					if (parent == null) {
						if (aProblemType.isParent()) {
							problemTypes.addObject(aProblemType);
						}
					} else {
						if (parent.equals(aProblemType.parent())) {
							problemTypes.addObject(aProblemType);
						}
					}
				}
			}
		}
		_logger.debug("Array size after newly inserted chilren: " + problemTypes.count());
	}

	/**
	 * Returns a depth-first, pre-order list: each parent sorted by name, then its descendants in
	 * children() order. For example, if parents B (a leaf) and A (with leaf child A1) are passed
	 * with leafChildrenOnly, A is skipped but still walked, giving [A1, B].
	 */
	public static NSArray problemTypeArrayForSubscriberId(EOEditingContext ec, Number subscriberId, boolean hideLockedProblemTypes, boolean leafChildrenOnly, Tech aTech) {
		NSMutableArray problemTypeArray = new NSMutableArray();
		NSArray parents = parentProblemTypesForSubscriberId(ec, subscriberId, hideLockedProblemTypes);
		parents = ERXArrayUtilities.sortedArraySortedWithKey(parents, "problemTypeName");
		for (ProblemType aParent : (Collection<ProblemType>)parents) {
			// With leafChildrenOnly, any type that still has non-deleted children is left out of
			// the list, but it is still recursed into.
			if (!leafChildrenOnly || (leafChildrenOnly && aParent.isLeafChild())) {
				// A type is added unconditionally when there is no tech, the tech is an admin, or
				// limitTicketByTechGroup is not Integer 1. Otherwise it is added only if the
				// tech's own problemTypes contain it.
				if (aTech == null || aTech.isAdmin() || !new Integer(1).equals(aTech.limitTicketByTechGroup())) {
					problemTypeArray.addObject(aParent);
					_logger.debug("added parent type: " + aParent.problemTypeName());
				} else {
					if (aTech.problemTypes().containsObject(aParent)) {
						problemTypeArray.addObject(aParent);
						_logger.debug("added parent type limited by Tech Group: " + aParent.problemTypeName());
					}
				}
			}

			// Recurse outside the previous condition so that all children are considered
			_addChildrenToProblemTypeArrayForParent(problemTypeArray, aParent, hideLockedProblemTypes, leafChildrenOnly, aTech);
		}

		return problemTypeArray;
	}

	/**
	 * Appends aParent's non-deleted children and their subtrees in pre-order, using the same
	 * inclusion rules as the caller. Recursion depth equals tree depth, so this relies on parent
	 * links forming a tree without cycles.
	 */
	private static void _addChildrenToProblemTypeArrayForParent(NSMutableArray problemTypeArray, ProblemType aParent, boolean hideLockedProblemTypes, boolean leafChildrenOnly, Tech aTech) {
		NSArray children = aParent.children();
		if (hideLockedProblemTypes) {
			// A child whose locked value is neither 0 nor null is removed before the loop. That
			// drops its whole subtree too, because recursion only follows the filtered children.
			children = ERXQ.filtered(children, ERXQ.or(new EOQualifier[]{ERXQ.equals("locked", 0),ERXQ.isNull("locked")}));
		}
		for (ProblemType aChild : (Collection<ProblemType>)children) {
			if (!leafChildrenOnly || (leafChildrenOnly && aChild.isLeafChild())) {
				if (aTech == null || aTech.isAdmin() || !new Integer(1).equals(aTech.limitTicketByTechGroup())) {
					problemTypeArray.addObject(aChild);
				} else {
					if (aTech.problemTypes().containsObject(aChild)) {
						problemTypeArray.addObject(aChild);
					}
				}
			}

			// Recurse outside the previous condition so that all children are considered
			_addChildrenToProblemTypeArrayForParent(problemTypeArray, aChild, hideLockedProblemTypes, leafChildrenOnly, aTech);
		}
	}

	/**
	 * Builds the same pre-order walk as problemTypeArrayForSubscriberId, but parents keep fetch
	 * order and are not sorted. A type whose hideFromFaqs is 1 is omitted but still walked, so its
	 * visible descendants still appear.
	 */
	public static NSArray faqCategoryArrayForSubscriberId(EOEditingContext ec, Number subscriberId, boolean hideLockedProblemTypes, boolean leafChildrenOnly, Tech aTech) {
		NSMutableArray faqCategoryArray = new NSMutableArray();
		NSArray parents = parentProblemTypesForSubscriberId(ec, subscriberId, hideLockedProblemTypes);
		for (Enumeration enumerator = parents.objectEnumerator(); enumerator.hasMoreElements();) {
			ProblemType aParent = (ProblemType) enumerator.nextElement();

			// hideFromFaqs() reads null as 0, so a type with no stored flag is included.
			if (!new Integer(1).equals(aParent.hideFromFaqs())) {
				faqCategoryArray.addObject(aParent);
			}
			_logger.debug("added parent type: " + aParent.problemTypeName());

			// Recurse outside the previous condition so that all children are considered
			_addChildrenToFaqCategoryArrayForParent(ec, faqCategoryArray, aParent, hideLockedProblemTypes, leafChildrenOnly, aTech);
		}

		return faqCategoryArray;
	}

	private static void _addChildrenToFaqCategoryArrayForParent(EOEditingContext ec, NSMutableArray faqCategoryArray, ProblemType aParent, boolean hideLockedProblemTypes, boolean leafChildrenOnly, Tech aTech) {
		// children() counts only non-deleted in-memory children, so a type with none skips the
		// database fetch below.
		if (aParent.children().count() == 0) {
			return;
		}

		// Children come from the "Children" fetch specification bound to this parent rather than
		// from children(). Their order and deleted filtering therefore follow that specification.
		// The locked binding is added only when locked types are to be hidden.
		NSMutableDictionary childDict = new NSMutableDictionary();
		childDict.setObjectForKey(aParent, "parent");
		if (hideLockedProblemTypes) {
			childDict.setObjectForKey(new Integer(0), "locked");
		}
		NSArray children = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, "ProblemType", "Children", childDict);

		if (children != null) {
			for (Enumeration childrenEnum = children.objectEnumerator(); childrenEnum.hasMoreElements();) {
				ProblemType aChild = (ProblemType) childrenEnum.nextElement();

				if (!new Integer(1).equals(aChild.hideFromFaqs())) {
					faqCategoryArray.addObject(aChild);
				}

				_addChildrenToFaqCategoryArrayForParent(ec, faqCategoryArray, aChild, hideLockedProblemTypes, leafChildrenOnly, aTech);
			}
		}
	}

	public Number modelRequired() {
		// A null stored value reads as 0. The same null-to-default pattern appears in several
		// getters below, each with its own default.
		return (Number)storedValueForKey("modelRequired") == null ? 0 : (Number)storedValueForKey("modelRequired");
	}

	public void setModelRequired(Number value) {
		takeStoredValueForKey(value, "modelRequired");
	}

	public String modelRequiredSymbol() {
		// Returns an HTML character entity when the model is required (value 1), and an empty
		// string for any other value.
		return (modelRequired().intValue() == 1) ? "&#149;" : "";
	}

	public Number locked() {
		return (Number)storedValueForKey("locked");
	}

	public void setLocked(Number value) {
		takeStoredValueForKey(value, "locked");
	}

	public String problemTypeName() {
		// Never returns null; an unnamed type reads as "New Problem Type".
		return (String)storedValueForKey("problemTypeName") == null ? "New Problem Type" : (String)storedValueForKey("problemTypeName");
	}

	public void setProblemTypeName(String value) {
		takeStoredValueForKey(value, "problemTypeName");
	}

	public Number leadTechId() {
		return (Number)storedValueForKey("leadTechId");
	}

	public void setLeadTechId(Number value) {
		takeStoredValueForKey(value, "leadTechId");
	}

	public Number deleted() {
		return (Number)storedValueForKey("deleted");
	}

	public void setDeleted(Number value) {
		takeStoredValueForKey(value, "deleted");
	}

	public String problemTypeDescription() {
		return (String)storedValueForKey("problemTypeDescription");
	}

	public void setProblemTypeDescription(String value) {
		takeStoredValueForKey(value, "problemTypeDescription");
	}

	public Number groupId() {
		return (Number)storedValueForKey("groupId");
	}

	public void setGroupId(Number value) {
		takeStoredValueForKey(value, "groupId");
	}

	public Number subscriberId() {
		return (Number)storedValueForKey("subscriberId");
	}

	public void setSubscriberId(Number value) {
		takeStoredValueForKey(value, "subscriberId");
	}

	public Tech client() {
		return (Tech)storedValueForKey("client");
	}

	public void setClient(Tech value) {
		takeStoredValueForKey(value, "client");
	}

	public TechGroup techgroup() {
		return (TechGroup)storedValueForKey("techgroup");
	}

	public void setTechgroup(TechGroup value) {
		/*
		 * When the Tech Group changes, the job tickets of this problem type are moved to the new group's first level,
		 * otherwise job tickets with the old Tech Group level would remain.
		 */
		if (value != null && !value.equals(techgroup())) {
			for (Enumeration ticketsEnum = jobtickets().objectEnumerator(); ticketsEnum.hasMoreElements(); ) {
				JobTicket aTicket = (JobTicket) ticketsEnum.nextElement();
				if (value.levelOne() != null) {
					aTicket.setTechGroupLevel(value.levelOne());
				} else {
					aTicket.setTechGroupLevel(null);
				}
			}
		}

		takeStoredValueForKey(value, "techgroup");
	}

	public Subscriber subscriber() {
		return (Subscriber)storedValueForKey("subscriber");
	}

	public void setSubscriber(Subscriber value) {
		takeStoredValueForKey(value, "subscriber");
	}

	public ProblemType parent() {
		return (ProblemType)storedValueForKey("parent");
	}

	public void setParent(ProblemType value) {
		takeStoredValueForKey(value, "parent");
	}
	
	public NSArray children() {
		// Leaves out children whose deleted value is anything other than null or 0. The recursive
		// walkers, hasChildren and isLeafChild all see children through this filter.
		return ERXQ.filtered((NSArray)storedValueForKey("children"), ERXQ.or(new EOQualifier[]{ERXQ.isNull("deleted"), ERXQ.equals("deleted", 0)}));
	}

	/**
	 * Builds bindings for a caller's fetch specification. subscriberId() must be non-null, because
	 * an NSMutableDictionary does not accept null values.
	 */
	public NSMutableDictionary bindingsForNotDeletedProbTypesAndCurrentSubscriber() {
		NSMutableDictionary bindings = new NSMutableDictionary();
    bindings.setObjectForKey(this.subscriberId(), "subscriberId");
    bindings.setObjectForKey(new Integer(0), "deleted");
		return bindings;
	}

	public NSArray sortedChildren() {
		// Fetches through the "AllChildren" specification bound to this type rather than filtering
		// children(). Which children are included, and in what order, is decided by that
		// specification.
		return MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(editingContext(), "ProblemType", "AllChildren", new NSDictionary(this, "parent"));
	}
	
	/**
	 * Keeps only children with showClient = 1 and locked = 0, filtered in memory so the fetched
	 * order is preserved. A null in either attribute fails its comparison and excludes the child.
	 */
	public NSArray sortedChildrenVisibleToClients() {
		EOQualifier showClient = EOQualifier.qualifierWithQualifierFormat("showClient = 1", null);
		EOQualifier locked = EOQualifier.qualifierWithQualifierFormat("locked = 0", null);
		EOQualifier filterQualifier = new EOAndQualifier(new NSArray(new EOQualifier[] { showClient, locked }));
		return EOQualifier.filteredArrayWithQualifier(sortedChildren(), filterQualifier);
	}
	
	public NSArray sortedChildrenVisibleToClient(Client aClient) {
		// Applies only the client's own locations and departments, with no tech, ticket location
		// or ticket department.
		return ProblemType.filteredProblemTypesForClient(sortedChildrenVisibleToClients(), aClient, null, null, null);
	}

	/**
	 * Returns a copy without the types that are limited to specific locations and actually list
	 * some. A type flagged specificLocations = 1 but with an empty or null locations list stays in
	 * the result.
	 */
	public static NSMutableArray problemTypesForAllLocations(NSArray problemTypes) {
		NSMutableArray problemTypesForAllLocations = new NSMutableArray(problemTypes);
		if (problemTypes != null) {
			ProblemType aProblemType;
			for (Enumeration enumerator = problemTypes.objectEnumerator(); enumerator.hasMoreElements(); ) {
				aProblemType = (ProblemType) enumerator.nextElement();
				if (aProblemType != null 
						&& new Integer(1).equals(aProblemType.specificLocations())
						&& aProblemType.locations() != null 
						&& aProblemType.locations().count() != 0) {
					problemTypesForAllLocations.removeObject(aProblemType);
				}
			}
		}
		return problemTypesForAllLocations;
	}
	
	/**
	 * Types not limited to locations are always kept. A limited type with a non-empty locations
	 * list is kept only if that list contains aLocation, and it is removed when aLocation is null.
	 * For example, T limited to [L1] is kept for L1 and removed for L2 or null.
	 */
	public static NSMutableArray filterProblemTypesByLocation(NSArray problemTypes, Location aLocation) {
		NSMutableArray problemTypesFilteredByLocation = new NSMutableArray(problemTypes);
		if (problemTypes != null) {
			ProblemType aProblemType;
			for (Enumeration enumerator = problemTypes.objectEnumerator(); enumerator.hasMoreElements(); ) {
				aProblemType = (ProblemType) enumerator.nextElement();
				if (aProblemType != null 
						&& new Integer(1).equals(aProblemType.specificLocations())
						&& aProblemType.locations() != null 
						&& aProblemType.locations().count() != 0) {
					if (aLocation != null) {
						if (!MDSUtils.eoArrayContainsEo(aProblemType.locations(), aLocation)) {
							problemTypesFilteredByLocation.removeObject(aProblemType);
						}
					} else {
						problemTypesFilteredByLocation.removeObject(aProblemType);
					}
				}
			}
		}
		return problemTypesFilteredByLocation;
	}
	
	/**
	 * problemTypes must not be null, since objectEnumerator is called on it right away. Only types
	 * whose hideFromFaqs is 1 are removed.
	 */
	public static NSMutableArray filteredFaqCategories(NSArray problemTypes) {
		ProblemType aProblemType;
		Enumeration enumerator = problemTypes.objectEnumerator();
		NSMutableArray filteredFaqCategories = problemTypes.mutableClone();
		while (enumerator.hasMoreElements()) {
			aProblemType = (ProblemType) enumerator.nextElement();
			if (new Integer(1).equals(aProblemType.hideFromFaqs())) {
				filteredFaqCategories.removeObject(aProblemType);
			}
		}
		return filteredFaqCategories;
	}

	public static NSMutableArray filteredFaqCategoriesForClient(NSArray problemTypes, Client aClient) {
		// The client's location and department filter runs first, and FAQ-hidden types are then
		// removed from what remains.
		NSArray filteredProblemTypesForClient = ProblemType.filteredProblemTypesForClient(problemTypes, aClient, null, null, null);
		ProblemType aProblemType;
		Enumeration enumerator = filteredProblemTypesForClient.objectEnumerator();
		NSMutableArray filteredFaqCategoriesForClient = filteredProblemTypesForClient.mutableClone();
		while (enumerator.hasMoreElements()) {
			aProblemType = (ProblemType) enumerator.nextElement();
			if (new Integer(1).equals(aProblemType.hideFromFaqs())) {
				filteredFaqCategoriesForClient.removeObject(aProblemType);
			}
		}
		return filteredFaqCategoriesForClient;
	}
	
	/**
	 * Filters a copy in three stages: the tech's assigned types, then locations, then departments.
	 * A type survives only if every stage passes. The candidate location set is the client's
	 * locations plus ticketLocation, and departments are gathered the same way.
	 */
	public static NSMutableArray filteredProblemTypesForClient(NSArray problemTypes, Client aClient, Tech aTech, Location ticketLocation, Department ticketDepartment) {
		NSMutableArray problemTypesFilteredForClient = new NSMutableArray(problemTypes);
		if (problemTypes != null) {
			// Unless the tech may create tickets for other groups, remove the problem types not assigned to the tech.
			if (aTech != null && !new Integer(1).equals(aTech.allowTechTicketCreateForOtherGroups())) {
				for (ProblemType aProblemType : (Collection<ProblemType>)problemTypes) {
					if (!MDSUtils.eoArrayContainsEo(aTech.problemTypes(), aProblemType)) {
						problemTypesFilteredForClient.removeObject(aProblemType);
					}
				}
			}
			
			// Gather Departments and Locations
			NSMutableArray locationArray = new NSMutableArray();
			NSMutableArray departmentArray = new NSMutableArray();
			if (aClient != null && aClient.hasLocations()) {
				locationArray.addObjectsFromArray(aClient.locations());
			}
			// ticketLocation is added only if it is not already present, which keeps the candidate
			// set free of duplicates.
			if (ticketLocation != null && !MDSUtils.eoArrayContainsEo(locationArray, ticketLocation)) {
				locationArray.addObject(ticketLocation);
			}
			if (aClient != null && aClient.hasDepartments()) {
				departmentArray.addObjectsFromArray(aClient.departments());
			}
			if (ticketDepartment != null && !MDSUtils.eoArrayContainsEo(departmentArray, ticketDepartment)) {
				departmentArray.addObject(ticketDepartment);
			}
			
			Location aLocation;
			Department aDepartment;
			ProblemType aProblemType;
			boolean locationMatch, departmentMatch;
			// The loop walks the original input while removing from the copy. Removing a type that
			// the tech stage already removed has no effect.
			for (Enumeration enumerator = problemTypes.objectEnumerator(); enumerator.hasMoreElements(); ) {
				aProblemType = (ProblemType) enumerator.nextElement();
				if (aProblemType == null) {
					continue;
				}
				
				locationMatch = false;
				departmentMatch = false;

				// A type with specificLocations = 1 needs at least one shared location. If the
				// candidate set is empty, it can never match and is removed, unlike in
				// problemTypesForAllLocations.
				if (new Integer(1).equals(aProblemType.specificLocations())) {
					for (Enumeration locationEnum = locationArray.objectEnumerator(); locationEnum.hasMoreElements(); ) {
						aLocation = (Location) locationEnum.nextElement();
						if (MDSUtils.eoArrayContainsEo(aProblemType.locations(), aLocation)) {
							locationMatch = true;
							break;
						}
					}
				} else {
					// Types not limited to locations pass this dimension automatically. The
					// department block below follows the same rule.
					locationMatch = true;
				}

				if (new Integer(1).equals(aProblemType.specificDepartments())) {
					for (Enumeration departmentEnum = departmentArray.objectEnumerator(); departmentEnum.hasMoreElements(); ) {
						aDepartment = (Department) departmentEnum.nextElement();
						if (MDSUtils.eoArrayContainsEo(aProblemType.departments(), aDepartment)) {
							departmentMatch = true;
							break;
						}
					}
				} else {
					departmentMatch = true;
				}
				
				// Both dimensions must pass. For example, a type limited to [L1], with no
				// department limit, is kept when the client has [L2] and the ticket location is
				// L1.
				if (!locationMatch || !departmentMatch) {
					problemTypesFilteredForClient.removeObject(aProblemType);
				}
			}
		}
		return problemTypesFilteredForClient;
	}
	
	/*
		Visible when the problem type is not limited to specific locations or departments,
		or when at least one of the client's locations or departments matches.
	 */
	public boolean visibleToClient(Client aClient) {
		NSMutableArray locationArray = new NSMutableArray();
		NSMutableArray departmentArray = new NSMutableArray();
		// Used only as a flag, since the result depends solely on whether the count is above zero.
		int problemTypeMatch = 0;
		
		if (aClient != null && aClient.hasLocations()) {
			locationArray.addObjectsFromArray(aClient.locations());
		}
		if (aClient != null && aClient.hasDepartments()) {
			departmentArray.addObjectsFromArray(aClient.departments());
		}
		
		Location aLocation;
		Department aDepartment;
		// If either flag is 1, both lists are checked, and a single match in either one makes the
		// type visible. Only the client's own locations and departments count here, and there are
		// no ticket values.
		if (new Integer(1).equals(this.specificLocations()) || new Integer(1).equals(this.specificDepartments())) {
			for (Enumeration locationEnum = locationArray.objectEnumerator(); locationEnum.hasMoreElements(); ) {
				aLocation = (Location) locationEnum.nextElement();
				if (MDSUtils.eoArrayContainsEo(this.locations(), aLocation)) {
					problemTypeMatch++;
					break;
				}
			}
			for (Enumeration departmentEnum = departmentArray.objectEnumerator(); departmentEnum.hasMoreElements(); ) {
				aDepartment = (Department) departmentEnum.nextElement();
				if (MDSUtils.eoArrayContainsEo(this.departments(), aDepartment)) {
					problemTypeMatch++;
					break;
				}
			}
		} else {
			// With neither flag set, the type is visible to every client, including a null client.
			problemTypeMatch++;
		}
		
		if (problemTypeMatch > 0) {
			return true;
		}
		return false;
	}

	public void setChildren(NSMutableArray value) {
		takeStoredValueForKey(value, "children");
	}

	public NSArray jobtickets() {
		return (NSArray)storedValueForKey("jobtickets");
	}

	public void setJobtickets(NSMutableArray value) {
		takeStoredValueForKey(value, "jobtickets");
	}

	public void addToJobtickets(JobTicket object) {
		// The stored relationship must be an NSMutableArray, or the cast fails. willChange is
		// called before the mutation so the editing context records the object's state before it
		// changes. The same pattern is repeated in each addTo and removeFrom method here.
		NSMutableArray array = (NSMutableArray)jobtickets();
		willChange();
		array.addObject(object);
	}

	public void removeFromJobtickets(JobTicket object) {
		NSMutableArray array = (NSMutableArray)jobtickets();
		willChange();
		array.removeObject(object);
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

	public void setOpenTotal(String newOpenTotal) {
		openTotal = newOpenTotal;
	}

	public String openTotal() {
		return openTotal;
	}

	public String levelString() {
		// Only two labels exist: any type with a parent is "Child", whatever its depth.
		String level = "Child";
		if (this.parent() == null) {
			level = "Parent";
		}
		return level;
	}

	public boolean isParent() {
		if (this.parent() == null) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * True when no children remain after client filtering with the given tech, ticket location and
	 * ticket department. When hideInvisibleProblemTypes is set, the children are first limited to
	 * those with showClient = 1 and locked = 0.
	 */
	public boolean isLeafForClient(Client aClient, Tech aTech, Location ticketLocation, Department ticketDepartment, boolean hideInvisibleProblemTypes) {
		if (hideInvisibleProblemTypes) {
			if (ProblemType.filteredProblemTypesForClient(this.sortedChildrenVisibleToClients(), aClient, aTech, ticketLocation, ticketDepartment).count() == 0) {
				return true;
			}	else {
				return false;
			}
		}
		if (ProblemType.filteredProblemTypesForClient(this.sortedChildren(), aClient, aTech, ticketLocation, ticketDepartment).count() == 0) {
			return true;
		}	else {
			return false;
		}
	}
	
	public boolean isLeafForLocation(Location aLocation) {
		// True when no fetched child survives filterProblemTypesByLocation for aLocation. With a
		// null location, only children not limited to locations can survive.
		if (ProblemType.filterProblemTypesByLocation(this.sortedChildren(), aLocation).count() == 0) {
			return true;
		}	else {
			return false;
		}
	}

	public boolean isLeafChild() {
		// Based on non-deleted in-memory children, so a top-level type without children also
		// counts as a leaf.
		return (this.hasChildren()) ? false : true;
	}

	public boolean hasChildren() {
		// children() is called twice, and each call builds a new filtered array.
		if (this.children() == null || this.children().count() == 0) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Builds the root-first path by prepending each ancestor in turn. For example, C under B under
	 * A gives [A, B, C].
	 */
	public NSMutableArray problemTypeHierarchy() {
		NSMutableArray problemTypeHierarchy = new NSMutableArray();
		problemTypeHierarchy.addObject(this);

		ProblemType parentType = this.parent();
		while (parentType != null) {
			problemTypeHierarchy.insertObjectAtIndex(parentType, 0);
			parentType = parentType.parent();
		}
		return problemTypeHierarchy;
	}

	public String problemTypeArrayToStringWithProblemTypeSeparator(NSArray problemTypeArray, String separator) {
		String problemTypeString = "";

		if (problemTypeArray != null) {
			// Key-value coding on an NSArray returns each element's value for the key, going
			// through problemTypeName(). An unnamed type therefore shows as "New Problem Type". A
			// null array gives an empty string.
			problemTypeString = ((NSArray)problemTypeArray.valueForKey("problemTypeName")).componentsJoinedByString(separator);
		}
		return problemTypeString;
	}

	public String emailDisplayString() {
		return problemTypeArrayToStringWithProblemTypeSeparator(problemTypeHierarchy(), " > ");
	}

	/**
	 * Caps the " > " path at 50 characters, keeping the last component whole where possible. In
	 * the long case the result is always exactly 50 characters. For example, with the last name
	 * "Paper jam", lastComponent is " > Paper jam" (12 characters). That leaves 38 characters of
	 * prefix, whose last 4 become " ...", for 38 + 12 = 50.
	 */
	public String abbreviatedEmailDisplayString() {
		String str = "";
		int maxChars = 50;
		String displayString = emailDisplayString();

		if (displayString.length() <= maxChars) {
			str = displayString;
		} else {
			NSArray problemTypeArray = problemTypeHierarchy();
			String lastComponent = ((ProblemType)problemTypeArray.lastObject()).problemTypeName();
			lastComponent = lastComponent == null ? "" : lastComponent;

			// The " > " joiner is restored only when there is an ancestor, so the suffix matches
			// the tail of the full display string.
			if (problemTypeArray.count() > 1) {
				lastComponent = " > " + lastComponent;
			}

			// A last component of 50 or more characters keeps only its final 50. Its first three
			// characters are then replaced with "...".
			if (lastComponent.length() >= maxChars) {
				lastComponent = lastComponent.substring(lastComponent.length() - maxChars);
				str = "..." + lastComponent.substring("...".length());
			} else {
				// Substring of full display string based on total number of allowed characters
				int charsRemaining = maxChars - lastComponent.length();
				String prefix = displayString.substring(0, charsRemaining);
				String ellipse = " ...";

				// When fewer than 4 prefix characters fit, the ellipsis replaces the first 4
				// characters of lastComponent instead of the prefix's tail.
				if (prefix.length() < ellipse.length()) {
					lastComponent = ellipse + lastComponent.substring(ellipse.length());
				} else {
					prefix = prefix.substring(0, prefix.length() - ellipse.length()) + ellipse;
				}

				str = prefix + lastComponent;
			}
		}
		return str;
	}

	public String iCalDisplayName() {
		return problemTypeArrayToStringWithProblemTypeSeparator(problemTypeHierarchy(), " - ");
	}

	public String displayName() {
		// Child types show only their immediate parent's name above their own, not the full path.
		// parent() is non-null on that branch because isParent() was false.
		return isParent() ?
				"<table cellspacing=\"0\" border=\"0\" cellpadding=\"0\" class=\"problemTypeList\"><tr><td colspan=\"2\" height=\"10\" nowrap=\"nowrap\">" + problemTypeName() + "</td></tr></table>" :
				"<table cellspacing=\"0\" border=\"0\" cellpadding=\"0\" class=\"problemTypeList\"><tr><td colspan=\"2\" height=\"10\" nowrap=\"nowrap\">" + parent().problemTypeName() + "&nbsp;&#8226;</td></tr><tr><td width=\"10\"></td><td>" + problemTypeName() + "</td></tr></table>";
	}

	public String detailDisplayName() {
		return problemTypeArrayToStringWithProblemTypeSeparator(problemTypeHierarchy(), " &#8226; ");
	}

	public String reportDisplayName() {
		return problemTypeArrayToStringWithProblemTypeSeparator(problemTypeHierarchy(), " : ");
	}

	public String tsvDisplayName() {
		return problemTypeArrayToStringWithProblemTypeSeparator(problemTypeHierarchy(), "; ");
	}

	/**
	 * Recursively builds the root-first name path up to aProblemType, joined by separator. For
	 * example, B under A gives "A" + separator + "B". It uses the same ordering as
	 * problemTypeHierarchy.
	 */
	private String _ancestorStringForParent(ProblemType aProblemType, String separator) {
		String ancestorString;
		if (aProblemType.parent() == null) {
			ancestorString = aProblemType.problemTypeName();
		} else {
			ancestorString = this._ancestorStringForParent(aProblemType.parent(), separator);
			ancestorString += separator + aProblemType.problemTypeName();
		}
		return ancestorString;
	}

	/**
	 * Counts ancestors, so a top-level type is 0 and C under B under A is 2.
	 */
	public int depth() {
		int depth = 0;
		ProblemType parent = this.parent();
		while (parent != null) {
			depth++;
			parent = parent.parent();
		}
		return depth;
	}

	public Number showClient() {
		return (Number)storedValueForKey("showClient");
	}

	public void setShowClient(Number value) {
		takeStoredValueForKey(value, "showClient");
	}

	public String showClientSymbol() {
		// Returns an HTML character entity only when showClient is Integer 1.
		return (new Integer(1).equals(this.showClient())) ? "&#149;" : "";
	}

	public NSArray locations() {
		return (NSArray)storedValueForKey("locations");
	}

	public void setLocations(NSMutableArray value) {
		takeStoredValueForKey(value, "locations");
	}

	public void addToLocations(Location object) {
		NSMutableArray array = (NSMutableArray)locations();
		willChange();
		array.addObject(object);
	}

	public void removeFromLocations(Location object) {
		NSMutableArray array = (NSMutableArray)locations();
		willChange();
		array.removeObject(object);
	}

	public Number specificLocations() {
		return (Number)storedValueForKey("specificLocations") == null ? 0 : (Number)storedValueForKey("specificLocations");
	}

	public void setSpecificLocations(Number value) {
		takeStoredValueForKey(value, "specificLocations");
	}

	public NSArray customFieldDefinitions() {
		return (NSArray)storedValueForKey("customFieldDefinitions");
	}

	public void setCustomFieldDefinitions(NSArray value) {
		takeStoredValueForKey(value, "customFieldDefinitions");
	}

	public void addToCustomFieldDefinitions(CustomFieldDefinition object) {
		// Uses the EOF key-based inclusion, which changes only this side of the relationship; any
		// inverse is not updated here.
		this.includeObjectIntoPropertyWithKey(object, "customFieldDefinitions");
	}

	public void removeFromCustomFieldDefinitions(CustomFieldDefinition object) {
		this.excludeObjectFromPropertyWithKey(object, "customFieldDefinitions");
	}

	public Number specificCustomFields() {
		Number specificCustomFields = (Number)storedValueForKey("specificCustomFields");
		// Null reads as 0, the value of ALL_CUSTOM_FIELDS, while awakeFromInsertion stores
		// NO_CUSTOM_FIELDS for new types.
		return specificCustomFields == null ? Integer.valueOf(0) : specificCustomFields;
	}

	public void setSpecificCustomFields(Number value) {
		takeStoredValueForKey(value, "specificCustomFields");
	}

	public String locationSymbol() {
		// "S" means the type is limited to specific locations (value 1); any other value gives
		// "A".
		return (this.specificLocations().intValue() == 1) ? "S" : "A";
	}

	public Preference preference() {
		// subscriber() must be non-null, or this throws.
		return subscriber().preference();
	}

	public PriorityType priorityType() {
		// Falls back to the subscriber preference's defaultPriority when no priority type is
		// stored.
		return (PriorityType)storedValueForKey("priorityType") == null ? preference().defaultPriority() : (PriorityType)storedValueForKey("priorityType");
	}

	public void setPriorityType(PriorityType value) {
		takeStoredValueForKey(value, "priorityType");
	}

	/**
	 * Reflexive: a type counts as a descendant of itself. Otherwise it walks all ancestors up to
	 * the root. A null argument gives false. For example, C under B under A is a descendant of A,
	 * but A is not a descendant of C.
	 */
	public boolean isDescendantOf(ProblemType aProblemType) {
		boolean isDescendantOf = false;
		if (aProblemType != null) {
			if (MDSUtils.eoEqualsEo(this, aProblemType)) {
				// Current and test problem types are the same and therefore isDescendantOf returns true
				isDescendantOf = true;
			} else {
				ProblemType aParent = this.parent();
				while (aParent != null) {
					if (MDSUtils.eoEqualsEo(aParent, aProblemType)) {
						// Current problem type parent is equal to test problem type and therefore is a descendant
						isDescendantOf = true;
					}
					aParent = aParent.parent();
				}
			}
		}
		return isDescendantOf;
	}


	public Survey survey() {
		// A disabled survey, either set here or inherited from an ancestor, returns the NO_SURVEY
		// sentinel rather than null.
		if(surveyDisabledBoolean())
			return Survey.NO_SURVEY();
		Survey survey = (Survey)storedValueForKey("survey");
		// An unset survey is inherited recursively from the parent. For example, a child of a
		// parent with survey S returns S unless the child is disabled.
		if(survey == null && !isParent())
			survey = parent().survey();
		return survey;
	}

	public void setSurvey(Survey value) {
		// The sentinel is compared by identity and stored as a null survey with the disabled flag
		// set to 1. Any other value, including null, explicitly stores 0. That non-null flag stops
		// this type from inheriting a parent's disabled state.
		if(value == Survey.NO_SURVEY()) {
			setSurveyDisabled(new Integer(1));
			value = null;
		} else {
			setSurveyDisabled(new Integer(0));
		}
		this.takeStoredValueForKey(value, "survey");
	}

	public Number surveyDisabled() {
		Number surveyDisabled = (Number)storedValueForKey("surveyDisabled");
		// Only a null flag is inherited. A top-level type with no flag returns null, which
		// surveyDisabledBoolean reads as false.
		if(surveyDisabled == null && !isParent())
			surveyDisabled = parent().surveyDisabled();
		return surveyDisabled;
	}

	public boolean surveyDisabledBoolean() {
		return (new Integer(1)).equals(surveyDisabled());
	}

	public void setSurveyDisabled(Number value) {
		this.takeStoredValueForKey(value, "surveyDisabled");
	}

	public void setSurveyDisabled(boolean value) {
		setSurveyDisabled((value) ? new Integer(1) : new Integer(0));
	}

	public String defaultText() {
		return (String)storedValueForKey("defaultText");
	}

	public void setDefaultText(String value) {
		takeStoredValueForKey(value, "defaultText");
	}

	public Number descriptionRequired() {
		// Null reads as 1, so a description counts as required unless it is explicitly turned off.
		return (Number)storedValueForKey("descriptionRequired") == null ? 1 : (Number)storedValueForKey("descriptionRequired");
	}

	public void setDescriptionRequired(Number value) {
		takeStoredValueForKey(value, "descriptionRequired");
	}

	public NSArray departments() {
		return (NSArray)storedValueForKey("departments");
	}

	public void setDepartments(NSMutableArray value) {
		takeStoredValueForKey(value, "departments");
	}

	public void addToDepartments(Department object) {
		NSMutableArray array = (NSMutableArray)departments();
		willChange();
		array.addObject(object);
	}

	public void removeFromDepartments(Department object) {
		NSMutableArray array = (NSMutableArray)departments();
		willChange();
		array.removeObject(object);
	}

	public Number specificDepartments() {
		return (Number)storedValueForKey("specificDepartments") == null ? 0 : (Number)storedValueForKey("specificDepartments");
	}

	public void setSpecificDepartments(Number value) {
		takeStoredValueForKey(value, "specificDepartments");
	}

	public boolean hasDepartments() {
		if (this.departments() != null && this.departments().count() > 0) {
			return true;
		}
		return false;
	}

	public boolean hasLocations() {
		if (this.locations() != null && this.locations().count() > 0) {
			return true;
		}
		return false;
	}
	
	public Number hideFromFaqs() {
		// Null reads as 0, meaning the type is not hidden from FAQs.
		return (Number)storedValueForKey("hideFromFaqs") == null ? 0 : (Number)storedValueForKey("hideFromFaqs");
	}

	public void setHideFromFaqs(Number value) {
		takeStoredValueForKey(value, "hideFromFaqs");
	}
	
	public Number attachmentsEnabled() {
		// Null reads as 1, so attachments count as enabled by default.
		return (Number)storedValueForKey("attachmentsEnabled") == null ? 1 : (Number)storedValueForKey("attachmentsEnabled");
	}

	public void setAttachmentsEnabled(Number value) {
		takeStoredValueForKey(value, "attachmentsEnabled");
	}
	
	// Other logic
	public String uniqueID() {
		// Built from hashCode(), so two objects with equal hash codes get the same ID.
		return "ProblemType_" + hashCode();
	}

  public Number needsApproval() {
    // Null reads as 0.
    return (Number)storedValueForKey("needsApproval") == null
      ? new Integer(0)
        : (Number)storedValueForKey("needsApproval");
  }

  public void setNeedsApproval(Number value) {
    takeStoredValueForKey(value, "needsApproval");
  }

  public ApprovalProcess approvalProcess() {
    return (ApprovalProcess)storedValueForKey("approvalProcess");
  }

  public void setApprovalProcess(ApprovalProcess value) {
    takeStoredValueForKey(value, "approvalProcess");
  }

  public NSArray adminContactRoles() {
    return (NSArray)storedValueForKey("adminContactRoles");
  }

  public void setAdminContactRoles(NSMutableArray value) {
    takeStoredValueForKey(value, "adminContactRoles");
  }

  public void addToAdminContactRoles(AdminContactRole object) {
	  NSMutableArray array = (NSMutableArray)adminContactRoles();
	  willChange();
	  array.addObject(object);
	}

	public void removeFromAdminContactRoles(AdminContactRole object) {
	  NSMutableArray array = (NSMutableArray)adminContactRoles();
	  willChange();
	  array.removeObject(object);
	}

}//end ProblemType
