/*
 * Drives the mobile login page and turns a login into a ready session. awake rechecks the database
 * on each request. The login action, authenticate, marks that the form was submitted, calls
 * authenticateForResponse and then clears login cookies. authenticateForResponse takes the user
 * from cookies or from the entered login ID and password. It then checks that the account is
 * active, refuses client accounts, loads the subscriber and preference into the session, validates
 * the license, sets cookies and returns MobileHome. Each failure calls displayMessage to fill the
 * dialog fields and returns null, so this page is shown again with the error.
 */
package com.bravelin.whd.mobile;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.MessageDisplayer;
import com.bravelin.whd.AppProperties;
import com.bravelin.whd.Client;
import com.bravelin.whd.DateFormat;
import com.bravelin.whd.HelpDeskLicense;
import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Session;
import com.bravelin.whd.Tech;
import com.bravelin.whd.daemon.DaemonDBManager;
import com.bravelin.whd.ui.CookieAuthenticator;
import com.bravelin.whd.ui.Main;
import com.bravelin.whd.util.UserAuthenticator;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSDictionary;

import org.apache.log4j.Logger;

public class MobileMain extends WOComponent implements MessageDisplayer {

    protected static Logger _logger = LoggerUtils.getLogger(Main.class);

    public String password;
    public boolean demoOver;
    public boolean selfEnroll;
    public String licenseName;
    public String licenseKey;
    public String loginId = null;
    /**
     * Taken from the session while the component is built, so every step of a login uses the
     * session's default editing context.
     */
    public EOEditingContext ec = ((Session) session()).defaultEditingContext();
    public String dialogMessage;
    public int messageType;
    public boolean showMessage;
    public boolean showButton;
    public Preference aPreference;
    public boolean showSystemProps = false;
    public boolean showForgotPasswordButton = false;

    //  DB config wizard related vars
    //
    public String dbConfigCurrentStep = "1";
    public String dbConfigMessage = "";
    public boolean showDBConfig = false;

    /**
     * When true, client users skip password validation; every failed login resets it to false.
     */
    protected boolean _ignorePassword = false;

    public static boolean loggersInitialized = false;
    public boolean autoLogin = false;
    public boolean isUsingUserNameForLoginAttribute = false;


    private Number _demoDaysRemaining = null;

    /**
     * Set after a failed login so that bodyOnLoad moves focus back to the user name field.
     */
    protected boolean _authenticationFailed = false;

    /**
     * While false, authenticateForResponse tries cookies first and keeps field errors off the
     * page; authenticate sets it before a submitted login.
     */
    protected boolean _authenticatedInInvokeMethodPhase = false;
    public String message = null;
    private boolean isValidConnection = false;
    /**
     * Filled on first use by translationDict().
     */
    private NSDictionary _translationDict;

    public MobileMain(WOContext context) {
        super(context);
    }

    /**
     * Runs at the start of each request on this page: rechecks whether the database can be used
     * and clears the previous message.
     */
    public void awake() {
        DaemonDBManager dbManager = new DaemonDBManager();
        isValidConnection = dbManager.isOkayToUseDatabase();
        message = null;
    }

    public boolean isValidConnection() {
        return isValidConnection;
    }

    /**
     * Builds the script that focuses and selects one login field. With loginId "jo" and an empty
     * password it picks password. With both filled it picks userName after a failed login and
     * password otherwise.
     */
    public String bodyOnLoad() {
        final String focusField;
        if (MDSUtils.isEmptyOrNullString(loginId)) {
            focusField = "userName";
        } else if (MDSUtils.isEmptyOrNullString(password)) {
            focusField = "password";
        } else {
            focusField = _authenticationFailed ? "userName" : "password";
        }
        return "window.document.loginForm." + focusField + ".focus(); window.document.loginForm." + focusField + ".select()";
    }

