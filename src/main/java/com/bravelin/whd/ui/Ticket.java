/*
 * The ticket editor, shown by TicketSearch (and the other ticket lists) for the ticket selected
 * in the ticketDG binding, new or picked. Saving goes through TicketModificationHandler: the
 * values before the edit are kept when the ticket is shown, then the pre-save updating (history,
 * escalation, assignment) runs, then the save with its mails (a new ticket's creation notices
 * through EmailNotificationManager). The problem/incident panel is a
 * HotTicket built for this editor.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.TicketEscalationHandler;
import com.bravelin.util.TicketModificationHandler;
import com.bravelin.whd.EmailNotificationManager;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Session;
import com.bravelin.whd.Tech;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WODisplayGroup;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSTimestamp;

import org.apache.log4j.Logger;

public class Ticket extends WOComponent {
    private static Logger _logger = LoggerUtils.getLogger(Ticket.class);

    private TicketModificationHandler _handler;
    private JobTicket _handledTicket;
    private HotTicket _hotTicket;

    public Ticket(WOContext aContext) {
        super(aContext);
    }

    public boolean synchronizesVariablesWithBindings() {
        return false;
    }

    public WODisplayGroup ticketDG() {
        return (WODisplayGroup) valueForBinding("ticketDG");
    }

    public EOEditingContext ec() {
        EOEditingContext ec = (EOEditingContext) valueForBinding("ec");
        return ec != null ? ec : session().defaultEditingContext();
    }

    public DialogMessage dialogMessageObject() {
        DialogMessage dm = (DialogMessage) valueForBinding("dialogMessageObject");
        return dm != null ? dm : _ownDialogMessage;
    }
    private final DialogMessage _ownDialogMessage = new DialogMessage();

    /** The ticket edited: the selection of ticketDG. */
    public JobTicket aJobTicket() {
        WODisplayGroup dg = ticketDG();
        return dg == null ? null : (JobTicket) dg.selectedObject();
    }

    /**
     * With nothing selected (TicketSearch.newTicket clears the selection) a new open ticket of the
     * session's subscriber, logged by the current tech, is inserted and selected.
     */
    private void _startNewTicketIfNoneSelected() {
        WODisplayGroup dg = ticketDG();
        if (dg == null || dg.selectedObject() != null) {
            return;
        }
        Session session = (Session) session();
        Preference pref = MDSUtils.localInstanceOfObject(ec(), session.aPreference());
        JobTicket ticket = new JobTicket();
        ec().insertObject(ticket);
        ticket.setSubscriber(pref.subscriber());
        ticket.setStatustype(pref.statusTypeOpen());
        ticket.setPrioritytype(pref.defaultPriority());
        ticket.setReportDate(new NSTimestamp());
        ticket.setDeleted(new Integer(0));
        ticket.setUserLoggedBy(MDSUtils.localInstanceOfObject(ec(), session.currentTech()));
        dg.insertObjectAtIndex(ticket, 0);
        dg.setSelectedObject(ticket);
    }

    /** The modification handler of the ticket shown, made when another ticket is shown. */
    private TicketModificationHandler _handler() {
        _startNewTicketIfNoneSelected();
        JobTicket ticket = aJobTicket();
        if (ticket != null && (_handler == null || _handledTicket != ticket)) {
            _handler = new TicketModificationHandler(ec(), ticket, ((Session) session()).currentTech());
            _handler.updatePrevValuesDict();
            _handledTicket = ticket;
            _hotTicket = null;
        }
        return _handler;
    }

    /** The problem/incident panel of the ticket. */
    public HotTicket hotTicket() {
        if (_hotTicket == null) {
            _hotTicket = new HotTicket(context(), ticketDG(), ec(), dialogMessageObject(), this);
        }
        return _hotTicket;
    }

    /** Re-reads the ticket after its links changed (called by HotTicket). */
    public void refreshTicketInfo() {
        JobTicket ticket = aJobTicket();
        if (ticket != null && !ticket.isNew()) {
            MDSDatabaseUtils.invalidateObject(ticket);
        }
        _hotTicket = null;
        _handler = null;
    }

    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        _handler();
        super.appendToResponse(aResponse, aContext);
    }

    /** Saves the ticket (with history, assignment and mails); stays on the editor. */
    public WOComponent saveAction() {
        TicketModificationHandler handler = _handler();
        if (handler == null) {
            return null;
        }
        JobTicket ticket = aJobTicket();
        boolean isNew = ticket.isNew();
        try {
            handler.checkForRequiredValues(ticket.preference().ticketPermission(), ((Session) session()).translationDict());
            NSArray closedChildren = handler.performPreSaveTicketUpdating(null, dialogMessageObject(), isNew);
            // A new ticket gets the creation notices instead of the update mail.
            handler.saveChanges(dialogMessageObject(), !isNew, isNew, closedChildren);
            if (isNew && !ticket.isNew()) {
                Tech creator = MDSUtils.localInstanceOfObject(ec(), ((Session) session()).currentTech());
                EmailNotificationManager.sendCreationNotificationsForTicket(ticket, creator).addResultsToDialogMessage(dialogMessageObject());
            }
            _handler = null;
        } catch (TicketModificationHandler.TicketModificationException e) {
            _logger.debug("Ticket not saved: " + e.getMessage());
            dialogMessageObject().displayErrorMessage(e.getMessage());
        }
        return null;
    }

    /**
     * The escalation widget's action: moves the ticket to the next level of its tech group (with
     * history); the escalation mail goes with the next save.
     */
    public WOComponent escalateTicket() {
        JobTicket ticket = aJobTicket();
        if (ticket != null) {
            Tech tech = MDSUtils.localInstanceOfObject(ec(), ((Session) session()).currentTech());
            new TicketEscalationHandler(ec(), ticket, tech).escalateTicket();
        }
        return null;
    }

    /** Drops the edits and goes back to the list (the parent's hideDetail). */
    public WOComponent cancelAction() {
        ec().revert();
        _handler = null;
        return (WOComponent) performParentAction("hideDetail");
    }

    /** Deletes the ticket and goes back to the list. */
    public WOComponent deleteAction() {
        TicketModificationHandler handler = _handler();
        if (handler == null) {
            return null;
        }
        try {
            handler.deleteTicket(dialogMessageObject());
        } catch (Exception e) {
            dialogMessageObject().displayErrorMessage(e.getMessage());
            return null;
        }
        _handler = null;
        return (WOComponent) performParentAction("hideDeletedDetail");
    }
}
