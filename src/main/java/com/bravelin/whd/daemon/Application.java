/*
 * Boots the daemon web application: the constructor reads hosting and test settings, loads report
 * plug-ins, prepares PDF fonts and then starts every background daemon on java.util.Timer threads.
 * startTimers builds one lock object and hands it to each daemon. It runs the e-mail daemon and
 * activity monitor on their own timers and groups the other periodic jobs on a single main timer,
 * whose one thread runs them one after another. interval() derives the main cycle length from
 * properties, and dispatchRequest tags each request's log lines with an NDC entry. Lazily created
 * text formatters are kept as application-wide single instances.
 */
package com.bravelin.whd.daemon;

import com.bravelin.util.BBCodeFOFormatter;
import com.bravelin.util.BBCodeFormatter;
import com.bravelin.util.BBCodeTextFormatter;
import com.bravelin.util.LocalizationUtils;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSApplication;
import com.bravelin.util.MDSHtmlFormatter;
import com.bravelin.util.MDSUpperCaseFormatter;
import com.bravelin.util.MDSWhitespaceOnlyHtmlFormatter;
import com.bravelin.whd.AppProperties;
import com.bravelin.whd.report.ReportRegistry;
import com.bravelin.widgets.FOComponent;
import com.webobjects.appserver.WOApplication;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.foundation.NSNotification;
import com.webobjects.foundation.NSNumberFormatter;
import com.webobjects.foundation._NSUtilities;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;
import org.apache.log4j.NDC;

public class Application extends MDSApplication {
    private static Logger _logger = LoggerUtils.getLogger(Application.class);

    /**
     * Lower bound in seconds (it evaluates to 60) that interval() raises any configured
     * WHDDaemonInterval to.
     */
    public static int MIN_DAEMON_INTERVAL = 300 / 5; //Run no more than once every minute
    public static int DEFAULT_DAEMON_INTERVAL = 300; //run once every 5 minutes when not hosted
    public static int DEFAULT_HOSTED_DAEMON_INTERVAL = 600; //run once every 10 minutes in hosted mode
    boolean hasLoadedLdap = false;

    public static void main(String argv[]) {
    	// Set before WOApplication.main so the flag is already true when the framework constructs
    	// this Application and startTimers passes it to ActivityMonitor; a launch that bypasses
    	// main leaves it false.
    	_isRunningInMonitor = true;
    	WOApplication.main(argv, Application.class);
    }
    
    /**
     * Tells the framework to create new sessions as this package's Session class.
     */
    protected Class _sessionClass() {
        return Session.class;
    }

    @Override
    public WOResponse dispatchRequest(WORequest aRequest)
    {
        // Initialize NDC for the lifecycle of a request.  Needs to be the first thing within the request lifecycle, including (but not limited to) handleRequest()
        LoggerUtils.initNdcIfNecessary();
        // The entry combines the application instance number and the session ID, so every log line
        // written while this request is handled can be tied to its instance and session.
        NDC.push(aRequest.applicationNumber() + " (" + aRequest.sessionID() + ")");
                
        WOResponse aResponse;
        try {
            aResponse = super.dispatchRequest(aRequest);
        } finally {
            // Popping once dispatch finishes, normally or with an exception, returns the per-thread NDC stack to its prior depth,
            // so entries do not pile up across requests served by the same worker thread.
            NDC.pop();
        }
        return aResponse;
    }
    
    public WOComponent pageWithName(String aName, WOContext aWOContext) {
        WOComponent aComponent = null;
        // A null page name falls back to the DaemonMain component.
        if (aName == null) {
            aName = "com.bravelin.whd.daemon.DaemonMain";
        }
        aComponent = super.pageWithName(aName, aWOContext);
        return aComponent;
    }


