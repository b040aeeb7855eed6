/*
 * The help-desk web application (Helpdesk.woa). Sessions are com.bravelin.whd.Session, the first
 * page is Main. It answers whether the saved database connection works, whether the program runs
 * as the online demo, remembers the session of the one tech a single-tech licence allows, and
 * keeps the text formatters as application-wide single instances (read by key-value coding).
 */
package com.bravelin.whd.ui;

import com.bravelin.util.BBCodeFOFormatter;
import com.bravelin.util.BBCodeFormatter;
import com.bravelin.util.BBCodeTextFormatter;
import com.bravelin.util.LocalizationUtils;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSApplication;
import com.bravelin.util.MDSDatabaseConnectionDescriptors;
import com.bravelin.util.MDSEditingContext;
import com.bravelin.util.MDSHtmlFormatter;
import com.bravelin.util.MDSUpperCaseFormatter;
import com.bravelin.util.MDSWhitespaceOnlyHtmlFormatter;
import com.bravelin.whd.AppProperties;
import com.bravelin.whd.DatabaseInfo;
import com.bravelin.whd.HelpDeskDBLoader;
import com.bravelin.whd.Session;
import com.bravelin.whd.util.UserAuthenticator;
import com.webobjects.appserver.WOApplication;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eocontrol.EOEditingContext;

import org.apache.log4j.Logger;
import org.apache.log4j.NDC;

public class Application extends MDSApplication {
    private static Logger _logger = LoggerUtils.getLogger(Application.class);

    public static void main(String argv[]) {
        WOApplication.main(argv, Application.class);
    }

    public Application() {
        super();
        _logger.info("Welcome to " + this.name() + "!");
        // The records live in the database of the saved connection.
        HelpDeskDBLoader.loadModelsWithPrototypeReplacement();
        // Load the labels of the default locale once at start.
        LocalizationUtils.defaultTranslationDictionary();
        if (AppProperties.isTestMode()) {
            _logger.warn("RUNNING IN TEST MODE!");
        }
        if (isDemoMode()) {
            _logger.info("Running as the online demo");
        }
    }

    /** New sessions are com.bravelin.whd.Session. */
    protected Class _sessionClass() {
        return Session.class;
    }

    /** A null page name gives the login page, Main. */
    public WOComponent pageWithName(String aName, WOContext aContext) {
        if (aName == null) {
            aName = "Main";
        }
        return super.pageWithName(aName, aContext);
    }

    @Override
    public WOResponse dispatchRequest(WORequest aRequest) {
        // Tag every log line of the request with the instance and session.
        LoggerUtils.initNdcIfNecessary();
        NDC.push(aRequest.applicationNumber() + " (" + aRequest.sessionID() + ")");
        try {
            return super.dispatchRequest(aRequest);
        } finally {
            NDC.pop();
        }
    }

    /**
     * True when no database update is running, the saved database connection can be opened, the
     * database holds the data of this version and its licence passes UserAuthenticator.validateLicense
     * (valid, unexpired, no trial that is over): the login page may then go straight on.
     */
    public boolean isDatabaseConnectionValidated() {
        if (Boolean.TRUE.equals(globalInfo().objectForKey("isDbUpdateInProgress"))) {
            return false;
        }
        if (!MDSDatabaseConnectionDescriptors.isValidDBConnection() || !DatabaseInfo.dbIsUpToDate()) {
            return false;
        }
        EOEditingContext ec = MDSEditingContext.newEditingContext("licenseCheckEc");
        try {
            UserAuthenticator.validateLicense(ec, DatabaseInfo.licenseName(ec), DatabaseInfo.licenseKey(ec), false, 0,
                    new Integer(1), null);
            return true;
        } catch (UserAuthenticator.LicenseValidationException e) {
            _logger.error(e.getMessage());
            return false;
        } finally {
            ec.dispose();
        }
    }

    /** Whether this is the online demo (WHDdemo or WHDliveDemo set). */
    public boolean isDemoMode() {
        return AppProperties.isDemo() || AppProperties.isLiveDemo();
    }

    /** Whether SQL debugging is on (WHDsql). */
    public static boolean sqlDebug() {
        return AppProperties.isSqlDebugMode();
    }

    /**
     * The session of the one tech a single-tech licence allows; a tech login replaces it and
     * the logout of that tech clears it.
     */
    private String _activeSessionId = null;

    public synchronized void setActiveSessionId(String aSessionId) {
        _logger.info("Active tech session: " + aSessionId + " (was " + _activeSessionId + ")");
        _activeSessionId = aSessionId;
    }

    // formatters, made on first use and then shared

    private MDSHtmlFormatter _mdsHtmlFormatter = null;

    public MDSHtmlFormatter htmlFormatter() {
        if (_mdsHtmlFormatter == null) {
            _mdsHtmlFormatter = new MDSHtmlFormatter();
        }
        return _mdsHtmlFormatter;
    }

    private MDSWhitespaceOnlyHtmlFormatter _mdsWhitespaceOnlyHtmlFormatter = null;

    public MDSWhitespaceOnlyHtmlFormatter whitespaceOnlyHtmlFormatter() {
        if (_mdsWhitespaceOnlyHtmlFormatter == null) {
            _mdsWhitespaceOnlyHtmlFormatter = new MDSWhitespaceOnlyHtmlFormatter();
        }
        return _mdsWhitespaceOnlyHtmlFormatter;
    }

    private MDSUpperCaseFormatter _mdsUpperCaseFormatter = null;

    public MDSUpperCaseFormatter mdsUpperCaseFormatter() {
        if (_mdsUpperCaseFormatter == null) {
            _mdsUpperCaseFormatter = new MDSUpperCaseFormatter();
        }
        return _mdsUpperCaseFormatter;
    }

    private BBCodeTextFormatter _bbCodeTextFormatter = null;

    public BBCodeTextFormatter bbCodeTextFormatter() {
        if (_bbCodeTextFormatter == null) {
            _bbCodeTextFormatter = new BBCodeTextFormatter();
        }
        return _bbCodeTextFormatter;
    }

    private BBCodeFOFormatter _bbCodeFOFormatter = null;

    public BBCodeFOFormatter bbCodeFOFormatter() {
        if (_bbCodeFOFormatter == null) {
            _bbCodeFOFormatter = new BBCodeFOFormatter();
        }
        return _bbCodeFOFormatter;
    }

    private BBCodeFormatter _bbCodeFormatter = null;

    public BBCodeFormatter bbCodeFormatter() {
        if (_bbCodeFormatter == null) {
            _bbCodeFormatter = new BBCodeFormatter();
        }
        return _bbCodeFormatter;
    }
}
