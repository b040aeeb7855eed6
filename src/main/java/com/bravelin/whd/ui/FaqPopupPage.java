/*
 * Shows one FAQ in a popup page built through the public constructor, which supplies the FAQ and a
 * translation dictionary. The heading, preference and charset are all derived from that FAQ, with
 * fallbacks when the FAQ or its subscriber is missing. Save and cancel work on ec(), which takes
 * the editing context from an ec binding or else from the session's default. Both report their
 * outcome through dialogMessageObject.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.FAQ;
import com.bravelin.whd.FAQAttachment;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Session;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOObjectStore;
import com.webobjects.foundation.NSDictionary;

import org.apache.log4j.Logger;

public class FaqPopupPage extends WOComponent
{
    // Logging
    protected static Logger _logger = LoggerUtils.getLogger(FaqPopupPage.class);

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
    public FaqPopupPage(WOContext context, FAQ faq, NSDictionary translationDict)
    {
        this(context);
        _faq = faq;
        _translationDict = translationDict;
    }


    /**
     * Private, so other classes create the page through the public constructor that supplies the
     * FAQ.
     */
    private FaqPopupPage(WOContext context)
    {
        super(context);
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
        // Clearing the cache makes ec() look up the binding again on next use, so each render
        // follows the current ec binding or the session default.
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
     * Cached until the next appendToResponse. Without an ec binding, edits and saves go to the
     * session's default editing context.
     */
    public EOEditingContext ec()
    {
        if (_ecCache == null)
        {
            _ecCache = ( EOEditingContext ) valueForBinding(_EC_KEY);
            if (_ecCache == null)
            {
                _logger.debug("FaqPopupPage: No '" + _EC_KEY + "' binding provided; using session-default editing context.");
                _ecCache = session().defaultEditingContext();
            }
        }

        return _ecCache;
    }


    // dialogMessage - optional passed-in binding to render page-specific message alerts
    DialogMessage _dialogMessageObjectCache = null;
    public FAQAttachment faqAttachment;

    /**
     * Uses the bound DialogMessage so messages appear in the caller's dialog. With no binding, a
     * DialogMessage is created and kept for this instance, since appendToResponse does not clear
     * this cache.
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


    // ========================================================================
    // General-purpose accessors and helper methods
    // ========================================================================

    //--------------------------------------------------------------
    // Title variable
    public String faqHeading()
    {
        // With FAQ 42 the heading is "FAQ 42"; with no FAQ it is just "FAQ".
        String heading = "FAQ";

        if (faq() != null)
        {
            heading += " " + faq().faqId();
        }

        return heading;
    }


    //--------------------------------------------------------------
    // Subscriber properties
    public Preference preference()
    {
        Preference preference = null;

        // Returns null when there is no FAQ or it has no subscriber, so callers such as charset()
        // must handle null.
        if (faq() != null && faq().subscriber() != null )
        {
            preference = faq().subscriber().preference();
        }

        return preference;
    }


    //--------------------------------------------------------------
    private FAQ _faq = null;
    private NSDictionary _translationDict;

    public FAQ faq()
    {
        return _faq;
    }


    public NSDictionary translationDict()
    {
        return _translationDict;
    }


    //--------------------------------------------------------------
    public String charset()
    {
        // UTF-8 is used only when preference() is null; otherwise the preference's own charset is
        // returned as is.
        String charset = "UTF-8";

        if (preference() != null)
        {
            charset = preference().charset();
        }
        return charset;
    }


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
            // Only ec() is saved while _SAVE_CHANGES_TO_CURRENT_EC_ONLY is true. When it is false,
            // each parent object store that is itself an editing context is saved in turn, walking
            // up to the root store.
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
            // Any failure, in this save or a parent save, reverts ec() and discards its pending
            // edits. A failed revert is only logged, so the message is still shown.
            msg = "An error occurred while attempting to save changes: " + MDSUtils.beautifiedMessageForThrowable(e);
            _logger.error("FaqPopupPage: " + msg, e);
            dialogMessageObject().displayErrorMessage(msg);
            try { ec().revert(); } catch (Exception e2) { _logger.error("FaqPopupPage: An error occurred while attempting to revert editing context after save failure: " + MDSUtils.beautifiedMessageForThrowable(e2), e2); }
        }

        return null;
    }


    public WOComponent cancelAction()
    {
        // Discards all unsaved changes in ec(); with the session-default fallback, that includes
        // edits made elsewhere in that editing context.
        ec().revert();
        return null;
    }


    //--------------------------------------------------------------
    public WOComponent toggleAnswerVisibility()
    {
        // Flips the flag on the shown FAQ; returning null re-renders this page with the new state.
        faq().answerVisible = !faq().answerVisible;
        return null;
    }


    //--------------------------------------------------------------
    public String toggleActionTitle()
    {
        // Labels come from the session's translation dictionary under faq.msg keys, not from the
        // dictionary passed to the constructor.
        return faq().answerVisible ?
            (String) (( Session ) session()).translationDict().valueForKey("faq.msg.hideAnswer") :
            (String) (( Session ) session()).translationDict().valueForKey("faq.msg.showAnswer");
    }

}// end class
