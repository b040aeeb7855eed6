/*
 * Renders a two-way toggle that moves a job ticket between service request on the left and the
 * problem/incident side on the right, and records each change as a history entry by the session's
 * current user. The ticket and editing context are reread from the aJobTicket and ec bindings on
 * every access. The captions and history text use labels looked up once per instance from the
 * session's translation dictionary. The left action also breaks parent/child links: either to
 * every child of a problem, or to the parent of an incident.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Session;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.eocontrol.EOEditingContext;

import org.apache.log4j.Logger;

public class IncidentToggleButton extends WOComponent {
	protected static Logger _logger = LoggerUtils.getLogger(IncidentToggleButton.class);

    private static final String _JOB_TICKET_KEY = "aJobTicket";
    private static final String _EC_KEY = "ec";
    /**
     * These label fields are filled when the component is constructed, so an instance keeps the
     * wording it was created with.
     */
    private final String _TICKET_TYPE_LBL = ((Session)session()).translationDict().objectForKey("lbl.ticketType").toString();
    private final String _SERVICE_REQUEST_LBL = ((Session)session()).translationDict().objectForKey("lbl.serviceRequest").toString();
    private final String _PROBLEM_LBL = ((Session)session()).translationDict().objectForKey("lbl.problem").toString();
    private final String _INCIDENT_LBL = ((Session)session()).translationDict().objectForKey("lbl.incident").toString();
    private final String _LINKED_LBL = ((Session)session()).translationDict().objectForKey("lbl.linked").toString();
    private final String _UNLINKED_LBL = ((Session)session()).translationDict().objectForKey("lbl.unlinked").toString();
    
    public IncidentToggleButton(WOContext aContext) {
        super(aContext);
    }

    /////////////////////////////////// BEGIN:  General Cached-Variable Management ///////////////////////////////////
    //--------------------------------------------------------------------------------------
    // Bindings are read explicitly through valueForBinding(); no automatic
    // synchronization of instance variables with bindings.
    //--------------------------------------------------------------------------------------
    public boolean synchronizesVariablesWithBindings() {
       return false;
    }
    /////////////////////////////////// END:  General Cached-Variable Management ///////////////////////////////////

    public boolean leftToggleSelected() {
        return aJobTicket().isServiceRequest();
    }

    /**
     * Does nothing if the ticket is already a service request. Otherwise it logs the type change
     * and then unlinks. A problem detaches each non-null child and logs on both tickets. An
     * incident is removed from its parent's childTickets, with history on both sides. Returning
     * null keeps the current page.
     */
    public WOComponent leftToggleAction() {
        if (aJobTicket().isServiceRequest()) return null;
        aJobTicket().createHistoryEntry(ec(), _TICKET_TYPE_LBL+" changed to "+_SERVICE_REQUEST_LBL, ((Session)session()).currentUser());
        if(aJobTicket().isProblem()){
            for(JobTicket childTicket : aJobTicket().childTickets()){
                if(childTicket != null){
                    childTicket.createHistoryEntry(ec(), _UNLINKED_LBL+" "+_PROBLEM_LBL+" "+aJobTicket().jobTicketId(), ((Session)session()).currentUser());
                    aJobTicket().createHistoryEntry(ec(), _UNLINKED_LBL+" "+_INCIDENT_LBL+" "+ childTicket.jobTicketId(), ((Session)session()).currentUser());
                    aJobTicket().removeObjectFromPropertyWithKey(childTicket, "childTickets");
                    // Each child loses its parent link and its isHot value, the same reset applied
                    // to this ticket after the branches.
                    childTicket.setParent(null);
                    childTicket.setIsHot(null);
                } 
            }
        } else if (aJobTicket().isIncident()) {
            aJobTicket().parent().createHistoryEntry(ec(), _UNLINKED_LBL+" "+_INCIDENT_LBL+" "+ aJobTicket().jobTicketId(), ((Session)session()).currentUser());
            aJobTicket().createHistoryEntry(ec(), _UNLINKED_LBL+" "+_PROBLEM_LBL+" "+aJobTicket().parent().jobTicketId(), ((Session)session()).currentUser());
            aJobTicket().parent().removeObjectFromPropertyWithKey(aJobTicket(), "childTickets");
        }
        // This runs in every branch, so the ticket ends with no parent and a null isHot whether it
        // was a problem, an incident or neither.
        aJobTicket().setParent(null);
        aJobTicket().setIsHot(null);
        return null;
    }

    /**
     * Sets isHot to 1 and logs the change to Problem. It does no unlinking and does not check the
     * current type, so each press adds a history entry.
     */
    public WOComponent rightToggleAction() {
        aJobTicket().setIsHot(1);
        aJobTicket().createHistoryEntry(ec(), _TICKET_TYPE_LBL+" changed to "+_PROBLEM_LBL, ((Session)session()).currentUser());
        return null;        
    }
    
    public JobTicket aJobTicket() {
        return (JobTicket)valueForBinding(_JOB_TICKET_KEY);
    }

    public EOEditingContext ec() {
        return (EOEditingContext)valueForBinding(_EC_KEY);
    }
    
    public String leftToggleText() {
        return _SERVICE_REQUEST_LBL;
    }

    public String rightToggleText() {
        // Incident is shown only when the ticket is an incident and not a problem. Every other
        // ticket, a service request included, gets the Problem caption.
        if (aJobTicket().isProblem()) return _PROBLEM_LBL;
        if (aJobTicket().isIncident()) return _INCIDENT_LBL;
        return _PROBLEM_LBL;
    }
}
