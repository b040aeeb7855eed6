/*
 * Keeps one client's answers to a survey as a persistent record, read and written through
 * key-value storage: each getter and setter pair reads or writes the value stored under its own
 * key. The per-question answers form a to-many relationship changed through the both-sides add and
 * remove calls. The response is linked to its survey, client, ticket and subscriber.
 */
package com.bravelin.whd;

import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSTimestamp;

/**
 * A client's answers to the survey of one closed ticket.
 */
public class SurveyResponse extends MDSGenericRecord {

    public NSTimestamp responseDate() {
        return (NSTimestamp)storedValueForKey("responseDate");
    }

    public void setResponseDate(NSTimestamp value) {
        takeStoredValueForKey(value, "responseDate");
    }

    public Number deleted() {
        return (Number)storedValueForKey("deleted");
    }

    public void setDeleted(Number value) {
        takeStoredValueForKey(value, "deleted");
    }

    /**
     * The subscriber is kept twice, as this raw id and as the subscriber relationship below;
     * nothing in these setters keeps the two matched.
     */
    public Number subscriberId() {
        return (Number)storedValueForKey("subscriberId");
    }

    public void setSubscriberId(Number value) {
        takeStoredValueForKey(value, "subscriberId");
    }

    public Subscriber subscriber() {
        return (Subscriber)storedValueForKey("subscriber");
    }

    public void setSubscriber(Subscriber value) {
        takeStoredValueForKey(value, "subscriber");
    }

    public Survey survey() {
        return (Survey)storedValueForKey("survey");
    }

    public void setSurvey(Survey value) {
        takeStoredValueForKey(value, "survey");
    }

    public Client client() {
        return (Client)storedValueForKey("client");
    }

    public void setClient(Client value) {
        takeStoredValueForKey(value, "client");
    }

    public JobTicket jobticket() {
        return (JobTicket)storedValueForKey("jobticket");
    }

    public void setJobticket(JobTicket value) {
        takeStoredValueForKey(value, "jobticket");
    }

    public NSArray surveyQuestionResponses() {
        return (NSArray)storedValueForKey("surveyQuestionResponses");
    }

    /**
     * Goes through the both-sides call rather than a plain stored-value set, so the answer's own
     * link back to this response is handled by the same call.
     */
    public void addToSurveyQuestionResponses(SurveyQuestionResponse object) {
        addObjectToBothSidesOfRelationshipWithKey(object, "surveyQuestionResponses");
    }

    public void removeFromSurveyQuestionResponses(SurveyQuestionResponse object) {
        removeObjectFromBothSidesOfRelationshipWithKey(object, "surveyQuestionResponses");
    }
}
