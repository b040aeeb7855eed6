/*
 * Runs a multi-step WebObjects panel that picks a database connection, tests it, and then checks
 * the stored license before the application may use that database. Step "1" edits host, database
 * name, username and password through the a-prefixed form fields, which takeValuesFromRequest and
 * appendToResponse copy to and from the working fields; step1Submit writes these into the selected
 * descriptor, saves it to the config file and tries a connection. In a preference pane it then
 * only saves backup preferences; otherwise it loads the models and moves currentStep to "3"
 * (initialize or update) or runs handleLicenseSubmission, which moves to step "2" or "3" or sets
 * isValidConnection. Steps "-1" and "-2" are handled during rendering, and whenever
 * isValidConnection is true the action calls performComponentSuccessActions.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.FrontBaseBackupAgent;
import com.bravelin.util.Keyboard;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseConnectionDescriptors;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.ShellCommandBackupAgent;
import com.bravelin.util.license.InvalidKeyException;
import com.bravelin.whd.AppProperties;
import com.bravelin.whd.DatabaseInfo;
import com.bravelin.whd.HelpDeskDBLoader;
import com.bravelin.whd.HelpDeskLicense;
import com.bravelin.whd.Message;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Tech;
import com.bravelin.whd.TechGroup;
import com.webobjects.appserver.WOActionResults;
import com.webobjects.appserver.WOApplication;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eoaccess.EOModelGroup;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSTimestamp;

import er.extensions.eof.ERXQ;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

/** Configuration panel for selecting the database.
 *
 *	@binding	ec				An EOEditingContext for editing EOs.
 *	@binding	aPreference		A Preference object.
 **/

public class DBConfigPanel extends WOComponent {
    /**
     * One logger shared by every instance of the panel.
     */
    protected static Logger _logger = LoggerUtils.getLogger(DBConfigPanel.class);

    //  Instance Variables
    public String cancelPage = null;                    // optional
    public String continuePage = null;                  // optional
    /**
     * Every failing or redirecting branch sets this false; step1Submit and step2Register call
     * performComponentSuccessActions only when it is true.
     */
    public boolean isValidConnection = false;           // set when we're ready to name and load the db
        //  tells us whether this modal panel should perform success actions
    public String onSuccessfulSaveCallbackAction = ""; // optional; action to perform on successful save (default value empty)
    /**
     * Chooses the branch in step1Submit after a good connection: true saves preferences and checks
     * the backup folder, false loads the models and runs the database and license checks.
     */
    public boolean isInPreferencePane = true; // if true, just save the preferences. if false will load db, validate, etc
    public String configMessage = "";
    /**
     * performBackupNow and step1Submit read this field directly, while handleLicenseSubmission
     * reads the binding through aPreference(); the two are read separately.
     */
    public Preference aPreference;		// to display backup folder and command, and hosted.
    /**
     * Holds "1", "2" or "3" for the visible step, or "-1" or "-2", which appendToResponse turns
     * into a license check or the step 2 form.
     */
    public String currentStep;
    public String message = null;
    public boolean isSysParamTableVisible = false;
    public DialogMessage dialogMessage = new DialogMessage();
    /**
     * Every branch in the shown code that moves to step 2 or 3 sets this false.
     */
    public boolean step2CannotContinue = false;

    //  Bindings
    protected static final String _EC_KEY = "ec";
    protected static final String _PREFERENCE_KEY = "aPreference";

    /**
     * Rebuilt by _resetDescriptors, so after a save it reflects the config file rather than
     * in-memory edits.
     */
    public MDSDatabaseConnectionDescriptors descriptorsObj;
    public NSArray descriptors;
    public MDSDatabaseConnectionDescriptors.MDSDatabaseConnectionDescriptor aDescriptor;
    /**
     * Bound to the vendor choice on the form; step1UpdateFormForDBVendor copies it into
     * selectedDescriptor.
     */
    public MDSDatabaseConnectionDescriptors.MDSDatabaseConnectionDescriptor requestedDescriptor;
    /**
     * The descriptor step1Submit fills in, saves and tests.
     */
    public MDSDatabaseConnectionDescriptors.MDSDatabaseConnectionDescriptor selectedDescriptor;

