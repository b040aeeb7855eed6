/*
 * Details tab for a new ticket. It adds the initial tech note binding, a label naming where the
 * rules assigned the ticket, and a check on whether the logging tech may override the assignment.
 * The override needs a problem type and a logging tech whose allowTechAssignOverride is 1. After
 * that, the tech-group, location and department limits must each pass.
 */
package com.bravelin.whd.ui;

import com.bravelin.whd.BillingRate;
import com.bravelin.whd.Session;
import com.bravelin.whd.StatusType;
import com.bravelin.whd.TechNote;
import com.webobjects.appserver.WOContext;

public class TicketNewDetails extends TicketDetailsTab {

	/**
	 * Constructor.
	 * @param aContext A <code>WOContext</code> object.
	 */
	public TicketNewDetails(WOContext aContext) {
		super(aContext);
	}

//============= Bindings =================
	private static final String
		_INITIAL_TECH_NOTE_KEY = "initialTechNote";
			
//============= Override WOComponent Methods =================
  public boolean newTicketDetailsVisible = true;
  
  public boolean synchronizesVariablesWithBindings() {
      return false;
  }
  
 public TechNote initialTechNote() {
   return (TechNote)valueForBinding(_INITIAL_TECH_NOTE_KEY);
 }

 public String ruleAssigneeString() {
   if(aJobTicket().techGroup() != null) {
     // Shows the tech group name when one is set, and otherwise the full name of the problem
     // type's client under the lead tech label. Both labels come from the session's translation
     // dictionary.
     return "<b>" + ((Session)session()).translationDict().objectForKey("lbl.techGroup").toString() + "</b>: " + aJobTicket().techGroup().name();
   }
   return "<b>" + ((Session)session()).translationDict().objectForKey("lbl.leadTech").toString() + "</b>: "  + aJobTicket().problemtype().client().fullName();
 }

  public boolean overrideVisibleToTech() {
	    boolean techGroup = false;
	    boolean locationGroup = false;
	    boolean departmentGroup = false;

	    if(aJobTicket().problemtype() != null) {
	      //If there is no tech logged by then there is no override available
	      if(aJobTicket().techLoggedBy() != null && new Integer(1).equals(aJobTicket().techLoggedBy().allowTechAssignOverride())) {
	        // When tech-group limiting is on, the tech must hold the ticket's problem type; when
	        // it is off, this check passes.
	        if(aJobTicket().techLoggedBy().limitTicketByTechGroupBoolean()) {
	          techGroup = aJobTicket().techLoggedBy().problemTypes().containsObject(aJobTicket().problemtype());
	        } else {
	          techGroup = true;
	        }
	        
	        //If the ticket has no location, then we don't need to apply this permission
	        if(aJobTicket().location() != null && aJobTicket().techLoggedBy().limitTicketViewBoolean()) {
	          // Each limit passes if it is disabled or the ticket lacks that attribute. For
	          // example, a ticket with no location passes the location check even for a
	          // location-limited tech.
	          locationGroup = aJobTicket().techLoggedBy().locations().containsObject(aJobTicket().location());
	        } else {
	          locationGroup = true;
	        }
	
	        //If the ticket has no department, then we don't need to apply this permission
	        if(aJobTicket().department() != null && aJobTicket().techLoggedBy().limitByDeptGroupBoolean()) {
	          departmentGroup = aJobTicket().techLoggedBy().departments().containsObject(aJobTicket().department());
	        } else {
	          departmentGroup = true;
	        }
	        
	        // All three checks must pass for the override to be visible.
	        return (techGroup && locationGroup && departmentGroup);
	      }
	    }
	    return false;
	  }
	  
  public BillingRate aBillingRate;

  public StatusType aStatusType;

}
