/*
 * Models a survey with its questions and responses, kept by key, and adds a lazily made shared
 * placeholder for "no survey", a deleted test that counts only the value 1, and the list of
 * questions not flagged deleted, sorted by displayOrder ascending.
 */
package com.bravelin.whd;

import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;

/**
 * Satisfaction survey sent when tickets close; its questions are asked in display order.
 */
public class Survey extends MDSGenericRecord {

    /**
     * Made on the first call to NO_SURVEY and then reused by every caller in the JVM; it is built
     * with new Survey() and not inserted into an editing context here.
     */
    private static Survey _noSurvey;

    /** The shared, never saved, survey that stands for "no survey". */
    public static synchronized Survey NO_SURVEY() {
        // The method is synchronized, so two threads calling it at once still share one
        // placeholder instead of each building its own.
        if (_noSurvey == null) {
            _noSurvey = new Survey();
            _noSurvey.setName("No Survey");
            // A deleted value of 0 makes isDeleted report false for the placeholder.
            _noSurvey.setDeleted(new Integer(0));
        }
        return _noSurvey;
    }

    public boolean isDeleted() {
        return deleted() != null && deleted().intValue() == 1;
    }

    /** The questions that are not deleted, in display order. */
    public NSArray createOrderedSurveyQuestionsArray() {
        com.webobjects.foundation.NSMutableArray questions = new com.webobjects.foundation.NSMutableArray();
        if (surveyQuestions() != null) {
            java.util.Enumeration qEnum = surveyQuestions().objectEnumerator();
            while (qEnum.hasMoreElements()) {
                SurveyQuestion q = (SurveyQuestion) qEnum.nextElement();
                // A question stays only when its deleted value is null or 0; any other value, e.g.
                // 1 or 2, drops it.
                if (q.deleted() == null || q.deleted().intValue() == 0) questions.addObject(q);
            }
        }
        // Sorting returns a new array and leaves questions as built; displayOrder values 3, 1, 2
        // come back as 1, 2, 3.
        return EOSortOrdering.sortedArrayUsingKeyOrderArray(questions,
            new NSArray(new EOSortOrdering("displayOrder", EOSortOrdering.CompareAscending)));
    }

    public String name() {
        return (String)storedValueForKey("name");
    }

    public void setName(String value) {
        takeStoredValueForKey(value, "name");
    }

    public Number deleted() {
        return (Number)storedValueForKey("deleted");
    }

    public void setDeleted(Number value) {
        takeStoredValueForKey(value, "deleted");
    }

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

    public NSArray surveyQuestions() {
        return (NSArray)storedValueForKey("surveyQuestions");
    }

    public void addToSurveyQuestions(SurveyQuestion object) {
        addObjectToBothSidesOfRelationshipWithKey(object, "surveyQuestions");
    }

    public void removeFromSurveyQuestions(SurveyQuestion object) {
        removeObjectFromBothSidesOfRelationshipWithKey(object, "surveyQuestions");
    }

    public NSArray surveyResponses() {
        return (NSArray)storedValueForKey("surveyResponses");
    }

    public void addToSurveyResponses(SurveyResponse object) {
        addObjectToBothSidesOfRelationshipWithKey(object, "surveyResponses");
    }

    public void removeFromSurveyResponses(SurveyResponse object) {
        removeObjectFromBothSidesOfRelationshipWithKey(object, "surveyResponses");
    }
}