    /**
     * The plain fields hold the working values; the a-prefixed twins are the form bindings, and
     * the two are synced by step1SaveBindings and step1SetBindings.
     */
    public String host;		// selected descriptor's host
    public String aHost;	// bound to current descriptor's host in radio button list
    public String dbName;
    public String aDBName;
    public String username;
    public String aUsername;
    public String password;
    public String aPassword;
    /**
     * Filled from DatabaseInfo on steps "-1", "-2" and the non-hosted submit path, or by the form
     * before step2Register.
     */
    public String licenseName;
    public String licenseKey;

    /**
     * Reloads all descriptors from the saved configuration and points both requestedDescriptor and
     * selectedDescriptor at the saved one, so any unsaved edits to descriptors are dropped. The
     * working fields are then copied from that descriptor.
     */
    private void _resetDescriptors()
    {
        descriptorsObj = new MDSDatabaseConnectionDescriptors();
        descriptors = descriptorsObj.descriptors();
        requestedDescriptor = selectedDescriptor = descriptorsObj.currentlySavedDescriptor();
        host = selectedDescriptor.host;
        dbName = selectedDescriptor.dbName;
        username = selectedDescriptor.username;
        password = selectedDescriptor.password;
    }

    /** Constructor */
    public DBConfigPanel(WOContext context) {
        super(context);
        // Starts at step 1 with the fields preloaded from the saved descriptor.
        _resetDescriptors();
        currentStep = "1";
    }

