/*
 * Moves a job ticket one step up its tech group's escalation path and records why. escalateTicket
 * reads the ticket's current level and picks one of three moves: manager level to lead-tech level,
 * top level to manager level, or any other level to its next level. It then lets
 * TicketAssignmentHandler choose the new assignee and builds a bold-marked explanation. Finally it
 * writes a TECH_ESCALATION history entry through _createHistoryEntry and copies the new level's
 * email flags onto the ticket. All changes are made on the ticket and editing context passed to
 * the constructor.
 */
package com.bravelin.util;

import com.bravelin.whd.Client;
import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.HistoryEntry;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Tech;
import com.bravelin.whd.TechGroup;
import com.bravelin.whd.TechGroupLevel;
import com.bravelin.whd.util.TicketAssignmentHandler;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSTimestamp;

import org.apache.log4j.Logger;

/**
 * Each instance is bound to one ticket, and a single escalateTicket call moves that ticket at most
 * one level.
 */
public class TicketEscalationHandler {

	protected static Logger _logger = LoggerUtils.getLogger(TicketEscalationHandler.class);

	private EOEditingContext _ec;
	private JobTicket _aJobTicket;
	/**
	 * The acting user, linked as the tech on the escalation history entry when it is a Tech.
	 */
	private Tech _executor;

	
	public TicketEscalationHandler(EOEditingContext ec, JobTicket jobTicket, Tech executor) {
		_ec = ec;
		_aJobTicket = jobTicket;
		_executor = executor;
	}
	