    public Application() {
        super();

        // Use the root logger for the application
        _logger = rootLogger();

        _logger.info("Welcome to " + this.name() + "!");

        // Resolves the class registered under the name Main through the WebObjects class lookup so
        // its concrete type is logged at startup.
        Class mainClass = _NSUtilities.classWithName("Main");
        _logger.error("mainClass is of type " + mainClass.getName());

        //Create a default dictionary using default locale
        LocalizationUtils.defaultTranslationDictionary();

        if (AppProperties.isTestMode()) {
            _logger.warn("RUNNING IN TEST MODE!");
        }

        // The result is kept in the isHosted field read by isHosted(); interval() and startTimers
        // consult AppProperties.isHosted() directly instead.
        isHosted = AppProperties.getBooleanProperty("WHDhosted");
        if (isHosted()) {
            _logger.info("Running hosted application");
        }

        // interval() is evaluated here only for the log message; startTimers reads it again when
        // it schedules the main task.
        _logger.info("Daemons will fire every " + interval() + " seconds. (Set using -D" + "WHDDaemonInterval" + "=<seconds>)");

        // Report plug-ins and FOP fonts are set up before startTimers, so no daemon starts before
        // this setup has finished.
        _loadReports();

        _logger.info("Using PDF fonts folder " + AppProperties.fontsFolder() + "...");
        FOComponent.initializeFop(AppProperties.fontsFolder());

        startTimers();
    }

    private void _loadReports() {
        ReportRegistry reg = ReportRegistry.getDefaultInstance();
        
        // Construct the plugin directory from default environment or parameter (if set)
        try {
            // The WHDReportPlugInDir system property overrides the default, which is the
            // application path followed by /../ReportPlugIns.
            String pluginDirectory = System.getProperty("WHDReportPlugInDir", WOApplication.application().path()+"/../ReportPlugIns");
            reg.loadPlugins(new File(pluginDirectory));
        } catch (Exception e) {
            // Any failure is logged and swallowed, so the application still starts without the
            // reports that failed to load.
            _logger.error("ERROR while attempting to load reports: " + e, e);
        }
    }

    public void erxLogConfigurationDidChange(NSNotification n){
        System.out.println("erxLogConfigurationDidChange");
        // The exception is created only to print the current call stack to standard error, showing
        // where the log configuration change came from.
        new Exception("STACK TRACE").printStackTrace();
    }

    public void applicationDidFinishLaunching(NSNotification n) {
        _logger.info("Application.applicationDidFinishLaunching()...");
    }
    
    public static void listPackages() {
        _logger.info(packagesListString());
    }

    public static String packagesListString() {
        Package [] allPackages = Package.getPackages();
        String msg = "Loaded Packages: \n";
        // Packages are numbered from 1. Manifest attributes a package lacks are null and appear as
        // the text "null".
        for(int i = 0; i < allPackages.length; i++) {
            msg = msg + (i+1) + ": "
                + allPackages[i].getName() + ": "
                + allPackages[i].getImplementationTitle() + "("
                + allPackages[i].getImplementationVendor() + ")"
                + ", version: " + allPackages[i].getImplementationVersion()
                + " [spec: " + allPackages[i].getSpecificationTitle() + ": "
                + allPackages[i].getSpecificationVendor() + " "
                + allPackages[i].getSpecificationVersion() + "]"
                + "\n";
        }
        return msg;
    }

    private static boolean _isRunningInMonitor = false;
    