    /** Takes the values from incoming form data. On step 1, copies the
        *	form fields onto the local ivars.
        */
    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
        // super must run first so the a-prefixed fields already hold the submitted values before
        // they are copied.
        super.takeValuesFromRequest(aRequest, aContext);
        if (currentStep.equals("1"))
        {
            step1SaveBindings();
        }
    }

    /** Appends to the response.*/
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        // On step 1 the form fields are refreshed from the working fields, so values reset by
        // _resetDescriptors show in the rendered form.
        if (currentStep.equals("1"))
        {
            step1SetBindings();
        }
        else if (currentStep.equals("-1"))
        {
            // validate the stored registration info
            licenseName = DatabaseInfo.licenseName(null);
            licenseKey = DatabaseInfo.licenseKey(null);
            // Step "-1" validates the stored name and key; handleLicenseSubmission may itself move
            // currentStep to "2" or "3".
            handleLicenseSubmission(licenseName, licenseKey);
        }
        else if (currentStep.equals("-2"))
        {
            // load the stored registration info and display step2
            licenseName = DatabaseInfo.licenseName(null);
            licenseKey = DatabaseInfo.licenseKey(null);
            // Step "-2" only loads the stored name and key so the step 2 form is shown filled in.
            currentStep = "2";
        }

        // configMessage is shown once as a warning and cleared so the next render does not repeat
        // it.
        if (!MDSUtils.isEmptyOrNullString(configMessage))
        {
            dialogMessage.displayWarningMessage(configMessage);
            configMessage = "";
        }

        // force this component to get fresh bindings each time it is rendered.
        _ecCache = null;
        super.appendToResponse(aResponse, aContext);
    }

    private EOEditingContext _ecCache = null;
    /** The scratchpad ed ctx of this component.
        */
    public EOEditingContext ec() {
        // Uses the "ec" binding when the parent supplies one; otherwise falls back to the
        // session's default editing context. The result is cached until appendToResponse clears
        // it.
        if (_ecCache == null) {
            _ecCache = (EOEditingContext)valueForBinding(_EC_KEY);
                // Fall back to the session's editing context when no binding is given.
	       if (_ecCache == null) {
               _logger.debug("DBConfigPanel: No 'ec' binding provided; using session-default editing context.");
                _ecCache = session().defaultEditingContext();
	       }
        }
        return _ecCache;
    }
    /**
     * Ignores values pushed into the binding, so ec() remains the only source of the editing
     * context.
     */
    public void setEc(EOEditingContext ec) {}

    /** Copies the values of the form fields onto the local ivars. */
    private void step1SaveBindings() {
        _logger.info("In step1SaveBindings.. aHost = " + aHost);
        host = aHost;
        dbName = aDBName;
        username = aUsername;
        password = aPassword;
    }

    /** From the ivars, sets the bindgin vars so the widgets can recover.*/
    private void step1SetBindings() {
        aHost = host;
        aDBName = dbName;
        aUsername = username;
        aPassword = password;
    }



    /**
     * Ajax form-update target: makes the vendor chosen in the radio list the descriptor the form
     * edits, and returns null so the page stays where it is.
     */
    public WOComponent step1UpdateFormForDBVendor() //	ajxFormUpdateCallbackTarget
    {
        selectedDescriptor = requestedDescriptor;
        return null; // callback target always returns null
    }


    /**
     * Builds the HTML warning shown when support has expired and the database needs updating. If
     * the latest database version compares above "7.0" (for example "7.1") the text asks for a
     * support renewal; for "7.0", older versions or no DatabaseInfo it asks for an updated key.
     * Both texts end with a pop-up link carrying the license name and key.
     */
    private String errorMessageForExpiredSupport(String licenseName, String licenseKey)
    {
            DatabaseInfo dbInfo = DatabaseInfo.latestDatabaseInfo();
            String licenseError = "";
            String linkString = "";

            _logger.info("dbInfo = " + dbInfo);

            if (dbInfo != null && MDSUtils.compareVersions(dbInfo.version(), "7.0") > 0)
            {
                licenseError = "Your support contract has expired. It must be renewed in order to upgrade to version " + AppProperties.appVersion() + ".";
                linkString = "Click here to renew your support contract and obtain an updated license key.";
            }
            else
            {
                licenseError = "Your license key must be updated in order to upgrade to version " + AppProperties.appVersion() + ".";
                linkString = "Click here to update your license key.";
            }
            // Name and key are URL-encoded so spaces or ampersands in them do not break the query
            // string.
            String url = "https://secure.vendor.example/support_update/wa/renew" +
                "?licenseName=" + MDSUtils.urlEncode(licenseName) + "&licenseKey=" + MDSUtils.urlEncode(licenseKey);
            licenseError += "<br><br>" + "<a href=\"" + url + "\" target=\"_blank\";" +
                " onclick='window.open( \"" + url + "\", \"_blank\", \"width=500,height=350,toolbar=no,menubar=yes," +
                "location=no,resizable=yes,scrollbars=yes\"); return false;'>" + linkString + "</a>" +
                " (You must be connected to the Internet.) For assistance, contact <a href=\"mailto:sales@vendor.example" +
                "?subject=Web%20Help%20Desk%20license%20update\">sales@vendor.example</a>.";

        return licenseError;
    }



    /**
     * Parses the key and, on success, runs seat enforcement followed by a chain of checks; the
     * first matching check decides the dialog, currentStep and isValidConnection.
     */
    private void handleLicenseSubmission(String licenseName, String licenseKey)
    {
        _logger.info("Handling license submission for " + licenseName);

        HelpDeskLicense lk = null;

        boolean obtainedKey = false;
        boolean isKeyExpired = false;
        boolean isSupportExpired = false;

        String errorMessage = null;
        try
        {
            // obtainedKey is set before the expiry checks, so if isExpired or isSupportExpired
            // throws, both the error block below and the checks after it run.
            lk = HelpDeskLicense.licenseForNameAndKey(licenseName, licenseKey);
            obtainedKey = true;
            isKeyExpired = lk.isExpired();
            isSupportExpired = lk.isSupportExpired();
        }
        catch (InvalidKeyException e)
        {
            // The InvalidKeyException message is shown as-is; any other failure gets a generic
            // prompt.
            errorMessage = e.getMessage();
        }
        catch (Exception e)
        {
            errorMessage = "Please provide a valid license key.";
        }
        if (errorMessage != null)
        {
            dialogMessage.displayErrorMessage(errorMessage +
                                              " For assistance, contact " + "<a href=\"mailto:sales@vendor.example" +
                                              "?subject=Web%20Help%20Desk%20license\">sales@vendor.example</a>.");
            isValidConnection = false;
            currentStep = "2";
            step2CannotContinue = false;
        }
        if (obtainedKey)
        {
            System.out.println("obtainedKey"); 
            // Check to see if the number of active techs is okay
            if (AppProperties.isHosted() == false &&
                aPreference() != null &&
                lk.numTechs() != 0)
            {
                System.out.println("notHosted and found aPreference"); 
                if (lk.numTechs() < aPreference().subscriber().activeTechs().count())
                {
                    // Example: a key with 5 seats and 8 active techs gives 3 to inactivate.
                    int numTechsToInactivate =
                        aPreference().subscriber().activeTechs().count() -
                        lk.numTechs();
                    System.out.println("numTechsToInactivate: " + numTechsToInactivate); 
                    NSArray techs = aPreference().subscriber().activeTechs();
                    // Techs whose locked value is 1 are filtered out, and the first
                    // numTechsToInactivate of the remaining ones, in array order, are made
                    // inactive.
                    techs = ERXQ.filtered(techs,
                                          ERXQ.notEquals("locked",
                                                         new Integer(1)));
                    for (int i=0;i<numTechsToInactivate;i++)
                    {
                        Tech aTech = (Tech)techs.objectAtIndex(i);
                        aTech.setInactive(new Integer(1));
                    }
                    // Saving before the AdminOnly lookup keeps the inactivations even when no such
                    // group exists.
                    ec().saveChanges();
                    TechGroup adminOnlyTechGroup =
                        null;
                    try
                    {
                        // A failed lookup is only logged, and then no notice is created.
                        adminOnlyTechGroup = (TechGroup)MDSDatabaseUtils.objectWithFetchSpecificationAndBindings(
                            ec(),
                            "TechGroup",
                            "AdminOnly",
                            new NSDictionary(
                                aPreference().subscriber(), "subscriber"));
                    }
                    catch (Exception ex)
                    {
                        _logger.error("No AdminOnly Tech Group found");
                    }

                    if (adminOnlyTechGroup != null)
                    {
                        // Uses the message markup of bold tags and [color] tags for the notice to
                        // admins.
                        String msg =
                            "Your current license key has <b>" +
                            lk.numTechs() + " Tech seats.\n\n" +
                            numTechsToInactivate +
                            " Tech account(s) were [color=red]inactivated[/color]</b> to allow this key to work.\n\n" +
                            "Please edit your Techs and make sure the correct accounts are active.";
                        // Creates a notice for the subscriber, visible only to the AdminOnly
                        // group, with no readers yet, dated and scheduled to start now, and not
                        // deleted.
                        Message aMessage =
                            (Message)EOUtilities.createAndInsertInstance(ec(), "Message");
                        aMessage.setSubscriber(aPreference().subscriber());
                        aMessage.setText(msg);
                        aMessage.setTechGroups(NSArray.EmptyArray);
                        aMessage.addToTechGroups(adminOnlyTechGroup);
                        aMessage.setShowTechs(new Integer(1));
                        aMessage.setSpecifyTechGroups(new Integer(1));
                        aMessage.setReadTechs(NSArray.EmptyArray);
                        aMessage.setDate(new NSTimestamp());
                        aMessage.setScheduledStartDate(new NSTimestamp());
                        aMessage.setDeleted(new Integer(0));
                        ec().saveChanges();
                    }
                }
            }

            // Order matters: demo ticket limit, then expired key, then an out-of-date database,
            // then an expired demo period. For example an expired key on an out-of-date database
            // shows the expired-key error and stays on step 2.
            if (AppProperties.isHosted() == false && lk.isDemo() &&
                DatabaseInfo.isDemoExceeded(null)) {
                dialogMessage.displayErrorMessage(
                                            "Your demo has reached the maximum number of allowed job tickets. Please contact " +
                                            "<a href=\"mailto:sales@vendor.example" +
                                            "?subject=Web%20Help%20Desk%20license\">sales@vendor.example</a>" +
                                            " to obtain a license.");
                isValidConnection = false;
                currentStep = "2";
                step2CannotContinue = false;
            }
            else if (isKeyExpired) {
                dialogMessage.displayErrorMessage(
                                            "Your license key has expired. Please contact " +
                                            "<a href=\"mailto:sales@vendor.example" +
                                            "?subject=Web%20Help%20Desk%20license%20renewal\">" +
                                             "sales@vendor.example</a> to renew your license.");
                isValidConnection = false;
                currentStep = "2";
                step2CannotContinue = false;

            }
            else if (!DatabaseInfo.dbIsUpToDate()) {

                // With support expired the user stays on step 2 with the renewal text; otherwise
                // step 3 offers to update the database.
                if (isSupportExpired) {

                    dialogMessage.displayWarningMessage(errorMessageForExpiredSupport(licenseName, licenseKey));
                    isValidConnection = false;
                    currentStep = "2";
                    step2CannotContinue = false;
                }
                else {
                    dialogMessage.displayWarningMessage(selectedDescriptor.databaseDescription() +
                                                        " is not up to date with Web&nbsp;Help&nbsp;Desk&nbsp;" + AppProperties.appVersion() + ".<br><br>" +
                                                        "Click 'Continue' to update the database.");
                    isValidConnection = false;
                    currentStep = "3";
                    step2CannotContinue = false;
                }
            }
            // demo trial period expired
            else if (AppProperties.isHosted() == false &&
                     lk.isDemo() &&
                     aPreference() != null &&
                     aPreference().demoDaysRemaining() <= 0) {
                   dialogMessage.displayErrorMessage(
                       "Thank you for demoing the Web Help Desk. Your trial period has expired. Please contact " +
                       "<a href=\"mailto:sales@vendor.example?subject=Web%20Help%20Desk%20license\">" +
                       "sales@vendor.example</a> for purchasing information.");
                   isValidConnection = false;
                   currentStep = "2";
                   step2CannotContinue = false;
               }
            else
            {
                // Only this branch sets isValidConnection true.
                dialogMessage.displayInfoMessage("Connection settings have been saved and will take effect<br>" +
                                                 "when the application is restarted. Backup settings apply to the<br>" +
                                                 "current database and take effect immediately.");
                isValidConnection = true;
            }
        }
    }



    /**
     * Returns a fresh Main page.
     */
    public Main returnToLogin()
    {
        return (Main)pageWithName("Main");
    }

    /**
     * Runs step1Submit first, so the settings are saved and the connection tested before any
     * backup; the backup runs only if no error message is showing. It returns whatever page
     * step1Submit returned.
     */
    public WOComponent performBackupNow()
    {
        WOComponent nextPage = step1Submit();
        if (dialogMessage.isShowingErrorMessage() == false)
        {
            try
            {
                // Embedded databases are backed up by the agent into the preference's folder; when
                // that folder is empty or null, the message reports the computed default path
                // instead.
                if (selectedDescriptor.isEmbedded)
                {
                    FrontBaseBackupAgent backupAgent =
                        new FrontBaseBackupAgent();
                    backupAgent.setBackupFolder(aPreference.dbBackupFolder());
                    backupAgent.performBackup();
                    String backupFile = aPreference.dbBackupFolder();
                    if (MDSUtils.isEmptyOrNullString(backupFile))
                    {
                        backupFile = defaultBackupFolder();
                    }
                    dialogMessage.displayInfoMessage("Database was backed up to \'" + backupFile + "\'.");
                }
                else
                {
                    // Other databases need a backup shell command in the preferences; without one
                    // an error is shown and nothing runs.
                    if (MDSUtils.isEmptyOrNullString(aPreference.dbBackupCommand()))
                    {
                        dialogMessage.displayErrorMessage("Cannot backup database because no Backup Command has been provided.");
                    }
                    else
                    {
                        ShellCommandBackupAgent backupAgent =
                            new ShellCommandBackupAgent(aPreference.
                                                        dbBackupCommand());
                        backupAgent.performBackup();
                        dialogMessage.displayInfoMessage("Backup Command was executed.");
                    }
                }
            }
            catch (IOException e)
            {
                dialogMessage.displayErrorMessage("<br><br>" +
                    MDSUtils.beautifiedMessageForThrowable(e));
            }
        }

        return nextPage;
    }

    /**
     * Saves the connection form, tests it and routes to the next step; it returns the success page
     * only when isValidConnection ends up true, otherwise null keeps the current page.
     */
    public WOComponent step1Submit() {
        _logger.info("In step1submit()");
        _logger.info("In submitButton()");

        // In demo mode nothing is saved and pending edits in the session's editing context are
        // reverted.
        if (((Application)application()).isDemoMode()) {
            dialogMessage.displayErrorMessage("Sorry, you cannot save the database settings in the online demo.");
            session().defaultEditingContext().revert();
            return null;
        }

            //	The selectedDescriptor is what we want to use from here on out in
            //	this method. Tricky!
        step1SaveBindings();        // save the bindings and update the new descriptors
            _logger.info("DBConfigPanel.step1Submit(): dbName = " + dbName);
            // Writes the working values into the selected descriptor before it is saved to the
            // config file.
            selectedDescriptor.dbName = dbName;
            selectedDescriptor.host = host;
            selectedDescriptor.username = username;
            selectedDescriptor.password = password;

        try
        {
            // After a save the descriptors are reloaded, so selectedDescriptor becomes the saved
            // one; on failure they are reloaded too, dropping the edits, and the error is shown.
            descriptorsObj.updateConfigFileWithDescriptor(selectedDescriptor);
            _resetDescriptors();
        }
        catch (IOException e)
        {
            _resetDescriptors();
            _logger.error(e, e);
            dialogMessage.displayErrorMessage(e);
            return null;
        }

            WOActionResults nextPageComponent = null; // always stay on current page in this component
            // Starts invalid; only later branches can set it true.
            isValidConnection = false;
            boolean validConnectionSettings = false;
            // The config is already written before this check, so a descriptor without a required
            // name is saved and only then rejected.
            if (selectedDescriptor.requiresDBName() && MDSUtils.isEmptyOrNullString(selectedDescriptor.dbName))
            {
                dialogMessage.displayErrorMessage("Please provide the database name.");
                return null;
            }

            // A connection failure shows the HTML-escaped exception message; other throwables are
            // reported through toString.
            try {
                selectedDescriptor.assertConnection();
                validConnectionSettings = true;
                _logger.info("Established connection with database.");
            } catch (Exception e) {
                _logger.debug(e, e);
                dialogMessage.displayErrorMessage("Unable to establish connection:<br>" + MDSUtils.escapeHTML(e.getMessage()));
            } catch (Throwable e) {
                // errors are reported the same way as exceptions
                _logger.debug(e, e);
                dialogMessage.displayErrorMessage("Unable to establish connection:<br>" + MDSUtils.escapeHTML(e.toString()));
            }
            _logger.info("DBConfigPanel.java.step1Submit(): isValidConnection = " + isValidConnection);
            if (validConnectionSettings)
            {
                _logger.info("DBConfigPanel.step1submit(): default mg = "
                             + EOModelGroup.defaultGroup());
                // Backup folder rule: a default flag of 1 skips the check, an empty folder turns
                // the default flag on, and any other path must be a writable directory. For
                // example, a path naming a plain file sets backupFolderWriteError.
                if (isInPreferencePane == true) {
                    // check that the backup folder is writeable
                    boolean backupFolderWriteError = false;
                    if (new Integer(1).equals(aPreference.dbBackupFolderIsDefault()))
                    {
                        // no check
                    }
                    else if (MDSUtils.isEmptyOrNullString(aPreference.dbBackupFolder()))
                    {
                        aPreference.setDbBackupFolderIsDefault(new Integer(1));
                    }
                    else
                    {
                        File aFile = new File(aPreference.dbBackupFolder());
                        if (!aFile.canWrite() || !aFile.isDirectory())
                        {
                            backupFolderWriteError = true;
                        }
                    }

                    // Preferences are saved even when the folder check failed; the problem is only
                    // appended to the info message.
                    ec().saveChanges();
                    String msg =
                        "Connection settings have been saved and will take effect when the application is restarted. Backup settings apply to database currently in use and take effect immediately.";
                    dialogMessage.displayInfoMessage(msg);

                    if (backupFolderWriteError)
                    {
                        dialogMessage.appendErrorMessage(
                            "<br><br>The backup folder \'" + aPreference.dbBackupFolder() +
                            "\' is not writeable. Please verify that the folder exists and that the Web Help Desk has write permission.");
                    }
                }
                else {

                    // Models are loaded before any DatabaseInfo query so that those queries run
                    // against the newly configured database.
                    HelpDeskDBLoader.loadModelsWithPrototypeReplacement();
                    _logger.info("Checking for uninitialized db...");
                    // An uninitialized database goes to step 3 to offer initialization, ahead of
                    // any license check.
                    if (DatabaseInfo.isUninitializedDatabase())
                    {
                        // Go to step 3, asking if the user wants to initialize the database.
                        dialogMessage.displayWarningMessage(selectedDescriptor.databaseDescription() +
                                                            "<br>has not been initialized for use by the Web Help Desk." +
                                                    "<br><br>Click 'Continue' to initialize the database.");
                        isValidConnection = false;
                        currentStep = "3";
                        step2CannotContinue = false;
                    }
                    else if (AppProperties.isHosted())
                    {
                        if (!DatabaseInfo.dbIsUpToDate())
                        {
                            // Go to step 3, asking if the user wants to update the database.
                            dialogMessage.displayWarningMessage(selectedDescriptor.databaseDescription() +
                                                                " is not up to date with Web&nbsp;Help&nbsp;Desk&nbsp;" + AppProperties.appVersion() + ".<br><br>" +
                                                        "Click 'Continue' to update the database.");
                            isValidConnection = false;
                            currentStep = "3";
                            step2CannotContinue = false;
                        }
                        else {
                            isValidConnection = true;
                        }
                    }
                    else {
                        // not hosted: validate the stored license info
                        licenseName = DatabaseInfo.licenseName(null);
                        licenseKey = DatabaseInfo.licenseKey(null);
                        handleLicenseSubmission(licenseName, licenseKey);
                    }
                }
            }// end if (connection settings valid)

        Keyboard.in.pause("About to leave DBConfigPanel::step1Submit...");
        // isValidConnection can only have become true through the hosted up-to-date branch or
        // handleLicenseSubmission.
        if (isValidConnection)
        {
            return performComponentSuccessActions();
        }

        return null;
    }

    /**
     * Goes to cancelPage when one is set; otherwise stays on the current page.
     */
    public WOComponent step1Cancel()
    {
        if (cancelPage != null)
        {
            return pageWithName(cancelPage);
        }
        return null;
    }

    /**
     * Stores the entered name and key before validating them, so a rejected key is still stored.
     */
    public WOComponent step2Register()
    {
        DatabaseInfo.setLicenseNameAndKey(licenseName, licenseKey);
        handleLicenseSubmission(licenseName, licenseKey);

        if (isValidConnection)
        {
            return performComponentSuccessActions();
        }
        return null;
    }

    /**
     * Returns to the connection form without saving anything.
     */
    public WOComponent step2Cancel()
    {
        currentStep = "1";
        return null;
    }

    /**
     * Refuses to update when the clock is not after the ship date: the step is set to "2" and then
     * an exception is thrown. Otherwise it returns the update progress page with this panel passed
     * as callingComponent.
     */
    public WOComponent step3Continue()
    {
    	if (!AppProperties.isClockAfterShipDate()) {
            currentStep = "2";
                throw new RuntimeException("System clock must be current in order to perform an update.");
    	}
        WOComponent progressPage = pageWithName("DBUpdateProgress");
        progressPage.takeValueForKey(this, "callingComponent");
        return progressPage;
    }

    /**
     * Returns to the connection form.
     */
    public WOComponent step3Cancel()
    {
        currentStep = "1";
        return null;
    }

    /**
     * Runs the parent's callback action if one is set, then goes to continuePage when set;
     * otherwise returns null.
     */
    public WOComponent performComponentSuccessActions()
    {
        // if the parent has provided a callback (success) action, perform it
        if (onSuccessfulSaveCallbackAction != null && !onSuccessfulSaveCallbackAction.trim().equals(""))
        {
            performParentAction(onSuccessfulSaveCallbackAction);
        }
        if (continuePage != null)
        {
            return pageWithName(continuePage);
        }
        return null;
    }

    /**
     * Derives the default backup path from the application's canonical path by going up five
     * levels. For example /a/b/c/d/e/f/App.woa gives /a/b plus the fixed backup subpath. On
     * IOException the placeholder text is returned.
     */
    public String defaultBackupFolder()
    {
        String folder = "<WebHelpDesk>/FrontBase4/Backups/whd.fb";
        try
        {
            String path = WOApplication.application().path();
            File appFile = new File(path);
            appFile = new File(appFile.getCanonicalPath());

            String whdDir =
                appFile.getParentFile().getParentFile().getParentFile().
                getParentFile().getParent();
            folder = new File(whdDir + File.separator + "FrontBase4" + File.separator + "Backups" + File.separator + "whd.fb").getCanonicalPath();
        }
        catch (IOException e)
        {
            _logger.error("Error while attempting to determine default backup location: " + e, e);
        }
        return folder;
    }

    // All users have access.

    public boolean authenticated() {
        // Always true: no login is needed to use the panel.
        return true;
    }

    public Preference aPreference()
    {
        // Reads the binding on every call, so it may return null when the parent binds nothing.
        return (Preference)valueForBinding("aPreference");
    }
}
