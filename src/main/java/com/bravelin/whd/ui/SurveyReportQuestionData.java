/*
 * Chart data of one survey question: the answer labels and, at the same index, their counts.
 */
package com.bravelin.whd.ui;

import com.bravelin.whd.SurveyQuestion;
import com.webobjects.foundation.NSArray;

public class SurveyReportQuestionData {
    public SurveyReportDescriptor surveyReportDescriptor;
    public SurveyQuestion surveyQuestion;
    public NSArray labels;
    public NSArray values;
}
