/*
 * Applies a chosen bulk action to a set of objects inside a dedicated editing context, either at
 * once or as a long response page that reports progress. The caller first sets the optional
 * completion listener and parent editing context, then calls nextPageForBulkAction. That method
 * copies the objects and the action into the new context and picks a path by the object count. On
 * the long path, the framework runs performAction and then pageForResult, or cancelPageForStatus
 * if the user cancels. The dialog message object's monitor is what lets a cancel wait for the
 * running action to finish.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSEditingContext;
import com.bravelin.util.MDSProgressStatus;
import com.bravelin.util.MDSSelector;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.BulkAction;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Session;
import com.bravelin.whd.Tech;
import com.bravelin.whd.TicketBulkAction;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.woextensions.WOLongResponsePage;

import org.apache.log4j.Logger;

/**
 * Long response page that applies a bulk action to an array of objects and shows its progress.
 * Small batches are applied directly on the calling thread.
 */

public class BulkActionProgressComponent extends WOLongResponsePage {

    private static Logger _logger = LoggerUtils.getLogger(BulkActionProgressComponent.class);

    public BulkActionProgressComponent(WOContext context) { super(context); }

    /**
     * Invoked after the action completes, on both the direct path and the long-response path; it
     * may stay null.
     */
    private MDSSelector _progressCompleteListener = null;
    /**
     * Sets a selector to be invoked when the bulk action has completed.
     * @param  selector  Selector to be invoked on completion.
     */
    public void setProgressCompleteListener (MDSSelector selector) { _progressCompleteListener = selector; }

    /**
     * Only used by initForBulkAction, so it must be set before nextPageForBulkAction is called to
     * have any effect.
     */
    private EOEditingContext _parentEc = null;
    public void setParentEditingContext (EOEditingContext ec) {_parentEc = ec;}

    /**
     * Creates the editing context the bulk action runs in and fetches the local preference and tech.
     */
    public void initForBulkAction (BulkAction bulkAction) {
        // Cleared first so a reused page never keeps the context from an earlier run.
        _ecCache = null;
        _localPreference = null;
        _localTech = null;
        // Quick ticket bulk actions run in a child of the parent editing context; all others use a peer context.
        if (bulkAction instanceof TicketBulkAction && new Integer(1).equals (((TicketBulkAction) bulkAction).isQuickTicket())
            && _parentEc != null) {
            _ecCache = MDSEditingContext.newEditingContext (_parentEc, "bulkActionProgressEc");
        }
        if (_ecCache == null)
            _ecCache = MDSEditingContext.newEditingContext ("bulkActionProgressEc");
        _logger.debug("BulkActionProgressComponent: creating new " + ((_parentEc != null) ? "child" : "peer") + " editing context: " + _ecCache + " ...");

        // Fetched here so the cached local instances already exist before performAction runs.
        localPreference();
        localTech();
    }

    /**
     * Counts responses rendered for the current run; it drives the growing refresh interval and is
     * reset per run.
     */
    private int _refreshCount = 0;
    
    private WOComponent _callingComponent;
    private DialogMessage _dialogMessageObject;
    public NSArray objectsForBulkAction;
    public BulkAction bulkAction;
    private String _methodToCallBeforeReturningToCallingComponent;

    /**
     * Prepares the bulk action for the given objects. Fewer than five objects are processed immediately
     * and null is returned; otherwise this page is returned to run the action as a long response.
     * @param  callingComponent  component whose top component is returned to when done
     * @param  dialogMessageObject  receives messages produced by the bulk action
     * @param  objectsForBulkAction  objects the bulk action is applied to
     * @param  bulkAction  the bulk action to apply
     */
    public WOComponent nextPageForBulkAction (WOComponent callingComponent, DialogMessage dialogMessageObject, NSArray objectsForBulkAction, BulkAction bulkAction) {
        WOComponent nextPage = null;
        _callingComponent = MDSUtils.topComponent (callingComponent);
        _dialogMessageObject = dialogMessageObject;
        initForBulkAction (bulkAction);

        _logger.debug("BulkActionProgressComponent.nextPageForBulkAction(): getting instances local to " + ec() + "..." );
        // The objects and the action are re-fetched into ec() so every change the action makes
        // lands in this page's own context.
        this.objectsForBulkAction = MDSUtils.localInstancesOfObjects (ec(), objectsForBulkAction);
        this.bulkAction = (BulkAction) MDSUtils.localInstanceOfObject (ec(), (EOEnterpriseObject) bulkAction);
        if (this.bulkAction == null)
            throw new RuntimeException ("Unable to obtain local instance of bulk action.");
        // Uses the caller's array; for example 1 gives "1 Item" and 3 gives "3 Items".
        _objectCountStr = "" + objectsForBulkAction.count() + " Item" + ((objectsForBulkAction.count() == 1)? "" : "s");
        _refreshCount = 0;

        // With 4 objects the action runs on the request thread and null is returned, so the
        // caller's page is shown again. With 5 or more, this page is returned and the action runs
        // as a long response.
        if (objectsForBulkAction.count() < 5) {
            performAction();
            if (_progressCompleteListener != null && _progressCompleteListener.selector() != null) {
                _logger.debug("BulkActionProgressComponent: invoking method '" + _progressCompleteListener.selector().name() + 
                                "' on object of type " + _progressCompleteListener.object().getClass().getName());
                _progressCompleteListener.invoke();
            }
        } else
            nextPage = this;
        return nextPage;
    }

