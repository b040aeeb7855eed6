/*
 * Handles direct-action URLs that arrive without a page. Most actions read form values, store
 * parsed values on the Session (subscriber id, ticket id, resolve and survey flags) and return the
 * Main page, which picks them up from there. loginAction passes a username and password to
 * Main.authenticate, but only when the application reports a validated database connection.
 * createTicketAction validates its form values and builds ClientLocator.InitValues. It then calls
 * _createJobTicket, which uses _techFromUserName, sends the client-creation email and tries to log
 * the reporter in. performActionNamed wraps every dispatch so that a missing handler or an
 * exception yields an empty response.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LocalizationUtils;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Client;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Preference;
import com.bravelin.whd.ProblemType;
import com.bravelin.whd.Session;
import com.bravelin.whd.Tech;
import com.bravelin.whd.util.ClientCreationEmailMessageDescriptor;
import com.bravelin.whd.util.ClientLocator;
import com.bravelin.whd.util.DepartmentLocator;
import com.bravelin.whd.util.EmailMessageController;
import com.bravelin.whd.util.EmailResults;
import com.bravelin.whd.util.LocationLocator;
import com.bravelin.whd.util.UserAuthenticator;
import com.webobjects.appserver.WOActionResults;
import com.webobjects.appserver.WOApplication;
import com.webobjects.appserver.WODirectAction;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSTimestamp;

import org.apache.log4j.Logger;

public class DirectAction extends WODirectAction {

    /** logging support */
    protected static Logger _logger = LoggerUtils.getLogger(DirectAction.class);
    
    public DirectAction(WORequest aRequest) {
        super(aRequest);
    }
    
	/**
	 * Shows Main with the localized text stored under "login.msg.sessionExpired" in the request's
	 * translation dictionary. It returns the generated response rather than the component.
	 */
	public WOActionResults sessionExpiredAction() {
		Main main = (Main) pageWithName("Main");

		NSDictionary translationDict = LocalizationUtils.translationDictionaryForRequest(request()).dictWithSubstitutions();
		String msg = (String) translationDict.objectForKey("login.msg.sessionExpired");

		main.displayMessage(msg, 3, false);

		WOResponse response = main.generateResponse();

		return response;
	}

    /**
     * A present "id" is parsed and left on the session for Main. A non-numeric value such as "abc"
     * throws NumberFormatException, which is caught and logged, so Main is still returned without
     * a subscriber id.
     */
    public WOActionResults defaultAction() {
        try {
            String idStr = (String) request().formValueForKey("id");

            if (! MDSUtils.isEmptyOrNullString(idStr)) {
                Integer subscriberId = new Integer(idStr);

                ((Session)session()).subscriberIdFromDirectAction = subscriberId;
            }
        } catch (Throwable t) {
            _logger.error("Encountered error while handling default action", t);
        }

        return pageWithName("Main");
    }

    /**
     * Usage: http://whd_server_address/apps/WHD.woa/wa/ticketAction
     * [all parameters are optional]
     *
     * Parameters:
     *     id
     *     ticketId
     *     resolve
     *     survey
     */
    public WOActionResults ticketAction() {
        // All four parameters are parsed inside one try block, so the first parse failure skips
        // the rest. For example, ticketId=x stops resolve and survey from being applied, even
        // though a valid id was already stored.
        try {
            String idStr = (String) request().formValueForKey("id");

            if (! MDSUtils.isEmptyOrNullString(idStr)) {
                Integer subscriberId = new Integer(idStr);

                ((Session)session()).subscriberIdFromDirectAction = subscriberId;
            }

            String ticketIdStr = (String) request().formValueForKey("ticketId");

            if (! MDSUtils.isEmptyOrNullString(ticketIdStr)) {
                Integer ticketId = new Integer(ticketIdStr);

                ((Session)session()).viewTicketId = ticketId;
            }

            String resolveStr = (String) request().formValueForKey("resolve");

            if (! MDSUtils.isEmptyOrNullString(resolveStr)) {
                // Only the first character is tested, ignoring case: "Yes", "y" and "YES" give
                // true, while "no" and "true" give false.
                Boolean resolveTicket = new Boolean('y' == resolveStr.toLowerCase().charAt(0));

                ((Session)session()).resolveTicket = resolveTicket;
            }
            
            String surveyStr = (String) request().formValueForKey("survey");

            if (! MDSUtils.isEmptyOrNullString(surveyStr)) {
                boolean takeSurvey = 'y' == surveyStr.toLowerCase().charAt(0);

                ((Session)session()).takeSurvey = takeSurvey;
            }
        } catch (Throwable t) {
            _logger.error("Encountered error while handling default action", t);
        }

        return pageWithName("Main");
    }

    /**
     * Main is the default result; it is replaced only when authentication runs and returns a page.
     */
    public WOActionResults loginAction() {
        WOActionResults returnPage = pageWithName("Main");

        if (request().formValueForKey("id") != null) {
            // This try is separate from the login below, so a bad id is logged (message only, no
            // stack trace) and login still proceeds.
            try {
                Integer subscriberId = new Integer((String) request().formValueForKey("id"));

                ((Session)session()).subscriberIdFromDirectAction = subscriberId;
            } catch (Throwable t) {
                _logger.error("Encountered error while handling default action: " + t);
            }
        }

        // Single sign-on is attempted only after the application has validated its database
        // connection; otherwise plain Main is returned and an error is logged.
        if (((Application) WOApplication.application()).isDatabaseConnectionValidated()) {
			String username = (String) request().formValueForKey("username");
			String password = (String) request().formValueForKey("password");

			// Both values must be present. Empty strings are not null, so they still reach
			// authenticate; a missing parameter returns Main without trying to log in.
			if ((username != null) && (password != null)) {
	            Main mainPage = (Main) pageWithName("Main");

				// Set the loginId and password now that we have them...
				mainPage.loginId = username;
				mainPage.password = password;

				// Now ask that the authentication take place...
				returnPage = mainPage.authenticate();

				// A null result from authenticate keeps the user on this Main instance, which
				// already holds the submitted credentials.
				if (returnPage == null) returnPage = mainPage;
			}
        } else {
            _logger.error("Unable to perform single sign-on login because either database is not up to date or license key is invalid.");
        }


        return returnPage;
    }

    @Override
    public WOActionResults performActionNamed(String anActionName) {
        WOActionResults results = null;

        try {
            results = super.performActionNamed(anActionName);
        } catch (Exception e) {
            if (e instanceof NoSuchMethodException) {
                _logger.error("ERROR: No direct action handler for request '" + anActionName + "'.");
            } else {
                _logger.error("Error while attempting to perform directation '" + anActionName + ": " + e);
            }

            // return blank page instead of an error page
            results = new WOResponse();
        }

        return results;
    }


    /**
     * Usage: <http>://<serverHost>/apps/WHD.woa/wa/createTicketAction?id=<subscriberId>
     *
     *        ?id=<subscriberId> is optional. A default will be used.
     *
     *     Form values:
     *         first_name
     *         last_name
     *         user_name
     *         email
     *         location
     *         department
     *         problem_id
     *         priority_id
     *         subject
     *         detail
     *         password
     *         tech     - user name of the technician to assign
     *
     * Submits a request to create a ticket using the provided information.
     */
    public WOActionResults createTicketAction() {
        // The Main page doubles as the error page: every validation or creation failure below
        // returns it with a message.
        Main mainPage = (Main) pageWithName("Main");
        String password = (String) request().formValueForKey("password");
        ClientLocator.InitValues initValues = null;
		JobTicket aTicket;

        try {
            EOEditingContext ec = session().defaultEditingContext();

            String problemIdStr = (String) request().formValueForKey("problem_id");
            String priorityIdStr = (String) request().formValueForKey("priority_id");
            String subject = (String) request().formValueForKey("subject");
            String detail = (String) request().formValueForKey("detail");
            String email = (String) request().formValueForKey("email");
            String idStr = (String) request().formValueForKey("id");
            String firstName = (String) request().formValueForKey("first_name");
            String lastName = (String) request().formValueForKey("last_name");
            String userName = (String) request().formValueForKey("user_name");
            String location = (String) request().formValueForKey("location");
            String department = (String) request().formValueForKey("department");
            String techUserName = (String) request().formValueForKey("tech");
            // problemId and priorityId start at -1, and the subscriber id defaults to 1 when "id"
            // is absent or empty.
            int problemId = -1;
            int priorityId = -1;
            int id = 1;

            // Begin validation

            try {
                // problem_id and priority_id are required: a missing value reaches parseInt as
                // null and throws NumberFormatException. So priorityId keeps -1 only when the form
                // literally sends "-1", which makes _createJobTicket use the default priority.
                problemId = Integer.parseInt(problemIdStr);
                priorityId = Integer.parseInt(priorityIdStr);

                if (! MDSUtils.isEmptyOrNullString(idStr)) id = Integer.parseInt(idStr);
            } catch (NumberFormatException e) {
                _logger.error("createTicketAction: Error parsing form values (problem_id = '" +
                        problemIdStr + "' priority_id = '" + priorityIdStr + "'): " +
                        ((MDSUtils.isEmptyOrNullString(idStr)) ? "" : " id = '" + idStr + "'") + e);
                mainPage.displayMessage(
                        "Unable to parse form values for ticket (problem_id = '" + problemIdStr +
                        "' priority_id = '" + priorityIdStr + "'): " +
                        ((MDSUtils.isEmptyOrNullString(idStr)) ? "" : " id = '" + idStr + "'"),
                        3, false);

                return mainPage;
            }

            // An empty password is normalized to null so that the client lookup and the later
            // login see no password at all.
            if (MDSUtils.isEmptyOrNullString(password)) password = null;

            initValues = new ClientLocator.InitValues(firstName, lastName, email, userName, password, location, department);

            // End validation

            try {
                // If creation fails, the user sees the exception message on Main, and no email or
                // login is attempted.
                aTicket = _createJobTicket(ec, initValues, techUserName, subject, detail, problemId, priorityId, id);
			} catch (Exception e) {
                _logger.error("createTicketAction: Error while attempting to create ticket: " + e.getMessage());
                mainPage.displayMessage("Unable to create ticket: " + e.getMessage(), 3, false);

                return mainPage;
			}

            try {
                // Email problems are only logged; the ticket already exists, so they never change
                // the page returned. When several sends fail, only the first recorded exception is
                // logged.
                EmailResults emailResults = EmailMessageController.sendMessagesForDescriptor(
                                                new ClientCreationEmailMessageDescriptor(aTicket, aTicket.clientReporter(), null),
                                                aTicket.preference());

                if (! MDSUtils.isEmptyOrNullArray(emailResults.exceptions())) {
                    Exception e = ((EmailResults.ExceptionData) emailResults.exceptions().objectAtIndex(0)).exception;
                    _logger.error("Email could not be sent: ", e);
                }
            } catch (Exception ex) {
                _logger.error("Email could not be sent: ", ex);
            }
        } catch (Exception e) {
            // Any other exception is rethrown unchecked, and performActionNamed then answers with
            // an empty response.
            _logger.error("Exception in createTicketAction: " + e, e);
            throw new RuntimeException(e.toString(), e);
        }

        WOActionResults page = mainPage;
        mainPage.displayMessage(
                "Ticket " + aTicket.jobTicketId() + " has been submitted. " +
                "Log in to view ticket history.", 1, false);

        // For a known reporter, the code logs in as that client. The login id is read from the
        // client attribute named by the preference's loginAttributeString, and the password is
        // blank when none was given.
        if (! initValues.isAnonymous()) {
            mainPage.takeValueForKey((String)aTicket.clientReporter().valueForKey(aTicket.preference().loginAttributeString()), "loginId");
            mainPage.takeValueForKey((password == null) ? "" : password, "password");
            // Turning password checking on means a reporter with a stored password and no password
            // in the form stays on Main with the submitted message.
            mainPage.setIgnorePassword(false);

            WOActionResults returnPage = mainPage.authenticate();

            if (returnPage != null) {
                page = returnPage;

                // When login lands on ClientTools, it switches to the help history and repeats the
                // confirmation there, because the message set on Main would not be shown.
                if (page instanceof ClientTools) {
                    ((ClientTools) page).goHelpHistory();
                    ((ClientTools)page).dialogMessageObject().displayMessage(
                    		"Ticket " + aTicket.jobTicketId() + " has been submitted.", 1, false);
                }
            }
        }

        return page;
    }

    /**
     * Returns null for an empty name, an unmatched name or a lookup exception (logged). A bad tech
     * name therefore never fails ticket creation; it only leads to automatic assignment in
     * _createJobTicket.
     */
    private Tech _techFromUserName(EOEditingContext ec, String userName, Preference aPreference) {
        Tech tech = null;

        if (! MDSUtils.isEmptyOrNullString(userName)) {
            NSDictionary translationDict = LocalizationUtils.defaultTranslationDictionary();

            try {
                tech = (Tech)UserAuthenticator.helpdeskUserExactlyMatchingLoginId(ec, "Tech", 1,
                            userName, aPreference, translationDict, false);

                if (tech == null) {
                    _logger.warn("DirectAction._techFromUserName(): Unable to locate tech for user name '" + userName + "'.s");
                }
            } catch (Exception e) {
                _logger.error("DirectAction._techFromUserName: " +
                                "Exception while attempting to locate tech with user name '" + userName + "':", e);
            }
        }

        return tech;
    }

    /**
     * Works in two saves. The first persists the ticket with status, dates, problem type,
     * priority, reporter, location and department. After a refault, the assignment (assignJob, or
     * the named tech) and the updated flag go into a second save. Exceptions from the Preference
     * fetch and the client lookup happen before the try and propagate unchanged without a revert.
     */
    private JobTicket _createJobTicket(EOEditingContext ec, ClientLocator.InitValues initValues, String techUserName,
                                       String subject, String detail,
                                       int problemId, int priorityId, int subscriberId)
                throws ClientLocator.ClientLocatorException, IllegalArgumentException {
        // The session's own unsaved changes are kept if creating the ticket fails.
        boolean sessionHadChanges = ec.hasChanges();
        // The Preference is fetched with the subscriberId binding. For the defaulted id of 1, this
        // is the Preference whose subscriber id is 1.
        NSDictionary bindings = new NSDictionary(new Integer(subscriberId), "subscriberId");
        Preference aPreference = (Preference) MDSDatabaseUtils.objectWithFetchSpecificationAndBindings(
                                                ec, "Preference", "Preference", bindings);
        Client aClient = null;
        JobTicket aJobTicket = null;

        _logger.debug("DirectAction._createJobTicket(): initValues.isAnonymous = " + initValues.isAnonymous());
        
        // Attempt to locate or create client with passed credentials.
        if (! initValues.isAnonymous()) aClient = ClientLocator.locateOrCreateClientWithEmail(ec, aPreference, initValues, false);

        // Get the tech for the ticket
        Tech tech = _techFromUserName(ec, techUserName, aPreference);

        try {
            aJobTicket = new JobTicket();

            ec.insertObject(aJobTicket);

            aJobTicket.setResetFlag(null);
            aJobTicket.setUserLoggedBy(null);
            aJobTicket.setStatusTypeId(aPreference.statusTypeOpen().statusTypeId());
            aJobTicket.setReportDate(new NSTimestamp());
            aJobTicket.setMailPref(new Integer(2));
            // A problem id with no matching ProblemType makes EOUtilities throw. The catch below
            // turns that into an IllegalArgumentException, so the user sees "Unable to create
            // ticket".
            aJobTicket.setProblemtype((ProblemType)EOUtilities.objectWithPrimaryKeyValue(ec, "ProblemType", new Integer(problemId)));

            // A priority of -1 selects the preference's default priority; any other value is
            // stored as given.
            Number priorityTypeId = (priorityId == -1) ? aPreference.defaultPriority().priorityTypeId() : new Integer(priorityId);
            aJobTicket.setPriorityTypeId(priorityTypeId);
            aJobTicket.setSubscriber(aPreference.subscriber());
            aJobTicket.setDeleted(new Integer(0));

            // Set user who filed request
            if (aClient != null) {
                // The reporter is the located client, or else the named tech, which may itself be
                // null for an anonymous request without a tech.
                aJobTicket.setUserLoggedBy(aClient);
            } else {
                aJobTicket.setUserLoggedBy(tech);
            }

            aJobTicket.setSubject(subject);
            aJobTicket.setQuestionText(detail);

            // Set location and department for ticket
            if (! MDSUtils.isEmptyOrNullString(initValues.location)) {
                // A location name from the form is found or created under the subscriber. Without
                // one, the client's location is used, and an anonymous ticket without a location
                // leaves it unset. Department follows the same rule below.
                aJobTicket.setLocation(LocationLocator.locateOrCreateLocationWithName(ec, initValues.location, aPreference.subscriber()));
            } else if (aClient != null) {
                aJobTicket.setLocation(aClient.location());
            }

            if (! MDSUtils.isEmptyOrNullString(initValues.department)) {
                aJobTicket.setDepartment(DepartmentLocator.locateOrCreateDepartmentWithName(ec, initValues.department, aPreference.subscriber()));
            } else if (aClient != null) {
                aJobTicket.setDepartment(aClient.department());
            }

			// Start the reminder timing from now
            aJobTicket.setLastReminderDate(new NSTimestamp());

            // Save ticket to database
            ec.saveChanges();

            // Refaulting makes every object in the context re-read its values from the store, so
            // the assignment step works from the saved state.
            ec.refaultAllObjects();

            // Without a tech, assignJob chooses the assignee; otherwise the named tech is set
            // directly.
            if (tech == null) {
                aJobTicket.assignJob();
            } else {
                aJobTicket.setClientTech(tech);
            }

            aJobTicket.setUpdatedFlag(new Integer(1));

            ec.saveChanges();

            ec.refaultAllObjects();
        } catch (Exception ex) {
            _logger.error("Error creating job ticket: " + ex, ex);
            // When the context already had changes, no revert happens, so the half-built ticket
            // stays inserted alongside them.
            if (!sessionHadChanges) ec.revert();
            // Only the message text is kept; createTicketAction catches this and shows it as
            // "Unable to create ticket: ...".
            throw new IllegalArgumentException(ex.toString());
        }

        return aJobTicket;
    }
}
