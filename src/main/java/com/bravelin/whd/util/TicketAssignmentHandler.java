/*
 * Works out which tech a job ticket is assigned to and writes a history entry explaining the
 * choice. assignJob is the entry point: it checks the creator override, the request type's tech
 * group and the level's autoAssign code, then hands off to one of three routines: the level's tech
 * pool, the request type's lead tech, or a group manager. The pool routine narrows the level's
 * techs by location group, department group and availability, then load-balances. Every routine
 * falls back to an available backup tech and appends sentences, with [b] tags, to one shared
 * ObjectWrapper explanation, which assignJob stores as the history entry's detail text.
 */
package com.bravelin.whd.util;

import com.bravelin.util.LocalizationUtils;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.ObjectWrapper;
import com.bravelin.whd.Client;
import com.bravelin.whd.DepartmentGroup;
import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.HistoryEntry;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.LocationGroup;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Tech;
import com.bravelin.whd.TechGroupLevel;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSSet;
import com.webobjects.foundation.NSTimestamp;

import java.util.Random;

import org.apache.log4j.Logger;

public class TicketAssignmentHandler
{
  protected static Logger _logger = LoggerUtils.getLogger(TicketAssignmentHandler.class);
  private EOEditingContext _ec;
  /**
   * The ticket being assigned; each routine reads its problem type, location, department and
   * level, and sets its client tech.
   */
  private JobTicket _aJobTicket;
  private String _locationLabel;
  private String _departmentLabel;

//Constructor
  public TicketAssignmentHandler(EOEditingContext ec, JobTicket jobTicket)
  {
    this._ec = ec;
    this._aJobTicket = jobTicket;
    
    // Localized labels are read once here and spliced into every explanation sentence; a missing
    // key falls back to the plain English word.
    _locationLabel = (String)LocalizationUtils.defaultTranslationDictionary().valueForKey("lbl.location");
    if (_locationLabel == null) {_locationLabel = "location";}

    _departmentLabel = (String)LocalizationUtils.defaultTranslationDictionary().valueForKey("lbl.department");
    if (_departmentLabel == null) {_departmentLabel = "department";}
  }


/** Assigns the job ticket based on its request type, the request type's tech group and the ticket's location and department groups,
 * even if auto assignment is disabled for the tech group level. The assignment and the reasons for it are recorded in a history entry.
*/
  public void autoAssignJob(HelpdeskUser user)
  {
  	// Passing true lets a level whose autoAssign is 0 still assign, through the level-tech branch,
  	// and the given user is recorded on the history entry.
  	TicketAssignmentHandler.this.assignJob(null, user, true);
  }



  public void assignJob()
  {
  	// Honours a disabled level and records no user on the history entry.
  	TicketAssignmentHandler.this.assignJob(null, null, false);
  }


