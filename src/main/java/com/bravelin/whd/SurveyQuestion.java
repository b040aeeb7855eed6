package com.bravelin.whd;

import com.webobjects.foundation.NSArray;

/**
 * Question of a survey: its text, answer type (text, choice...) and answer options, one per line.
 */
public class SurveyQuestion extends MDSGenericRecord {

    /** The answer options, one per non-empty line. */
    public NSArray answerOptionsArray() {
        com.webobjects.foundation.NSMutableArray result = new com.webobjects.foundation.NSMutableArray();
        if (answerOptions() != null) {
            String[] lines = answerOptions().split("\r\n|\r|\n");
            for (int i = 0; i < lines.length; i++)
                if (lines[i].trim().length() > 0) result.addObject(lines[i].trim());
        }
        return result;
    }

    public String questionText() {
        return (String)storedValueForKey("questionText");
    }

    public void setQuestionText(String value) {
        takeStoredValueForKey(value, "questionText");
    }

    /** One of the AnswerTypeSelector values (text, pop-up, check boxes, radio buttons). */
    public Number answerType() {
        return (Number)storedValueForKey("answerType");
    }

    /** Whether the client is asked to explain a choice answer in words too. */
    public boolean needsAnswerExplanation() {
        return new Integer(1).equals(storedValueForKey("needsAnswerExplanation"));
    }

    public void setAnswerType(Number value) {
        takeStoredValueForKey(value, "answerType");
    }

    public String answerOptions() {
        return (String)storedValueForKey("answerOptions");
    }

    public void setAnswerOptions(String value) {
        takeStoredValueForKey(value, "answerOptions");
    }

    public Number displayOrder() {
        return (Number)storedValueForKey("displayOrder");
    }

    public void setDisplayOrder(Number value) {
        takeStoredValueForKey(value, "displayOrder");
    }

    public Number deleted() {
        return (Number)storedValueForKey("deleted");
    }

    public void setDeleted(Number value) {
        takeStoredValueForKey(value, "deleted");
    }

    public Survey survey() {
        return (Survey)storedValueForKey("survey");
    }

    public void setSurvey(Survey value) {
        takeStoredValueForKey(value, "survey");
    }
}
