/*
 * Renders the technician version of a ticket update email on top of the client message component.
 * It builds mailto links whose subject line carries commands (ticket id, action, hidden flag,
 * status, client-email flag, and empty reassign and minutes fields), with one link per
 * non-approval status type. It also picks the notes the email shows under the preference's note
 * limit and counts those left out. appendToResponse drops the note and link caches before each
 * render, while the status type fetch and the formatters persist.
 */
package com.bravelin.whd;

import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSHtmlFormatter;
import com.bravelin.util.MDSUrlEncoderFormatter;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.MDSWhitespaceOnlyHtmlFormatter;
import com.bravelin.whd.util.EmailMessageDescriptorUtils;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;

import er.extensions.eof.ERXQ;

import java.util.Enumeration;

public class TicketUpdateTechMessage extends TicketUpdateClientMessage {

	public TicketUpdateTechMessage(WOContext context) {
		super(context);
	}

	public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		// Clears the per-render caches so the notes, the remaining-notes count and the status
		// type links reflect the ticket as it is now. The status type list is not reset here and
		// stays cached.
		_allSortedNotes = null;
		_statusTypeLinks = null;
		_sortedEmailNotesForTechs = null;
		_remainingTechNotesCount = null;
		
		super.appendToResponse(aResponse, aContext);
	}
	
	public boolean isTechTemplate()	{
		return true;
	}

	public String aStatusTypeLink;

	private NSArray _statusTypeLinks = null;
	/**
	 * Builds one anchor per status type as a non-hidden tech-update link. Each call to the href
	 * builder overwrites addressForAddingNoteTech, so after this loop that field holds the last
	 * status's link.
	 */
	public NSArray statusTypeLinks() {
		if (_statusTypeLinks == null) {
			NSMutableArray links = new NSMutableArray();
			NSArray stList = statusTypesList();
			for (Enumeration objEnum = stList.objectEnumerator(); objEnum.hasMoreElements();) {
				StatusType st = (StatusType)objEnum.nextElement();
				String link = "<a href=\"" + _hrefForAddingTechNoteWithStatusType(st, false) + "\">" + st.statusTypeName() + "</a>";
				links.addObject(link);
			}
			_statusTypeLinks = links;
		}
		return _statusTypeLinks;
	}
	
	public StatusType statusType;

	public NSArray statusTypesList;
	/**
	 * Fetches the subscriber's status types once and keeps them unfiltered in the public field.
	 * The approval-type filter is applied on every call, so setting the field to null is the only
	 * way to force a refetch.
	 */
	public NSArray statusTypesList() {
		if (statusTypesList == null)	{
			NSDictionary bindings = new NSDictionary(aJobTicket.preference().subscriberId(), "subscriberId");
			statusTypesList = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(aJobTicket.editingContext(), "StatusType", "StatusTypes", bindings);
		}
		return ERXQ.filtered(statusTypesList, ERXQ.isFalse("isApprovalType"));
	}
	
		
	/// Delete this ticket option for techs
	public boolean allowTicketDelete() {
		boolean allow = true;	// allowed if no tech logged in
		if(tech() != null)	{
			allow = tech().allowTechTicketDeleteBoolean();
		}
		return allow;
	}

	public String addressForAddingNoteTech;

	/**
	 * A null st gives an empty Status value; the returned link is also stored in
	 * addressForAddingNoteTech.
	 */
	public String _hrefForAddingTechNoteWithStatusType(StatusType st, boolean hiddenNote)	{
		String stName = "";
		if (st != null && st.statusTypeName() != null) {
			stName = st.statusTypeName();
			// Spaces pass through a placeholder so that "On Hold" ends as "On%20Hold" whatever
			// urlEncode does with spaces. This only works while urlEncode leaves the placeholder
			// characters unchanged.
			stName = stName.replaceAll(" ", "__XX__");	// encode these back to spaces at the very end
			stName = MDSUtils.urlEncode(stName);
			stName = stName.replaceAll("__XX__", "%20");	// restore spaces
		}
		boolean billingEnabled = preference().billingEnabledBoolean();
		// Subject fields are joined by %20 and each key ends in %3a, giving for example
		// Hidden%3aNO%20Status%3a%20EmailClient%3a. EmailClient is YES only when sendClientEmail
		// is exactly 1, and the BillingRate key appears only when billing is enabled.
		addressForAddingNoteTech =
			"mailto:" + emailTicketAddress()
			+ "?Subject=" + MDSUtils.urlEncodeWithPercent20ForSpaces(EmailMessageDescriptorUtils.subjectTicketLabel()) + "%3a" + aJobTicket.jobTicketId()
			+ "%20Action%3a" + "TechUpdate"
			+ "%20Hidden%3a" + (hiddenNote ? "YES" : "NO")
			+ "%20Status%3a" + stName
			+ "%20EmailClient%3a" + (new Integer(1).equals(aJobTicket.sendClientEmail()) ? "YES" : "NO")
			+ "%20Reassign%3a"
			+ "%20MinutesWorked%3a" + (billingEnabled ? "%20BillingRate%3a" : "");
		return addressForAddingNoteTech;
	}

	/**
	 * The subject carries a TechDelete command for this ticket.
	 */
	public String hrefForDeletingTicket() {
		String address =
			"mailto:" + emailTicketAddress()
			+ "?Subject=" + MDSUtils.urlEncodeWithPercent20ForSpaces(EmailMessageDescriptorUtils.subjectTicketLabel()) + "%3a" + aJobTicket.jobTicketId()
			+ "%20Action%3a" + "TechDelete"
			+ "&body="
			+ "Send%20this%20message%20to%20delete%20Ticket%20" + aJobTicket.jobTicketId() + "."
			+ "%20The%20message%20body%20will%20be%20ignored.";
		return address;
	}
	
	public String hrefForAddingTechNote()	{
		return _hrefForAddingTechNoteWithStatusType(null, false);
	}

	public String hrefForAddingHiddenTechNote()	{
		return _hrefForAddingTechNoteWithStatusType(null, true);
	}

	/**
	 * Each formatter is created on first use and reused for the life of this component.
	 */
	private MDSUrlEncoderFormatter _mdsUrlEncoderFormatter = null;
	public MDSUrlEncoderFormatter urlEncoderFormatter() {
		if (_mdsUrlEncoderFormatter == null) {
			_mdsUrlEncoderFormatter = new MDSUrlEncoderFormatter();
		}
		return _mdsUrlEncoderFormatter;
	}

	private MDSHtmlFormatter _mdsHtmlFormatter = null;
	public MDSHtmlFormatter htmlFormatter() {
		if (_mdsHtmlFormatter == null) {
			_mdsHtmlFormatter = new MDSHtmlFormatter();
		}
		return _mdsHtmlFormatter;
	}

	private MDSWhitespaceOnlyHtmlFormatter _mdsWhitespaceOnlyHtmlFormatter = null;
	public MDSWhitespaceOnlyHtmlFormatter whitespaceOnlyHtmlFormatter() {
		if (_mdsWhitespaceOnlyHtmlFormatter == null) {
			_mdsWhitespaceOnlyHtmlFormatter = new MDSWhitespaceOnlyHtmlFormatter();
		}
		return _mdsWhitespaceOnlyHtmlFormatter;
	}

	private NSArray _allSortedNotes = null;

	/**
	 * Caches the result of aJobTicket.sortedNotes().
	 * The cache is cleared in appendToResponse.
	 */
	private NSArray _allSortedNotes() {
		if (_allSortedNotes == null) {
			_allSortedNotes = aJobTicket.sortedNotes();
		}
		return _allSortedNotes;
	}
	
	private NSArray _sortedEmailNotesForTechs = null;
	/**
	 * Recomputed on every call from the ticket rather than from _allSortedNotes. With no note
	 * limit, all notes are returned.
	 */
	public NSArray sortedEmailNotesForTechs() {

		_sortedEmailNotesForTechs = aJobTicket.sortedNotes();

		Number noteLimit = preference().emailNoteLimitForTechs();
		if (noteLimit != null) {
			_sortedEmailNotesForTechs = _mostRecentNotesFromNoteArray(_sortedEmailNotesForTechs, noteLimit.intValue());
		}
		
		return _sortedEmailNotesForTechs;
	}

	private Integer _remainingTechNotesCount = null;
	/**
	 * Subtracts the shown notes from all notes, so 12 notes with 5 shown gives 7. The count stays
	 * null when the ticket returns no notes array.
	 */
	public Integer remainingTechNotesCount() {
		if (_remainingTechNotesCount == null) {
			NSArray allTechNotes = _allSortedNotes();
			NSArray emailTechNotes = sortedEmailNotesForTechs();
			if (allTechNotes != null) {
				_remainingTechNotesCount = new Integer(allTechNotes.count() - emailTechNotes.count());
			}
		}
		return _remainingTechNotesCount;
	}

	/**
	 * Whether to show the action links in the "Notes" box: email action links
	 * and the email account are enabled, and the ticket is not deleted.
	 *  
	 * @return true if there are action links	
	 */
	public boolean showActionLinks () {
		boolean showActionLinks = (new Integer(1).equals(aJobTicket.preference().emailActionLinks()) &&
			new Integer(1).equals(aJobTicket.preference().emailAccount().emailEnabled())
			&& (!new Integer(1).equals(aJobTicket.deleted()))
		);
		return showActionLinks;
	}
	
	public boolean noteBottomRowNotEmpty () {
		// A null count counts as zero.
		int remainingNotes = (remainingTechNotesCount() == null ? 0 : remainingTechNotesCount().intValue());
		if (showActionLinks() || remainingNotes > 0) {
			return true;
		}
		return false;
	}

}
