package com.bravelin.whd.mobile;

import com.bravelin.util.BBCodeTextFormatter;
import com.bravelin.util.LocalizationUtils;
import com.bravelin.util.LoggerInfo;
import com.bravelin.util.LoggerUtils;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.eoaccess.EODatabaseContext;
import com.webobjects.eoaccess.EOModelGroup;
import com.webobjects.foundation._NSUtilities;

import er.extensions.appserver.ERXApplication;

import org.apache.log4j.Logger;

public class Application extends ERXApplication {
	
    public static void main(String argv[]) {
        er.extensions.appserver.ERXApplication.main(argv, Application.class);
    }
    
    protected static Logger _logger = Logger.getLogger(LoggerInfo.appName());
    
    /**
     * A null page name falls back to MobileMain, so requests without a page name land on the
     * mobile login.
     */
    public WOComponent pageWithName(String pageName,WOContext context) {
        if(pageName == null) {
            pageName = "com.bravelin.whd.mobile.MobileMain";
        }
        return super.pageWithName(pageName, context);
    }
    
    public Application() {
        // Both delegates are cleared before the loggers start, so no model or database delegate
        // applies to this application.
        EOModelGroup.setClassDelegate(null);
        EODatabaseContext.setDefaultDelegate(null);

        //  Initialize log4j loggers
        //
        LoggerUtils.initLoggers();

        _logger.info("Welcome to " + this.name() + "!");
        
        Class mainClass = _NSUtilities.classWithName("Main");
        
        _logger.error("mainClass is of type " + mainClass.getName());
        
        //  Initialize static variables in LocalizationUtils
        //
        LocalizationUtils.defaultTranslationDictionary();
        
        // Requests may run concurrently, so per-request state must live in components or sessions.
        setAllowsConcurrentRequestHandling(true);
    }
    
    /**
     * Every new session is created as a MobileSession.
     */
    protected Class _sessionClass() {
        return MobileSession.class;
     }

    private BBCodeTextFormatter _bbCodeTextFormatter = null;

    public BBCodeTextFormatter bbCodeTextFormatter() {
        if (_bbCodeTextFormatter == null) {
            _bbCodeTextFormatter = new BBCodeTextFormatter();
        }
        return _bbCodeTextFormatter;
    }

}