    /**
     * Action for the login form. Returns the MobileHome page on success, or null so this page is
     * shown again with the message set during authentication.
     */
    public WOComponent authenticate() {
        //  Marks that authentication was requested by the login action
        //  rather than from cookies
        _authenticatedInInvokeMethodPhase = true;

        WOComponent returnComponent = null;
        _logger.debug("In authenticate()...");
        
        returnComponent = authenticateForResponse(context().response());
        
        if (!autoLogin) {
            //  Login cookies are left alone after an auto login
            WOResponse returnResponse = (returnComponent == null ? context().response() : returnComponent.context().response());
            // The login ID cookie is kept only when a preference exists and allows it; on every
            // non-auto login the password cookie is cleared.
            if (aPreference == null || !aPreference.allowLoginIdCookieBoolean()) {
                _logger.debug("Main.authenticate(): Clearing login ID cookie. aPreference " + (aPreference == null ? "==" : "!=") + " null");
                CookieAuthenticator.clearLoginIdCookie(returnResponse);
            }
            CookieAuthenticator.clearPasswordCookie(returnResponse);
        }
        return returnComponent;
    }

    public WOComponent authenticateForResponse(WOResponse aResponse) {
        WOComponent returnPage;
        HelpdeskUser aUser = null;
        boolean ignoreClientPassword = AppProperties.ignoreClientPassword();
        // Starts as the subscriber from the session's direct action and is replaced by the user's
        // own subscriber once a user is found.
        Number subscriberId = ((Session) session()).subscriberIdFromDirectAction;

        boolean gotUserFromCookies = false;
        //  Verify the user and password
        if (!_authenticatedInInvokeMethodPhase && (aPreference == null || aPreference.allowAutoLoginBoolean())) {
            try {
                aUser = CookieAuthenticator.helpdeskUserForCookiesInRequest(ec, context().request(), aPreference, translationDict());
                gotUserFromCookies = true;
            } catch (UserAuthenticator.AuthenticationException e) {
                _logger.debug(e);
                //  This exception isn't useful except for logging the message, we'll ignore it here
            }
        }
        // The field and password checks run only when cookies produced no user.
        if (!gotUserFromCookies) {
            try {
                UserAuthenticator.validateLoginAndPasswordFields(loginId, password, aPreference, translationDict());
            } catch (UserAuthenticator.AuthenticationException e) {
                _logger.info("authentication exception: " + e.getMessage());
                // Field errors are shown only after the login button is pressed, so a plain page
                // load shows no error.
                if (_authenticatedInInvokeMethodPhase) {

                    showForgotPasswordButton = true;
                    displayMessage(e.getMessage(), 3, false);
                }
                _ignorePassword = false;
                _authenticationFailed = true;
                return null;
            }

            try {
                aUser = UserAuthenticator.helpdeskUserForLoginId(ec, loginId, aPreference, translationDict());
                // Non-client users always need a valid password. A client user skips the check
                // when either ignoreClientPassword or _ignorePassword is true; for example, a
                // client with ignoreClientPassword set logs in without a password check.
                if ((!aUser.isClientUser()) || (aUser.isClientUser() && !ignoreClientPassword && !_ignorePassword)) {
                    UserAuthenticator.validatePassword(ec, aUser, password, translationDict());
                }
            } catch (UserAuthenticator.AuthenticationException e) {
                _logger.info("authentication exception: " + e.getMessage());
                showForgotPasswordButton = true;
                displayMessage(e.getMessage(), 3, false);
                _ignorePassword = false;
                _authenticationFailed = true;
                return null;
            }
        }

        showForgotPasswordButton = false;
        //  Verify that the account is active
        try {
            UserAuthenticator.verifyIsActiveAccount(aUser, translationDict());
        } catch (UserAuthenticator.AuthenticationException e) {
            _logger.info(e.getMessage());
            displayMessage(e.getMessage(), 3, false);
            return null;
        }


        // Client accounts can pass the checks above but are refused here, before any subscriber or
        // preference is put on the session.
        if (aUser instanceof Client) {
            displayMessage("Client Login Disabled", 3, false);
            return null;
        }
        // From here the subscriber and preference come from the user and replace whatever the page
        // held. Both are stored on the session for later pages.
        subscriberId = aUser.subscriberId();
        ((Session) session()).setSubscriber(aUser.subscriber());
        aPreference = aUser.subscriber().preference();
        ((Session) session()).setAPreference(aPreference);
        HelpDeskLicense lk = null;
        try
        {
            // Any exception while building the license object is reported to the user with the
            // stored name and key instead of being propagated.
            lk = HelpDeskLicense.licenseForNameAndKey(aPreference.licenseName(), aPreference.licenseKey());
        } catch (Exception e) {
            _logger.error("Attempt to authenticate having an invalid license: " + aPreference.licenseName() + " " + aPreference.licenseKey());
            displayMessage("We're sorry, the license for this account is invalid. Please contact support@vendor.example for assistance." + "<br><br>Name: " + aPreference.licenseName() + "<br>Key: " + aPreference.licenseKey(), 3, false);
            return null;
        }
        try {
            // The fourth argument is true exactly when the license reports a nonzero tech count;
            // the count itself follows it.
            UserAuthenticator.validateLicense(ec, aPreference.licenseName(), aPreference.licenseKey(), lk.numTechs() != 0, lk.numTechs(), subscriberId, translationDict());
        } catch (UserAuthenticator.LicenseValidationException e) {
            _logger.error(e.getMessage(), e);
            displayMessage(e.getMessage(), 3, false);
            return null;
        }
        
        if (aPreference != null && (aPreference.allowAutoLoginBoolean() || aPreference.allowLoginIdCookieBoolean())) {
            //  Set the loginId cookie
            _logger.debug("Main.authenticateForResponse(): setting username cookie to '" + loginId + "'");
            // The username cookie goes on the response passed in, while the authentication cookies
            // below go on the home page's response.
            CookieAuthenticator.setUsernameCookie(aResponse, loginId, subscriberId);
        }
        _initSessionForUser(ec, (Session) session(), aUser);
        showMessage = false;

        // On success a new MobileHome page is returned; the cast requires that page name to
        // resolve to a MobileHome.
        returnPage = (MobileHome) pageWithName("MobileHome");

        if (returnPage.context().response() != null && aPreference != null && (aPreference.allowAutoLoginBoolean() || aPreference.allowLoginIdCookieBoolean())) {
            _logger.debug("Main.authenticateForResponse(): Setting authentication cookies...");
            CookieAuthenticator.setAuthenticationCookies(returnPage.context().response(), aUser);
        }
        return returnPage;
    }

