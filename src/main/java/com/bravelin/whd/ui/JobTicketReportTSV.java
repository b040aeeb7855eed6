/*
 * The tickets of the display group as a tab-separated download (JobTickets.tsv): number, dates,
 * status, priority, request type, subject, client, location, department (when used) and tech.
 */
package com.bravelin.whd.ui;

import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Tech;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WODisplayGroup;
import com.webobjects.appserver.WOResponse;
import com.webobjects.foundation.NSTimestamp;
import com.webobjects.foundation.NSTimestampFormatter;

public class JobTicketReportTSV extends WOComponent {

    public WODisplayGroup ticketDG;
    public Tech currentTech;
    public NSTimestampFormatter dateTime;
    public boolean useDepartments;

    public JobTicketReportTSV(WOContext aContext) {
        super(aContext);
    }

    public void setTicketDG(WODisplayGroup value) { ticketDG = value; }
    public void setCurrentTech(Tech value) { currentTech = value; }
    public void setDateTime(NSTimestampFormatter value) { dateTime = value; }
    public void setUseDepartments(boolean value) { useDepartments = value; }

    private static String _cell(Object value) {
        // Tabs, carriage returns and line feeds become spaces, so a value cannot break a column or
        // a row. For example, "line1\nline2" becomes "line1 line2". Null becomes an empty cell.
        return value == null ? "" : value.toString().replace('\t', ' ').replace('\r', ' ').replace('\n', ' ');
    }

    private String _date(NSTimestamp date) {
        if (date == null) {
            return "";
        }
        // The bound formatter is used when one is set; otherwise the timestamp's toString is
        // written.
        return dateTime != null ? dateTime.format(date) : date.toString();
    }

    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        super.appendToResponse(aResponse, aContext);
        StringBuilder sb = new StringBuilder();
        // The header has nine names before Department and Tech, which makes ten columns, or eleven
        // with departments. Each row below appends its values in the same order, so the columns
        // line up.
        sb.append("Ticket\tDate\tLast Updated\tStatus\tPriority\tRequest Type\tSubject\tClient\tLocation");
        if (useDepartments) {
            sb.append("\tDepartment");
        }
        sb.append("\tTech\n");
        // When no display group is bound, the file holds the header row only.
        if (ticketDG != null) {
            // Only the displayed objects are written, so the display group's current filtering,
            // sorting and batch decide the rows.
            for (Object o : ticketDG.displayedObjects()) {
                JobTicket t = (JobTicket) o;
                sb.append(_cell(t.jobTicketId())).append('\t')
                  .append(_date(t.reportDate())).append('\t')
                  .append(_date(t.lastUpdated())).append('\t')
                  .append(_cell(t.statustype() == null ? null : t.statustype().statusTypeName())).append('\t')
                  .append(_cell(t.prioritytype() == null ? null : t.prioritytype().priorityTypeName())).append('\t')
                  .append(_cell(t.problemtype() == null ? null : t.problemtype().problemTypeName())).append('\t')
                  .append(_cell(t.subject())).append('\t')
                  .append(_cell(t.clientReporter() == null ? null : t.clientReporter().fullName())).append('\t')
                  .append(_cell(t.location() == null ? null : t.location().locationName()));
                if (useDepartments) {
                    sb.append('\t').append(_cell(t.department() == null ? null : t.department().name()));
                }
                // The Tech column is filled from clientTech. When it is null the cell is empty,
                // and the row still ends with a newline.
                sb.append('\t').append(_cell(t.clientTech() == null ? null : t.clientTech().fullName())).append('\n');
            }
        }
        // Here the arguments are the value first and then the header name. The attachment
        // disposition makes the browser save JobTickets.tsv instead of showing it.
        aResponse.setHeader("text/tab-separated-values; charset=UTF-8", "content-type");
        aResponse.setHeader("attachment; filename=\"JobTickets.tsv\"", "content-disposition");
        aResponse.appendContentString(sb.toString());
    }
}