  /**
   * The wrapper may be supplied by the caller so it can read the explanation afterwards; user is
   * only used to tag the history entry.
   */
  public void assignJob(com.bravelin.util.ObjectWrapper explanationWrapper, HelpdeskUser user, boolean ignoreAutoAssignDisabled)
  {
    if (explanationWrapper == null) {
    	// Starts from an empty string so that _addString always has text to append to.
    	explanationWrapper = new ObjectWrapper(new String());
    }
    _logger.info("Assigning ticket "+_aJobTicket.jobTicketId()+" . . .");

    // Returns before the history entry is created, so a ticket with no problem type gets no
    // assignment record at all.
    if (_aJobTicket.problemtype() == null) {
      _addString(explanationWrapper, "Ticket had no problem type, so was left unassigned. ");
      return;
    }
    // The creator override applies only when assignToTechCreator is exactly 1 and the ticket has
    // not been saved yet, so reassigning an existing ticket never snaps back to its creator.
    if (new Integer(1).equals(_aJobTicket.assignToTechCreator()) && _aJobTicket.isNew())
    {
      _aJobTicket.setClientTech(_aJobTicket.techLoggedBy());
      _addString(explanationWrapper, "Ticket assignment was overridden by the ticket creator "+_aJobTicket.clientTech().fullName());
    }
    else if (_aJobTicket.problemtype().techgroup() == null)
    {
      // With no tech group there is no manager or pool to fall back to, so the lead tech is the
      // only candidate.
      if (_leadTech() == null)
      {
      	_addString(explanationWrapper, "Request type [b]"+_aJobTicket.problemtype().detailDisplayName()+"[/b] did not belong to a tech group and did not have a lead tech assigned. Ticket was left unassigned.");
        _aJobTicket.setClientTech(null);
      }
      else
      {
      	_addString(explanationWrapper, "Request type [b]"+_aJobTicket.problemtype().detailDisplayName()+"[/b] did not belong to a tech group. ");
        _addString(explanationWrapper, "Ticket was assigned to the request type's lead tech, [b]"+_leadTech().fullName()+"[/b]. ");
    		TicketAssignmentHandler.this.assignToLeadTechOrBackup(explanationWrapper);
      }
    }
    else
    {
      // The level is read from the ticket, not from the group, so escalation decides which level's
      // rules apply.
      TechGroupLevel techGroupLevel = _aJobTicket.techGroupLevel();
    	_addString(explanationWrapper, "Request type [b]"+_aJobTicket.problemtype().detailDisplayName()+"[/b] belonged to tech group [b]"+_aJobTicket.problemtype().techgroup().name()+"[/b]. ");
      if (techGroupLevel == null) //group has no levels
      {
      	_addString(explanationWrapper, "Tech group has no levels. ");
      }
      else if (_autoAssignNone() && ignoreAutoAssignDisabled == false)
      {
      	_logger.info("Auto-Assign Disabled for Tech Group "+techGroupLevel.techGroup().name()+" "+techGroupLevel.levelName());
      	_addString(explanationWrapper, "Auto assignment was disabled for this group. ");
      }
      else
      {
      	_logger.info("Auto-Assign is enabled for "+techGroupLevel.techGroup().name()+" "+techGroupLevel.levelName());
        // Forcing assignment on a level with auto assignment disabled sends the ticket to the
        // level's tech pool. An autoAssign value that matches no branch assigns nobody, and the
        // current client tech stays.
        if (_autoAssignToLevelTech() || _autoAssignNone())
        {
        	TicketAssignmentHandler.this.assignToGroupLevelTechOrManager(explanationWrapper);
        }
        else if (_autoAssignToGroupManager())
        {
          // Both branches make the same call; whether the location group manager wins is decided
          // again inside assignToManagerOrBackup, and only the explanation text differs here.
          if (_locationGroupManagerHasPrecedence())
          {
          	_addString(explanationWrapper, "All tickets in this group were to be assigned to a manager, with precedence given to the manager of the ticket's "+_locationLabel+" Group. ");
						TicketAssignmentHandler.this.assignToManagerOrBackup(explanationWrapper);
          }
          else
          {
        		_addString(explanationWrapper, "All tickets in this group were to be assigned to the group's manager. ");
						TicketAssignmentHandler.this.assignToManagerOrBackup(explanationWrapper);
          }
        }
        else if (_autoAssignToLeadTech())
        {
        	_addString(explanationWrapper, "All tickets in this group were to be assigned to the request type's lead tech. ");
        	if (_leadTech() != null)
        	{
        		_addString(explanationWrapper, "The lead tech for request type [b]"+_aJobTicket.problemtype().detailDisplayName()+"[/b] was [b]"+_leadTech().fullName()+"[/b]. ");
        	}
        	TicketAssignmentHandler.this.assignToLeadTechOrBackup(explanationWrapper);
        }
      }
    }

  	// Runs after every branch that did not return early, including those that left the current
  	// client tech unchanged, so the note names whoever is responsible afterwards.
  	_createAssignmentHistoryEntry(_aJobTicket.editingContext(), "Assigned to "+_aJobTicket.responsibleParty().name(), explanationWrapper.toString(), user, new NSTimestamp());

    _logger.debug("TicketAssignmentHandler.assignJob(): Explanation for ticket assignment: "+explanationWrapper);
  }