    /** Creates the daemons and schedules them on their timers. */
    public void startTimers() {
        boolean testing = false;
        // Timers created with true run on daemon threads that never keep the JVM alive. Every task
        // scheduled on mainTimer shares its one background thread, so those tasks never run at the
        // same time as each other.
        Timer mainTimer = new Timer(true);
        // Single monitor object handed to every daemon. Daemons such as ApprovalReminderDaemon
        // synchronize on it, so database work started from different timer threads does not
        // overlap.
        Object lock = new Object();
        WHDEmailTicketDaemon emailDaemon;
        emailDaemon = new WHDEmailTicketDaemon(lock);

        TimerTask emailTimerTask = emailDaemon;
        Timer emailTimerTimer = new Timer(true);
        // First run comes after 30 seconds, then it repeats every emailDaemon.interval() seconds,
        // converted here to milliseconds.
        emailTimerTimer.schedule(emailTimerTask,new Long(30 * 1000),new Long(emailDaemon.interval() * 1000));

        ActivityMonitor activityMonitor = new ActivityMonitor(_isRunningInMonitor);
        // Runs on its own timer with the same 30-second delay and the e-mail daemon's period.
        new Timer(true).schedule(activityMonitor, 30 * 1000, emailDaemon.interval() * 1000);
        
        if (!AppProperties.isHosted()) {
            // The finger server is created only when not hosted and a finger port other than -1 is
            // configured.
            if (AppProperties.fingerPort() != -1) {
                FingerServer fingerServer = new FingerServer(emailDaemon, activityMonitor);
            }
        }

        TaskDaemon taskDaemon = new TaskDaemon(lock);

        WHDLdapSyncDaemon ldapDaemon = new WHDLdapSyncDaemon(lock);

        AlertDaemon alertDaemon = new AlertDaemon(lock);
        
        BackupDaemon backupDaemon = new BackupDaemon(lock);
        
        TicketCloserDaemon ticketCloserDaemon  = new TicketCloserDaemon(lock);
        
        ClientReminderDaemon clientReminderDaemon  = new ClientReminderDaemon(lock);

        ServiceExpirationDaemon serviceExpirationDaemon  = new ServiceExpirationDaemon(lock);

        ReportScheduleDaemon reportScheduleDaemon = new ReportScheduleDaemon(lock);
        
        final AssetDiscoveryDaemon assetDiscoveryDaemon = new AssetDiscoveryDaemon(lock);

        _logger.info("Setting timer interval to " + Application.interval() + " seconds...");
        // These daemons run in a fixed order inside one task, so each waits for the previous one
        // to finish on every tick. An exception escaping run() would end mainTimer's thread, as
        // java.util.Timer does, and stop every task scheduled on it.
        TimerTask mainTimerTask = new TimerTask() {
                public void run() {
                    // Timer threads are not request threads, so the NDC is initialized here rather
                    // than in dispatchRequest.
                    LoggerUtils.initNdcIfNecessary();
                    taskDaemon.run();
                    ldapDaemon.run();
                    alertDaemon.run();
                    backupDaemon.run();
                    ticketCloserDaemon.run();
                    clientReminderDaemon.run();
                    serviceExpirationDaemon.run();
                    reportScheduleDaemon.run();
                    // Asset discovery only runs when not hosted
                    if (!AppProperties.isHosted()) {
                        assetDiscoveryDaemon.run();
                    }

                    System.gc(); // Not guaranteed, used for "suggestion"
                    // Logs memory use once the whole cycle has finished.
                    _logger.info(Application.memFreeString());
                }
            };
        // First run comes after half an interval, then every full interval; with the default 300
        // seconds that is 150,000 ms, then every 300,000 ms.
        mainTimer.schedule(mainTimerTask, (Application.interval() * 1000) / 2, (Application.interval() * 1000));

        WHDCleanupDaemon cleanupDaemon = new WHDCleanupDaemon(lock);
        // The remaining daemons use their own static interval() as both delay and period, so each
        // first runs one full period after startup.
        mainTimer.schedule(cleanupDaemon, WHDCleanupDaemon.interval() * 1000, WHDCleanupDaemon.interval() * 1000);

        MessageCloserDaemon messageCloserDaemon = new MessageCloserDaemon(lock);
        mainTimer.schedule(messageCloserDaemon, MessageCloserDaemon.interval() * 1000, MessageCloserDaemon.interval() * 1000);
        
        SupportExpirationDaemon supportExpDaemon = new SupportExpirationDaemon(lock);
        mainTimer.schedule(supportExpDaemon, SupportExpirationDaemon.interval() * 1000, SupportExpirationDaemon.interval() * 1000);

        AssetAlertDaemon assetAlertDaemon = new AssetAlertDaemon(lock);
        mainTimer.schedule(assetAlertDaemon, AssetAlertDaemon.interval() * 1000, AssetAlertDaemon.interval() * 1000);
        
        ApprovalReminderDaemon approvalReminderDaemon = new ApprovalReminderDaemon(lock);
        mainTimer.schedule(approvalReminderDaemon, ApprovalReminderDaemon.interval() * 1000, ApprovalReminderDaemon.interval() * 1000);
    }

