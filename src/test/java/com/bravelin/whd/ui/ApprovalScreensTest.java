/*
 * Builds a ticket whose problem type carries a two-step client approval process, starts its
 * approval, and then drives the approval screens against the running application. It covers the
 * client's approvals list, the vote widget, the e-mailed response page and the admin's step
 * indicator. Fixtures go into the shared context from setUp. Each result is re-read through a
 * newly created editing context, so the assertions see what was stored rather than objects cached
 * in memory. ticketNeedingApproval must run before any pending vote can be fetched. Each test uses
 * its own client user names, so one test's votes never show up in another's lists.
 */
package com.bravelin.whd.ui;

import static org.junit.jupiter.api.Assertions.*;

import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSEditingContext;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.TicketApprovalHandler;
import com.bravelin.whd.ApprovalProcess;
import com.bravelin.whd.ApprovalProcessStep;
import com.bravelin.whd.Client;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.ProblemType;
import com.bravelin.whd.Session;
import com.bravelin.whd.TicketApprovalStep;
import com.bravelin.whd.TicketApprovalStepClientVote;
import com.webobjects.appserver.WOApplication;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSTimestamp;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Approval screens: the clients' approvals list and votes, and the admin's step override. */
class ApprovalScreensTest {
    /**
     * Shared fixture context for every test in the class, set once in setUp before any test runs.
     */
    static EOEditingContext ec;

    @BeforeAll
    static void setUp() {
        ec = ScreenTestSupport.start();
    }

    /** A ticket needing the approval of first client and then second, with its approval started. */
    static JobTicket ticketNeedingApproval(String subject, Client first, Client second) {
        // The process gets one client step per approver, numbered 1 and 2 in argument order, so
        // first is asked before second.
        ApprovalProcess process = (ApprovalProcess) EOUtilities.createAndInsertInstance(ec, "ApprovalProcess");
        process.takeValueForKey(subject + " process", "name");
        process.takeValueForKey(Integer.valueOf(0), "deleted");
        process.takeValueForKey(Integer.valueOf(1), "subscriberId");
        Client[] approvers = { first, second };
        // Step i gets number i + 1 and approvers[i]; the count of 2 matches the two-element
        // approvers array.
        for (int i = 0; i < 2; i++) {
            ApprovalProcessStep step = (ApprovalProcessStep) EOUtilities.createAndInsertInstance(ec, "ApprovalProcessStep");
            step.setStepNumber(Integer.valueOf(i + 1));
            step.setDeleted(Integer.valueOf(0));
            step.setApproverType(Integer.valueOf(ApprovalProcessStep.CLIENT_APPROVER));
            step.setClient(approvers[i]);
            // Setting both sides of the relationship puts the step into the process's step list
            // before anything is saved.
            step.addObjectToBothSidesOfRelationshipWithKey(process, "approvalProcess");
        }
        // The new problem type takes the techgroup of the ticket's original type, so replacing the
        // type keeps the ticket's group, and the process attached to the type is what gives the
        // ticket its approval steps.
        JobTicket t = ScreenTestSupport.ticket(ec, subject);
        ProblemType type = (ProblemType) EOUtilities.createAndInsertInstance(ec, "ProblemType");
        type.takeValueForKey(subject + " type", "problemTypeName");
        type.takeValueForKey(Integer.valueOf(1), "subscriberId");
        type.addObjectToBothSidesOfRelationshipWithKey(t.problemtype().techgroup(), "techgroup");
        type.addObjectToBothSidesOfRelationshipWithKey(process, "approvalProcess");
        t.setProblemtype(type);
        t.setClientReporter(first);
        t.setStatustype(t.preference().statusTypeNeedsApproval());
        // The ticket is saved before the handler runs and again after it, so the started approval
        // is stored and the fresh contexts used for checks can fetch it.
        ec.saveChanges();
        // Run as admin, the handler creates the ticket's approval if none exists;
        // voteOnGivenUpApprovalLeavesTicketStatus calls it a second time after changing the
        // status.
        new TicketApprovalHandler(ec, t, ScreenTestSupport.admin(ec)).checkForExistingApprovalAndCreateIfNecessary();
        ec.saveChanges();
        return t;
    }