  public void assignToGroupLevelTechOrManager()
  {
  	// A fresh wrapper is passed so callers that don't need the explanation can drop it.
  	TicketAssignmentHandler.this.assignToGroupLevelTechOrManager(new com.bravelin.util.ObjectWrapper());
  }


	
  /**
   * Manager and lead-tech levels go to a single person, with a backup when that person is
   * unavailable; any other level goes to the pool logic in _assignToGroupLevelTech.
   */
  public void assignToGroupLevelTechOrManager(com.bravelin.util.ObjectWrapper explanationWrapper)
  {
    //This method assumes the ticket already has a tech group and a proper level of tech group assigned to it.
  	TechGroupLevel level = _aJobTicket.techGroupLevel();
    if (level.isManagerLevel() || level.isLeadTechLevel())
    {
      Tech selectedTech = null;
      if (level.isManagerLevel())
      {
        // When the tech group prefers location group managers, the order is location group
        // manager, its backup, then tech group manager, then its backup.
        if (level.techGroup().useLocationGroupMgrBoolean())
        {
          if (_locationGroup() != null)
          {
          	_addString(explanationWrapper, "Ticket's escalation level was set to [b]"+_locationLabel+" Group Manager[/b] and ticket's "+_locationLabel+" belonged to "+_locationLabel+" Group [b]"+_locationGroup().name());
            // Use location group manager if available. If location manager is not available, try backup. If that is not available, try group manager.
              selectedTech = _locationGroupManager() == null ? null : _locationGroupManager().thisTechOrFirstAvailableBackup();
              if (selectedTech == null)
              {
                selectedTech = _techGroupManager() == null ? null : _techGroupManager().thisTechOrFirstAvailableBackup();
                if (selectedTech == null) //neither location group nor group manger was available
                {
                	_addString(explanationWrapper, ", but this "+_locationLabel+" Group had no manager, and the tech group had no manager. Ticket was left unassigned. ");
                } 
                else //location group manager was not available, so use group manager
                {
                	_addString(explanationWrapper, ", but this "+_locationLabel+" Group had no manager. Ticket was assigned to Tech Group manager [b]"+_techGroupManager().fullName()+"[/b]. ");
                  // thisTechOrFirstAvailableBackup may return someone other than the manager, so
                  // the explanation compares the result with the manager to report the
                  // substitution.
                  if (!selectedTech.equals(_techGroupManager()))
                  {
                  	_addString(explanationWrapper, _techGroupManager().firstName()+" was not available, so ticket was reassigned to backup tech [b]"+selectedTech.fullName()+"[/b]. ");
                  }
                }
              }
              else
              {
              	_addString(explanationWrapper, ". Ticket was assigned to "+_locationLabel+" Group manager [b]"+selectedTech.fullName()+"[/b]. ");
                if (!selectedTech.equals(_locationGroupManager()))
                {
                	_addString(explanationWrapper, _locationGroupManager().firstName()+" was not available, so ticket was reassigned to backup tech [b]"+selectedTech.fullName()+"[/b]. ");
                }
              }
          }
          else // no ticket location group
          {
            // Without a location group the ticket goes straight to the tech group manager or that
            // manager's backup.
            selectedTech = _techGroupManager() == null ? null : _techGroupManager().thisTechOrFirstAvailableBackup();
        		_addString(explanationWrapper, "Ticket's escalation level was set to [b]"+_locationLabel+" Group Manager[/b] but ticket's "+_locationLabel+" did not belong to a "+_locationLabel+" Group. ");
            if (selectedTech == null)
            {
            	_addString(explanationWrapper, "The Tech Group had no manager, either, so the ticket was left unassigned. ");
            }
            else
            {
            	_addString(explanationWrapper, "Ticket was assigned to Tech Group manager [b]"+selectedTech.fullName()+"[/b]. ");
              if (!selectedTech.equals(_techGroupManager()))
              {
              	_addString(explanationWrapper, _techGroupManager().firstName()+" was not available, so ticket was reassigned to backup tech [b]"+selectedTech.fullName()+"[/b]. ");
              }
            }
          }
        }
        else //problem's tech group is not set to use location group manager -- just use group manager
        {
          selectedTech = _techGroupManager() == null ? null : _techGroupManager().thisTechOrFirstAvailableBackup();
          if (selectedTech == null)
          {
          	_addString(explanationWrapper, "Ticket's escalation level was set to [b]Tech Group Manager[/b], but the group had no manager. Ticket was left unassigned. ");
          }
          else
          {
          	_addString(explanationWrapper, "Ticket's escalation level was set to [b]Tech Group Manager[/b], so ticket was assigned to group manager [b]"+selectedTech.fullName()+"[/b]. ");
            if (!selectedTech.equals(_techGroupManager()))
            {
            	_addString(explanationWrapper, _techGroupManager().firstName()+" was not available, so ticket was reassigned to backup tech [b]"+selectedTech.fullName()+"[/b]. ");
            }
          }
        }
            //Set client tech to selected tech
            _aJobTicket.setClientTech(selectedTech);
      }
      else if (level.isLeadTechLevel())
      {
        // The lead tech comes from the request type, not from the tech group.
        selectedTech = _leadTech() == null ? null : _leadTech().thisTechOrFirstAvailableBackup();
        if (selectedTech == null)
        {
        	_addString(explanationWrapper, "Ticket's escalation level was set to [b]Lead Tech[/b], but no lead tech was assigned to the request type. Ticket was left unassigned. ");
        }
        else
        {
        	_addString(explanationWrapper, "Ticket's escalation level was set to [b]Lead Tech[/b], so ticket was assigned to the request type's lead tech, [b]"+selectedTech.fullName()+"[/b]. ");
          if (!selectedTech.equals(_leadTech()))
          {
          	_addString(explanationWrapper, _leadTech().firstName()+" was not available, so ticket was reassigned to backup tech [b]"+selectedTech.fullName()+"[/b]. ");
          }
        }
            //Set client tech to selected tech
            _aJobTicket.setClientTech(selectedTech);
      }
    }
    else
    {
    	_assignToGroupLevelTech(explanationWrapper);
    }
  }


