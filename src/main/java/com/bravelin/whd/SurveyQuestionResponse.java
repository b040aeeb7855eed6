package com.bravelin.whd;


/**
 * The answer to one question of a survey response.
 */
public class SurveyQuestionResponse extends MDSGenericRecord {

    public String answer() {
        return (String)storedValueForKey("answer");
    }

    public void setAnswer(String value) {
        takeStoredValueForKey(value, "answer");
    }

    public SurveyQuestion surveyQuestion() {
        return (SurveyQuestion)storedValueForKey("surveyQuestion");
    }

    public void setSurveyQuestion(SurveyQuestion value) {
        takeStoredValueForKey(value, "surveyQuestion");
    }

    public SurveyResponse surveyResponse() {
        return (SurveyResponse)storedValueForKey("surveyResponse");
    }

    public void setSurveyResponse(SurveyResponse value) {
        takeStoredValueForKey(value, "surveyResponse");
    }
}