    /**
     * Time, in <b>SECONDS</b>, that should pass between when the daemon runs.
     */
    public static int interval() {
        int interval;
        if (AppProperties.isHosted()) {
            interval = DEFAULT_HOSTED_DAEMON_INTERVAL;
        } else {
            interval = DEFAULT_DAEMON_INTERVAL;
        }
        // A WHDDaemonInterval property overrides the hosted (600) or non-hosted (300) default. A
        // non-numeric value makes Integer.parseInt throw NumberFormatException to the caller.
        String i = AppProperties.getProperty("WHDDaemonInterval");
        if (i != null) {
            interval = Integer.parseInt(i);
        }

        // Values below 60 are raised to 60; for example, WHDDaemonInterval=30 gives 60, while 120
        // is kept.
        if (interval < MIN_DAEMON_INTERVAL) {
            interval = MIN_DAEMON_INTERVAL;
        }
        
        return interval;
    }
    
    public static String memFreeString()
    {
        NSNumberFormatter formatter = new NSNumberFormatter("#,##0.00000");
        Runtime rt = Runtime.getRuntime();
        // Bytes are divided by 1,000,000, so MB here means decimal megabytes.
        float freeMem = (rt.freeMemory() / 1000000.f);
        float totalMem = rt.totalMemory() / 1000000.f;
        float usedMem = totalMem - freeMem;
        String usedMemStr = (String)formatter.stringForObjectValue(new Float(usedMem));
        String totalMemStr = (String)formatter.stringForObjectValue(new Float(totalMem));
        // The percentage is truncated, not rounded. For example, a total of 512,000,000 bytes with
        // 128,000,000 free gives "384.00000 MB used, 512.00000MB total (75%)".
        String percentUsedStr = String.valueOf((int)(usedMem / totalMem * 100.f));
        return "\t" + usedMemStr + "\tMB used, " + totalMemStr + "MB total (" + percentUsedStr + "%)";
    }

    /**
     * Set once in the constructor from the WHDhosted property.
     */
    public boolean isHosted;

    public boolean isHosted() {
        return isHosted;
    }
    
    public boolean isTestMode() {
        return AppProperties.isTestMode();
    }

    /**
     * Fallback for maxClients when WHDmax_clients is unset or not a whole number.
     */
    public final int DEFAULT_MAX_HOSTED_CLIENTS = 10000;
    
    /**
     *  Return the maximum number of clients allowed for hosted mode
     */
    public int maxClients() {
        int maxHostedClients = DEFAULT_MAX_HOSTED_CLIENTS;
        String maxHostedClientsStr = AppProperties.getProperty("WHDmax_clients");
      
        if (maxHostedClientsStr != null) {
            try {
                // WHDmax_clients=500 yields 500, while "abc" falls back to 10000; zero or negative
                // values are returned as given.
                maxHostedClients = Integer.parseInt(maxHostedClientsStr);
            } catch (NumberFormatException nfe) {
                maxHostedClients = DEFAULT_MAX_HOSTED_CLIENTS;
            }
        }
        return maxHostedClients;
    }
    
    /**
     * Each formatter below is created on first request, and the same instance is returned after
     * that for the application's lifetime.
     */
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
