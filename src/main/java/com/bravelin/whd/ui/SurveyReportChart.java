/*
 * Builds chart data for each question of the survey named in a bound report descriptor and decides
 * how each question is drawn. For every question, in survey order, it produces a
 * SurveyReportQuestionData. Text questions get empty labels and values. Other questions get one
 * label per answer option, paired at the same index with a count of the SurveyResponse records
 * that chose it. The chart tests, valueForLabel() and the popup action read the
 * aSurveyReportQuestionData and aLabel fields, so those fields must hold the item being drawn
 * before these methods are called.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.FetchCounting;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Survey;
import com.bravelin.whd.SurveyQuestion;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eocontrol.EOAndQualifier;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOFetchSpecification;
import com.webobjects.eocontrol.EOObjectStore;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

import org.apache.log4j.Logger;

/**
 * Wrapper/container component for the surveyReportChart.wo.<BR>
 *
 * Component Bindings:<BR>
 * <UL>
 * <LI><I>ec</I> - (Optional) - An EOEditingContext in which to perform fetches and save changes. Defaults to the session's editing context.
 * <LI><I>surveyReportDescriptor</I> - (Required) - A SurveyReportDescriptor to produce summarized chart data from.
 * <LI><I>dialogMessageObject</I> - (Optional) - A DialogMessage object that user actions will communicate status to in order to display appropriate feedback.
 * </UL>
 *
 */
public class SurveyReportChart extends WOComponent {

    /** Internal logging field. */
    protected static Logger _logger = LoggerUtils.getLogger(SurveyReportChart.class);

    /**
     * If TRUE, saving ec changes will occur only on the resolved ec in the child/parent editing context chain.
     * Otherwise the parent editing contexts are saved as well.
     */
    private static boolean _SAVE_CHANGES_TO_CURRENT_EC_ONLY = true;

    /** Maximum labels allowed to be shown on a pie chart. */
    private static final int _MAX_LABELS_FOR_PIE_CHART = 8;

    // Some keys used for bindings
    private static final String _EC_KEY = "ec";
    private static final String _DIALOG_MESSAGE_OBJECT_KEY = "dialogMessageObject";
    /**
     * Only the descriptor binding is required, which is why surveyReportDescriptor() throws when
     * it is missing while the other accessors fall back to defaults.
     */
    private static final String _SURVEY_REPORT_DESCRIPTOR_KEY = "surveyReportDescriptor";

    /**
     * Main constructor.
     *
     * @param context The WOContext to be used by this component
     */
    public SurveyReportChart(WOContext context) {
        super(context);
    }

    /**
     * @see WOComponent#synchronizesVariablesWithBindings()
     * @return False
     */
    public boolean synchronizesVariablesWithBindings() {
        // Returning false means bindings are pulled by the accessors below, not copied into fields
        // automatically.
        return false;
    }

