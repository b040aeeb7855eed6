package com.bravelin.util;

import com.bravelin.whd.ApprovalProcess;
import com.bravelin.whd.ApprovalProcessStep;
import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Location;
import com.bravelin.whd.Preference;
import com.bravelin.whd.TicketApproval;
import com.bravelin.whd.TicketApprovalStep;
import com.bravelin.whd.TicketApprovalStepClientVote;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSTimestamp;

import java.util.Enumeration;

import org.apache.log4j.Logger;

/**
 * Moves a ticket's approval through the steps of its approval process.
 * <p>
 * An approval starts when a ticket is set to the preference's "needs approval" status and its
 * request type has an approval process: a TicketApproval is made with a TicketApprovalStep for the
 * process's first step and one TicketApprovalStepClientVote per approver of that step. Votes are 1
 * (yes), 0 (no) or 2 (defer). A step is denied (status 0) by any no vote, and approved (status 1)
 * once every approver has voted with at least one yes; an administrator may also override a
 * pending step (status 2). An approved step opens the next step of the process; after the last
 * one the approval is approved (status 1) and the ticket gets the "approved" status. A denied step
 * denies the approval (status 0) and gives the ticket the "approval denied" status. A pending
 * step or approval has no status.
 */
public class TicketApprovalHandler {
    private static Logger _logger = LoggerUtils.getLogger(TicketApprovalHandler.class);

    private static final Integer _DENIED = new Integer(0);
    private static final Integer _APPROVED = new Integer(1);
    private static final Integer _OVERRIDDEN = new Integer(2);
    private static final Integer _VOTE_NO = new Integer(0);
    private static final Integer _VOTE_YES = new Integer(1);

    private EOEditingContext _ec;
    private JobTicket _jobTicket;
    private HelpdeskUser _currentUser;

    /**
     * @param ec the editing context holding the ticket; every change is made there and saved by
     *            the caller
     * @param currentUser the tech or client acting, named in the ticket history
     */
    public TicketApprovalHandler(EOEditingContext ec, JobTicket jobTicket, HelpdeskUser currentUser) {
        _ec = ec;
        _jobTicket = jobTicket;
        _currentUser = currentUser;
    }

    /**
     * Starts an approval when the ticket is in the "needs approval" status, its request type has
     * an approval process, and no approval of the ticket is pending. When the ticket has left the
     * "needs approval" status, a pending approval is given up: it is marked deleted, so its votes
     * are no longer asked for.
     */
    public void checkForExistingApprovalAndCreateIfNecessary() {
        Preference preference = _jobTicket.preference();
        if (preference == null || preference.statusTypeNeedsApproval() == null) {
            return;
        }
        TicketApproval pendingApproval = _pendingApproval();
        boolean needsApproval = MDSUtils.eoEqualsEo(_jobTicket.statustype(), preference.statusTypeNeedsApproval());

        if (!needsApproval) {
            if (pendingApproval != null) {
                _logger.info("Ticket " + _jobTicket.jobTicketId() + " left the approval status; giving up its pending approval.");
                pendingApproval.takeValueForKey(new Integer(1), "deleted");
            }
            return;
        }
        if (pendingApproval != null) {
            return;
        }
        ApprovalProcess process = _jobTicket.problemtype() == null ? null : _jobTicket.problemtype().approvalProcess();
        if (process == null || new Integer(1).equals(process.deleted())) {
            _logger.debug("Ticket " + _jobTicket.jobTicketId() + " needs approval but its request type has no approval process.");
            return;
        }
        NSArray processSteps = _sortedProcessSteps(process);
        if (processSteps.count() == 0) {
            _logger.warn("Approval process '" + process.name() + "' has no steps; ticket " + _jobTicket.jobTicketId()
                    + " cannot be approved through it.");
            return;
        }

        ApprovalProcess localProcess = MDSUtils.localInstanceOfObject(_ec, process);
        EOEnterpriseObject approval = EOUtilities.createAndInsertInstance(_ec, "TicketApproval");
        approval.takeValueForKey(new NSTimestamp(), "creationDate");
        approval.takeValueForKey(new Integer(0), "deleted");
        approval.addObjectToBothSidesOfRelationshipWithKey(localProcess, "approvalProcess");
        approval.addObjectToBothSidesOfRelationshipWithKey(_jobTicket, "jobTicket");
        _logger.info("Started approval '" + process.name() + "' for ticket " + _jobTicket.jobTicketId() + ".");
        _jobTicket.createHistoryEntry(_ec, "Approval process '" + process.name() + "' started.", _currentUser);

        _startStep((TicketApproval) approval, (ApprovalProcessStep) processSteps.objectAtIndex(0));
    }