	/**
	 * Escalate the ticket to the next level (if availble). Create a
	 * history entry detailing the escalation. Also reset "send email" 
	 * flags according to the escalated-to level's email settings.
	 */
	public void escalateTicket() {
		TicketAssignmentHandler ticketAssignmentHandler = new TicketAssignmentHandler(_ec, _aJobTicket);
		String explanation = null;			// for history

		// These values are captured before any assignment call because the assignment handler
		// rewrites the ticket's tech, responsible party and level, and the explanation text needs
		// the values from before the escalation.
		Tech oldTech = _aJobTicket.clientTech();
		String oldResponsiblePartyStr = _aJobTicket.responsibleParty().name();
		TechGroupLevel oldTechGroupLevel = _techGroupLevel();
		Tech escalationTech = null;

		// only escalate if situation looks right
		if (_techGroupLevel() != null) {
			// A ticket already at its lead-tech level cannot go higher, so the method logs and
			// returns without changing the ticket or writing history. A ticket with no level skips
			// the whole block the same way.
			if (_techGroupLevel().equals(_techGroup().leadTechLevel())) {
				_logger.info("TicketEscalationHandler.escalateTicket(): Can't escalate from lead-tech level.");
				return;
			}
			// The flag is set before reassignment, and
			// TicketHistoryCreator.makeAssignmentHistoryEntry skips its plain assignment entry for
			// escalated tickets, so the escalation entry below is the only record of the move.
			_aJobTicket.setIsEscalated(true);

			// The branches are tested from the highest rung down, so repeated calls walk a ticket
			// from a low level through each nextLevel to the top level, then to the manager level,
			// then to the lead-tech level, and then stop.
			if (_techGroupLevel().equals( _techGroup().managerLevel() )) {
				_logger.info("assigning to lead tech");
				// escalating up from the group's manager
				_aJobTicket.setTechGroupLevel(_techGroup().leadTechLevel());
				ticketAssignmentHandler.assignToLeadTechOrBackup();
				escalationTech = _aJobTicket.clientTech();
				// The lead tech is the problem type's client, so any other assignee means the
				// handler fell back to a backup, and the wording names both people.
				boolean isBackupTech = (escalationTech != _aJobTicket.problemtype().client());
				String escalatedToStr;
				if (isBackupTech) {
					escalatedToStr = new StringBuilder("[b]").append(escalationTech.fullName()).append("[/b], backup for [b]")
							 		 .append(_aJobTicket.problemtype().detailDisplayName()).append("[/b] lead tech, [b]")
							 		 .append(_aJobTicket.problemtype().client().fullName()).append("[/b]").toString();
				} else {
					escalatedToStr = new StringBuilder("[b]").append(escalationTech.fullName())
							.append("[/b], lead tech for problem type [b]")
							.append(_aJobTicket.problemtype().detailDisplayName()).append("[/b]").toString();
				}
				// This produces text like "Escalated from Support manager [b]name[/b] to
				// [b]tech[/b], lead tech for problem type [b]type[/b]."
				explanation = new StringBuilder("Escalated from ").append(_techGroup().name()).append(" manager [b]")
									.append(_techGroup().manager().fullName()).append("[/b] to ").append(escalatedToStr)
									.append(".").toString();
			} else if (_techGroupLevel().equals( _techGroup().topLevel() )) {
				_logger.info("assigning to group manager");
				// escalating up from the group's top level (leveled group)
				_aJobTicket.setTechGroupLevel( _techGroup().managerLevel() );
				ticketAssignmentHandler.assignToManagerOrBackup();
				escalationTech = _aJobTicket.clientTech();
				String escalatedFromStr;
				String escalatedToStr;
				// When there was no previous tech, only the responsible-party name captured before
				// reassignment is available for the "from" part.
				if (oldTech == null) {
					escalatedFromStr = new StringBuilder("[b]").append(oldResponsiblePartyStr).append("[/b]").toString();
				} else {
					escalatedFromStr = new StringBuilder("[b]").append(_aJobTicket.techGroup().name()).append("[/b] ")
											.append("top-level tech [b]")
											.append(oldTech.fullName()).append("[/b] (")
											.append(oldTechGroupLevel.levelName()).append(")").toString();
				}
				// The assignee is compared against the group manager to tell a backup apart from
				// the manager, which changes the wording.
				boolean isBackupTech = (escalationTech != _techGroup().manager());
				if (isBackupTech) {
					escalatedToStr = new StringBuilder("[b]").append(escalationTech.fullName()).append("[/b], backup")
														.append(" for group manager [b]")
														.append(_techGroup().manager().fullName()).append("[/b]").toString();
				} else {
					escalatedToStr = new StringBuilder("[b]").append(escalationTech.fullName()).append("[/b], ")
														.append("the group's manager").toString();
				}
				explanation = new StringBuilder("Escalated from ").append(escalatedFromStr).append(" to ")
									.append(escalatedToStr).append(".").toString();
			} else {
				// escalating up from a leveled-group's level
				_aJobTicket.setTechGroupLevel( _techGroupLevel().nextLevel() );

				// The new level's auto-assign flag decides whether a tech is picked now or the
				// ticket waits at that level with no tech.
				if (_aJobTicket.techGroupLevel().isAutoAssignLevelTech()) {
					// autoassign is enabled for the new level
					ObjectWrapper assignmentExplanation = new ObjectWrapper();
					// The assignment handler fills the wrapper with its own explanation, which is
					// appended to the history detail through the wrapper's string form.
					ticketAssignmentHandler.assignToGroupLevelTechOrManager(assignmentExplanation);
					escalationTech = _aJobTicket.clientTech();

					String escalatedFromStr;
					if (oldTech == null) {
						escalatedFromStr = new StringBuilder("[b]").append(oldResponsiblePartyStr).append("[/b]").toString();
					} else {
						escalatedFromStr = new StringBuilder("[b]").append(_aJobTicket.techGroup().name()).append("[/b] ")
												.append(oldTechGroupLevel.levelName()).append(" tech [b]")
												.append(oldTech.fullName()).append("[/b]").toString();
					}
					String escalatedToStr = new StringBuilder("[b]").append(_aJobTicket.techGroupLevel().levelName())
													.append("[/b]. ").append(assignmentExplanation).toString();
					explanation = new StringBuilder("Escalated from ").append(escalatedFromStr)
										.append(" to ").append(escalatedToStr).append(".").toString();
				} else {
					// autoassign is disabled for the new level, so the ticket is left unassigned at that level
					_aJobTicket.setClientTech(null);
					if (oldTech == null) {
						explanation = new StringBuilder("Escalated from [b]").append(oldResponsiblePartyStr).append("[/b] to [b]")
												.append(_aJobTicket.techGroupLevel().levelName()).append("[/b]. ")
												.toString();
					} else {
						explanation = new StringBuilder("Escalated from [b]").append(_aJobTicket.techGroup().name())
												.append("[/b] ").append(oldTechGroupLevel.levelName())
												.append(" tech [b]").append(oldTech.fullName())
												.append("[/b] to [b]").append(_aJobTicket.techGroupLevel().levelName())
												.append("[/b]. ").toString();
					}
					// The note is appended after either wording, so both versions end with "[/b].
					// Auto assignment was disabled for this group."
					explanation = new StringBuilder(explanation).append("Auto assignment was disabled for this group.").toString();
				}
			}

			// add history entry
			_createHistoryEntry(_ec, new StringBuilder("Escalated to ").append(_aJobTicket.responsibleParty().name()).toString(),
								explanation, _executor, new NSTimestamp());
			// reset email flags from the escalated-to level
			TechGroupLevel currentLevel = _techGroupLevel();
			// currentLevel is the escalated-to level, because _techGroupLevel reads the ticket
			// after it was changed above, so the new level's four email settings replace the
			// ticket's send flags.
			_aJobTicket.setSendClientEmail(currentLevel.sendClientEmail());
			_aJobTicket.setSendTechEmail(currentLevel.sendTechEmail());
			_aJobTicket.setSendLevelTechEmail(currentLevel.sendLevelTechEmail());
			_aJobTicket.setSendGroupMgrEmail(currentLevel.sendGroupMgrEmail());
		}
	}

	
	/**
	 * Deescalate the ticket. Currently does nothing.
	 * @return an empty error message
	 */
	public String deescalateTicket() {
		String errorMessage = "";

		return errorMessage;
	}
	