    /**
     * Override to implement application-specific logic to be executed for every page refresh.
     * @see com.webobjects.appserver.WOComponent#appendToResponse(com.webobjects.appserver.WOResponse,com.webobjects.appserver.WOContext)
     */
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        // To reset the cached values.
        _ecCache = null;
        // Clearing the descriptor cache as well makes surveyReportQuestionDataObjects() use the
        // descriptor bound at this render, so a changed survey or qualifier is picked up.
        _surveyReportDescriptor = null;
        super.appendToResponse(aResponse, aContext);
    }

    /**
     * Override to implement application-specific logic to be executed for every page submit.
     * @see com.webobjects.appserver.WOComponent#takeValuesFromRequest(com.webobjects.appserver.WORequest,com.webobjects.appserver.WOContext)
     */
    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
        super.takeValuesFromRequest(aRequest, aContext);
    }

    ////////////////////////////////////////////////
    //
    //  Accessors
    //
    ////////////////////////////////////////////////

    /**
     * Cached editing context, reset on every page refresh.
     */
    private EOEditingContext _ecCache = null;

    /**
     * @return an EOEditingContext to be used by this component.
     */
    public EOEditingContext ec() {
        // A bound context wins, with the session's default context as fallback; the result is
        // reused for every count fetch until the next render.
        if (_ecCache == null) {
            _ecCache = (EOEditingContext) valueForBinding(_EC_KEY);
            if (_ecCache == null) {
                _logger.debug("SurveyReportChart: No '" + _EC_KEY + "' binding provided; using session-default editing context.");
                _ecCache = session().defaultEditingContext();
            }
        }
        return _ecCache;
    }

    /**
     * Object handling communication of result messages (info, error, etc.) to the client.
     * See DialogMessage class for more details.
     */
    DialogMessage _dialogMessageObjectCache = null;
    private SurveyReportDescriptor _surveyReportDescriptor;
    
    /**
     * Must hold the question being drawn before the chart tests, valueForLabel() or
     * openTextResponsesPopup() run; each of them dereferences it with no null check.
     */
    public SurveyReportQuestionData aSurveyReportQuestionData;
    /**
     * The option label being drawn; valueForLabel() finds it by identity among the current
     * question's labels.
     */
    public String aLabel;

    /**
     * @return The DialogMessage object that user actions will communicate status to in order to display appropriate feedback.
     */
    public DialogMessage dialogMessageObject() {
        if (_dialogMessageObjectCache == null) {
            _dialogMessageObjectCache = (DialogMessage) valueForBinding(_DIALOG_MESSAGE_OBJECT_KEY);
            // If none so-configured, create a new one, to provide some resilience.
            if (_dialogMessageObjectCache == null) {
                _dialogMessageObjectCache = new DialogMessage();
            }
        }
        return _dialogMessageObjectCache;
    }

    /**
     * @return The SurveyReportDescriptor from the binding; throws if none is bound.
     */
    public SurveyReportDescriptor surveyReportDescriptor() {
        // The first call of a render reads the binding and later calls reuse it. A missing
        // descriptor throws instead of falling back, because no chart can be built without one.
        if (_surveyReportDescriptor == null) {
            _surveyReportDescriptor = (SurveyReportDescriptor) valueForBinding(_SURVEY_REPORT_DESCRIPTOR_KEY);
            // The descriptor is required.
            if (_surveyReportDescriptor == null) {
                throw new RuntimeException("INTERNAL ERROR: Null or no object for '" + _SURVEY_REPORT_DESCRIPTOR_KEY + "' binding.");
            }
        }
        return _surveyReportDescriptor;
    }
    
    /**
     * labels and values are parallel arrays filled together, so the label's index gives its count.
     * Example: labels [Yes, No] with values [5, 2], and aLabel the same string object as
     * labels[1], returns 2. The lookup is by identity, so an equal but distinct string is not
     * found and objectAtIndex throws on NSArray.NotFound.
     */
    public Number valueForLabel() {   
      return (Number)aSurveyReportQuestionData.values.objectAtIndex(aSurveyReportQuestionData.labels.indexOfIdenticalObject(aLabel));
    }

    /**
     * Rebuilds the list on every call with no caching and runs one count fetch per answer option
     * of each non-text question; for example, three non-text questions with four options each cost
     * twelve fetches. A descriptor with no survey gives an empty array.
     */
    public NSArray surveyReportQuestionDataObjects() {
        NSMutableArray surveyDataObjects = new NSMutableArray();

        Survey aSurvey = surveyReportDescriptor().survey;

        if (aSurvey != null) {
            // The result keeps one entry per question, in the order
            // createOrderedSurveyQuestionsArray() returns them.
            java.util.Enumeration objEnum = aSurvey.createOrderedSurveyQuestionsArray().objectEnumerator();
            while (objEnum.hasMoreElements()) {
                SurveyQuestion aSurveyQuestion = (SurveyQuestion) objEnum.nextElement();
                // Text questions run no fetches, since they have no options to count.
                if (AnswerTypeSelector.TEXT.equals(aSurveyQuestion.answerType())) {

                    // The question is a text-type question, so don't summarize but just display the comments.
                    surveyDataObjects.addObject(_surveyReportQuestionDataForTextQuestion(aSurveyQuestion, surveyReportDescriptor()));
                } else {
                    // The question is not a text-type question, so add the appropriate values/responses for its bar/chart.
                    surveyDataObjects.addObject(_surveyReportQuestionDataForNonTextQuestion(aSurveyQuestion, surveyReportDescriptor()));
                }
            }

            return surveyDataObjects;
        }

        return surveyDataObjects;
    }

    ////////////////////////////////////////////////
    //
    //  Rendering
    //
    ////////////////////////////////////////////////

    /**
     * Simple check to see if we should use the Bar Chart for the current sub-component.  Criteria for using the Bar Chart is either the question has a
     * checkBox answer type or if the question is within the boundaries for using a pie chart, but the number of labels it has is greater than the maximum
     * number for pie chart display.
     * 
     * @return whether we should use the bar chart or not
     */
    public boolean useBarChart() {
        // Checkbox questions always get a bar chart, since one response can pick several options
        // and the counts can then add up to more than the number of responses. Single-selection
        // questions switch to bars only past the label limit: nine options give a bar chart, eight
        // stay a pie.
        if (AnswerTypeSelector.CHECKBOX.equals(aSurveyReportQuestionData.surveyQuestion.answerType()) ||
                _isPieChartWithTooManyLabels()) {
            return true;
        }
        return false;
    }
    
   
    /**
     * Simple check to see if we should use the pie chart for the current sub-component.  Criteria for using the pie chart is for questions that
     * are the radioButton and popup answer types, and the number of labels they have is within the maximum number for pie chart display.
     */
    public boolean usePieChart() {
        // For radio-button and popup questions exactly one of usePieChart() and useBarChart() is
        // true; for text questions, and for any type other than checkbox, radio button or popup,
        // both are false.
        if (_isSingleSelectionQuestion() && !_isPieChartWithTooManyLabels()) {
            return true;
        }
        return false;
    }
    
    /**
     * Returns a boolean indicating if the question type contains text responses.
     * 
     * @return boolean - indicates whether the question has text entered responses
     */
    public boolean questionContainsTextResponses() {
        // Also true for non-text questions flagged needsAnswerExplanation, so a chart question
        // that asks for explanations is treated as having text responses too.
        if (AnswerTypeSelector.TEXT.equals(aSurveyReportQuestionData.surveyQuestion.answerType()) || aSurveyReportQuestionData.surveyQuestion.needsAnswerExplanation()) {
            return true;
        }
        return false;
    }

    /**
     * Determines whether the question has a single-selection type (i.e., radioButton or popup).
     */
    private boolean _isSingleSelectionQuestion() {
        if (AnswerTypeSelector.RADIO_BUTTON.equals(aSurveyReportQuestionData.surveyQuestion.answerType()) ||
                AnswerTypeSelector.POPUP.equals(aSurveyReportQuestionData.surveyQuestion.answerType())) {
            return true;
        }
        return false;
    }
    
    /**
     * Determines whether the question is displayed as a pie chart and the number of labels it has is greater than the maximum labels for a pie chart. 
     */
    private boolean _isPieChartWithTooManyLabels() {
        // The comparison is strictly greater than the limit, so a question with exactly 8 labels
        // is not too many.
        boolean hasTooManySlices = aSurveyReportQuestionData.labels.count() > _MAX_LABELS_FOR_PIE_CHART;
        // Checkbox questions never count here, whatever their number of labels, because only
        // single-selection questions are drawn as pies.
        if (hasTooManySlices && _isSingleSelectionQuestion()) {
            return true;
        }
        return false;
    }

    ////////////////////////////////////////////////
    //
    //  Action Methods
    //
    ////////////////////////////////////////////////

    /**
     * Attempts to save changes to the editing context, if any.
     * If successful, displays an info message that changes were saved.
     * Otherwise, displays an error message that changes were not saved.
     * @return Null.
     */
    public WOComponent saveAction() {
        String msg = "";
        try {
            // Any exception from a save in this block lands in the catch below, so exactly one
            // message is produced.
            ec().saveChanges();
            if (_SAVE_CHANGES_TO_CURRENT_EC_ONLY == false) {
                /*
                 * When the ec or one of its parents is a nested ec, the parent ec's must be saved too,
                 * so traverse the chain and save each of them, so that the changes make it to the database.
                 */
                EOEditingContext ec = ec();
                EOObjectStore parentObjectStore;
                while ((parentObjectStore = ec.parentObjectStore()) instanceof EOEditingContext) {
                    ec = (EOEditingContext) parentObjectStore;
                    ec.saveChanges();
                }
            }
            msg = "Changes have been saved.";
        }
        catch (Exception e) {
            msg = "An error occurred while attempting to save changes: " + MDSUtils.beautifiedMessageForThrowable(e);
            _logger.error("SurveyReportChart: " + msg, e);
            // The revert clears the failed changes from the context; if it also throws, that
            // failure is only logged and the save message is still shown.
            try {
                // Clear any optimistic locks, etc.
                ec().revert();
            }
            catch (Exception e1) {
                _logger.error("SurveyReportChart: An error occurred while attempting to revert editing context after save failure: " + MDSUtils.beautifiedMessageForThrowable(e1), e1);
            }
            dialogMessageObject().displayErrorMessage(msg);
            return null;
        }
        // Shown on the success path; returning null redraws the current page.
        dialogMessageObject().displayInfoMessage(msg);

        return null;
    }

    /**
     * Reverts the editing context, to reset everything back to the state of the previous save (or fetch).
     * @return Null.
     */
    public WOComponent cancelAction() {
        // Drops unsaved changes in the resolved context only.
        ec().revert();

        return null;
    }

    ////////////////////////////////////////////////
    //
    //  Helper methods
    //
    ////////////////////////////////////////////////

    /**
     * Returns a SurveyReportQuestionData object with empty labels and values for the specified text question.
     * 
     * @param question a text-type SurveyQuestion
     * @param descriptor a SurveyReportDescriptor for the current report
     * @return a SurveyReportQuestionData for the current question
     */
    private SurveyReportQuestionData _surveyReportQuestionDataForTextQuestion(SurveyQuestion question, SurveyReportDescriptor descriptor) {

        SurveyReportQuestionData data = new SurveyReportQuestionData();
        data.surveyReportDescriptor = descriptor;
        data.surveyQuestion = question;
        // Both fields share one empty immutable array, so labels and values stay parallel at
        // length zero.
        data.labels = data.values = new NSArray();

        return data;
    }
    
    /**
     * Returns a SurveyReportQuestionData object for the specified question and corresponding surveyReportDescriptor.
     * 
     * @param question a SurveyQuestion to fetch responses for based on data provided in the surveyReportDescriptor
     * @param descriptor a SurveyReportDescriptor for the current report
     * @return a SurveyReportQuestionData suitable for display on a chart for the current question
     */
    private SurveyReportQuestionData _surveyReportQuestionDataForNonTextQuestion(SurveyQuestion question, SurveyReportDescriptor descriptor) {

        SurveyReportQuestionData data = new SurveyReportQuestionData();
        data.surveyReportDescriptor = descriptor;
        data.surveyQuestion = question;
        // Both arrays are mutable and are filled in lockstep below: each loop pass appends one
        // label and then its count, so index i of labels always matches index i of values.
        data.labels = new NSMutableArray(); 
        data.values = new NSMutableArray();
        
        // The zero-based position of the option in answerOptionsArray() is the number matched
        // against stored answers, so reordering the options changes which count each option gets.
        int optionIdx = 0;
        java.util.Enumeration optionEnum = question.answerOptionsArray().objectEnumerator();
        while (optionEnum.hasMoreElements()) {
            String option = (String)optionEnum.nextElement();
            ((NSMutableArray)data.labels).addObject(option);

            // Create a new EOQualifier appropriate to the current question, to determine how many users made this type of selection per question.
            NSMutableArray andQuals = new NSMutableArray();
            // Starts from the descriptor's qualifier so each count keeps to the report's
            // conditions, then narrows the match to responses to this question.
            andQuals.addObject(descriptor.fetchQualifier);
            andQuals.addObject(EOQualifier.qualifierWithQualifierFormat("surveyQuestionResponses.surveyQuestion = %@", new NSArray(question)));
            // Example for the third option, where optionIdx is 2: a checkbox question matches
            // checkBoxResponse values like the pattern *;2;*, that is, values containing ;2;,
            // while other questions match selection = 2.
            if (AnswerTypeSelector.CHECKBOX.equals(question.answerType())) {
                // Expecting a checkbox response object
                andQuals.addObject(EOQualifier.qualifierWithQualifierFormat("surveyQuestionResponses.checkBoxResponse like %@", new NSArray("*;" + optionIdx + ";*")));
            } else {
                // Expecting a single/option selection
                andQuals.addObject(EOQualifier.qualifierWithQualifierFormat("surveyQuestionResponses.selection = %@", new NSArray(new Integer(optionIdx))));
            }

            // Get a count for the number of responses based on the array containing the new EOQualifier object
            EOFetchSpecification fetchSpec = new EOFetchSpecification("SurveyResponse", new EOAndQualifier(andQuals), null);
            // Counts the SurveyResponse records that meet all three conditions, using ec(); this
            // runs once per option.
            int count = FetchCounting.objectCountWithFetchSpecification(ec(), fetchSpec);
            ((NSMutableArray)data.values).addObject(new Integer(count));
            // Advanced after the count, so the next option's index matches its position in the
            // array.
            optionIdx += 1;
        }

        return data;
    }
    
    ////////////////////////////////////////////////
    //
    //  Actions
    //
    ////////////////////////////////////////////////

    
    /**
     * Returns a TextResponsesPopup object.
     * 
     * @return a TextResponsesPopup page component
     */
    public TextResponsesPopup openTextResponsesPopup() {
        // pageWithName returns a fresh TextResponsesPopup page, and init must run before it is
        // returned because it hands over the question data of the item currently being drawn.
        TextResponsesPopup nextPage = (TextResponsesPopup) SurveyReportChart.this.pageWithName("TextResponsesPopup");
        nextPage.init(aSurveyReportQuestionData);
        
        return nextPage;
    }
}