    /**
     * Takes a client's vote into account: denies the vote's step on a no, approves it once all of
     * its approvers have voted with at least one yes, and rolls the result up to the approval and
     * the ticket. Votes on a step that is no longer pending change nothing.
     */
    public void updateTicketApprovalStepStatusWithVote(TicketApprovalStepClientVote vote) {
        TicketApprovalStep step = vote.ticketApprovalStep();
        if (step == null) {
            return;
        }
        TicketApproval stepApproval = step.ticketApproval();
        if (stepApproval != null && new Integer(1).equals(stepApproval.deleted())) {
            _logger.info("Vote of " + vote.client() + " arrived after its approval was given up; it changes nothing.");
            return;
        }
        if (step.status() != null) {
            _logger.info("Vote of " + vote.client() + " arrived after its approval step was decided; the step stays "
                    + step.status() + ".");
            return;
        }
        if (_VOTE_NO.equals(vote.vote())) {
            _decideStep(step, _DENIED);
            return;
        }
        boolean allVoted = true;
        boolean anyYes = false;
        NSArray votes = _votesOfStep(step);
        for (Enumeration e = votes.objectEnumerator(); e.hasMoreElements();) {
            TicketApprovalStepClientVote aVote = (TicketApprovalStepClientVote) e.nextElement();
            if (aVote.vote() == null || aVote.voteDate() == null) {
                allVoted = false;
            } else if (_VOTE_NO.equals(aVote.vote())) {
                _decideStep(step, _DENIED);
                return;
            } else if (_VOTE_YES.equals(aVote.vote())) {
                anyYes = true;
            }
        }
        if (allVoted && anyYes) {
            _decideStep(step, _APPROVED);
        } else if (allVoted) {
            _logger.info("Every approver of a step of ticket " + _jobTicket.jobTicketId()
                    + " deferred; the step stays pending until an administrator overrides it.");
        }
    }

    /**
     * Approves a pending step on an administrator's authority, whatever its votes, and rolls the
     * result up to the approval and the ticket.
     */
    public void overrideApprovalStep(TicketApprovalStep step) {
        if (step.status() != null) {
            _logger.info("Approval step of ticket " + _jobTicket.jobTicketId() + " is already decided; nothing to override.");
            return;
        }
        _decideStep(step, _OVERRIDDEN);
    }

    /** Sets the step's status and moves the approval on. */
    private void _decideStep(TicketApprovalStep step, Integer status) {
        step.takeValueForKey(status, "status");
        TicketApproval approval = step.ticketApproval();
        ApprovalProcessStep processStep = step.approvalProcessStep();
        String stepName = processStep == null ? "" : " '" + processStep.name() + "'";
        Preference preference = _jobTicket.preference();

        if (_DENIED.equals(status)) {
            _jobTicket.createHistoryEntry(_ec, "Approval step" + stepName + " denied.", _currentUser);
            approval.takeValueForKey(_DENIED, "status");
            _jobTicket.setStatustype(preference.statusTypeApprovalDenied());
            return;
        }
        _jobTicket.createHistoryEntry(_ec, "Approval step" + stepName + (_OVERRIDDEN.equals(status) ? " approved by override." : " approved."),
                _currentUser);

        ApprovalProcessStep nextStep = _processStepAfter(approval.approvalProcess(), processStep);
        if (nextStep != null) {
            _startStep(approval, nextStep);
        } else {
            approval.takeValueForKey(_APPROVED, "status");
            _jobTicket.setStatustype(preference.statusTypeApproved());
        }
    }

    /** Adds a pending step for the process step to the approval, with a vote per approver. */
    private void _startStep(TicketApproval approval, ApprovalProcessStep processStep) {
        ApprovalProcessStep localProcessStep = MDSUtils.localInstanceOfObject(_ec, processStep);
        EOEnterpriseObject step = EOUtilities.createAndInsertInstance(_ec, "TicketApprovalStep");
        step.takeValueForKey(new NSTimestamp(), "creationDate");
        step.addObjectToBothSidesOfRelationshipWithKey(localProcessStep, "approvalProcessStep");
        step.addObjectToBothSidesOfRelationshipWithKey(approval, "ticketApproval");

        NSArray approvers = _approversForProcessStep(localProcessStep);
        if (approvers.count() == 0) {
            _logger.warn("Approval step '" + processStep.name() + "' has no approver for ticket " + _jobTicket.jobTicketId()
                    + "; it waits for an administrator's override.");
        }
        for (Enumeration e = approvers.objectEnumerator(); e.hasMoreElements();) {
            EOEnterpriseObject client = (EOEnterpriseObject) e.nextElement();
            EOEnterpriseObject vote = EOUtilities.createAndInsertInstance(_ec, "TicketApprovalStepClientVote");
            vote.addObjectToBothSidesOfRelationshipWithKey(client, "client");
            vote.addObjectToBothSidesOfRelationshipWithKey(_jobTicket, "jobTicket");
            vote.addObjectToBothSidesOfRelationshipWithKey(step, "ticketApprovalStep");
            // The reminder daemon finds pending votes by the subscriber of their ticket.
            vote.takeValueForKey(_jobTicket.valueForKey("subscriberId"), "subscriberId");
        }
    }