	/**
	 * Takes the level's techs through group filters, then availability, then picks among those
	 * with the fewest open jobs; if nobody is left the ticket goes to a manager.
	 */
	private void _assignToGroupLevelTech(com.bravelin.util.ObjectWrapper explanationWrapper)
  {
  	NSArray techArray = _aJobTicket.techGroupLevel().techs();
  	String levelName = _aJobTicket.techGroupLevel().shortLevelName();
  	// Appends " Level" only when the short name lacks the word, in any case: "Tier 2" becomes
  	// "Tier 2 Level" while "Level 1" is left alone.
  	if (levelName.toLowerCase().indexOf("level") == -1) {levelName += " Level";}
  	
  	if (techArray != null && techArray.count() != 0)
    {
      NSMutableDictionary openJobsCountsKeyedByTech;
      NSArray techsBeforeFiltering = techArray;
      NSArray filteredTechs = techArray;
      NSMutableArray explanations = new NSMutableArray();
      NSMutableArray applicableFilters = new NSMutableArray();
			// When the ticket has neither a location group nor a department group, only techs tied
			// to no location and no department are kept, so techs dedicated to specific groups are
			// not given unrelated tickets.
			if (_locationGroup() == null && _departmentGroup() == null)
			{
        filteredTechs = _techsWithoutLocationsOrDepartments(techArray);
        _logger.debug("  filteredTechs after filtering for techs not in a "+_locationLabel+" Group or "+_departmentLabel+" Group: "+filteredTechs.valueForKey("fullName"));
        String pronoun = techArray.count() - filteredTechs.count() == 1 ? "he/she" : "they";
        applicableFilters.addObject("no "+_locationLabel+" Group nor "+_departmentLabel+" Group");
        techArray = filteredTechs;
    	}
			else //location / department groups exist
			{
				// if the ticket's location belongs to a location group with members, keep only techs in that location group
				if (_locationGroup() != null && _locationGroup().clients().count() > 0)
				{
          _logger.debug("  techArray before filtering location Group: "+techArray.valueForKey("fullName"));
	        filteredTechs = _techsMatchingLocationGroup(techArray, _locationGroup());
	        _logger.debug("  filteredTechs after filtering for location group: "+filteredTechs.valueForKey("fullName"));
	        applicableFilters.addObject(_locationLabel+" Group [b]"+_locationGroup().name()+"[/b]");
	        techArray = filteredTechs;
				}
				// if the ticket's department belongs to a department group with techs, keep only techs in that department group
				if (_departmentGroup() != null && _departmentGroup().techs().count() > 0)
				{
	        // Filters the output of the location filter, so a tech must pass both filters when
	        // both groups apply.
	        filteredTechs = _techsMatchingDepartmentGroup(techArray, _departmentGroup());
	        _logger.debug("  Techs after filtering for department group: "+filteredTechs.count());
	        applicableFilters.addObject(_departmentLabel + " Group [b]"+_departmentGroup().groupName()+"[/b]");
	        techArray = filteredTechs;
				}
			}


      //Check for available techs
      if (techArray.count() > 0)
      {
      	int filtersCount = applicableFilters.count();
      	int MAX_TECHS_TO_SHOW_IN_LIST = 5;
      	// Builds one sentence naming the remaining techs, with the filter list only when a filter
      	// applied; the name list passes 5 as its limit.
      	explanations.addObject(levelName + " tech" + (techArray.count()==1?"":"s") + " " + (filtersCount>0?"belonging to " + MDSUtils.arrayToPrettyCommaSeparatedList(applicableFilters) + " " : "") + (techArray.count()==1?"was [b]"+((Tech)techArray.objectAtIndex(0)).fullName()+"[/b]":"were "+MDSUtils.arrayToPrettyCommaSeparatedList((NSArray)techArray.valueForKey("firstInitialAndLastNameBolded"), MAX_TECHS_TO_SHOW_IN_LIST)) + ". ");
        
        // Availability is checked after group filtering, so the explanation can name exactly which
        // eligible techs were skipped as unavailable.
        filteredTechs = _availableTechs(techArray);
        _logger.debug("  Techs after filtering for availability: "+filteredTechs.count());
        _addFilteredTechsExplanation(explanations, techArray, filteredTechs, "unavailable");
        techArray =  filteredTechs;
        if (techArray.count() == 0)
        {
          // Only records the fact; the manager fallback below handles the empty list.
          _addString(explanationWrapper, "No techs qualified for the ticket. ");
        }
      }
      else // no techs matched the group filters
      {
      	explanations.addObject("After filtering for "+levelName+" techs belonging to " + MDSUtils.arrayToPrettyCommaSeparatedList(applicableFilters) + ", no techs were eligible. ");
      }
      
      if (explanations.count() > 0)
      {
      	// Collected sentences go after a blank line, as one paragraph separated by spaces.
      	_addString(explanationWrapper, "\n\n" + explanations.componentsJoinedByString(" "));
      }
      
      if (techArray.count() == 0)
      {
        _logger.info("No techs in tech group are available. Assigning to manager or backup...");
        // reassign to a group manager or backup tech
      	_addString(explanationWrapper, "\n\n");
        // An empty list after filtering reaches the same manager fallback as a level with no
        // techs.
        assignToManagerOrBackup(explanationWrapper);
      }
      else
      {
        _logger.debug("  Techs before selecting for least open jobs: "+techArray.count());
        // Assign to tech in group with fewest assigned jobs with open status
        // Get tech with fewest open tickets.
        NSArray openJobsCounts = (NSArray)techArray.valueForKey("openJobsCount");
        _logger.debug("  openJobsCounts = "+openJobsCounts);
        // The @min key-value operator takes the smallest intValue across the counts.
        Number minNumJobs = (Number)openJobsCounts.valueForKey("@min.intValue");
        _logger.debug("  minNumJobs = "+minNumJobs);
        // The constructor takes values first and keys second, so each tech maps to its own
        // open-job count; allKeysForObject then returns every tech whose count equals the minimum.
        openJobsCountsKeyedByTech = new NSMutableDictionary(openJobsCounts, techArray);
        filteredTechs = openJobsCountsKeyedByTech.allKeysForObject(minNumJobs);
        // pick randomly among the techs sharing the lowest count
        Tech selectedTech = (Tech)filteredTechs.objectAtIndex(new Random().nextInt(filteredTechs.count()));
        _logger.info("\tAssigned ticket "+_aJobTicket.jobTicketId()+" to tech: "+selectedTech.fullName()+" (load balancing)");
        // With one least-loaded tech the earlier sentences already identify the pick, so the extra
        // line is only added when there was a tie.
        if (filteredTechs.count() > 1)
        {
        	_addString(explanationWrapper, "\n\n"+"Assigned ticket to [b]"+selectedTech.fullName()+"[/b]. ");
        }
        _aJobTicket.setClientTech(selectedTech);
      }
    }
    else
    {
    	_logger.info("\t\tNo techs in group so assigning to group manager");
    	_addString(explanationWrapper, "No techs were included in "+levelName+" of this group. ");
      // A level with no techs configured skips filtering altogether and goes to a manager.
      assignToManagerOrBackup(explanationWrapper);
    }
  }



