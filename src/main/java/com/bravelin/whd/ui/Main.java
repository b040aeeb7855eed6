/*
 * Login page of a WebObjects help desk application. It first decides whether the database can be
 * used, then authenticates users and sends them to the admin or client start page. The constructor
 * checks, in order, an application-wide update flag, connection validity and schema version. It
 * either sets showDBConfig with a step value or calls postDBConnectInit, which checks the clock
 * and license and loads the subscriber's Preference into the Session. On each request,
 * takeValuesFromRequest resets the failure flag and translation cache. The authenticate action
 * sets _authenticatedInInvokeMethodPhase so the following appendToResponse skips its own cookie or
 * SSO login attempt; otherwise appendToResponse may call authenticateForResponse itself and splice
 * the next page's markup into its response.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessageObjectHolder;
import com.bravelin.util.Keyboard;
import com.bravelin.util.LocalizationUtils;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSApplication;
import com.bravelin.util.MDSContextExtensions;
import com.bravelin.util.MDSDatabaseConnectionDescriptors;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.MessageDisplayer;
import com.bravelin.util.NetMatcher;
import com.bravelin.whd.AppProperties;
import com.bravelin.whd.Client;
import com.bravelin.whd.DatabaseInfo;
import com.bravelin.whd.HelpDeskDBLoader;
import com.bravelin.whd.HelpDeskDataUpdater;
import com.bravelin.whd.HelpDeskLicense;
import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Location;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Session;
import com.bravelin.whd.Tech;
import com.bravelin.whd.util.UserAuthenticator;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOFetchSpecification;
import com.webobjects.eocontrol.EOObjectStoreCoordinator;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSTimestamp;
import com.webobjects.jspservlet.WOServletContext;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class Main extends WOComponent implements MessageDisplayer {
    /**
     * One logger shared by every instance of the page.
     */
    protected static Logger _logger = LoggerUtils.getLogger(Main.class);
    /**
     * Bound from the login form; authenticateForResponse checks it unless the user came in through
     * SSO, through cookies, or is a client whose password is being skipped.
     */
    public String password;
    public boolean demoOver;
    /**
     * Recomputed on every postDBConnectInit: true unless the preference's selfEnroll equals
     * SELF_ENROLL_DISABLED, and left false in hosted mode when no preference is found.
     */
    public boolean selfEnroll;
    public String licenseName;
    public String licenseKey;
    /**
     * Null means no cookie lookup has happened yet; appendToResponse turns a missing cookie into
     * "" so the cookie is read only once, and an SSO user name overwrites whatever is here.
     */
    public String loginId = null;

    /**
     * Taken from the session when the page is built; every fetch and save on this page goes
     * through this context.
     */
    public EOEditingContext ec = ((Session) session()).defaultEditingContext();

    /**
     * Together with messageType, showMessage and showButton this is the dialog state the template
     * renders; displayMessage sets all four at once, and every error path here uses type 3.
     */
    public String dialogMessage;
    public int messageType;
    public boolean showMessage;
    public boolean showButton;

    /**
     * Null until postDBConnectInit finds a Preference (it can stay null in hosted mode), and
     * replaced after login by the authenticated user's subscriber preference.
     */
    public Preference aPreference;

    public boolean showSystemProps = false;
    public boolean showForgotPasswordButton = false;

    // DB Config stuff
    public String dbConfigCurrentStep = "1";
    public String dbConfigMessage = "";
    public boolean showDBConfig = false;

    /**
     * Set through setIgnorePassword to skip the client password check; every failed attempt resets
     * it to false, so it applies to one attempt at most.
     */
    private boolean _ignorePassword = false;
    /**
     * When true, authenticate() leaves the login ID and password cookies in place.
     */
    public boolean autoLogin = false;
    /**
     * True when the preference's loginAttribute equals 2; refreshed in appendToResponse.
     */
    public boolean isUsingUserNameForLoginAttribute = false;
    public boolean useSecureLogin = false;
    /**
     * Default of 443 is replaced by the preference's hostPortSsl unless secure-login-only has been
     * cancelled.
     */
    public int securePort = 443;
    public String hostName = null;
    
    /**
     * Non-null only in trial mode (not hosted, preference present, no license key); when set, it
     * forces showLoginMessage to true and adds a days-left line to loginMessage.
     */
    private Number _demoDaysRemaining = null;
    
    /**
     * Reset at the start of every takeValuesFromRequest and set by failed field or password
     * checks; bodyOnLoad reads it to pick the field to focus.
     */
    private boolean _authenticationFailed = false;

    /**
     * Thrown inside the hosted branch of postDBConnectInit when the subscriber id from the direct
     * action matches no Preference row, so only the error is logged and aPreference stays null.
     */
    public static class NoPrefFoundException extends Exception {}

    /* awaking this component
	 * Since we are putting the DB Config settings here
	 * at the moment, we must check that the config is valid
	 * as the very first task we do.
     */
    public Main(WOContext context) {
        // The checks below run in a fixed order: an update in progress wins over everything, then
        // an already validated connection, then raw connectivity, then schema version.
        super(context);
        Keyboard.in.pause("Awaking Main...");

        // A global flag set while another session updates the database; step "-1" keeps this
        // session away from the connection and the login form.
        if (Boolean.TRUE.equals(((MDSApplication) application()).globalInfo().objectForKey("isDbUpdateInProgress"))) {
            // DB is being updated, so don't allow login or any DB connection.
            this.showDBConfig = true;
            this.dbConfigCurrentStep = "-1";
        } else {
            // check validity of DB connection
            MDSDatabaseConnectionDescriptors.MDSDatabaseConnectionDescriptor selectedDescriptor = (new MDSDatabaseConnectionDescriptors())
                    .currentlySavedDescriptor();
            // Once the application has validated the connection, the probes below are skipped and
            // the page goes straight to license and preference loading.
            if (((Application) application()).isDatabaseConnectionValidated()) {
                postDBConnectInit();
            } else if (!MDSDatabaseConnectionDescriptors.isValidDBConnection()) {
                // could not connect to DB, display message on DBConfig page
                String msg = (String) translationDict()
                        .objectForKey("login.msg.no_db_connection");
                // Fills placeholder 1 of the localized message with the saved descriptor's
                // description, so the config panel names the database it could not reach.
                msg = LocalizationUtils.replaceVar(msg, 1,
                        selectedDescriptor.databaseDescription());
                this.dbConfigMessage = msg;
                this.showDBConfig = true;
                this.dbConfigCurrentStep = "1";
            } else if (DatabaseInfo.dbIsUpToDate()) {
                // Schema matches, so the config panel is hidden and normal startup follows.
                this.showDBConfig = false;
                postDBConnectInit();
            } else {

                // we have a DB version mismatch, see if the DB is empty
                // if so, offer to initialize it (step 3)
                HelpDeskDBLoader.loadModelsWithPrototypeReplacement();
                // Models are loaded with prototype replacement just before this probe; an empty
                // database gets step "3", which isDbConfigPermitted also lets remote users reach.
                if (DatabaseInfo.isUninitializedDatabase()) {
                    this.showDBConfig = true;
                    this.dbConfigCurrentStep = "3";
                    this.dbConfigMessage = (String) translationDict()
                            .objectForKey("login.msg.initNewDatabase");
                    this.dbConfigMessage = LocalizationUtils.replaceVar(
                            this.dbConfigMessage, 1,
                            selectedDescriptor.databaseDescription());
                } else {
                    // we have a populated DB of the wrong version
                    // so display a message on the DBConfig page
                    // and do not proceed
                    this.showDBConfig = true;
                    // A populated database with a different version blocks login entirely; no
                    // initialisation is offered.
                    this.dbConfigCurrentStep = "-1";
                }
            }
        }
    }

    /**
     * Lets a caller skip the client password check on the next authentication; technicians are
     * still checked.
     */
    public void setIgnorePassword(boolean flag) {
        _ignorePassword = flag;
    }

    /**
     * Exposed to the template; postDBConnectInit refuses to continue in non-hosted mode when this
     * is false.
     */
    public boolean isClockSet() {
        return AppProperties.isClockAfterShipDate();
    }

    /**
     * Driven by the "slogin" form value: "0" sets it, "1" clears it, and any other value or none
     * leaves it as is, so the choice persists across requests to this page.
     */
    private boolean _cancelSecureLoginOnly = false;

    /**
     * Called at the start of appendToResponse and authenticateForResponse and at the end of
     * postDBConnectInit, so each phase sees the latest "slogin" value.
     */
    private void _setSecureLoginOnlyCancellationForRequest(WORequest request) {
        if (request != null) {
            if ("0".equals(request.stringFormValueForKey("slogin")))
                _cancelSecureLoginOnly = true;
            if ("1".equals(request.stringFormValueForKey("slogin")))
                _cancelSecureLoginOnly = false;
        }
    }
    
    /**
     * Only servlet deployments can supply a container-authenticated user; returns that remote user
     * name, or null when the context is not a servlet context or the name is empty.
     */
    private String getSsoUsername() {
    	String username = null;
    	if (context() instanceof WOServletContext) {
			HttpServletRequest servletRequest = ((WOServletContext) context()).httpServletRequest();
			String ssoUsername = servletRequest.getRemoteUser();
			_logger.debug("Main.authenticateForResponse(): ssoUsername = " + ssoUsername);
			if (!MDSUtils.isEmptyOrNullString(ssoUsername))
				username = ssoUsername;
		}
    	return username;
    }

    private boolean _authenticatedInInvokeMethodPhase = false;

    /**
     * Order matters: translation dictionary and "slogin" first, then the trial check that may
     * block the page, then the optional automatic login, and only then normal rendering.
     */
    public void appendToResponse(WOResponse response, WOContext context) {
        // Set translation dictionary, picking up new language if needed
        ((Session) session()).setTranslationDictionary(LocalizationUtils.translationDictionaryForRequest(context.request()));
        _setSecureLoginOnlyCancellationForRequest(context.request());
        boolean gotUserFromCookies = false;
        
        _logger.debug("authenticatedInInvokeMethodPhase = " + _authenticatedInInvokeMethodPhase);
        _logger.debug("autoLogin = " + autoLogin);

        // Trial mode means not hosted, with a preference that has no license key. Example:
        // demoDaysRemaining 0 blocks the page with step "-1"; a value of 5 is kept for the login
        // message.
        if (!AppProperties.isHosted() && 
            aPreference != null && MDSUtils.isEmptyOrNullString(aPreference.licenseKey())) {
        	_demoDaysRemaining = new Integer(aPreference.demoDaysRemaining());
        	if (_demoDaysRemaining.intValue() <= 0) {
        		// trial period has expired
        		_logger.error("Demo period has expired. Please contact support@vendor.example to purchase a license.");
                this.showDBConfig = true;
                this.dbConfigCurrentStep = "-1";
        	}
        } else {
        	// Cleared so the trial notice disappears once a license key is present or the
        	// application is hosted.
        	_demoDaysRemaining = null;
        }

        // Skipped when authenticate() already ran in this request cycle, so the login is not
        // attempted twice; the flag is cleared again at the end of this method.
        if (!_authenticatedInInvokeMethodPhase) {
            _logger.debug("In Main.appendToResponse()...");
            HelpdeskUser aUser =null;
            showForgotPasswordButton = false;

            // Set preferences
            if (aPreference != null) {
                isUsingUserNameForLoginAttribute = new Integer(2)
                        .equals(aPreference.loginAttribute());
                // When secure-login-only is cancelled, the previous HTTPS settings stay in place
                // instead of being reloaded from the preference.
                if (!_cancelSecureLoginOnly) {
                    useSecureLogin = aPreference.forceHttpsForLoginOnly()
                            || aPreference.forceHttpsAlways();
                    securePort = aPreference.hostPortSsl().intValue();
                    hostName = aPreference.hostAddressForLoginPage();
                }
            }
            _logger.info("using UserName: " + isUsingUserNameForLoginAttribute);
            _logger.info("using secure login: " + useSecureLogin);

            // Check for auto-login cookie
            if (!showDBConfig && aPreference != null) {

                // Get login id for login page if necessary
                if (aPreference.allowLoginIdCookieBoolean()) {
                    _logger.debug("Checking for cookie login...");
                    // Only the first render reads the login ID cookie; after that loginId is
                    // non-null, either from the cookie or as "".
                    if (this.loginId == null) {
                        this.loginId = CookieAuthenticator.usernameFromCookie(context.request());
                        _logger.debug("Got login '" + this.loginId + "' from cookie.");
                        if (this.loginId == null)
                            this.loginId = "";
                    }
                }

                // Auto-login existing cookie if system allows it
                if (aPreference.allowAutoLoginBoolean() || getSsoUsername() != null) {

                    // Returns null on any failure, leaving the dialog fields set, in which case
                    // the normal login page is rendered below.
                    WOComponent nextPage = authenticateForResponse(response);

                    // If that worked, append the next page's refresh header and
                    // content
                    if (nextPage != null) {
                        gotUserFromCookies = true;
                        // The next page is generated now and its content is appended to this
                        // response, so the browser receives that page's markup instead of the
                        // login form.
                        WOResponse nextPageResponse = nextPage.generateResponse();
                        response.appendContentString(nextPageResponse.contentString());
                        String refreshHeader = (String) nextPageResponse.headerForKey("Refresh");
                        if (refreshHeader != null) {
                            response.setHeader(refreshHeader, "Refresh");
                        }
                    }
                }
            }
        }

        // Normal rendering path. If the direct action gave no subscriber id, one stored in a
        // cookie is tried before the template is drawn.
        if (!gotUserFromCookies) {
            if (((Session) session()).subscriberIdFromDirectAction == null) {
                // Try to find subscriberId in a cookie
                ((Session) session()).subscriberIdFromDirectAction = CookieAuthenticator
                        .subscriberIdFromCookie(context.request());
                _logger.debug("Got subscriberId "
                        + ((Session) session()).subscriberIdFromDirectAction
                        + " from cookie.");
            }
            // Standard behavior when not able to get user from cookies
            super.appendToResponse(response, context);
        }

        // Set our flag to reset authentication behavior
        _authenticatedInInvokeMethodPhase = false;
    }

    /**
     * The failure flag is reset before form values are bound; the cached dictionary is dropped
     * afterwards so later phases re-read it from the session, whose language appendToResponse may
     * change.
     */
    @Override
    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
        _authenticationFailed = false;
        super.takeValuesFromRequest(aRequest, aContext);
        _translationDict = null;
    }

    private NSDictionary _translationDict;
    
    /**
     * Cache a translation dictionary for use throughout the page.
     * 
     * @return the translation dictionary
     */
    public NSDictionary translationDict() {
        // Filled lazily from the session and kept until the next takeValuesFromRequest.
        if (_translationDict == null) {
            _translationDict = ((Session) this.session()).translationDict();
        }
        return _translationDict;
    }
    
    /**
     * Builds the body onload script that focuses and selects one login field. Example: loginId
     * "bob" with no password focuses "password"; both filled after a failed attempt focuses
     * "userName". Returns "" while the config panel is shown, since the form is absent.
     */
    public String bodyOnLoad() {
        String focusField;
        if (!showDBConfig) {
            if (MDSUtils.isEmptyOrNullString(loginId)) {
                focusField = "userName";
            } else if (MDSUtils.isEmptyOrNullString(password)) {
                focusField = "password";
            } else {
                focusField = _authenticationFailed ? "userName"
                        : "password";
            }
            return "window.document.loginForm." + focusField
                    + ".focus(); window.document.loginForm." + focusField
                    + ".select()";
        } else {
            return "";
        }
    }

    /**
     * Runs from the constructor and from newDBSettings once a connection is known to work; any
     * early return leaves showDBConfig true with step "-1".
     */
    public void postDBConnectInit() {
        _logger.info("In postDBConnectInit...");
        this.showMessage = false;
        this.selfEnroll = false;

        // update DB metadata if necessary
        HelpDeskDataUpdater updater = new HelpDeskDataUpdater();
        // Database metadata is updated before the Preference is fetched, so the fetch sees the
        // updated data.
        updater.updateAtEachStartup();

        // If not using hosted model, check license/available techs, set some Session
        // variables, etc.
        if (AppProperties.isHosted() == false) {
            // In non-hosted mode a clock earlier than the expected date stops startup before the
            // license is read.
            if (AppProperties
                    .isClockAfterShipDate() == false) {
                _logger.error("Clock needs to be updated to correct time.");
                this.showDBConfig = true;
                this.dbConfigCurrentStep = "-1";
                return;
            }

            // license check
            HelpDeskLicense lk = null;
            // Any exception here, including one from reading the key or an expired license, sends
            // the page to the blocking step "-1".
            try {
                _logger.info("Checking license for expiration...");
                lk = DatabaseInfo.licenseKeyObject(null);
                _logger.info("License key is: " + lk);
                if (lk.isExpired()) {
                    throw new Exception("License has expired.");
                }
                _logger.info("License is valid.");
            } catch (Exception e) {
                _logger.error("Invalid license: " + e);
                this.showDBConfig = true;
                this.dbConfigCurrentStep = "-1";
                return;
            }

            // need to set preference object and its subscriber for this session
            NSDictionary bindings = new NSDictionary(
                    new Integer(1), "subscriberId");
            // Non-hosted installs bind subscriberId 1 into the named "Preference" fetch
            // specification and use the first row returned.
            EOFetchSpecification prefSpec = EOFetchSpecification
                    .fetchSpecificationNamed("Preference", "Preference");
            prefSpec = prefSpec.fetchSpecificationWithQualifierBindings(bindings);
            // Refetching replaces cached snapshots, so preference changes made elsewhere are
            // picked up.
            prefSpec.setRefreshesRefetchedObjects(true);

            NSArray prefArray = this.ec.objectsWithFetchSpecification(prefSpec);
            this.aPreference = (Preference) prefArray.objectAtIndex(0);
            ((Session) session()).setAPreference(this.aPreference);
            ((Session) session()).setSubscriber(this.aPreference.subscriber());
            
            // set limitation of techs
            if (lk.numTechs() != 0) {
                ((Session) session()).setThings(lk.numTechs());
                ((Session) session()).setLimited(true);
            } else {
                ((Session) session()).setLimited(false);
            }
            // Also sets the forgot password button, which is only enabled here in non-hosted mode.
            this.selfEnroll = !Preference.SELF_ENROLL_DISABLED
                    .equals(this.aPreference.selfEnroll());
            this.showForgotPasswordButton = true;
        }
        
        // for hosted model
        else {
        	// Hosted mode starts with no preference and no redirect; both are set only when the
        	// direct action supplied a subscriber id with a matching Preference.
        	this._isRedirectNeeded = false;
            this.aPreference = null;

            Integer subscriberIdFromDirectAction = ((Session) session()).subscriberIdFromDirectAction;
            if (subscriberIdFromDirectAction != null) {
                NSDictionary bindings = new NSDictionary(
                        subscriberIdFromDirectAction, "subscriberId");
                try {
                    EOFetchSpecification prefSpec = EOFetchSpecification
                            .fetchSpecificationNamed("Preference", "Preference");
                    prefSpec = prefSpec.fetchSpecificationWithQualifierBindings(bindings);
                    prefSpec.setRefreshesRefetchedObjects(true);

                    NSArray prefArray = this.ec.objectsWithFetchSpecification(prefSpec);
                    if (prefArray.count() == 0)
                        throw new NoPrefFoundException();

                    this.aPreference = (Preference) prefArray.objectAtIndex(0);
                    ((Session) session()).setAPreference(this.aPreference);
                    ((Session) session()).setSubscriber(this.aPreference.subscriber());

                    // A redirect is flagged when the subscriber requires HTTPS (useHttps 1) and
                    // the "server_port" header is the string "80"; for example a request on "443"
                    // needs none.
                    if(new Integer(1).equals(this.aPreference.useHttps())
                            && "80".equals(this._requestPort())) {
                        this._isRedirectNeeded = true;
                    }
                    this.selfEnroll = !Preference.SELF_ENROLL_DISABLED
                            .equals(this.aPreference.selfEnroll());
                } catch (NoPrefFoundException e) {
                    // No preference means aPreference stays null and the login proceeds without
                    // subscriber settings until a user is identified.
                    _logger.error("Unable to get preference object for subscriberId passed to direct action ("
                            + subscriberIdFromDirectAction + "): " + e);
                }
            }

        }
        // configure logger with stored configuration
        if (!LoggerUtils.isLoggerConfigurationLoadedFromDatabase()) {
            // Logger settings stored in the database are loaded only once per application, through
            // the session's root object store.
            LoggerUtils
                    .loadStoredLoggerConfiguration((EOObjectStoreCoordinator) session()
                            .defaultEditingContext().rootObjectStore());
        }

        // Applied last so a "slogin" value in the current request overrides what startup assumed.
        _setSecureLoginOnlyCancellationForRequest(context().request());
    }

    /**
     * Clients get IP and activity updates plus a message-viewed decision, and the changes are
     * saved; technicians are only attached to the session. Both then get the subscriber binding
     * and timeout.
     */
    private void _initSessionForUser(EOEditingContext ec, Session session,
			HelpdeskUser aUser) {
    	
    	if (aUser instanceof Client) {
    		session.setCurrentUser(aUser);

            // Update client IP address
            ((Client) aUser)
                    .setLastIpAddress(MDSUtils.ipAddressFromRequest(context()
                            .request()));

            // Client messages are shown (viewed set to false) only if not yet viewed, the
            // subscriber has messages, and the client has no last activity or one older than the
            // newest message. Example: activity at 09:00 and newest message at 10:00 means the
            // messages are shown.
            if (session.clientMessagesViewed() == false
                    && session.subscriber().clientMessages().count() != 0
                    && (session.currentClient().lastActivity() == null || session
                            .currentClient()
                            .lastActivity()
                            .getTime() < session.subscriber()
                            .mostRecentClientMessageDate().getTime())) {
                session.setClientMessagesViewed(false);
            } else {
                session.setClientMessagesViewed(true);
            }
            
            // Update last activity time
            session.currentClient().setLastActivity(new NSTimestamp());

            // Saves the IP address and the new activity time; the timestamp is overwritten only
            // after the comparison above, which needs the old value.
            ec.saveChanges();
    	} else if (aUser instanceof Tech) {
        	// Technicians get no IP or activity tracking.
        	session.setCurrentTech((Tech)aUser);
        }
	    
	    // Save subscriber id in bindings for use by components
	    session.bindings().setObjectForKey(aUser.subscriberId(), "subscriberId");
	    
	    // The timeout is applied after the current user is set on the session.
	    session.setSessionTimeout();
	    
        // Get URL for this login page if we don't have it already.
        if (MDSUtils.isEmptyOrNullString(session.aPreference().savedLoginUrl())) {
            // The login URL is stored only when none has been saved before, and the change is
            // saved immediately.
            aPreference.setSavedLoginUrl(session
                    .aPreference().loginUrl());
            ec.saveChanges();
        }
	}

    /**
     * Form action. Setting the flag first makes authenticateForResponse show field errors and
     * makes the following appendToResponse skip its own login attempt.
     */
    public WOComponent authenticate() {
        _authenticatedInInvokeMethodPhase = true;
        _logger.debug("In authenticate()...");

        // The current response is passed in so any username cookie lands on what is sent back.
        WOComponent returnComponent = authenticateForResponse(context().response());
        
        // Without autoLogin, cookies are cleared on the returned page's response, or on this
        // page's response when login failed.
        if(!this.autoLogin) {
	        // Clear login name if we're not allowing it in a cookie
	        // Also clear password cookie
        	WOResponse returnResponse = 
        			returnComponent==null 
        			? context().response() 
        			: returnComponent.context().response();
	        // The login ID cookie is kept only when a preference exists and allows it.
	        if (this.aPreference == null 
        			|| !this.aPreference.allowLoginIdCookieBoolean()) {
        		_logger.debug("Main.authenticate(): Clearing login ID cookie. aPreference " +
        				(this.aPreference == null ? "==" : "!=" ) + " null");
        		CookieAuthenticator.clearLoginIdCookie(returnResponse);
	        }
	        // The password cookie is always cleared here, whether or not login succeeded.
	        CookieAuthenticator.clearPasswordCookie(returnResponse);
        }
        return returnComponent;
    }

    /**
     * Returns the next page, or null after setting a dialog message. Order: identify the user
     * (SSO, cookies, or form), check the account, switch to the user's subscriber preference,
     * check client login, license and limits, set cookies, initialise the session, and pick the
     * landing page.
     */
    @SuppressWarnings("null")
    public WOComponent authenticateForResponse(WOResponse aResponse) {
        _logger.debug("In Main.authenticateForResponse()...");
        _setSecureLoginOnlyCancellationForRequest(context().request());

        HelpdeskUser aUser = null;
        showForgotPasswordButton = false;

        // A global setting that, like _ignorePassword, skips the password check for client users
        // only.
        boolean ignoreClientPassword = AppProperties.ignoreClientPassword();
        
        boolean isSsoAuthenticated = false;
        String ssoUsername = getSsoUsername();
        // A container-authenticated name replaces the typed login ID and bypasses both the cookie
        // attempt and the password check.
        if (!MDSUtils.isEmptyOrNullString(ssoUsername)) {
        	this.loginId = ssoUsername;
        	isSsoAuthenticated = true;
        }

        // Starts as the direct-action subscriber id but is replaced by the authenticated user's id
        // before cookies and license validation use it.
        Number subscriberId = ((Session) session()).subscriberIdFromDirectAction;

        boolean gotUserFromCookies = false;
        
        // Use auto-login if allowed
        if (!isSsoAuthenticated 
        		&& !this._authenticatedInInvokeMethodPhase 
        		&& (this.aPreference == null || this.aPreference.allowAutoLoginBoolean())) {
        	// Cookie login is tried only when not SSO, not run from the authenticate action, and
        	// the preference is absent or allows auto-login; an AuthenticationException means no
        	// usable cookie and falls through to the form checks.
        	try {
        		aUser = CookieAuthenticator.helpdeskUserForCookiesInRequest(
        				this.ec, context().request(), this.aPreference, this.translationDict());
        		gotUserFromCookies = true;
        	}
        	catch (UserAuthenticator.AuthenticationException e) {
        		_logger.debug(e);
        	}
        }

        // Form checks run when cookies gave no user. Empty-field errors are displayed only during
        // the authenticate action, so an automatic attempt from appendToResponse fails silently.
        if (!gotUserFromCookies) {
        	if (!isSsoAuthenticated) {
        		try {
        			UserAuthenticator.validateLoginAndPasswordFields(loginId, password, aPreference, translationDict());
        		}
        		catch (UserAuthenticator.AuthenticationException e) {
        			_logger.info("authentication exception: " + e.getMessage());
        			if (this._authenticatedInInvokeMethodPhase) {
        				this.showForgotPasswordButton = true;
        				displayMessage(e.getMessage(), 3, false);
        			}
        			this._ignorePassword = false;
        			_authenticationFailed = true;
        			return null;
        		}
        	}

        	try {
        		aUser = UserAuthenticator.helpdeskUserForLoginId(
        				this.ec, this.loginId, this.aPreference, this.translationDict());

        		// Technicians always need a password unless authenticated by SSO; clients need one
        		// only when neither ignoreClientPassword nor _ignorePassword is set.
        		if (!isSsoAuthenticated 
        				&& (!aUser.isClientUser() 
        						|| (aUser.isClientUser() && !ignoreClientPassword && !this._ignorePassword)))
        			UserAuthenticator.validatePassword(this.ec, aUser, this.password, this.translationDict());

        	} catch (UserAuthenticator.AuthenticationException e) {
        		// Unlike the empty-field case, an unknown user or wrong password is always
        		// displayed, together with the forgot password button.
        		_logger.info("authentication exception: " + e.getMessage());
        		this.showForgotPasswordButton = true;
        		displayMessage(e.getMessage(), 3, false);
        		this._ignorePassword = false;
        		_authenticationFailed = true;
        		return null;
        	}
        }
        // Reached only with an identified user, so the forgot password button is hidden again.
        this.showForgotPasswordButton = false;
        
        try {
			// An inactive account stops login after identity is established; the message is shown
			// but the failure flag is not set.
			UserAuthenticator.verifyIsActiveAccount(aUser, this.translationDict());
		} catch (UserAuthenticator.AuthenticationException e) {
			_logger.info(e.getMessage());
			displayMessage(e.getMessage(), 3, false);
			return null;
		}

        // From here on the user's subscriber and its preference drive every check, replacing
        // whatever the page loaded at startup.
        subscriberId = aUser.subscriberId();
        ((Session) session()).setSubscriber(aUser.subscriber());
        this.aPreference = aUser.subscriber().preference();
        ((Session) session()).setAPreference(this.aPreference);

        // These can happen at runtime and MUST be checked after the above
		// because we don't know what's the appropriate preference for validation until
		// we know what the subscriber is for the session.

		// Verify that login is enabled for this client if user is a client.
		if (aUser instanceof Client) {
			// First check for location-specific setting if client belongs to a location
            Location clientLocation = ((Client) aUser).location();
            // A location with clientLoginEnabled 0 blocks its clients; a null value does not. The
            // global preference is consulted only for clients without a location.
            if (clientLocation != null && new Integer(0).equals(clientLocation.clientLoginEnabled())) {
            	displayMessage("Client login is currently disabled for your location.", 3, false);
            	return null;
            }
            // If the client is not assigned to a location, then check the 
            // global preference setting.
            if (clientLocation == null && new Integer(0).equals(this.aPreference.clientLoginEnabled())) {
            	displayMessage("Client login is currently disabled.", 3, false);
            	return null;
            }
        }

		// The license is rebuilt from the subscriber preference's name and key; any exception
		// stops the login and shows both values in the message.
		HelpDeskLicense lk = null;
		try {
			lk = HelpDeskLicense.licenseForNameAndKey(
					this.aPreference.licenseName(), 
					this.aPreference.licenseKey());
		} catch (Exception e) {
			_logger.error("Attempt to authenticate having an invalid license: " 
					+ this.aPreference.licenseName());
			displayMessage("We're sorry, the license for this account is invalid. " +
					"Please contact support@vendor.example for assistance." +
					"<br><br>Name: " + this.aPreference.licenseName() + 
					"<br>Key: " + this.aPreference.licenseKey(), 3, false);
			return null;
		}
        
        // if the license is unlimited, the numTechs is zero
        if (lk.numTechs() != 0) {
            ((Session) session()).setThings(lk.numTechs());
            ((Session) session()).setLimited(true);
        } else {
            ((Session) session()).setLimited(false);
        }

        // The username cookie carries the subscriber id so a later visit can find the right
        // subscriber.
        if (this.aPreference != null 
        		&& (this.aPreference.allowAutoLoginBoolean() 
        				|| this.aPreference.allowLoginIdCookieBoolean())) {
        	_logger.debug("Main.authenticateForResponse(): setting username cookie to '" 
        			+ this.loginId + "'");
        	CookieAuthenticator.setUsernameCookie(aResponse, this.loginId, subscriberId);
        }
        
        // Checks the license against the tech limit just stored on the session; in non-hosted mode
        // a failure also opens the config panel at the step carried by the exception so the
        // license can be changed.
        try {
			UserAuthenticator.validateLicense(
					this.ec, 
					this.aPreference.licenseName(), 
					this.aPreference.licenseKey(),
					((Session) session()).limited(), 
					((Session) session()).things(),
					subscriberId, 
					this.translationDict());
		} catch (UserAuthenticator.LicenseValidationException e) {
			_logger.error(e.getMessage(), e);
			displayMessage(e.getMessage(), 3, false);
			if (!AppProperties.isHosted())
			{
				// show DB config page so user can change the license
				showDBConfig = true;
				dbConfigCurrentStep = e.dbConfigCurrentStep;
				dbConfigMessage = e.getMessage();
			}
			return null;
		}

        // Session setup happens only after every check has passed, so a rejected login leaves no
        // user on the session.
        _initSessionForUser(this.ec, ((Session) session()), aUser);

        this.showMessage = false;
        
        WOComponent returnPage;
        // Technicians land on the Menubar page at tab index 1, which opens a specific ticket when
        // the session carries viewTicketId.
        if (aUser instanceof Tech) {
            // Put the system in admin license mode if this is a limited tech license.
            _logger.debug("License permits " + lk.numTechs() + " techs.");
            // With a one-tech license the application records this session as the active one.
            if (lk.numTechs() == 1) {
                ((Application) application())
                        .setActiveSessionId(context().session().sessionID());
            }

            // If this is the first time admin has logged in, don't show welcome
            // message again
            if (new Integer(1).equals(this.aPreference.adminHasNeverLoggedIn())) {
                // The first-login flags and welcome message are cleared so the welcome message is
                // not shown on later logins.
                this.aPreference.setAdminHasNeverLoggedIn(null);
                this.aPreference.setLoginMessage(null);
                this.aPreference.setShowLoginMessage(new Integer(0));
            }
            
            Menubar adminPage = (Menubar) pageWithName("Menubar");
            adminPage.selectedTabIndex = 1;
            if (((Session) session()).viewTicketId != null)
                adminPage.viewSpecificTicket = true;
            
            returnPage = adminPage;
        } 

        /* client login */
        else {
            // change to client tools tab
            ClientTools clientTools = (ClientTools) pageWithName("ClientTools");
            // A client arriving with a ticket id opens help history, and that ticket is checked
            // before it is shown.
            if(((Session) session()).viewTicketId != null) {
            	clientTools.goHelpHistory();
                this._setInitialJobTicketForClient(clientTools);
            }
            
            // The request locale is stored on the client and saved at once.
            Locale currentLocale = LocalizationUtils.getLocaleFromRequest(context().request());
           
            Client currentClient = ((Session) session()).currentClient();
            if (currentClient != null) {
            	currentClient.setLocale(currentLocale);
                this.ec.saveChanges();
            }
            
            returnPage = clientTools;
        }

        // Authentication cookies go on the next page's response, and only when the preference
        // allows auto-login or login ID cookies.
        if (returnPage.context().response() != null
        		&& this.aPreference != null 
        		&& (this.aPreference.allowAutoLoginBoolean()
        				|| this.aPreference.allowLoginIdCookieBoolean())) {
            _logger.debug("Main.authenticateForResponse(): Setting authentication cookies...");
            
            // create or get auto-login hash and set the cookies
            CookieAuthenticator.setAuthenticationCookies(returnPage.context().response(), aUser);
            
        }

        // Force complete URLs if secure login only
        if (this.aPreference != null
                && !this._cancelSecureLoginOnly
                && this.aPreference.forceHttpsForLoginOnly() 
                && (returnPage.context() instanceof MDSContextExtensions))
        	((MDSContextExtensions) returnPage.context())
                .forceCompleteURLs(false, this.aPreference.hostPort().intValue());


        return returnPage;
    }

    /**
     * Sets the session's viewTicketObject to the requested ticket if the client may see it,
     * otherwise null with an error message, then handles any pending resolve or reopen request.
     */
    private void _setInitialJobTicketForClient(DialogMessageObjectHolder clientTools) {
        JobTicket aJobTicket = null;
        Integer viewTicketId = ((Session) session()).viewTicketId;
        boolean foundTicket = false;
        if (viewTicketId != null) {
            try {
                // Any fetch failure becomes a "could not find ticket" message naming the id, and
                // no ticket is shown.
                aJobTicket = JobTicket.refreshedJobTicketForId(this.ec, viewTicketId);
                foundTicket = true;
            } catch (Exception e) {
                _logger.error("Error while fetching job ticket: " + e, e);
                String msg = (String) this.translationDict().objectForKey("login.msg.couldNotFindTicket");
                msg = LocalizationUtils.replaceVar(msg, 1, viewTicketId);
                clientTools.dialogMessageObject().displayErrorMessage(msg);
                aJobTicket = null;
            }

            if (foundTicket) {
                // is ticket is deleted, do not show it
                if (new Integer(1).equals(aJobTicket.deleted())) {
                    // Deleted tickets (deleted 1) are hidden with their own message.
                    String msg = (String) this.translationDict().objectForKey("login.msg.ticketDeleted");
                    msg = LocalizationUtils.replaceVar(msg, 1, viewTicketId);
                    clientTools.dialogMessageObject().displayErrorMessage(msg);
                    aJobTicket = null;
                } else {
                    // if current client is not ticket origin
                    // client, and it is not that client's
                    // admin contact, then do not allow
                    // viewing it.
                    Client currentUser = ((Session) session()).currentClient();
                    // A client other than the reporter may view the ticket only as admin contact
                    // for its location or for its department.
                    if (currentUser.equals(aJobTicket.clientReporter()) == false) {
                        boolean hasPermissionToView = false;
                        if (currentUser.isLocationAdminContact() && currentUser
                                .adminContactLocations().containsObject(aJobTicket.location())) {
                            hasPermissionToView = true;
                        } else if (currentUser.isDepartmentAdminContact() 
                        		&& currentUser.adminContactDepartments().containsObject(aJobTicket.department())) {
                            hasPermissionToView = true;
                        }

                        if (hasPermissionToView == false) {
                            String msg = (String) this.translationDict().objectForKey("login.msg.ticketBelongsToOtherClient");
                            msg = LocalizationUtils.replaceVar(msg, 1, viewTicketId);
                            clientTools.dialogMessageObject().displayErrorMessage(msg);
                            aJobTicket = null;
                        }
                    }
                }
            }
            ((Session) session()).viewTicketObject = aJobTicket;

            /* Now check if client wants the ticket resolved. The status type used for
             * resolving/closing the job ticket is determined by the Job Status Type
             * setting in "Help Desk preferences".
             * (1) Default status type: closed.
			 * (2) If the ticket is open (i.e., not closed or cancelled), set it to the 
			 * selected status type.
			 * (3) If the ticket is closed or cancelled, option to "reopen" or down-play (abort). The next
			 * option is if the preference for "Enable Client to re-open closed and cancelled tickets"
			 * is enabled, set re-open ticket to status selected in the drop-down. If disabled, simply inform the
			 * client with a message, "only someone from tech can re-open the ticket."
             */
            Boolean resolveTicketObj = ((Session) session()).resolveTicket;
            // Local action codes; -1 means no action when no visible ticket or no resolve request
            // exists.
            final int ABORT=1, REOPEN=2, CLOSE=3;
            int action = -1;
            // Example outcomes: closed ticket with resolve gives CLOSE and clears the request;
            // closed ticket with reopen gives REOPEN if reopening is enabled, else ABORT; open
            // ticket gives CLOSE for resolve and REOPEN otherwise.
            if (aJobTicket != null && resolveTicketObj != null) {
                Preference aPreference = ((Session) session()).aPreference();
                boolean reopenEnabled = new Integer(1).equals(aPreference.ticketReopenEnabled());
                boolean resolveTicket = resolveTicketObj.booleanValue();

                /* In case of resolving ticket and re-opening ticket, do nothing if
                 * they are trying to do the same to the ticket, e.g., 
                 * resolving a closed ticket, etc. */
                if (aJobTicket.isClosedOrCancelled()) {
                    if (resolveTicket) {// we do nothing to resolve it
                        action = CLOSE;
                        ((Session) session()).resolveTicket = null;
                    } else if (reopenEnabled) {// re-open ticket
                        action = REOPEN;
                    } else {// do nothing...
                        action = ABORT;
                    }
                } else {//open status
                    if (resolveTicket) {// resolve ticket
                        action = CLOSE;
                    } else {// re-open ticket (that is already open)
                        action = REOPEN;
                    }
                }

                // action setting is done
                String msg;
                // Each case fills placeholder 1 with the ticket id and placeholder 2 with a status
                // name: the ticket's current status for ABORT, the preference's reopen status for
                // REOPEN, and its closed status for CLOSE.
                switch (action) {
                case ABORT:
                    msg = (String) this.translationDict().objectForKey("login.msg.ticketStatusChangeAbort");
                    msg = LocalizationUtils.replaceVar(msg, 1, aJobTicket.jobTicketId());
                    msg = LocalizationUtils.replaceVar(msg, 2, aJobTicket.statustype().statusTypeName()); 
                    clientTools.dialogMessageObject().displayErrorMessage(msg);
                    // since we won't process the resolved ticket,
                    ((Session) session()).resolveTicket = null;
                    break;
                case REOPEN:
                    msg = (String) this.translationDict().objectForKey("login.msg.ticketStatusReopened");
                    msg = LocalizationUtils.replaceVar(msg, 1, aJobTicket.jobTicketId());
                    msg = LocalizationUtils.replaceVar(msg, 2, aPreference.ticketReopenStatus().statusTypeName());
                    clientTools.dialogMessageObject().displayInfoMessage(msg);
                    break;
                case CLOSE:
                    msg = (String) this.translationDict().objectForKey("login.msg.ticketStatusClosed");
                    msg = LocalizationUtils.replaceVar(msg, 1, aJobTicket.jobTicketId());
                    msg = LocalizationUtils.replaceVar(msg, 2, aPreference.statusTypeClosed().statusTypeName());
                    clientTools.dialogMessageObject().displayInfoMessage(msg);
                    break;
                }
            }

        }

    }

    /**
     * Inserts a new Client into the session's editing context for the current subscriber, not
     * deleted and not locked, and hands it to the NewAccount page; nothing is saved here.
     */
    public NewAccount goNewAccount() {
        NewAccount nextPage = (NewAccount) pageWithName("NewAccount");
        Client aClient = new Client();

        (session().defaultEditingContext()).insertObject(aClient);
        aClient.setSubscriber(((Session) session()).subscriber());
        aClient.setDeleted(new Integer(0));
        aClient.setLocked(new Integer(0));

        nextPage.setAClient(aClient);
        return nextPage;
    }

    /**
     * Passes the session preference on only when one exists.
     */
    public ForgotPassword forgotPassword() {
        ForgotPassword nextPage = (ForgotPassword) pageWithName("ForgotPassword");

        if (((Session) session()).aPreference() != null)
            nextPage.setAPreference(((Session) session()).aPreference());

        return nextPage;
    }

    /**
     * Shows the localized trial ticket limit message and keeps the user on this page.
     */
    public WOComponent demoError() {
        String msg = (String) this.translationDict().objectForKey("login.msg.maxTicketsForDemo");
        displayMessage(msg, 3, false);
        return null;
    }

    /**
     * Sets the dialog fields the template reads; clearMessage only hides the dialog and keeps the
     * text.
     */
    public void displayMessage(String message, int type, boolean showButton) {
        this.showMessage = true;
        this.dialogMessage = message;
        this.messageType = type;
        this.showButton = showButton;
    }

    public void clearMessage() {
        this.showMessage = false;
    }

    /* newDBSettings gets called only after
	 * database connection has been validated.
     */
    public WOComponent newDBSettings() {
        // Callers run this only after the new connection works, so the page hides the config panel
        // and repeats the startup checks.
        _logger
                .info("Verified new connection to "
                        + (new MDSDatabaseConnectionDescriptors())
                                .currentlySavedDescriptor().databaseDescription()
                        + ".");
        this.showDBConfig = false;
        this.postDBConnectInit();
        return null;
    }

    /**
     * Returning null re-renders this page with the properties panel toggled.
     */
    public WOComponent toggleShowSystemProps() {
        this.showSystemProps = !(this.showSystemProps);
        return null;
    }

    /**
     * Reads the port as a header string; postDBConnectInit compares it with "80".
     */
    private String _requestPort() {
        return context().request().headerForKey("server_port");
    }

    private boolean _isRedirectNeeded = false;

    /**
     * Set only in hosted mode, when the subscriber requires HTTPS and the request came in on port
     * 80.
     */
    public boolean isRedirectNeeded() {
        return _isRedirectNeeded;
    }
    
    /**
     * True when the localized help text for an application update is non-empty.
     */
    public boolean isApplicationUpdateInProgressHelpMessageDefined() {
    	return 
	    	!MDSUtils.isEmptyOrNullString(
	    			(String) this.translationDict().objectForKey("login.msg.applicationUpdateInProgressHelp"));
    }
    
    /**
     * Decides who may open the connection config panel. During an update only the updating session
     * may; otherwise the client IP must match the privileged networks, a loopback address, or the
     * database must be awaiting initialisation (step "3").
     */
    public boolean isDbConfigPermitted() {
        boolean isPermitted = false;

        if (context().request() == null)
            _logger.info("Main.isDbConfigPermitted(): request = null");

        _logger.info("Main.isDbConfigPermitted(): " 
        		+ ((MDSApplication) application()).globalInfo());
        _logger.info("  sessionId = " + session().sessionID());

        // Only the session stored under "dbUpdateSession" passes, so two sessions cannot change
        // the connection at the same time.
        if (Boolean.TRUE.equals(
				((MDSApplication)application())
	           		.globalInfo()
	        		.objectForKey("isDbUpdateInProgress"))) {
	       	// DB is being updated, so don't grant access to connection config page.
	           	
           	// If db connection is in progress, only proceed if this session
        	// is running the update.
	       	// a session id mismatch in this context 
	       	// means that 2 different sessions are 
	       	// trying to connect to db at the same time.
       		if (session().sessionID().equals(
               		 ((MDSApplication)application())
		           		.globalInfo()
		        		.objectForKey("dbUpdateSession"))) {
       			isPermitted = true;
       		} else {
       			_logger.info("Main.isDbConfigPermitted(): Can't access db config page because " +
       					"an update is in progress...");
       			isPermitted = false;
       		}
        } else {
        	
            // The setting is split on comma, semicolon or space; a "*" entry grants access to
            // every client.
            String privilegedNetworks = MDSUtils
                    .stripEnclosingQuotes(AppProperties.privilegedNetworks());
            NSMutableArray nets = MDSUtils.parseValuesFromDelimitedString(
                    privilegedNetworks, ",; ").mutableClone();
            String ipAddress = MDSUtils.ipAddressFromRequest(context().request());

            _logger.info("Main.isDbConfigPermitted(): ipAddress = " + ipAddress);
            if (nets.containsObject("*")) {
                _logger.info("WHDPrivilegedNetworks (PRIVILEGED_NETWORKS setting in whd.conf)" +
                		" includes '*' so update is permitted from all clients.");
                isPermitted = true;
            } else {
                // Without an IP address the request is denied unless "*" was listed.
                if (ipAddress == null)
                    _logger.info("Could not get ip address from request." +
                    		" '*' not included in privileged networks so update access is not granted.");
                else {
                    // Loopback addresses for IPv4, its host name and IPv6 are always added, so
                    // requests made on the server itself are permitted.
                    nets.addObject("127.0.0.1");
                    nets.addObject("localhost");
                    // support IPv6 loopback
                    nets.addObject("::1");

                    _logger.info("Main.isDbConfigPermitted(): ipAddress = " + ipAddress
                            + ", priviligedNetworks = " + nets);
                    
                    if (nets.count() > 0) {
                        NetMatcher matcher = new NetMatcher();
                        matcher.initInetNetworks(nets);
                        if (matcher.matchInetNetwork(ipAddress)) {
                        	isPermitted = true;
                        }
                    }
                    /* People should be allowed to update DB remotely if DB needs to be created. 
                     * (That is, they shouldn't have to go to the server to create the database!)
                     */
                    if(isPermitted == false) {
                       // Access is also granted remotely when the database only needs to be
                       // created (step "3"); any other refusal is logged with the network list.
                       isPermitted = "3".equals(this.dbConfigCurrentStep);
                       if(isPermitted == false) {
                            _logger.warn("Connection attempt made from " + ipAddress +
                            " was blocked because database requires update. " +
                            "Privileged networks: " + nets);
                       }
                    }
                }
            }
        }
        _logger.info("Main.isDbConfigPermitted(): isPermitted = " + isPermitted);
        return isPermitted;
	}
    
    /**
     * Shown when the preference enables the login message, and always during a trial so the days
     * left are visible.
     */
    public boolean showLoginMessage() {
    	boolean show = 
    		this.aPreference != null && new Integer(1).equals(this.aPreference.showLoginMessage());
    	if (this._demoDaysRemaining != null) show = true;
    	return show;
    }
    
    public String loginMessage() {
    	// Starts from the preference message when showLoginMessage is 1, then appends the trial
    	// notice. Example: 1 gives "1 day remaining", 5 gives "5 days remaining", separated by two
    	// line breaks when a message exists.
    	String msg = new Integer(1).equals(this.aPreference.showLoginMessage()) 
        		? this.aPreference.loginMessage() 
        		: null;
    	
    	if (this._demoDaysRemaining != null) {
    		if (!MDSUtils.isEmptyOrNullString(msg)) 
    			msg += "<br><br>";
    		else
    			msg = "";
    		String plurality = new Integer(1).equals(this._demoDaysRemaining) ? "" : "s";
    		msg += "<i>" + this._demoDaysRemaining + " day" + plurality + " remaining in trial period.</i>";
    	}
    	
    	return msg;
    }

}
