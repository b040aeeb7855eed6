/* Stand-in for the WebObjects class com.webobjects.woextensions.WOLongResponsePage, written from this project's callers. */
package com.webobjects.woextensions;

import com.webobjects.appserver.WOActionResults;
import com.webobjects.appserver.WOApplication;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;

/**
 * A page for work that takes long: the first time it is rendered it starts
 * {@link #performAction()} on its own thread, and each response tells the browser (Refresh
 * header) to ask again after {@link #refreshInterval()} seconds with the component action
 * <code>WOMetaRefresh</code>. That request answers {@link #refreshPageForStatus} while the work
 * runs, then {@link #pageForResult} (or {@link #pageForException} when it threw). The sender
 * <code>cancel</code> (or {@link #cancel()}) marks it cancelled and answers
 * {@link #cancelPageForStatus}.
 */
public abstract class WOLongResponsePage extends WOComponent {

    static final String MetaRefreshSenderID = "WOMetaRefresh";
    static final String CancelSenderID = "cancel";

    private volatile Object _status;
    private volatile Object _result;
    private volatile Exception _exception;
    private volatile boolean _started = false;
    private volatile boolean _done = false;
    private volatile boolean _cancelled = false;
    private double _refreshInterval = 0;

    public WOLongResponsePage(WOContext aContext) {
        super(aContext);
    }

    /** The work; its result goes to pageForResult. Runs on its own thread. */
    public abstract Object performAction();

    /** The progress the work reports, handed to refreshPageForStatus and cancelPageForStatus. */
    public Object status() {
        return _status;
    }

    public void setStatus(Object aStatus) {
        _status = aStatus;
    }

    public boolean isCancelled() {
        return _cancelled;
    }

    /** Whether the work has finished (with a result or an exception). */
    public boolean isDone() {
        return _done;
    }

    /** Seconds between refreshes; 0 sets no automatic refresh. */
    public double refreshInterval() {
        return _refreshInterval;
    }

    public void setRefreshInterval(double seconds) {
        _refreshInterval = seconds;
    }

    /** The page while the work runs: this page. */
    public WOComponent refreshPageForStatus(Object aStatus) {
        return this;
    }

    /** The page once the work is done: this page. */
    public WOComponent pageForResult(Object aResult) {
        return this;
    }

    /** The page when the work threw: by default the exception goes on. */
    public WOComponent pageForException(Exception anException) {
        throw new RuntimeException("Exception while performing long response action: " + anException, anException);
    }

    /** The page after a cancel: this page. */
    public WOComponent cancelPageForStatus(Object aStatus) {
        return this;
    }

    /** Action: marks the work cancelled and answers cancelPageForStatus. */
    public WOComponent cancel() {
        _cancelled = true;
        return cancelPageForStatus(_status);
    }

    /** Action: the page for the current state of the work. */
    public WOComponent refresh() {
        if (_done) {
            return _exception != null ? pageForException(_exception) : pageForResult(_result);
        }
        return refreshPageForStatus(_status);
    }

    private synchronized void _startIfNeeded() {
        if (_started) {
            return;
        }
        _started = true;
        Thread worker = new Thread(new Runnable() {
            public void run() {
                try {
                    _result = performAction();
                } catch (Exception e) {
                    _exception = e;
                } finally {
                    _done = true;
                }
            }
        }, getClass().getSimpleName() + "-performAction");
        worker.setDaemon(true);
        worker.start();
    }

    public WOActionResults invokeAction(WORequest aRequest, WOContext aContext) {
        String sender = aContext.senderID();
        if (MetaRefreshSenderID.equals(sender)) {
            return refresh();
        }
        if (CancelSenderID.equals(sender)) {
            return cancel();
        }
        return super.invokeAction(aRequest, aContext);
    }

    /** Starts the work on first render and sets the Refresh header that polls it. */
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        _startIfNeeded();
        if (_refreshInterval > 0) {
            String url = aContext.urlWithRequestHandlerKey(WOApplication.application().componentRequestHandlerKey(),
                    aContext.session().sessionID() + "/" + aContext.contextID() + "." + MetaRefreshSenderID, null);
            aResponse.setHeader(Math.round(Math.ceil(_refreshInterval)) + ";url=" + url, "Refresh");
        }
        super.appendToResponse(aResponse, aContext);
    }
}
