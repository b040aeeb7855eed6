package com.bravelin.whd;

import com.bravelin.util.LoggerUtils;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

import java.util.Enumeration;

import org.apache.log4j.Logger;

/**
 * Client-facing ticket update e-mail: the ticket's number, subject and status, and its most recent
 * visible notes (as many as the preference allows for clients). The tech message
 * (TicketUpdateTechMessage) extends it with the tech's notes and the mailto action links, and
 * the HTML variants write the same content as HTML.
 */
public class TicketUpdateClientMessage extends WOComponent {

    private static Logger _logger = LoggerUtils.getLogger(TicketUpdateClientMessage.class);

    /** The ticket the message is about. */
    public JobTicket aJobTicket;

    /** The tech the message is sent to, or null. */
    public Tech aTech;

    public TicketUpdateClientMessage(WOContext context) {
        super(context);
    }

    /** The tech the message is sent to, or null when it goes to a client. */
    public Tech tech() {
        return aTech;
    }

    public Preference preference() {
        return aJobTicket.preference();
    }

    /** Whether the message is the tech variant (with action links). */
    public boolean isTechTemplate() {
        return false;
    }

    /** Whether the message is written as HTML (else plain text). */
    public boolean isHtmlMessage() {
        return false;
    }

    /** The address of the mailbox that receives tickets by e-mail ("" when none is set). */
    public String emailTicketAddress() {
        EmailAccount account = preference().emailAccount();
        String address = account == null ? null : account.mailTicketsEmail();
        return address == null ? "" : address;
    }

    /**
     * The noteLimit most recent notes of the array (by note date), in the array's order.
     * A negative limit keeps all notes.
     */
    protected NSArray _mostRecentNotesFromNoteArray(NSArray notes, int noteLimit) {
        if (notes == null || noteLimit < 0 || notes.count() <= noteLimit)
            return notes;
        NSArray byDateDesc = EOSortOrdering.sortedArrayUsingKeyOrderArray(notes,
                new NSArray(new EOSortOrdering("date", EOSortOrdering.CompareDescending)));
        NSArray recent = byDateDesc.subarrayWithRange(new com.webobjects.foundation.NSRange(0, noteLimit));
        NSMutableArray result = new NSMutableArray();
        for (Enumeration e = notes.objectEnumerator(); e.hasMoreElements();) {
            Object note = e.nextElement();
            if (recent.containsObject(note))
                result.addObject(note);
        }
        return result;
    }

    /** The notes a client may read (no hidden tech notes), limited by the preference. */
    public NSArray sortedEmailNotesForClients() {
        NSArray notes = aJobTicket.sortedNotes();
        NSMutableArray visible = new NSMutableArray();
        if (notes != null) {
            for (Enumeration e = notes.objectEnumerator(); e.hasMoreElements();) {
                Object note = e.nextElement();
                if (note instanceof TechNote && new Integer(1).equals(((TechNote) note).hidden()))
                    continue;
                visible.addObject(note);
            }
        }
        Number noteLimit = preference().emailNoteLimitForClients();
        return noteLimit == null ? visible : _mostRecentNotesFromNoteArray(visible, noteLimit.intValue());
    }

    /** Writes the message body. */
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        super.appendToResponse(aResponse, aContext);
        if (aJobTicket == null) {
            _logger.error("INTERNAL ERROR: No ticket for the ticket update message.");
            return;
        }
        boolean html = isHtmlMessage();
        boolean tech = isTechTemplate();
        StatusType status = aJobTicket.statustype();

        _line(aResponse, html, "Ticket " + aJobTicket.jobTicketId() + ": " + _str(aJobTicket.subject()), true);
        _line(aResponse, html, "Status: " + (status == null ? "" : _str(status.statusTypeName())), false);

        NSArray notes = tech ? (NSArray) valueForKey("sortedEmailNotesForTechs") : sortedEmailNotesForClients();
        if (notes != null && notes.count() > 0) {
            _line(aResponse, html, "", false);
            _line(aResponse, html, "Notes:", true);
            for (Enumeration e = notes.objectEnumerator(); e.hasMoreElements();) {
                TicketNote note = (TicketNote) e.nextElement();
                _line(aResponse, html, (note.date() == null ? "" : note.date().toString()) + " - " + _str(note.noteText()), false);
            }
        }

        if (tech && Boolean.TRUE.equals(valueForKey("showActionLinks"))) {
            _line(aResponse, html, "", false);
            _link(aResponse, html, "Add note", (String) valueForKey("hrefForAddingTechNote"));
            _link(aResponse, html, "Add hidden note", (String) valueForKey("hrefForAddingHiddenTechNote"));
            NSArray statusLinks = (NSArray) valueForKey("statusTypeLinks");
            if (html && statusLinks != null && statusLinks.count() > 0) {
                aResponse.appendContentString("Set status: " + statusLinks.componentsJoinedByString(" | ") + "<br>\n");
            }
            if (Boolean.TRUE.equals(valueForKey("allowTicketDelete"))) {
                _link(aResponse, html, "Delete ticket", (String) valueForKey("hrefForDeletingTicket"));
            }
        }
    }

    private static String _str(String s) {
        return s == null ? "" : s;
    }

    private static String _escaped(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void _line(WOResponse aResponse, boolean html, String text, boolean bold) {
        if (html) {
            String escaped = _escaped(text);
            aResponse.appendContentString((bold ? "<b>" + escaped + "</b>" : escaped) + "<br>\n");
        } else {
            aResponse.appendContentString(text + "\n");
        }
    }

    private static void _link(WOResponse aResponse, boolean html, String label, String href) {
        if (href == null)
            return;
        if (html)
            aResponse.appendContentString("<a href=\"" + _escaped(href) + "\">" + _escaped(label) + "</a><br>\n");
        else
            aResponse.appendContentString(label + ": " + href + "\n");
    }
}