   /**
    * Appends by replacing the wrapped object with the concatenation; a null current value or a
    * null argument counts as empty text.
    */
   private void _addString(ObjectWrapper wrapper, String str)
   {
     String oldStr = wrapper.toString() == null ? "" : wrapper.toString();
     wrapper.setObject(oldStr + (str == null ? "" : str));
   }



  /**
   * Names the techs a filter removed by taking the set difference. Example: 4 techs in and 3 out
   * gives one name followed by "was unavailable". Nothing is added when no tech was removed.
   */
  private void _addFilteredTechsExplanation(NSMutableArray explanations, NSArray originalTechs, NSArray filteredTechs, String explanation)
  {
  	if (filteredTechs.count() < originalTechs.count())
  	{
  		// Set subtraction loses the original order, so names may appear in any order.
  		NSArray filteredOutTechs = (new NSSet(originalTechs)).setBySubtractingSet(new NSSet(filteredTechs)).allObjects();
  			NSArray techNames = (NSArray)filteredOutTechs.valueForKey("firstInitialAndLastNameBolded");
  		String techNamesStr = MDSUtils.arrayToPrettyCommaSeparatedList(techNames);
  		explanations.addObject(techNamesStr + " " + (techNames.count() == 1 ? "was" : "were") + " " + explanation + ". ");
  	}
  }