    /*
      The refresh interval grows with each refresh, up to three seconds.
    */
    @Override
    public void appendToResponse (WOResponse aResponse, WOContext aContext) {
        ensureAwakeInContext (aContext);
        // The first refresh waits 1 second, the second 2, and every later one 3.
        setRefreshInterval (Math.min (++_refreshCount, 3));
        super.appendToResponse (aResponse, aContext);
    }

    @Override
    public void takeValuesFromRequest (WORequest aRequest, WOContext aContext) {
        super.takeValuesFromRequest (aRequest, aContext); 
    }
    
    private EOEditingContext _ecCache = null;
    private String _objectCountStr;
    public MDSProgressStatus progressStatus;
    /**
     * Throws unless initForBulkAction has run. Every local instance and the action itself depend
     * on this context.
     */
    public EOEditingContext ec() { 
        if (_ecCache == null)
            throw new RuntimeException ("INTERNAL ERROR: Attempt to run bulk action without initializing editing context.");
        return _ecCache; 
    }
    /**
     * Set to true once the bulk action starts running.
     */
    public boolean showProgressBar = false;

    // passed into bulkAction applyChangesToObjects(); "stopFlag" is set when the action is cancelled
    private NSMutableDictionary _flags = new NSMutableDictionary();

    /**
     * Public and cached once built, so a value assigned from outside is kept. For 7 objects the
     * built text is "Applying Bulk Changes to 7 Items".
     */
    public String label;
    public String label () {
        if (label == null)
            label = "Applying Bulk Changes to " + _objectCountStr;
        return label;
    }

    private Preference _localPreference = null;
    public Preference localPreference () {
        if (_localPreference == null)
            _localPreference = MDSUtils.localInstanceOfObject (ec(), ((Session) session()).aPreference());
        return _localPreference;
    }
    private Tech _localTech = null;
    public Tech localTech () {
        if (_localTech == null)
            _localTech = MDSUtils.localInstanceOfObject (ec(), ((Session) session()).currentTech());
        return _localTech;
    }

    /**
     * Applies the bulk action to the objects, reporting errors and aborts to the dialog message object.
     * Runs while holding the lock on the dialog message object.
     */
    public Object performAction() {
        _logger.debug ("BulkActionProgressComponent.performAction()");

        // The lock on the dialog message object is held for the whole run. cancelPageForStatus
        // relies on this to wait until the action stops.
        synchronized (_dialogMessageObject) {
            showProgressBar = true;
            progressStatus = new MDSProgressStatus();
            try {
                // Reset on every run so a cancel from an earlier run does not stop this one.
                // cancelPageForStatus sets the same key to TRUE to request a stop.
                _flags.setObjectForKey (Boolean.FALSE, "stopFlag");
                _flags.setObjectForKey (new Boolean (((Session) session()).demoMode()), "demoModeFlag");
                progressStatus.setStatus ("Applying changes to " + _objectCountStr + "...");
                progressStatus.currentCount = 0;
                // The progress bar runs from 0 up to the number of objects.
                progressStatus.stopCount = objectsForBulkAction.count();
                bulkAction.applyChangesToObjects (ec(), _dialogMessageObject, progressStatus, objectsForBulkAction, localTech(), 
                                        localPreference(), ((Session) session()).translationDict(), _flags);
            } catch (BulkAction.BulkActionAbortedException ex) {
                _logger.warn ("Bulk action aborted: ", ex);
                _dialogMessageObject.appendMessage ("<br><br>" + ex.getMessage(), 2, false);
            } catch (Throwable e) {
                _logger.error ("BulkActionProgressComponent.performAction(): An error occurred while attempting to apply changes:" , e);
                String msg = "An error occurred while attempting to apply changes: " + MDSUtils.beautifiedMessageForThrowable (e) ;
                _dialogMessageObject.displayErrorMessage (msg);
            }
            _logger.debug ("BulkActionProgressComponent.performAction(): done performing action.");
        }
        // The result carries nothing. It is passed to pageForResult, which ignores it.
        return null;
    }
    
    /**
     * Returns the top component of the page that started the action, after notifying the listener.
     */
    public WOComponent pageForResult (Object result) {
        if (_progressCompleteListener != null)
            _progressCompleteListener.invoke();
        return _callingComponent;
    }

    public WOComponent pageForException (Exception exception) { 
        return _callingComponent; 
    }

    public WOComponent cancelPageForStatus (Object aStatus) {
        // The running action is expected to read this flag from the dictionary it was given.
        _flags.setObjectForKey (Boolean.TRUE, "stopFlag");
        // wait until the running action releases the dialog message object
        synchronized (_dialogMessageObject) {
        }
        return _callingComponent;
    }

}