    /**
     * Uses the model's VotesForClientNeedingVote fetch specification, binding client to the copy
     * of the client in the given context, so a client held by another context can be passed in.
     */
    static NSArray pendingVotes(EOEditingContext ec, Client client) {
        return MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, "TicketApprovalStepClientVote",
                "VotesForClientNeedingVote", new NSDictionary(MDSUtils.localInstanceOfObject(ec, client), "client"));
    }

    /**
     * Reloads the ticket by primary key in a brand-new context, so its status and notes are read
     * as stored, not as held in the fixture context.
     */
    static JobTicket saved(JobTicket t) {
        return (JobTicket) EOUtilities.objectWithPrimaryKeyValue(MDSEditingContext.newEditingContext("approvalCheck"), "JobTicket", t.jobTicketId());
    }

    /**
     * The first approver says yes through the list and widget, which opens step 2; the second says
     * no through the response page, and the ticket ends up denied with one client note.
     */
    @Test
    void clientsVoteThroughListWidgetAndResponsePage() {
        Client first = ScreenTestSupport.client(ec, "approver.first");
        Client second = ScreenTestSupport.client(ec, "approver.second");
        JobTicket t = ticketNeedingApproval("new laptop purchase", first, second);

        Session s = ScreenTestSupport.clientSession("approver.first");
        ClientApprovalsList list = (ClientApprovalsList) WOApplication.application().pageWithName("ClientApprovalsList", s.context());
        // The client is set directly on the list before search, the way the page's binding would
        // supply it.
        list.aClient = s.currentClient();
        list.search();
        // One vote is expected because only step 1 is open at this point.
        NSArray votes = list.listDG.allObjects();
        assertEquals(1, votes.count(), "the pending vote of the first approver");
        TicketApprovalStepClientVote vote = (TicketApprovalStepClientVote) votes.objectAtIndex(0);
        assertEquals(t.jobTicketId(), vote.jobTicket().jobTicketId());
        // Narrowing by a word of the subject and by the vote's own problem type must still find
        // the vote; timeSort only reorders, so the single-element result stays the same.
        list.searchText = "laptop";
        list.selectedProblemType = vote.jobTicket().problemtype();
        list.search();
        list.timeSort();
        assertEquals(new NSArray(vote), list.listDG.allObjects(), "a word of the subject and the request type find the vote");

        ClientApprovalVoteWidget widget = (ClientApprovalVoteWidget) WOApplication.application().pageWithName("ClientApprovalVoteWidget", s.context());
        // Binds the vote under aVote, as a parent page would.
        widget._setBindings(new NSDictionary(vote, "aVote"));
        // 1 is the yes answer; the step-status assertion below depends on it.
        widget.aVote().setVote(Integer.valueOf(1));
        // filterVoteSelection has to make the save button visible before saveVote is called.
        widget.filterVoteSelection();
        assertTrue(widget.saveButtonVisible);
        widget.saveVote();
        // The step is read from a new context: status 1 means the yes was stored and the step
        // approved.
        TicketApprovalStepClientVote savedVote = MDSUtils.localInstanceOfObject(
                MDSEditingContext.newEditingContext("voteCheck"), vote);
        assertEquals(1, savedVote.ticketApprovalStep().status().intValue(), "the only approver's yes approves the step");
        list.search();
        assertEquals(0, list.listDG.allObjects().count(), "nothing left to vote on for the first approver");

        // the second approver answers no through the e-mailed response page
        EOEditingContext rec = MDSEditingContext.newEditingContext("responseEc");
        Client localSecond = MDSUtils.localInstanceOfObject(rec, second);
        NSArray pending = pendingVotes(rec, localSecond);
        assertEquals(1, pending.count(), "the approved first step opened the second one");
        TicketApprovalStepClientVote secondVote = (TicketApprovalStepClientVote) pending.objectAtIndex(0);
        // 0 is the no answer, and the vote date is set by the caller before confirming.
        secondVote.setVote(Integer.valueOf(0));
        secondVote.setVoteDate(new NSTimestamp());
        ApprovalResponsePage response = (ApprovalResponsePage) WOApplication.application().pageWithName("ApprovalResponsePage",
                ScreenTestSupport.clientSession("approver.second").context());
        response.init(secondVote, rec);
        response.explanation = "over budget";
        // The explanation is marked visible to the requester, which is the one client note counted
        // at the end.
        response.visibleToRequester = Integer.valueOf(1);
        response.confirmVote();
        assertTrue(response.showThankYou);
        JobTicket done = saved(t);
        // A no at the second step leaves the ticket in the Approval Denied status.
        assertEquals("Approval Denied", done.statustype().statusTypeName());
        assertEquals(1, done.clientNotes().count());
    }

    /**
     * Once the ticket no longer needs approval, a late no vote leaves its status as it is.
     */
    @Test
    void voteOnGivenUpApprovalLeavesTicketStatus() {
        Client first = ScreenTestSupport.client(ec, "givenup.first");
        Client second = ScreenTestSupport.client(ec, "givenup.second");
        JobTicket t = ticketNeedingApproval("desk move", first, second);
        // The status is changed to open and the handler runs again on that status before the vote
        // is cast.
        t.setStatustype(t.preference().statusTypeOpen());
        new TicketApprovalHandler(ec, t, ScreenTestSupport.admin(ec)).checkForExistingApprovalAndCreateIfNecessary();
        ec.saveChanges();

        EOEditingContext rec = MDSEditingContext.newEditingContext("givenUpEc");
        TicketApprovalStepClientVote vote = (TicketApprovalStepClientVote) pendingVotes(rec,
                (Client) MDSUtils.localInstanceOfObject(rec, first)).objectAtIndex(0);
        vote.setVote(Integer.valueOf(0));
        vote.setVoteDate(new NSTimestamp());
        ApprovalResponsePage response = (ApprovalResponsePage) WOApplication.application().pageWithName("ApprovalResponsePage",
                ScreenTestSupport.clientSession("givenup.first").context());
        response.init(vote, rec);
        response.confirmVote();
        // Status names are compared because the two status objects come from different editing
        // contexts.
        assertEquals(t.preference().statusTypeOpen().statusTypeName(), saved(t).statustype().statusTypeName());
    }

    /**
     * A tech overrides the first pending step from the step indicator, and the second approver's
     * vote opens.
     */
    @Test
    void adminOverridesPendingApprovalStep() {
        Client first = ScreenTestSupport.client(ec, "override.first");
        Client second = ScreenTestSupport.client(ec, "override.second");
        JobTicket t = ticketNeedingApproval("server room access", first, second);
        // The step belongs to the first approver's pending vote, which makes it step 1.
        TicketApprovalStep step = ((TicketApprovalStepClientVote) pendingVotes(ec, first).objectAtIndex(0)).ticketApprovalStep();
        Session s = ScreenTestSupport.techSession();
        ApprovalStepIndicator indicator = (ApprovalStepIndicator) WOApplication.application().pageWithName("ApprovalStepIndicator", s.context());
        indicator._setBindings(new NSDictionary(step, "aTicketApprovalStep"));
        // For this pending step the indicator must allow the override and show the
        // yellowOverrideTokenRight class on its right side.
        assertTrue(indicator.allowOverride());
        assertEquals("yellowOverrideTokenRight", indicator.indicatorRightClass());
        indicator.overrideApprovalStep();
        TicketApprovalStep savedStep = MDSUtils.localInstanceOfObject(MDSEditingContext.newEditingContext("stepCheck"), step);
        // Status 2 is what the override stores, as opposed to the 1 that a yes vote stored in the
        // first test.
        assertEquals(Integer.valueOf(2), Integer.valueOf(savedStep.status().intValue()));
        EOEditingContext check = MDSEditingContext.newEditingContext("voteCheck");
        // A fresh context shows the second approver now has exactly one pending vote.
        NSArray pending = pendingVotes(check, second);
        assertEquals(1, pending.count(), "the override opened the next step");
    }
}