	private NSArray _availableTechs(NSArray techs)
	{
		// Filters in memory against each tech's isAvailable value, keeping only those equal to
		// TRUE.
		return EOQualifier.filteredArrayWithQualifier(techs, EOQualifier.qualifierWithQualifierFormat("isAvailable = %@", new NSArray(Boolean.TRUE)));
	}


	private NSArray _techsMatchingLocationGroup(NSArray techs, LocationGroup group)
	{
		// A null group returns the input unchanged rather than an empty list.
		return group == null ? techs : EOQualifier.filteredArrayWithQualifier(techs, EOQualifier.qualifierWithQualifierFormat("self isMemberOfLocationGroup %@", new NSArray(group)));
	}


	private NSArray _techsMatchingDepartmentGroup(NSArray techs, DepartmentGroup group)
	{
		// As with location groups, a null group leaves the list unfiltered.
		return group == null ? techs : EOQualifier.filteredArrayWithQualifier(techs, EOQualifier.qualifierWithQualifierFormat("self isMemberOfDepartmentGroup %@", new NSArray(group)));
	}


	private NSArray _techsWithoutLocationsOrDepartments(NSArray techs)
	{
		// Keeps techs whose locations and departments relationships are both empty.
		return EOQualifier.filteredArrayWithQualifier(techs, EOQualifier.qualifierWithQualifierFormat("(locations.count = 0) and (departments.count = 0)", null));
	}


