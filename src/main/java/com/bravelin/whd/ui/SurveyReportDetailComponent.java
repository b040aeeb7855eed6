/*
 * Shows one SurveyResponse picked from a bound display group and lets the user step through the
 * group, save, or cancel. The response shown is always read from the group's current selection, so
 * the next and previous actions change it just by moving that selection. Bindings are read on
 * demand and cached. The caches for the editing context, display group and preference are cleared
 * before each render, so a changed binding is picked up. Cancel reverts the editing context and
 * returns whatever page the cancelAction binding supplies.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Session;
import com.bravelin.whd.SurveyResponse;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WODisplayGroup;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOObjectStore;

import org.apache.log4j.Logger;

/**
 * Component for drilling down into a single SurveyResponse.<BR>
 * Component Bindings:<BR>
 * <UL>
 * <LI><I>ec</I> - (Optional) An EOEditingContext in which to perform save changes. Defaults to the session's editing context.
 * <LI><I>preference</I> - A Preference object.
 * <LI><I>surveyResponseDG</I> - (Required) A display group of SurveyResponses whose selected object is shown in detail.
 * <LI><I>dialogMessageObject</I> - (Optional) A DialogMessage object that user actions will communicate status to in order to display appropriate feedback.
 * <LI><I>cancelAction</I> - A WOComponent that should be displayed after the user selects the Cancel button.
 * </UL>
 *
 */
public class SurveyReportDetailComponent extends WOComponent {

    /** Internal logging field. */
    protected static Logger _logger = LoggerUtils.getLogger(SurveyReportDetailComponent.class);

    /** If TRUE, saving ec changes will occur only in this ec, not in the chain of parent ec's. */
    private static boolean _SAVE_CHANGES_TO_CURRENT_EC_ONLY = true;

    // Some keys used for bindings.
    private static final String _EC_KEY = "ec";
    private static final String _DIALOG_MESSAGE_OBJECT_KEY = "dialogMessageObject";
    /**
     * The display group binding is required. When preference or cancelAction is unbound,
     * preference() or cancelAction() returns null.
     */
    private static final String _SURVEY_RESPONSES_DG_KEY = "surveyResponseDG";
    private static final String _CANCEL_ACTION_KEY = "cancelAction";
    private static final String _PREFERENCE_KEY = "preference";

    /**
     * Main constructor.
     *
     * @param context The WOContext to be used by this component
     */
    public SurveyReportDetailComponent(WOContext context) {
        super(context);
    }

    /**
     * @see WOComponent#synchronizesVariablesWithBindings()
     * @return False
     */
    public boolean synchronizesVariablesWithBindings() {
        // Returning false means bindings are pulled by the accessors, not copied into fields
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
        // Clearing the display group and preference caches along with the context makes every
        // render read those bindings again.
        _surveyResponseDG = null;
        _preference = null;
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
     * Current editing context, that may or may not be the same as Session editing context.
     */
    private EOEditingContext _ecCache = null;
    
    /**
     * @return an EOEditingContext to be used by this component.
     */
    public EOEditingContext ec() {
        // A bound context wins, with the session's default context as fallback; it is reused until
        // the next render.
        if (_ecCache == null) {
            _ecCache = (EOEditingContext) valueForBinding(_EC_KEY);
            if (_ecCache == null) {
                _logger.debug("SurveyReportDetailComponent: No '" + _EC_KEY + "' binding provided; using session-default editing context.");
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

    private Preference _preference = null;
    /**
     * @return the Preference object from the binding
     */
    public Preference preference() {
        // Unlike ec(), this has no fallback: an unbound preference returns null, and the binding
        // is asked again on every call while the value stays null.
        if (_preference == null) {
            _preference = (Preference) valueForBinding(_PREFERENCE_KEY);
        }
        return _preference;
    }

    /** Caches the surveyResponse display group from the binding. */
    private WODisplayGroup _surveyResponseDG = null;
    WODisplayGroup surveyResponseDG() {
        // The binding is required; every caller below uses the result directly, with no null
        // check.
        if (_surveyResponseDG == null) {
            _surveyResponseDG = (WODisplayGroup) valueForBinding(_SURVEY_RESPONSES_DG_KEY);
        }
        return _surveyResponseDG;
    }

    /** Selected SurveyResponse from the surveyResponse DG. */
    public SurveyResponse selectedSurveyResponse() {
        // Returns null when the display group has no selection.
        return (SurveyResponse)surveyResponseDG().selectedObject();
    }
    
    public String selectedSurveyResponseLabel() {
        // Requires a selected response. Joins the client's full name and the response date with
        // one space; the date is formatted by the date formatter of the current tech's resolved
        // business zone. The cast requires the session to be the application's Session class.
        return selectedSurveyResponse().client().fullName() + " " + ((Session)session()).currentTech().resolvedBusinessZone().dateFormatter().format(selectedSurveyResponse().responseDate());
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
            // Any exception from a save in this block lands in the catch below, so one message is
            // always produced.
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
            msg = "Changes have been saved.";
        } catch (Exception e) {
            msg = "An error occurred while attempting to save changes: " + MDSUtils.beautifiedMessageForThrowable(e);
            _logger.error("SurveyReportDetailComponent: " + msg, e);
            // The revert clears the failed changes; if it also throws, that is only logged and the
            // save message is still shown.
            try {
                // Clear any optimistic locks, etc.
                ec().revert();
            } catch (Exception e1) {
                _logger.error("SurveyReportDetailComponent: An error occurred while attempting to revert editing context after save failure: " + MDSUtils.beautifiedMessageForThrowable(e1), e1);
            }
            dialogMessageObject().displayErrorMessage(msg);
            return null;
        }
        // Shown on the success path; returning null redraws this page.
        dialogMessageObject().displayInfoMessage(msg);

        return null;
    }

    /**
     * Reverts the editing context, to reset everything back to the state of the previous save (or fetch).
     * @return the cancelAction component.
     */
    public WOComponent cancelAction() {
        // The revert runs before the binding is read, so unsaved edits are dropped even when no
        // cancelAction is bound; in that case the null result redraws the current page.
        ec().revert();
        return (WOComponent) valueForBinding(_CANCEL_ACTION_KEY);
    }

    /**
     * Advances the enclosing surveyResponseDG to the next surveyResponse object.
     * @return Null.
     */
    public WOComponent nextItem() {
        // Moving the selection is all that is needed, because selectedSurveyResponse() reads it
        // again at the next render.
        surveyResponseDG().selectNext();
        return null;
    }


    /**
     * Moves the enclosing surveyResponseDG to the previous surveyResponse object.
     * @return Null.
     */
    public WOComponent prevItem() {
        // Same as nextItem(), stepping back instead; the detail follows the new selection at the
        // next render.
        surveyResponseDG().selectPrevious();
        return null;
    }

}
