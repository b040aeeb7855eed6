package com.bravelin.whd.daemon;

import com.bravelin.util.MDSApplication;
import com.bravelin.util.MDSEditingContext;
import com.bravelin.whd.HelpDeskDBLoader;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Subscriber;
import com.bravelin.whd.Tech;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.webobjects.appserver.WOApplication;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

/** Shared set-up of the daemon tests: the program's initial data and a GreenMail server. */
abstract class DaemonTestSupport {
    static GreenMail mail;
    static EOEditingContext ec;

    @BeforeAll
    static void setUpStore() {
        // mail and page code ask the running application for its name
        if (WOApplication.application() == null) new MDSApplication();
        HelpDeskDBLoader.createOrUpdateDatabase(null);
        mail = new GreenMail(ServerSetupTest.SMTP_POP3_IMAP);
        mail.start();
        ec = MDSEditingContext.newEditingContext("daemonTestEc");
    }

    @AfterAll
    static void stopMail() {
        mail.stop();
    }

    static Subscriber subscriber() {
        return (Subscriber) EOUtilities.objectWithPrimaryKeyValue(ec, "Subscriber", Integer.valueOf(1));
    }

    static Preference pref() {
        return subscriber().preference();
    }

    static Tech admin() {
        return (Tech) EOUtilities.objectMatchingKeyAndValue(ec, "Tech", "userName", HelpDeskDBLoader.ADMIN_USER_NAME);
    }

    /** Runs a daemon through its TimerTask entry, as the timers do. */
    static void runDaemon(Runnable daemon) {
        daemon.run();
        ec.invalidateAllObjects();
    }
}
