/*
 * Hosts a survey report page: it resolves an editing context and a feedback message object from
 * optional bindings, holds the descriptor that sets the report's conditions, and toggles a detail
 * panel for a survey response. Bindings are read on demand because automatic synchronization is
 * off. The editing-context lookup is cached until the next render clears it. The save and cancel
 * actions commit or roll back that context and return null, so the same page is drawn again.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WODisplayGroup;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOObjectStore;

import org.apache.log4j.Logger;

/**
 * Wrapper/container component for the surveyReport.wo.<BR>
 *
 * Component Bindings:<BR>
 * <UL>
 * <LI><I>ec</I> - (Optional) - An EOEditingContext in which to perform fetches and save changes. Defaults to the session's editing context.
 * <LI><I>dialogMessageObject</I> - (Optional) A DialogMessage object that user actions will communicate status to in order to display appropriate feedback.
 * </UL>
 *
 */
public class SurveyReport extends WOComponent {

    /** Internal logging field. */
    protected static Logger _logger = LoggerUtils.getLogger(SurveyReport.class);

    /**
     * If TRUE, saving ec changes will occur only on the resolved ec in the child/parent editing context chain.
     * Otherwise the parent editing contexts are saved as well.
     */
    private static boolean _SAVE_CHANGES_TO_CURRENT_EC_ONLY = true;

    // Some keys used for bindings
    private static final String _EC_KEY = "ec";
    /**
     * Both keys name optional bindings, so when either is unbound its accessor falls back to a
     * default rather than failing.
     */
    private static final String _DIALOG_MESSAGE_OBJECT_KEY = "dialogMessageObject";

    /**
     * Main constructor.
     *
     * @param context The WOContext to be used by this component
     */
    public SurveyReport(WOContext context) {
        super(context);
    }

    /**
     * @see WOComponent#synchronizesVariablesWithBindings()
     * @return False
     */
    public boolean synchronizesVariablesWithBindings() {
        // Returning false turns off the automatic two-way copying of bindings into fields, so each
        // accessor pulls its own binding through valueForBinding and nothing is pushed back to the
        // parent.
        return false;
    }

    /**
     * Override to implement application-specific logic to be executed for every page refresh.
     * @see com.webobjects.appserver.WOComponent#appendToResponse(com.webobjects.appserver.WOResponse,com.webobjects.appserver.WOContext)
     */
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        // To reset the _ecCache.
        _ecCache = null;
        // Clearing the cache before rendering makes ec() read the binding again for this response,
        // so a parent that swaps its editing context is followed; the dialog message cache is not
        // cleared and keeps the first object it resolved.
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
        // A bound context wins; otherwise the session's default editing context is used. Either
        // result is reused by saveAction and cancelAction until the next render clears it.
        if (_ecCache == null) {
            _ecCache = (EOEditingContext) valueForBinding(_EC_KEY);
            if (_ecCache == null) {
                _logger.debug("SurveyReport: No '" + _EC_KEY + "' binding provided; using session-default editing context.");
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

    /** Descriptor used to specify the conditions for this report. */
    public SurveyReportDescriptor surveyReportDescriptor = new SurveyReportDescriptor();

    /** Flag indicating whether to display the detail panel. */
    public boolean showingDetailPanel = false;
    
    /** DG of SurveyResponses for viewing feedback details. */
    public WODisplayGroup surveyResponseDG;
    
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
            // Any exception thrown by a save in this block lands in the catch below, so exactly
            // one message is always produced.
            ec().saveChanges();
            if ( _SAVE_CHANGES_TO_CURRENT_EC_ONLY == false) {
                /*
                 * When the ec or one of its parents is a nested ec, the parent ec's must be saved too,
                 * so traverse the chain and save each of them, so that the changes make it to the database.
                 */
                EOEditingContext ec = ec();
                EOObjectStore parentObjectStore;
                while ((parentObjectStore = ec.parentObjectStore()) instanceof EOEditingContext) {
                    ec = (EOEditingContext)parentObjectStore;
                    ec.saveChanges();
                }
            }
            // Reached only when every save in the try block returned normally.
            msg = "Changes have been saved.";
        } catch (Exception e) {
            msg = "An error occurred while attempting to save changes: " + MDSUtils.beautifiedMessageForThrowable(e);
            _logger.error("SurveyReport: " + msg, e);
            // The revert discards the failed changes so the context does not keep them for the
            // next attempt; if the revert itself throws, that is only logged, so the save message
            // still reaches the user.
            try {
                // Clear any optimistic locks, etc.
                ec().revert();
            } catch (Exception e1) {
                _logger.error("SurveyReport: An error occurred while attempting to revert editing context after save failure: " + MDSUtils.beautifiedMessageForThrowable(e1), e1);
            }
            dialogMessageObject().displayErrorMessage(msg);
            return null;
        }
        // The info message is shown on the success path; the failure path shows an error message above.
        dialogMessageObject().displayInfoMessage(msg);

        // Returning null keeps the user on the current page.
        return null;
    }


    /**
     * Reverts the editing context, to reset everything back to the state of the previous save (or fetch).
     * @return Null.
     */
    public WOComponent cancelAction() {
        // Undoes unsaved inserts, updates and deletes in the resolved context only; nothing is
        // sent to the database.
        ec().revert();
        return null;
    }

    /**
     * Shows the detail panel for the selected survey response.
     * @return Null.
     */
    public WOComponent selectSurveyResponseAction() {
        // Only sets the flag; which response appears is not chosen here but comes from the
        // selection in surveyResponseDG.
        showingDetailPanel = true;
        return null;
    }

    /**
     * Hides the survey response detail panel.
     * @return Null.
     */
    public WOComponent closeSurveyResponseDetailAction() {
        // Closing leaves the display group's selection as it was.
        showingDetailPanel = false;
        return null;
    }

}