    /**
     * Makes the user the session's current tech and binds its subscriber ID. It fills in a default
     * date format and saved login URL when they are missing, saving each one at once, and sets the
     * session timeout.
     */
    private void _initSessionForUser(EOEditingContext ec, Session session, HelpdeskUser aUser) {
        session.setCurrentTech((Tech) aUser);
        //  Keep the subscriber ID in the session bindings
        session.bindings().setObjectForKey(aUser.subscriberId(), "subscriberId");

        // A default business zone with no date format gets the DateFormat whose displayString is
        // mm/dd/yy.
        if (session.aPreference().defaultBusinessZone().__dateformat() == null) {
            session.aPreference().defaultBusinessZone().__setDateformat((DateFormat)
            EOUtilities.objectMatchingKeyAndValue(ec, "DateFormat", "displayString", "mm/dd/yy"));
            ec.saveChanges();
        }

        //  Set the session timeout interval.
        session.setSessionTimeout();

        if (MDSUtils.isEmptyOrNullString(session.aPreference().savedLoginUrl())) {
            // aPreference is the same preference that authenticateForResponse stored on the
            // session, so the current login URL is copied into it.
            aPreference.setSavedLoginUrl(session.aPreference().loginUrl());
            ec.saveChanges();
        }
    }

    /**
     * Looked up from the session once and then reused for the life of this component.
     */
    public NSDictionary translationDict() {
        if (_translationDict == null) {
            _translationDict = ((Session) session()).translationDict();
        }
        return _translationDict;

    }


    /* MessageDisplayer protocol methods */
    public void displayMessage(final String message, final int type, boolean showButton) {
        showMessage = true;
        dialogMessage = message;
        messageType = type;
        this.showButton = showButton;
    }

    public void clearMessage() {
        showMessage = false;
    }

}
