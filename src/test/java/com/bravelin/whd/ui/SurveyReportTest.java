/*
 * Checks the survey report screens against a survey that the test builds itself, and checks that
 * IntervalSelection follows a schedule's interval type. The question and response helpers insert
 * objects into the given editing context and attach them to the survey, and nothing reaches the
 * database until the test calls saveChanges. The main test builds four questions and three
 * responses, one of them deleted, saves them, and then drives SurveyReport, SurveyReportChart,
 * TextResponsesPopup, SurveyReportDetailComponent and SurveyAnswer. All of these pages share one
 * session's default editing context, so an answer edited in the detail view shows up in the
 * chart's counts.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.IntervalSelectionProvider;
import com.bravelin.whd.*;
import com.webobjects.appserver.WOApplication;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WODisplayGroup;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSTimestamp;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Survey report, charts, response detail; schedule interval selection. */
public class SurveyReportTest {

    /**
     * A name suffix of at most five digits (nanoTime modulo 100000) that varies from run to run,
     * so the survey and client made here are told apart from rows left by earlier runs against the
     * same database.
     */
    static final String P = "srv" + System.nanoTime() % 100000;

    @BeforeAll
    static void setUp() {
        // Builds or updates the schema before any page or editing context is used.
        HelpDeskDBLoader.createOrUpdateDatabase(null);
    }

    static SurveyQuestion question(EOEditingContext ec, Survey s, int order, Integer type, String options) {
        // Inserts the question into the editing context; addToSurveyQuestions then links it to the
        // survey. Options are one string split by newlines, e.g. "Good\nBad" gives two options
        // with indexes 0 and 1.
        SurveyQuestion q = (SurveyQuestion) EOUtilities.createAndInsertInstance(ec, "SurveyQuestion");
        q.setQuestionText("Q" + order);
        q.setDisplayOrder(order);
        q.setAnswerType(type);
        q.setAnswerOptions(options);
        q.setDeleted(0);
        s.addToSurveyQuestions(q);
        return q;
    }

    /** One response; answers are given per question as Integer (selection) or String (check boxes ";i;" or text). */
    static SurveyResponse response(EOEditingContext ec, Survey s, Client c, int deleted, SurveyQuestion[] qs, Object... answers) {
        // Each answer goes to the question at the same index, so answers must hold at least
        // qs.length entries; fewer would throw ArrayIndexOutOfBoundsException. An Integer is
        // stored as an option index, whatever the question type. Otherwise a check-box question
        // takes the string as its marked indexes, e.g. ";0;2;" marks A and C, and any other
        // question takes it as free text.
        SurveyResponse r = (SurveyResponse) EOUtilities.createAndInsertInstance(ec, "SurveyResponse");
        r.setResponseDate(new NSTimestamp());
        r.setDeleted(deleted);
        r.setClient(c);
        s.addToSurveyResponses(r);
        for (int i = 0; i < qs.length; i++) {
            SurveyQuestionResponse a = (SurveyQuestionResponse) EOUtilities.createAndInsertInstance(ec, "SurveyQuestionResponse");
            a.setSurveyQuestion(qs[i]);
            if (answers[i] instanceof Integer) a.setSelection((Integer) answers[i]);
            else if (AnswerTypeSelector.CHECKBOX.equals(qs[i].answerType())) a.setCheckBoxResponse((String) answers[i]);
            else a.setAnswer((String) answers[i]);
            r.addToSurveyQuestionResponses(a);
        }
        return r;
    }

    static SurveyReportQuestionData data(SurveyReportChart chart, int i) {
        // The chart's data objects follow the question order, so i is the question's position in
        // the qs array of the test below.
        return (SurveyReportQuestionData) chart.surveyReportQuestionDataObjects().objectAtIndex(i);
    }

    static NSArray counts(SurveyReportChart chart, int i) {
        // Per-option counts, in the same order as that question's labels.
        return data(chart, i).values;
    }