	/**
	 * The entry is inserted into the given editing context, so it is saved together with the
	 * ticket's pending changes.
	 */
	private void _createAssignmentHistoryEntry(EOEditingContext ec, String note, String detail, HelpdeskUser user, NSTimestamp date)
	{
		HistoryEntry aHistoryEntry;

		aHistoryEntry = new HistoryEntry();
		ec.insertObject(aHistoryEntry);
		aHistoryEntry.setEntryText(note);
		aHistoryEntry.setDate(date);
		aHistoryEntry.setType(HistoryEntry.TECH_ASSIGNMENT);
  		aHistoryEntry.setDetailText(detail);

  		// A user that is neither a Tech nor a Client, or null, leaves the entry without an author.
  		if (user != null && user instanceof Tech)
  		{
	  		aHistoryEntry.setTech((Tech)user);
    }
  		else if (user != null && user instanceof Client)
  		{
	  		aHistoryEntry.setClient((Client)user);
  		}
    
		// Links both sides, so the ticket's own list of history entries includes the new entry
		// without a refetch.
		aHistoryEntry.addObjectToBothSidesOfRelationshipWithKey(_aJobTicket, "jobticket");
	}


  public void assignToLeadTechOrBackup()
  {
  	// Convenience overload whose explanation is discarded.
  	TicketAssignmentHandler.this.assignToLeadTechOrBackup(new com.bravelin.util.ObjectWrapper());
  }


  public void assignToLeadTechOrBackup(com.bravelin.util.ObjectWrapper explanationWrapper)
  {
    // A missing lead tech clears the assignment instead of keeping the previous tech.
    if (_leadTech() == null)
    {
    	_addString(explanationWrapper, "Problem type [b]"+_aJobTicket.problemtype().detailDisplayName()+"[/b] had no lead tech. Ticket was left unassigned.");
      _aJobTicket.setClientTech(null);
    }
    else
    {
      _aJobTicket.setClientTech(_leadTech().thisTechOrFirstAvailableBackup());
      // When the tech returned differs from the ticket's leadTech(), the note reports that a
      // backup was used.
      if (!_aJobTicket.clientTech().equals(_aJobTicket.leadTech()))
      {
      	_addString(explanationWrapper, _leadTech().firstName()+" was not available, so ticket was reassigned to backup tech [b]"+_aJobTicket.clientTech().fullName()+"[/b]. ");
      }
    }
  }


  public void assignToManagerOrBackup()
  {
  	TicketAssignmentHandler.this.assignToManagerOrBackup(new com.bravelin.util.ObjectWrapper());
  }


  /**
   * Chooses the location group manager only when the tech group prefers it and that manager
   * exists; otherwise it uses the tech group manager. Either way an unavailable manager is
   * replaced by a backup.
   */
  public void assignToManagerOrBackup(com.bravelin.util.ObjectWrapper explanationWrapper)
  {
    if (_locationGroupManagerHasPrecedence() && _locationGroupManager() != null)
    {
      _aJobTicket.setClientTech(_locationGroupManager().thisTechOrFirstAvailableBackup());
    	_addString(explanationWrapper, "Ticket was assigned to "+_locationLabel+" Group manager [b]"+_locationGroupManager().fullName()+"[/b]. ");
      if (!_aJobTicket.clientTech().equals(_locationGroupManager()))
      {
      	_addString(explanationWrapper, _locationGroupManager().firstName()+" was not available, so ticket was reassigned to backup tech [b]"+_aJobTicket.clientTech().fullName()+"[/b]. ");
      }
    }
    else
    {
      if (_locationGroupManagerHasPrecedence())
      {
      	// Explains why the preferred location group manager was skipped before falling back.
      	_addString(explanationWrapper, "Ticket's "+_locationLabel+" did not have a group manager. ");
      }
      if (_techGroupManager() == null)
      {
        // With no tech group manager the error is logged with a stack trace and the client tech is
        // left as it was.
        _logger.error("Attempt to assign to tech group manager, but manager is null.", new Exception("STACK TRACE"));
      }
      else
      {
        _aJobTicket.setClientTech(_techGroupManager().thisTechOrFirstAvailableBackup());
      	_addString(explanationWrapper, "Ticket was assigned to tech group manager [b]"+_techGroupManager().fullName()+"[/b]. ");
        if (!_aJobTicket.clientTech().equals(_techGroupManager()))
        {
        	_addString(explanationWrapper, _techGroupManager().firstName()+" was not available, so ticket was reassigned to backup tech [b]"+_aJobTicket.clientTech().fullName()+"[/b]. ");
        }
      }
    }
  }


