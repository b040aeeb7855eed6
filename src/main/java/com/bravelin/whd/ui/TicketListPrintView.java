/*
 * Printable HTML view of the ticket list, with the list's sorting and columns, and a note when
 * the search stopped at the fetch limit.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.MDSUtils;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.util.ColumnSelectionsHandler;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WODisplayGroup;
import com.webobjects.appserver.WOResponse;

/**
 * Builds its whole table by hand in appendToResponse from the fields below, after the template's
 * own output.
 */
public class TicketListPrintView extends WOComponent {

    public WODisplayGroup ticketDG;
    public ListPanel listPanel;
    public ColumnSelectionsHandler columnSelectionsHandler;
    public boolean fetchLimitReached;

    public TicketListPrintView(WOContext aContext) {
        super(aContext);
    }

    /**
     * The caller fills these fields before returning the page; rendering reads ticketDG and
     * fetchLimitReached.
     */
    public void setTicketDG(WODisplayGroup value) { ticketDG = value; }
    public void setListPanel(ListPanel value) { listPanel = value; }
    public void setColumnSelectionsHandler(ColumnSelectionsHandler value) { columnSelectionsHandler = value; }
    public void setFetchLimitReached(boolean value) { fetchLimitReached = value; }

    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        super.appendToResponse(aResponse, aContext);
        // The onload handler opens the browser's print dialog as soon as the page loads.
        StringBuilder sb = new StringBuilder("<html><body onload=\"window.print()\"><table>");
        sb.append("<tr><th>Ticket</th><th>Subject</th><th>Status</th><th>Client</th><th>Tech</th></tr>");
        // Without a display group, only the header row is printed.
        if (ticketDG != null) {
            // Uses the display group's displayed objects, so the rows keep the list's current
            // order and filtering.
            for (Object o : ticketDG.displayedObjects()) {
                JobTicket t = (JobTicket) o;
                // A missing status, reporter or tech prints as an empty cell instead of failing on
                // null; the subject and names are HTML-escaped.
                sb.append("<tr><td>").append(t.jobTicketId())
                  .append("</td><td>").append(MDSUtils.escapeHTML(t.subject()))
                  .append("</td><td>").append(t.statustype() == null ? "" : MDSUtils.escapeHTML(t.statustype().statusTypeName()))
                  .append("</td><td>").append(t.clientReporter() == null ? "" : MDSUtils.escapeHTML(t.clientReporter().fullName()))
                  .append("</td><td>").append(t.clientTech() == null ? "" : MDSUtils.escapeHTML(t.clientTech().fullName()))
                  .append("</td></tr>");
            }
        }
        sb.append("</table>");
        // The note appears only when the caller flags that the search stopped at its fetch limit.
        if (fetchLimitReached) {
            sb.append("<p>Only the first tickets found are shown (search limit reached).</p>");
        }
        aResponse.appendContentString(sb.append("</body></html>").toString());
    }
}
