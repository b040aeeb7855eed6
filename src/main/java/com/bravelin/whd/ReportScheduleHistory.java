/*
 * Keeps one report-schedule run as a stored record (its texts, numeric type, timestamp, schedule
 * and tech), each read and written under a fixed key through the record's stored-value methods,
 * and offers them as a HistoryEntryProvider.
 */
package com.bravelin.whd;

import com.webobjects.foundation.NSTimestamp;

/**
 * One run of a report schedule: when, what was mailed and how it went.
 */
public class ReportScheduleHistory extends MDSGenericRecord implements HistoryEntryProvider {

    /**
     * Getters cast the stored value, so a value of another type under the key raises
     * ClassCastException here.
     */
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

    public ReportSchedule reportSchedule() {
        return (ReportSchedule)storedValueForKey("reportSchedule");
    }

    /**
     * Setting the schedule only stores the reference under this key; it does not add this run to
     * the schedule's own side.
     */
    public void setReportSchedule(ReportSchedule value) {
        takeStoredValueForKey(value, "reportSchedule");
    }

    public Tech tech() {
        return (Tech)storedValueForKey("tech");
    }

    public void setTech(Tech value) {
        takeStoredValueForKey(value, "tech");
    }
}