	/**
	 * Create a tech escalation history entry in the specified editing context.
	 */
	private void _createHistoryEntry(EOEditingContext ec, String note, String detail, HelpdeskUser user, NSTimestamp date) {
		// escalateTicket passes "Escalated to" plus the new responsible party's name as the note,
		// and the full explanation as the detail text.
		HistoryEntry aHistoryEntry = new HistoryEntry();
		ec.insertObject(aHistoryEntry);
		aHistoryEntry.setEntryText(note);
		aHistoryEntry.setDate(date);
		aHistoryEntry.setType(HistoryEntry.TECH_ESCALATION);
		aHistoryEntry.setDetailText(detail);

		// The user is linked as a tech or as a client depending on its runtime type. A null user,
		// or any other kind of HelpdeskUser, leaves both links empty.
		if (user != null && user instanceof Tech) {
			aHistoryEntry.setTech((Tech)user);
		} else if (user != null && user instanceof Client) {
			aHistoryEntry.setClient((Client)user);
		}
		// now actually get it in the database
		ec.insertObject(aHistoryEntry);
		// now add it to the job ticket
		aHistoryEntry.addObjectToBothSidesOfRelationshipWithKey(_aJobTicket,"jobticket");
	}

	
	/**
	 * Return lead tech for this ticket.
	 * @return Tech
	 */
	private Tech _leadTech() {
		return _aJobTicket.problemtype().client();
	}

	/**
	 * Return location group manager for this ticket.
	 * @return Tech
	 */
	private Tech _locationGroupManager() {
		// Returns null instead of throwing when the ticket has no location or its location has no
		// location group.
		return _hasLocationGroup() ? _aJobTicket.location().locationgroup().manager() : null;
	}

	/**
	 * Return technician group manager for this ticket.
	 * @return Tech
	 */
	private Tech _techGroupManager() {
		// Returns null when the problem type is missing or has no tech group.
		return _hasTechGroup() ? _aJobTicket.problemtype().techgroup().manager() : null;
	}

	/**
	 * Does this ticket have a techgroup? (That is, is its problem type linked to a techgroup?)
	 * (     problem type --o techgroup )
	 * If yes, return true; else, return false.
	 */
	private boolean _hasTechGroup() {
		if (_aJobTicket.problemtype() != null && _aJobTicket.problemtype().techgroup() != null) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Does this location have a locationgroup? (That is, is their location linked to a locationgroup?)
	 * (    location --o locationgroup )
	 * If yes, return true; else, return false.
	 */
	private boolean _hasLocationGroup() {
		if (_aJobTicket.location() != null && _aJobTicket.location().locationgroup() != null) {
			return true;
		} else {
			return false;
		}
	}
	

	/**
	 * Return the techgroup's level at which this ticket is assigned.
	 * @return TechGroupLevel
	 */
	private TechGroupLevel _techGroupLevel() {
		return _aJobTicket.techGroupLevel();
	}

	/**
	 * Return the techgroup for this ticket.
	 * @return TechGroup
	 */
	private TechGroup _techGroup() {
		return _aJobTicket.techGroup();
	}

	/**
	 * Return the next level after for this ticket. If at the last level,
	 * or ticket not assigend to a leveled group, return null.
	 * @return TechGroupLevel
	 */
	private TechGroupLevel _nextLevel() {
		if (_techGroupLevel() == null || _techGroup() == null) {
			return null;
		} else {
			try {
				// Indexes the visible sorted levels by the current level number plus one, so a
				// ticket at level 2 gets the entry at index 3. An index past the end, or a null
				// level number, lands in the catch and yields null.
				return (TechGroupLevel) _techGroup().visibleSortedTechGroupLevels().objectAtIndex( _techGroupLevel().level().intValue() + 1 );
			} catch (Exception ex) {
				_logger.info("no level available to escalate");
				return null;
			}
		}
	}

}
