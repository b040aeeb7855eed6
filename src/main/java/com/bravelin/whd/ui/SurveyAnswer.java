/*
 * Renders one answer to a survey question, taking its answer options from the question of the
 * bound response and giving each instance its own button group name.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.SurveyQuestionResponse;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.foundation.NSArray;

import org.apache.log4j.Logger;

public class SurveyAnswer extends WOComponent {

    protected static Logger _logger = LoggerUtils.getLogger(SurveyAnswer.class);
    public SurveyQuestionResponse aSurveyQuestionResponse;
    private NSArray _answerOptionsArray;
    public Integer answerOptionsArrayIndex;
    public String anAnswerOptionString;
    public Boolean viewOnly = null;
    public Boolean disabled = null; // in case it hasn't been set

    public boolean viewOnlyOrDisabled() {
        // An unset flag counts as false, so the answer is editable unless viewOnly or disabled is
        // true.
        boolean viewOnlyValue = (viewOnly == null) ? false : viewOnly.booleanValue();
        boolean disabledValue = (disabled == null) ? false : disabled.booleanValue();

        boolean returnValue = false;
        if (viewOnlyValue || disabledValue) {
            returnValue = true;
        }

        return returnValue;
    }

    private final String BUTTON_GROUP_NAME = "bgn";
    private static int bgnUniquifier = 0;

    public SurveyAnswer(WOContext context) {
        super(context);
    }

    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
        super.takeValuesFromRequest(aRequest, aContext);
        // Cleared after the request values are taken, so later phases read the options from the
        // question again.
        _answerOptionsArray = null;
    }

    public NSArray answerOptionsArray() {
        if (_answerOptionsArray == null)
            _answerOptionsArray = aSurveyQuestionResponse.surveyQuestion().answerOptionsArray();

        return _answerOptionsArray;
    }

    private String _buttonGroupName = null;

    /**
     * The counter is static and shared by all instances, so names run bgn0, bgn1 and so on; each
     * instance keeps the first name it was given.
     */
    public String buttonGroupName() {
        if (_buttonGroupName == null)
            _buttonGroupName = BUTTON_GROUP_NAME + SurveyAnswer.bgnUniquifier++;

        return _buttonGroupName;
    }

}
