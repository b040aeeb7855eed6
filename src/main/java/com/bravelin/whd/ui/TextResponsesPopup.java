/*
 * Popup listing the written answers given to one survey question within the report's responses.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.MDSUtils;
import com.bravelin.whd.SurveyQuestionResponse;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eocontrol.EOFetchSpecification;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

public class TextResponsesPopup extends WOComponent {

    public SurveyReportQuestionData questionData;
    /** The question's responses with written text. */
    public NSArray textResponses = NSArray.EmptyArray;

    public TextResponsesPopup(WOContext aContext) {
        super(aContext);
    }

    /**
     * Must run before the popup renders. It fetches every response to the question, then keeps
     * those with a non-blank answer whose survey response passes the report's qualifier.
     */
    public void init(SurveyReportQuestionData data) {
        questionData = data;
        NSMutableArray args = new NSMutableArray(data.surveyQuestion);
        // The question is bound through the %@ argument, so the fetch matches that object.
        EOQualifier q = EOQualifier.qualifierWithQualifierFormat("surveyQuestion = %@", args);
        NSArray all = session().defaultEditingContext().objectsWithFetchSpecification(
                new EOFetchSpecification("SurveyQuestionResponse", q, null));
        NSMutableArray result = new NSMutableArray();
        // Without a report descriptor there is no limit, and every non-blank answer is kept.
        EOQualifier limit = data.surveyReportDescriptor == null ? null : data.surveyReportDescriptor.fetchQualifier;
        for (Object o : all) {
            SurveyQuestionResponse r = (SurveyQuestionResponse) o;
            String text = r.answer();
            // Null, empty and whitespace-only answers (for example "  ") are skipped.
            if (text == null || text.toString().trim().length() == 0) {
                continue;
            }
            // The qualifier is evaluated in memory against the parent survey response, not the
            // question response, so its keys must exist on the survey response.
            if (limit != null && !limit.evaluateWithObject(r.surveyResponse())) {
                continue;
            }
            result.addObject(r);
        }
        textResponses = result;
    }

    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        super.appendToResponse(aResponse, aContext);
        StringBuilder sb = new StringBuilder("<html><body><ul>");
        for (Object o : textResponses) {
            // Each answer is HTML-escaped before it goes into the list item.
            sb.append("<li>").append(MDSUtils.escapeHTML(((SurveyQuestionResponse) o).answer())).append("</li>");
        }
        aResponse.appendContentString(sb.append("</ul></body></html>").toString());
    }
}