    @Test
    void surveyReportChartsDetailAndAnswers() {
        WOContext ctx = AdminScreensTest.techContext();
        Session session = AdminScreensTest.session(ctx);
        EOEditingContext ec = session.defaultEditingContext();
        Survey s = (Survey) EOUtilities.createAndInsertInstance(ec, "Survey");
        s.setName(P);
        s.setDeleted(0);
        SurveyQuestion[] qs = {
            question(ec, s, 1, AnswerTypeSelector.RADIO_BUTTON, "Good\nBad"),
            question(ec, s, 2, AnswerTypeSelector.POPUP, "Yes\nNo\nMaybe"),
            question(ec, s, 3, AnswerTypeSelector.CHECKBOX, "A\nB\nC"),
            question(ec, s, 4, AnswerTypeSelector.TEXT, null) };
        // Set through key-value coding on the pop-up question. Because of it,
        // questionContainsTextResponses is true for question 2 further down.
        qs[1].takeStoredValueForKey(1, "needsAnswerExplanation");
        Client c = (Client) EOUtilities.createAndInsertInstance(ec, "Client");
        c.setFirstName("Sam");
        c.setLastName(P);
        c.setEmail(P + "@example.com");
        c.takeValueForKey(session.subscriber().id(), "subscriberId");
        // r1 picks Good, No, A and C, and gives a text answer with HTML; r2 picks Good, Yes and C,
        // and gives only a space; the third response is marked deleted.
        SurveyResponse r1 = response(ec, s, c, 0, qs, 0, 1, ";0;2;", "Great <b>service</b>");
        SurveyResponse r2 = response(ec, s, c, 0, qs, 0, 0, ";2;", " ");
        response(ec, s, c, 1, qs, 1, 1, ";1;", "deleted ticket");
        ec.saveChanges();

        // The report page shows and hides the detail of a chosen response
        SurveyReport report = (SurveyReport) WOApplication.application().pageWithName("SurveyReport", ctx);
        // The descriptor's survey and a fresh display group are set directly, in place of the
        // page's own set-up, with r1 selected.
        report.surveyReportDescriptor.survey = s;
        report.surveyResponseDG = new WODisplayGroup();
        report.surveyResponseDG.setObjectArray(new NSArray(new Object[] { r1, r2 }));
        report.surveyResponseDG.setSelectedObject(r1);
        assertNull(report.selectSurveyResponseAction());
        assertTrue(report.showingDetailPanel);
        assertNull(report.closeSurveyResponseDetailAction());
        assertFalse(report.showingDetailPanel);
        assertSame(r1, report.surveyResponseDG.selectedObject());

        // Counts per option, the two answers of one response matched together; deleted responses left out
        SurveyReportChart chart = (SurveyReportChart) WOApplication.application().pageWithName("SurveyReportChart", ctx);
        // Worked counts from the saved responses. Q1: r1 and r2 both pick 0, giving [2, 0]; the
        // deleted response's 1 is not counted. Q2: r1 picks 1 and r2 picks 0, giving [1, 1, 0].
        // Q3: A comes from r1 and C from both, giving [1, 0, 2]. Q4 is text only and gets no
        // labels.
        chart._setBindings(new NSDictionary(report.surveyReportDescriptor, "surveyReportDescriptor"));
        assertEquals(4, chart.surveyReportQuestionDataObjects().count());
        assertEquals(new NSArray(new Object[] { 2, 0 }), counts(chart, 0));
        assertEquals(new NSArray(new Object[] { 1, 1, 0 }), counts(chart, 1));
        assertEquals(new NSArray(new Object[] { 1, 0, 2 }), counts(chart, 2));
        assertEquals(0, data(chart, 3).labels.count());
        chart.aSurveyReportQuestionData = data(chart, 1);
        chart.aLabel = (String) chart.aSurveyReportQuestionData.labels.objectAtIndex(0);
        // The label at index 0 of Q2 is "Yes", and only r2 chose it, giving a count of 1.
        assertEquals(1, chart.valueForLabel().intValue());
        assertTrue(chart.usePieChart() && !chart.useBarChart() && chart.questionContainsTextResponses());
        chart.aSurveyReportQuestionData = data(chart, 2);
        assertTrue(chart.useBarChart() && !chart.usePieChart() && !chart.questionContainsTextResponses());
        chart.aSurveyReportQuestionData = data(chart, 3);
        assertTrue(chart.questionContainsTextResponses() && !chart.useBarChart() && !chart.usePieChart());
        TextResponsesPopup popup = chart.openTextResponsesPopup();
        // Only r1's text is listed: r2's answer is a single space and the third response is
        // deleted.
        assertEquals(1, popup.textResponses.count());
        String html = AdminScreensTest.body(popup, ctx);
        // The markup in r1's answer must come out escaped in the popup's HTML.
        assertTrue(html.contains("Great &lt;b&gt;service") && !html.contains("deleted ticket"), html);

        // Stepping through responses, editing an answer and saving it
        SurveyReportDetailComponent detail = (SurveyReportDetailComponent) WOApplication.application().pageWithName("SurveyReportDetailComponent", ctx);
        detail._setBindings(new NSDictionary(new Object[] { report.surveyResponseDG, session.aPreference(), report },
            new Object[] { "surveyResponseDG", "preference", "cancelAction" }));
        // The label begins with the client's first and last name, followed by something more, so
        // only the prefix is compared.
        assertTrue(detail.selectedSurveyResponseLabel().startsWith("Sam " + P + " "), detail.selectedSurveyResponseLabel());
        // Steps r1 to r2, back to r1, then to r2 again, leaving r2 selected for the edit below.
        assertNull(detail.nextItem());
        assertSame(r2, detail.selectedSurveyResponse());
        assertNull(detail.prevItem());
        assertNull(detail.nextItem());
        SurveyAnswer answer = (SurveyAnswer) WOApplication.application().pageWithName("SurveyAnswer", ctx);
        for (Object o : r2.surveyQuestionResponses()) {
            if (((SurveyQuestionResponse) o).surveyQuestion() == qs[0]) answer.aSurveyQuestionResponse = (SurveyQuestionResponse) o;
        }
        assertEquals(new NSArray(new Object[] { "Good", "Bad" }), answer.answerOptionsArray());
        assertFalse(answer.viewOnlyOrDisabled());
        answer.viewOnly = Boolean.TRUE;
        assertTrue(answer.viewOnlyOrDisabled());
        // Two SurveyAnswer instances must get different group names so their radio buttons don't
        // share one group on a page.
        assertNotEquals(answer.buttonGroupName(), ((SurveyAnswer) WOApplication.application().pageWithName("SurveyAnswer", ctx)).buttonGroupName());
        // Moving r2's Q1 answer from Good to Bad and saving changes the chart's Q1 counts from [2,
        // 0] to [1, 1].
        answer.aSurveyQuestionResponse.setSelection(1);
        assertNull(detail.saveAction());
        assertEquals("Changes have been saved.", detail.dialogMessageObject().message());
        assertEquals(new NSArray(new Object[] { 1, 1 }), counts(chart, 0));
        // This change is not saved; cancelAction returns the bound report page and leaves the
        // selection at the saved 1.
        answer.aSurveyQuestionResponse.setSelection(0);
        assertSame(report, detail.cancelAction());
        assertEquals(1, answer.aSurveyQuestionResponse.selection().intValue());
    }

