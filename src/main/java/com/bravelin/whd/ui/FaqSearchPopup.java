/*
 * Holds the inputs for an FAQ search popup: init stores a form name, a text element name and a
 * problem type, and the accessors expose them for rendering. Like the FAQ popup page, it takes its
 * editing context from an ec binding or the session default. It also offers save and cancel
 * actions that report through a dialog message.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.ProblemType;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOObjectStore;

import org.apache.log4j.Logger;

/**
 Popup to search FAQs
 */
public class FaqSearchPopup extends WOComponent
{
    // Logging
    protected static Logger _logger = LoggerUtils.getLogger(FaqSearchPopup.class);

    // private instance variables
    private static boolean _SAVE_CHANGES_TO_CURRENT_EC_ONLY = true;
    /**
     * Binding names read by ec() and dialogMessageObject().
     */
    private static final String _EC_KEY = "ec";
    private static final String _DIALOG_MESSAGE_OBJECT_KEY = "dialogMessageObject";


    // ========================================================================
    // Constructors
    // ========================================================================
    public FaqSearchPopup(WOContext context)
    {
        super(context);
    }


    /**
     * Must be called after construction for the accessors to return anything; until then formName,
     * textElementName and problemType are null. The problem type is stored as given.
     */
    public void init(String formName, String textElementName, ProblemType problemType)
    {
        _formName = formName;
        _textElementName = textElementName;
        _problemType = problemType;
    }
    // end "Constructors" section


    // ========================================================================
    // Extension methods
    // ========================================================================
    public boolean synchronizesVariablesWithBindings()
    {
        return false;
    }

    public void appendToResponse( WOResponse aResponse, WOContext aContext )
    {
        // Resets the cached editing context on each render so ec() reads the ec binding again.
        _ecCache = null;
        super.appendToResponse(aResponse, aContext);
    }

    public void takeValuesFromRequest( WORequest aRequest, WOContext aContext )
    {
        super.takeValuesFromRequest(aRequest, aContext);
    }
    // end "Extension methods" section


    // ========================================================================
    // Helper code
    // ========================================================================

    // Editing context
    private EOEditingContext _ecCache = null;
    /**
     * Tries the binding first, then the session default; the result is cached until the next
     * appendToResponse.
     */
    public EOEditingContext ec()
    {
        if (_ecCache == null)
        {
            _ecCache = ( EOEditingContext ) valueForBinding(_EC_KEY);
            if (_ecCache == null)
            {
                _logger.debug("FaqSearchPopup: No '" + _EC_KEY + "' binding provided; using session-default editing context.");
                _ecCache = session().defaultEditingContext();
            }
        }

        return _ecCache;
    }


    // dialogMessage - optional passed-in binding to render page-specific message alerts
    DialogMessage _dialogMessageObjectCache = null;
    /**
     * A bound DialogMessage is reused so messages show in the caller's dialog; otherwise one is
     * created once and kept.
     */
    public DialogMessage dialogMessageObject()
    {
        if (_dialogMessageObjectCache == null)
        {
            _dialogMessageObjectCache = ( DialogMessage ) valueForBinding(_DIALOG_MESSAGE_OBJECT_KEY);
            if (_dialogMessageObjectCache == null)
            {
                _dialogMessageObjectCache = new DialogMessage();
            }
        }

        return _dialogMessageObjectCache;
    }

    private String _formName;
    public String formName()
    {
        return _formName;
    }

    private String _textElementName;
    public String textElementName()
    {
        return _textElementName;
    }
    private ProblemType _problemType;
    public ProblemType problemType()
    {
        return _problemType;
    }

    // end "Helper code" section


    // ========================================================================
    // Action methods
    // ========================================================================
    public WOComponent saveAction()
    {
        EOEditingContext ec;
        EOObjectStore parentObjectStore;
        String msg = "";

        try
        {
            // While _SAVE_CHANGES_TO_CURRENT_EC_ONLY is true, only ec() is saved and the parent
            // branch is skipped.
            ec().saveChanges();
            if (! _SAVE_CHANGES_TO_CURRENT_EC_ONLY)
            {
                // Save changes to parents (if any)

                ec = ec();
                while ((parentObjectStore = ec.parentObjectStore()) instanceof EOEditingContext) 
                {
                    ec = (EOEditingContext) parentObjectStore;
                    ec.saveChanges();
                }
            }
            msg = "Changes have been saved.";
            dialogMessageObject().displayInfoMessage(msg);
        }
        catch (Exception e)
        {
            // Any save failure is reported in the message and rolls back ec(). A failed revert is
            // only logged, so the user still sees the message.
            msg = "An error occurred while attempting to save changes: " + MDSUtils.beautifiedMessageForThrowable(e);
            _logger.error("FaqSearchPopup: " + msg, e);
            dialogMessageObject().displayErrorMessage(msg);
            try { ec().revert(); } catch (Exception e2) { _logger.error("FaqSearchPopup: An error occurred while attempting to revert editing context after save failure: " + MDSUtils.beautifiedMessageForThrowable(e2), e2); }
        }

        return null;
    }


    public WOComponent cancelAction()
    {
        // Discards unsaved changes in ec() and re-renders this page by returning null.
        ec().revert();
        return null;
    }

}// end class
