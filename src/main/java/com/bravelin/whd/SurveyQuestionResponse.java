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

    /** Index of the chosen answer option (pop-up and radio button questions). */
    public Number selection() {
        return (Number)storedValueForKey("selection");
    }

    public void setSelection(Number value) {
        takeStoredValueForKey(value, "selection");
    }

    /** Indexes of the ticked answer options, each closed by ';' after a leading ';' (";0;2;"). */
    public String checkBoxResponse() {
        return (String)storedValueForKey("checkBoxResponse");
    }

    public void setCheckBoxResponse(String value) {
        takeStoredValueForKey(value, "checkBoxResponse");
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
