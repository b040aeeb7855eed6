package com.bravelin.whd;

import com.webobjects.foundation.NSTimestamp;

/**
 * One line of a ticket's history: who did what and when.
 */
public class HistoryEntry extends MDSGenericRecord implements HistoryEntryProvider {

    /** Type of an entry that records a plain change. */
    public static final Integer GENERAL = new Integer(0);
    /** Type of an entry that records an assignment to a tech. */
    public static final Integer TECH_ASSIGNMENT = new Integer(1);
    /** Type of an entry that records an escalation. */
    public static final Integer TECH_ESCALATION = new Integer(2);

    /** New entries are dated now and are general entries. */
    public void awakeFromInsertion(com.webobjects.eocontrol.EOEditingContext ec) {
        super.awakeFromInsertion(ec);
        if (date() == null) setDate(new NSTimestamp());
        if (type() == null) setType(GENERAL);
    }

    public String entryText() {
        return (String)storedValueForKey("entryText");
    }

    public void setEntryText(String value) {
        takeStoredValueForKey(value, "entryText");
    }

    public String detailText() {
        return (String)storedValueForKey("detailText");
    }

    public void setDetailText(String value) {
        takeStoredValueForKey(value, "detailText");
    }

    public Number type() {
        return (Number)storedValueForKey("type");
    }

    public void setType(Number value) {
        takeStoredValueForKey(value, "type");
    }

    public NSTimestamp date() {
        return (NSTimestamp)storedValueForKey("date");
    }

    public void setDate(NSTimestamp value) {
        takeStoredValueForKey(value, "date");
    }

    public JobTicket jobticket() {
        return (JobTicket)storedValueForKey("jobticket");
    }

    public void setJobticket(JobTicket value) {
        takeStoredValueForKey(value, "jobticket");
    }

    public Tech tech() {
        return (Tech)storedValueForKey("tech");
    }

    public void setTech(Tech value) {
        takeStoredValueForKey(value, "tech");
    }

    public Client client() {
        return (Client)storedValueForKey("client");
    }

    public void setClient(Client value) {
        takeStoredValueForKey(value, "client");
    }
}