    /**
     * @return the clients who vote on the process step for this ticket: the step's client, the
     *         members of its CAB, or the clients holding its location or department approver type
     *         at the ticket's location or department
     */
    private NSArray _approversForProcessStep(ApprovalProcessStep processStep) {
        NSMutableArray approvers = new NSMutableArray();
        int approverType = processStep.approverType() == null ? 0 : processStep.approverType().intValue();
        switch (approverType) {
            case ApprovalProcessStep.CLIENT_APPROVER:
                if (processStep.client() != null) {
                    approvers.addObject(processStep.client());
                }
                break;
            case ApprovalProcessStep.CAB_APPROVER:
                if (processStep.cab() != null) {
                    _addClients(approvers, (NSArray) processStep.cab().valueForKey("clients"));
                }
                break;
            case ApprovalProcessStep.LOCATION_APPROVER:
                Location location = _jobTicket.location();
                if (location != null && processStep.locationApproverType() != null) {
                    _addClientsOfApproverType(approvers, location.locationApproverTypeLocations(), "locationApproverType",
                            processStep.locationApproverType());
                }
                break;
            case ApprovalProcessStep.DEPARTMENT_APPROVER:
                EOEnterpriseObject department = (EOEnterpriseObject) _jobTicket.department();
                if (department != null && processStep.departmentApproverType() != null) {
                    _addClientsOfApproverType(approvers, (NSArray) department.valueForKey("departmentApproverTypeDepartments"),
                            "departmentApproverType", processStep.departmentApproverType());
                }
                break;
            default:
                _logger.error("Approval step '" + processStep.name() + "' has unknown approver type " + approverType + ".");
        }
        return approvers;
    }

    /** Adds the client of every assignment whose approver type is the given one. */
    private void _addClientsOfApproverType(NSMutableArray approvers, NSArray assignments, String typeKey, Object approverType) {
        if (assignments == null) {
            return;
        }
        for (Enumeration e = assignments.objectEnumerator(); e.hasMoreElements();) {
            EOEnterpriseObject assignment = (EOEnterpriseObject) e.nextElement();
            if (MDSUtils.eoEqualsEo((EOEnterpriseObject) assignment.valueForKey(typeKey), (EOEnterpriseObject) approverType)) {
                Object client = assignment.valueForKey("client");
                if (client != null) {
                    _addClients(approvers, new NSArray(client));
                }
            }
        }
    }

    /** Adds the clients not yet in the list. */
    private void _addClients(NSMutableArray approvers, NSArray clients) {
        if (clients == null) {
            return;
        }
        for (Enumeration e = clients.objectEnumerator(); e.hasMoreElements();) {
            EOEnterpriseObject client = (EOEnterpriseObject) e.nextElement();
            if (!MDSUtils.eoArrayContainsEo(approvers, client)) {
                approvers.addObject(client);
            }
        }
    }

    /** @return the ticket's approval that is neither deleted nor decided, or null */
    private TicketApproval _pendingApproval() {
        NSArray approvals = (NSArray) _jobTicket.valueForKey("ticketApprovals");
        if (approvals != null) {
            for (Enumeration e = approvals.objectEnumerator(); e.hasMoreElements();) {
                TicketApproval approval = (TicketApproval) e.nextElement();
                if (!new Integer(1).equals(approval.deleted()) && approval.isPending()) {
                    return approval;
                }
            }
        }
        return null;
    }

    private NSArray _votesOfStep(TicketApprovalStep step) {
        NSArray votes = (NSArray) step.valueForKey("ticketApprovalStepClientVotes");
        return votes == null ? NSArray.EmptyArray : votes;
    }

    /** @return the process's steps that are not deleted, by step number */
    private NSArray _sortedProcessSteps(ApprovalProcess process) {
        NSMutableArray steps = new NSMutableArray();
        for (Enumeration e = process.approvalProcessSteps().objectEnumerator(); e.hasMoreElements();) {
            ApprovalProcessStep aStep = (ApprovalProcessStep) e.nextElement();
            if (!new Integer(1).equals(aStep.deleted())) {
                int index = 0;
                while (index < steps.count() && _stepNumber((ApprovalProcessStep) steps.objectAtIndex(index)) <= _stepNumber(aStep)) {
                    index++;
                }
                steps.insertObjectAtIndex(aStep, index);
            }
        }
        return steps;
    }

    private static int _stepNumber(ApprovalProcessStep step) {
        return step.stepNumber() == null ? 0 : step.stepNumber().intValue();
    }

    /**
     * @return the first process step numbered after the given one, or null after the last (or
     *         when the given step is unknown)
     */
    private ApprovalProcessStep _processStepAfter(ApprovalProcess process, ApprovalProcessStep processStep) {
        if (processStep == null || process == null) {
            return null;
        }
        NSArray steps = _sortedProcessSteps(process);
        for (int i = 0; i < steps.count(); i++) {
            ApprovalProcessStep aStep = (ApprovalProcessStep) steps.objectAtIndex(i);
            if (_stepNumber(aStep) > _stepNumber(processStep)) {
                return aStep;
            }
        }
        return null;
    }
}
