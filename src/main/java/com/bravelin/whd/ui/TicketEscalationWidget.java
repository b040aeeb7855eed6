/*
 * Draws an escalation indicator for the job ticket bound as "aJobTicket". level() turns the
 * ticket's tech group level into a number from 0 to 5. The CSS class names and the right-hand
 * image path are built from that number. levelMismatch is the shared gate: when the level does not
 * belong to the ticket's group, or the group has visible levels but none is chosen, every accessor
 * falls back to level 0 or the text "Level Error". Escalating hands control to the parent through
 * the action named by the escalateAction binding. The ticket is read from its binding on every
 * call and is never cached.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.JobTicket;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;

import org.apache.log4j.Logger;

public class TicketEscalationWidget extends WOComponent {
	
	protected static Logger _logger = LoggerUtils.getLogger(TicketEscalationWidget.class); 
	
	/**
	 * GROUP_MISMATCH is the number used for a mismatch or a missing level. TOP_INDICATOR_LEVEL is
	 * the ceiling, so class names and image folders only run from escalation_0 to escalation_5.
	 */
	private static final int GROUP_MISMATCH = 0, TOP_INDICATOR_LEVEL=5;


	/**
	 * Constructor. 
	 * @param aContext A <code>WOContext</code> object.
	 */
    public TicketEscalationWidget(WOContext aContext) {
        super(aContext);
    }
    
//  =========  Override WOComponent Methods =========                
    
    public boolean synchronizesVariablesWithBindings() {return false;}
    
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
    		super.appendToResponse(aResponse, aContext);        
    }
    
    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
    		super.takeValuesFromRequest(aRequest, aContext);        
    }
    
//	=========  Bindings =========
	private static final String _JOB_TICKET_KEY = "aJobTicket";
	private static final String _ESCALATE_ACTION_KEY = "escalateAction"; //()String
	private static final String _FIX_MISMATCH_ACTION_KEY = "fixMismatchAction"; //()String
   
// =========  Binding accessors =========
   private String _escalateAction = null;
   /**
    * The action name is read from its binding once and kept for the life of the component. A null
    * result is not cached, so a missing binding is evaluated again on every call.
    */
   public String escalateAction() {
	   		if(_escalateAction == null) {
	   			_escalateAction = (String)valueForBinding(_ESCALATE_ACTION_KEY);
	   		}
	   		return _escalateAction;
   }

   private String _fixMismatchAction = null;
   public String fixMismatchAction() {
	   		if(_fixMismatchAction == null) {
	   			_fixMismatchAction = (String)valueForBinding(_FIX_MISMATCH_ACTION_KEY);
	   		}
	   		return _fixMismatchAction;
   }