    @Test
    void intervalTypeChangeFollowsTheSchedule() {
        WOContext ctx = AdminScreensTest.techContext();
        ReportSchedule schedule = new ReportSchedule();
        schedule.setIntervalType(IntervalSelectionProvider.INTERVAL_TYPE_DAILY);
        IntervalSelection sel = (IntervalSelection) WOApplication.application().pageWithName("IntervalSelection", ctx);
        sel._setBindings(new NSDictionary(new Object[] { schedule, IntervalSelectionProvider.INTERVAL_TYPE_DAILY },
            new Object[] { "intervalSelectionProvider", "intervalTypeSelection" }));
        // Rendering the component records the current type in lastIntervalTypeSelection.
        AdminScreensTest.body(sel, ctx);
        assertEquals(IntervalSelectionProvider.INTERVAL_TYPE_DAILY, sel.lastIntervalTypeSelection);
        assertTrue(sel.isEditMode());
        // the form sets the schedule's type through the intervalTypeSelection binding, then the pop-up's action runs
        sel.setIntervalTypeSelection(IntervalSelectionProvider.INTERVAL_TYPE_MONTHLY);
        schedule.setIntervalType(sel.intervalTypeSelection());
        // The action sees the new type and updates lastIntervalTypeSelection from DAILY to
        // MONTHLY.
        assertNull(sel.intervalTypeChangedAction());
        assertEquals(IntervalSelectionProvider.INTERVAL_TYPE_MONTHLY, sel.lastIntervalTypeSelection);
    }
}
