package com.bravelin.util;

import com.bravelin.whd.AppProperties;
import com.webobjects.appserver.WOApplication;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.foundation.NSMutableDictionary;

import org.apache.log4j.Logger;

/**
 * Base of the project's applications. It sets up the loggers, gives requests an MDSContext (so
 * pages can force complete URLs), and keeps a dictionary of information shared by all sessions,
 * such as whether a database update is running ("isDbUpdateInProgress") and which session runs it
 * ("dbUpdateSession").
 */
public class MDSApplication extends WOApplication {

    private final NSMutableDictionary _globalInfo = new NSMutableDictionary();

    public MDSApplication() {
        super();
        LoggerUtils.initLoggers();
    }

    /** Information shared by all sessions of the application. */
    public NSMutableDictionary globalInfo() {
        return _globalInfo;
    }

    /** The root logger of this program (all the program's class loggers are below it). */
    public Logger rootLogger() {
        return Logger.getLogger(LoggerInfo.appName());
    }

    /** Whether the application runs in hosted mode (the WHDhosted property). */
    public boolean isHosted() {
        return AppProperties.isHosted();
    }

    /** Each request gets an MDSContext. */
    public WOContext createContextForRequest(WORequest aRequest) {
        return new MDSContext(aRequest);
    }
}