//=========  Accessors/mutators =========
	public boolean escalationAvailable() {
	   // A ticket with no level can't be escalated, and neither can one whose level is marked as a
	   // lead tech level.
	   if(_aJobTicket().techGroupLevel() != null) {
	       return !_aJobTicket().techGroupLevel().isLeadTechLevel();
	   }
	   return false;
   }
	
   /**
    * Gives the full level name for the detail view and "Level Error" when the level is missing or
    * mismatched. esclationLevelIndicatorList below follows the same rules but gives the short
    * name.
    */
   public String esclationLevelIndicator() {
      if(_aJobTicket().techGroupLevel() != null) {
    	  if(levelMismatch()) {
        	  return "Level Error";
          }
    	  
          return _aJobTicket().techGroupLevel().levelName();
      } else {
          return "Level Error";
      }
   }
   
   public String esclationLevelIndicatorList() {
      if(_aJobTicket().techGroupLevel() != null) {
    	  if(levelMismatch()) {
        	  return "Level Error";
          }
    	  
          return _aJobTicket().techGroupLevel().shortLevelName();
      } else {
          return "Level Error";
      }
   }
  
	
   /**
    * A hidden level shows its name, and a visible level shows its number, so level 3 gives "3".
    * The mismatch check comes first, so a wrong level never shows its number.
    */
   public String levelOnly() {
      if(_aJobTicket().techGroupLevel() != null) {
    	  if(levelMismatch()) {
    		  return "Level Error";
    	  }
    	  if(_aJobTicket().techGroupLevel().isHidden()) {
    		  return _aJobTicket().techGroupLevel().levelName();
    	  } else {
    		  return _aJobTicket().techGroupLevel().level().toString();
    	  }
      }
      return "Level Error";
   }
   
   /**
    * For level 2 this gives "escalation_2_left". level() already returns 0 on a mismatch, so the
    * explicit fallback gives the same result as the main branch would.
    */
   public String widgetLeftClass() {
	 if(!levelMismatch()) {
   		return "escalation_" + level() + "_left";
	 } 
   	return "escalation_0_left";
   }

   public String widgetMiddleClass() {
	 if(!levelMismatch()) {
	    return "escalation_" + level() + "_middle";
	 } 
   	 return "escalation_0_middle";
   }
    
   public String escalationButtonPath() {
	 if(!levelMismatch()) {
		return "/helpdesk/escalation_widget/" + level() + "/right_enabled.gif";
	 }
	 // On a mismatch the right piece uses folder 0 and the edge image instead of the enabled
	 // button image, so no escalate control is drawn.
	 return "/helpdesk/escalation_widget/0/right_edge.gif";
   } 
   
   public String widgetRightClass() {
	 if(!levelMismatch()) {
	    return "escalation_" + level() + "_right";
	 } 
	 return "escalation_0_right";
   }
   
   public boolean hasGroupLevel() {
	  // Returns false only when no level is set and there is no mismatch, meaning the ticket has
	  // no group or its group has no visible levels. A mismatch counts as having a level, so the
	  // error indicator is still shown.
	  if(_aJobTicket().techGroupLevel() == null && !levelMismatch()) {
		  return false;
	  }
	  return true;
   }
   
//  ===========  Actions =========
   public WOComponent escalateTicket() {
      // The parent's method named by the bound string does the escalation. Returning null
      // redisplays the current page.
      performParentAction(escalateAction());
      return null;
   }
   
   public WOComponent fixTechGroupMismatch() {
	   //Re-apply the same problem type so its setter can resolve the mismatch
	   _aJobTicket().setProblemtype(_aJobTicket().problemtype());
	   return null;
   }
         
// =========  Private Methods =========
   private JobTicket _aJobTicket() {
      // This is evaluated again on each call, so the repeated calls in levelMismatch and level()
      // each go back to the binding.
      return (JobTicket)valueForBinding(_JOB_TICKET_KEY);
   }

   /**
    * Detects a ticket whose level does not belong to its group,
    * or whose group has visible levels while no level is selected.
    */
   public boolean levelMismatch() {
	   //The ticket's level belongs to a different group
	   if(_aJobTicket().techGroupLevel() != null) {
		   // A level is valid only when its own group is non-null and equal to the ticket's group.
		   // Any other case returns true here.
		   if(!(_aJobTicket().techGroupLevel().techGroup() != null && 
				   _aJobTicket().techGroupLevel().techGroup().equals(_aJobTicket().techGroup()))) {
			   return true;
		   } else if(_aJobTicket().techGroup() == null && _aJobTicket().techGroupLevel() != null) {
			   return true;
		   }
		   return false;
	   } else {
		   //The ticket's group has levels, but it has
		   //no level selected
		   if(_aJobTicket().techGroup() != null && 
				   _aJobTicket().techGroup().visibleSortedTechGroupLevels().count() != 0) {
			   // A group with at least one visible level but no level selected is an error. A
			   // group with no visible levels, or no group at all, is not.
			   return true;
		   }
		   return false;
	   }
	}

/**
 * Mismatches and missing levels map to 0, and hidden levels map to 5. Other levels are capped at
 * 5, so level 7 gives 5 and level 3 gives 3.
 */
protected int level() {
    if(_aJobTicket().techGroupLevel() != null) {
	      if(levelMismatch()) {
	    	  return GROUP_MISMATCH;
	      } else if(_aJobTicket().techGroupLevel().isHidden()) {
	    	  return TOP_INDICATOR_LEVEL;
	      } else if(_aJobTicket().techGroupLevel().level().intValue() >= TOP_INDICATOR_LEVEL) {
	    	  return TOP_INDICATOR_LEVEL;
	      } else {
	    	  return _aJobTicket().techGroupLevel().level().intValue();
	      }
      } else {
    	  return GROUP_MISMATCH;
      }
}
    	
}