	/**
	 * Returns the problem type's client() as the lead tech; it dereferences problemtype without a
	 * null check.
	 */
	private Tech _leadTech() {return _aJobTicket.problemtype().client();}

  private boolean _autoAssignNone()
  {
    // Each autoAssign predicate is false when the ticket has no level; code 0 here.
    if (TicketAssignmentHandler.this._aJobTicket.techGroupLevel() != null && new Integer(0).equals(_aJobTicket.techGroupLevel().autoAssign())) {return true;}
    return false;
  }

  private boolean _autoAssignToLevelTech()
  {
    // Matches autoAssign code 1.
    if (TicketAssignmentHandler.this._aJobTicket.techGroupLevel() != null && new Integer(1).equals(_aJobTicket.techGroupLevel().autoAssign())) {return true;}
    return false;
  }


  private boolean _autoAssignToGroupManager()
  {
    // Code 2 counts only on level one, so the same code on a higher level matches no branch in
    // assignJob.
    if (TicketAssignmentHandler.this._aJobTicket.techGroupLevel() != null && TicketAssignmentHandler.this._aJobTicket.techGroupLevel().isLevelOne() && new Integer(2).equals(_aJobTicket.techGroupLevel().autoAssign())) {return true;}
    return false;
  }

  private boolean _autoAssignToLeadTech()
  {
    // Matches autoAssign code 3; any other code, or a null code, makes all four predicates false.
    if (TicketAssignmentHandler.this._aJobTicket.techGroupLevel() != null && new Integer(3).equals(_aJobTicket.techGroupLevel().autoAssign())) {return true;}
    return false;
  }

	/**
	 * Null when the ticket has no location or the location has no group, so callers can test the
	 * result instead of walking the chain.
	 */
	private Tech _locationGroupManager() {return _hasLocationGroup() ? (_aJobTicket.location().locationgroup().manager()) : null;}

	/**
	 * Null when there is no problem type or no tech group.
	 */
	private Tech _techGroupManager() {return _hasTechGroup() ? (_aJobTicket.problemtype().techgroup().manager()) : null;}


	private	boolean _hasTechGroup()
	{
		if ((_aJobTicket.problemtype() == null) || (_aJobTicket.problemtype().techgroup() == null)) {return false;}
		else {return true;}
	}


	private	boolean _hasLocationGroup()
	{
		if ((_aJobTicket.location() == null) || (_aJobTicket.location().locationgroup() == null)) {return false;}
		else {return true;}
	}


	/**
	 * True only when a tech group and a location group both exist and the tech group is set to
	 * prefer location group managers.
	 */
	private boolean _locationGroupManagerHasPrecedence()
	{
		if ((_hasTechGroup())
		&& (_hasLocationGroup())
		&& (_aJobTicket.problemtype().techgroup().useLocationGroupMgrBoolean()))
		{return true;}
		else {return false;}
	}


	/**
	 * Same lookup as _locationGroupManager's guard, but returns the group itself.
	 */
	private LocationGroup _locationGroup()
	{
		LocationGroup lg = null;
    if (_aJobTicket.location() != null && _aJobTicket.location().locationgroup() != null) {lg = _aJobTicket.location().locationgroup();}
		return lg;
	}

	/**
	 * Null unless the ticket has a department and that department has a group.
	 */
	private DepartmentGroup _departmentGroup()
	{
		DepartmentGroup dg = null;
		if (_aJobTicket.department() != null && _aJobTicket.department().departmentGroup() != null) {dg = _aJobTicket.department().departmentGroup();}
		return dg;
	}

	private Preference _preference()
	{
		return _aJobTicket.preference();
	}


}
