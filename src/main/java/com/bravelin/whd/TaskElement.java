/*
 * Acts as one step of a task's ticket series. createTicket builds and inserts a new ticket in this
 * element's editing context, copying the template fields and taking the fallback priority and the
 * open status from the preference reached through task() and its subscriber. getNextElement finds
 * the following element by its position in the task's sorted element list. Both need task() set,
 * and createTicket also needs the task's subscriber and its preference. Status types, tickets and
 * custom fields are to-many relationships changed through the both-sides add and remove calls.
 */
package com.bravelin.whd;

import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSTimestamp;

/**
 * One ticket of a task: its template (subject, detail, request type, priority) and the statuses
 * that complete it and start the next element.
 */
public class TaskElement extends MDSGenericRecord {

    /** The element after this one in its task, or null for the last. */
    public TaskElement getNextElement() {
        NSArray elements = task().sortedTaskElements();
        // Position in the sorted list, not the elementOrder value itself, decides the next
        // element; -1 means this element is not in its task's list, and that gives null.
        int index = elements.indexOfObject(this);
        // Example: with orders 1, 5 and 9, the order-5 element sits at index 1 and gets the
        // order-9 element, while the order-9 element sits at index 2, which is count minus 1, and
        // gets null.
        return (index >= 0 && index + 1 < elements.count()) ? (TaskElement) elements.objectAtIndex(index + 1) : null;
    }

    /** Creates and assigns an open ticket of this element for the client. */
    public JobTicket createTicket(Client aClient) {
        com.webobjects.eocontrol.EOEditingContext ec = editingContext();
        Preference pref = task().subscriber().preference();
        JobTicket ticket = new JobTicket();
        // Inserted before any field is set, so the relationship setters below act on an object
        // already in this editing context.
        ec.insertObject(ticket);
        ticket.setSubscriber(task().subscriber());
        ticket.setSubject(subject());
        ticket.setQuestionText(questionText());
        ticket.setProblemtype(problemtype());
        // The element's own priority is used when present; without one, the preference's default
        // priority is used instead.
        ticket.setPrioritytype(prioritytype() != null ? prioritytype() : pref.defaultPriority());
        // Each new ticket starts at the preference's open status, whatever status types the
        // element holds.
        ticket.setStatustype(pref.statusTypeOpen());
        ticket.setReportDate(new NSTimestamp());
        ticket.setTaskelement(this);
        // The completion flag starts at 0 on each new ticket.
        ticket.setTaskElementComplete(new Integer(0));
        // A null client is allowed; the ticket then gets no reporter and no location, room or
        // department.
        if (aClient != null) {
            ticket.setClientReporter(aClient);
            ticket.setLocation(aClient.location());
            ticket.setRoom(aClient.room());
            ticket.setDepartment(aClient.department());
        }
        // A tech fixed on the element is set directly; otherwise the ticket is left to assignJob,
        // called last so it sees every field set above.
        if (tech() != null) ticket.setClientTech(tech());
        else ticket.assignJob();
        return ticket;
    }

    public String subject() {
        return (String)storedValueForKey("subject");
    }

    public void setSubject(String value) {
        takeStoredValueForKey(value, "subject");
    }

    public String questionText() {
        return (String)storedValueForKey("questionText");
    }

    public void setQuestionText(String value) {
        takeStoredValueForKey(value, "questionText");
    }

    public Number elementOrder() {
        return (Number)storedValueForKey("elementOrder");
    }

    public void setElementOrder(Number value) {
        takeStoredValueForKey(value, "elementOrder");
    }

    public Task task() {
        return (Task)storedValueForKey("task");
    }

    public void setTask(Task value) {
        takeStoredValueForKey(value, "task");
    }

    public ProblemType problemtype() {
        return (ProblemType)storedValueForKey("problemtype");
    }

    public void setProblemtype(ProblemType value) {
        takeStoredValueForKey(value, "problemtype");
    }

    public PriorityType prioritytype() {
        return (PriorityType)storedValueForKey("prioritytype");
    }

    public void setPrioritytype(PriorityType value) {
        takeStoredValueForKey(value, "prioritytype");
    }

    public Tech tech() {
        return (Tech)storedValueForKey("tech");
    }

    public void setTech(Tech value) {
        takeStoredValueForKey(value, "tech");
    }

    public NSArray statusTypes() {
        return (NSArray)storedValueForKey("statusTypes");
    }

    public void addToStatusTypes(StatusType object) {
        addObjectToBothSidesOfRelationshipWithKey(object, "statusTypes");
    }

    public void removeFromStatusTypes(StatusType object) {
        removeObjectFromBothSidesOfRelationshipWithKey(object, "statusTypes");
    }

    public NSArray jobtickets() {
        return (NSArray)storedValueForKey("jobtickets");
    }

    public void addToJobtickets(JobTicket object) {
        addObjectToBothSidesOfRelationshipWithKey(object, "jobtickets");
    }

    public void removeFromJobtickets(JobTicket object) {
        removeObjectFromBothSidesOfRelationshipWithKey(object, "jobtickets");
    }

    public NSArray customFields() {
        return (NSArray)storedValueForKey("customFields");
    }

    public void addToCustomFields(TaskElementCustomField object) {
        addObjectToBothSidesOfRelationshipWithKey(object, "customFields");
    }

    public void removeFromCustomFields(TaskElementCustomField object) {
        removeObjectFromBothSidesOfRelationshipWithKey(object, "customFields");
    }
}
