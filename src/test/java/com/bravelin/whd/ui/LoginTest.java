/*
 * Starts the help-desk application once per JVM and supplies helpers that other tests use. app and
 * context give the application and a new session, main gives the login page, get sends HTTP
 * requests, and newClient saves a client. startMail and stopMail point subscriber 1 at a local
 * GreenMail server and then restore its settings. The tests cover tech and client logins and
 * refusals, disabled accounts on the web and mobile pages, the ticket link and new accounts. They
 * also cover the forgotten-password mail, logout, the user profile and the client message alert.
 */
package com.bravelin.whd.ui;

import static org.junit.jupiter.api.Assertions.*;

import com.bravelin.util.MD5;
import com.bravelin.util.MDSEditingContext;
import com.bravelin.whd.Message;
import com.bravelin.whd.Client;
import com.bravelin.whd.HelpDeskDBLoader;
import com.bravelin.whd.Session;
import com.bravelin.whd.Subscriber;
import com.bravelin.whd.Tech;
import com.bravelin.whd.mobile.MobileMain;
import com.bravelin.whd.mobile.MobileTest;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.webobjects.appserver.WOApplication;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSTimestamp;

import javax.mail.internet.MimeMessage;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Program start and the login screens. */
public class LoginTest {

    /** The serving help-desk application (started once per JVM) with the program's initial data. */
    public static Application app() {
        // When the running application is not this program's Application, main starts it with
        // -WOPort 0. From then on WOApplication.application() gives that instance for the rest of
        // the JVM.
        if (!(WOApplication.application() instanceof Application)) {
            Application.main(new String[] {"-WOPort", "0"});
        } else if (WOApplication.application().port().intValue() == 0) {
            // built by another test without serving: serve it now
            WOApplication.application().run();
        }
        // Runs on every call, so the schema and initial data are in place whichever test class
        // reached the application first.
        HelpDeskDBLoader.createOrUpdateDatabase(null);
        return (Application) WOApplication.application();
    }

    /** A context with a new com.bravelin.whd.Session, as a request to the application makes. */
    public static WOContext context(String uri) {
        // A bare GET with no headers or body. Calling session() makes the context create its
        // session, so pages built in it have one.
        WOContext ctx = app().createContextForRequest(new WORequest("GET", uri, "HTTP/1.1", null, null, null));
        ctx.session();
        return ctx;
    }

    public static Main main() {
        // A new login page, with a new context and session on each call.
        return (Main) app().pageWithName("Main", context("/"));
    }

    /** GETs a path of the running application. */
    public static HttpResponse<byte[]> get(String path) throws Exception {
        // Uses the port the running application reports, so the request reaches whatever port it
        // took.
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                URI.create("http://localhost:" + app().port() + path)).build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    /** A saved client of subscriber 1 with a unique e-mail and the password "pw". */
    public static Client newClient(EOEditingContext ec, String name) {
        Client c = new Client();
        ec.insertObject(c);
        Subscriber s = (Subscriber) EOUtilities.objectWithPrimaryKeyValue(ec, "Subscriber", 1);
        c.setSubscriber(s);
        c.setFirstName(name);
        c.setLastName("Test");
        c.setUserName(name + System.nanoTime());
        c.setEmail(c.userName() + "@example.com");
        c.setPassword("pw");
        c.setDeleted(0);
        c.setLocked(0);
        c.setInactive(0);
        ec.saveChanges();
        return c;
    }

    /**
     * The smtpHostAddress and smtpPort found by the last startMail, in that order. stopMail writes
     * them back, so each stopMail must follow a startMail.
     */
    private static Object[] _savedSmtp;

    /**
     * GreenMail's SMTP server on localhost:3025, set as subscriber 1's mail server (waits while
     * another process holds the port); stopMail puts the former settings back.
     */
    public static GreenMail startMail() throws InterruptedException {
        EOEditingContext mec = MDSEditingContext.newEditingContext("mailSettingsEc");
        com.bravelin.whd.Preference pref = ((Subscriber) EOUtilities.objectWithPrimaryKeyValue(mec, "Subscriber", 1)).preference();
        // The current values are kept before being replaced, so stopMail can restore them.
        _savedSmtp = new Object[] {pref.storedValueForKey("smtpHostAddress"), pref.storedValueForKey("smtpPort")};
        pref.takeStoredValueForKey("localhost", "smtpHostAddress");
        pref.takeStoredValueForKey(Integer.valueOf(ServerSetupTest.SMTP.getPort()), "smtpPort");
        mec.saveChanges();
        // Retries every 2 seconds while the port is busy. The try with i == 60 is the 61st, after
        // about two minutes of waiting, and its failure is rethrown.
        for (int i = 0; ; i++) {
            GreenMail mail = new GreenMail(ServerSetupTest.SMTP);
            try {
                mail.start();
                return mail;
            } catch (IllegalStateException busy) {
                // The half-started server is stopped before the next try.
                mail.stop();
                if (i == 60) throw busy;
                Thread.sleep(2000);
            }
        }
    }

    public static void stopMail(GreenMail mail) {
        // Stops the server first, then restores the mail settings through a new editing context.
        mail.stop();
        EOEditingContext mec = MDSEditingContext.newEditingContext("mailSettingsEc");
        com.bravelin.whd.Preference pref = ((Subscriber) EOUtilities.objectWithPrimaryKeyValue(mec, "Subscriber", 1)).preference();
        pref.takeStoredValueForKey(_savedSmtp[0], "smtpHostAddress");
        pref.takeStoredValueForKey(_savedSmtp[1], "smtpPort");
        mec.saveChanges();
    }

    /**
     * Shared by the tests for inserting clients, tickets, techs and messages; invalidateAllObjects
     * refreshes it where saved values must be re-read.
     */
    static EOEditingContext ec;
    static GreenMail mail;

    @BeforeAll
    static void setUp() throws Exception {
        app();
        ec = MDSEditingContext.newEditingContext("loginTestEc");
        // Mail runs for the whole class, so the forgotten-password tests have a server to send to.
        mail = startMail();
    }

    @AfterAll
    static void tearDown() {
        stopMail(mail);
    }

    /** Main after a successful login of the user (the context's session holds the user). */
    static WOComponent login(String loginId, String password) {
        // When authenticate gives null, the page's dialog message becomes the failure text,
        // showing why the login failed.
        Main m = main();
        m.loginId = loginId;
        m.password = password;
        WOComponent next = m.authenticate();
        assertNotNull(next, m.dialogMessage);
        return next;
    }

    @Test
    void programStartsAndServesMain() throws Exception {
        HttpResponse<byte[]> r = get("/");
        assertEquals(200, r.statusCode());
        // The wosid cookie shows that a session was created for the plain GET.
        assertTrue(r.headers().firstValue("set-cookie").orElse("").contains("wosid="));
        // A null page name is expected to give Main, the default page.
        assertTrue(app().pageWithName(null, context("/")) instanceof Main);
        assertTrue(context("/").session() instanceof Session);
    }

    @Test
    void loginPageGateLetsTheTrialIn() {
        Main m = main();
        assertFalse(m.showDBConfig, m.dbConfigMessage);
        assertNotNull(m.aPreference);
        assertEquals(m.aPreference, ((Session) m.session()).aPreference());
        // The trial still has days left, so the demo gate lets the login page through.
        assertTrue(m.aPreference.demoDaysRemaining() > 0);
        m.toggleShowSystemProps();
        assertTrue(m.showSystemProps);
        m.toggleShowSystemProps();
        assertFalse(m.showSystemProps);
        // No demo error is expected, yet the page still shows a message of type 3.
        assertNull(m.demoError());
        assertTrue(m.showMessage);
        assertEquals(3, m.messageType);
        assertNotNull(m.dialogMessage);
    }

    @Test
    void authenticateTechClientAndRefusals() {
        Main m = main();
        m.loginId = "admin@localhost";
        m.password = "admin";
        WOComponent next = m.authenticate();
        // The admin tech lands on Menubar, and the session's current tech is the loader's admin
        // user.
        assertTrue(next instanceof Menubar, String.valueOf(m.dialogMessage));
        assertEquals(HelpDeskDBLoader.ADMIN_USER_NAME, ((Session) m.session()).currentTech().userName());

        Client c = newClient(ec, "login");
        m = main();
        m.loginId = c.email();
        m.password = "pw";
        next = m.authenticate();
        // A client lands on ClientTools and becomes the session's current client.
        assertTrue(next instanceof ClientTools, String.valueOf(m.dialogMessage));
        assertEquals(c.email(), ((Session) m.session()).currentClient().email());

        m = main();
        m.loginId = "admin@localhost";
        m.password = "wrong";
        // A wrong password keeps the page, shows a message and leaves no one logged in.
        assertNull(m.authenticate());
        assertTrue(m.showMessage);
        assertNull(((Session) m.session()).currentUser());
    }

    @Test
    void inactiveAccountsGetTheDisabledAccountMessage() throws Exception {
        Client c = newClient(ec, "inactive");
        // Both a client and a tech are saved inactive. Each must get the same disabled message,
        // first on the web login and then on the mobile one.
        c.setInactive(1);
        Tech t = new Tech();
        ec.insertObject(t);
        t.setSubscriber(c.subscriber());
        t.setUserName("inactive" + System.nanoTime());
        t.setEmail(t.userName() + "@example.com");
        t.setPassword("pw");
        t.setDeleted(0);
        t.setInactive(1);
        ec.saveChanges();
        String disabled = "Your account is disabled. Please contact the help desk.";
        for (String loginId : new String[] {c.email(), t.email()}) {
            Main m = main();
            m.loginId = loginId;
            m.password = "pw";
            assertNull(m.authenticate());
            assertEquals(disabled, m.dialogMessage);
            assertNull(((Session) m.session()).currentUser());
        }
        // The mobile application runs only for this part and is stopped in the finally block.
        MobileTest.start();
        try {
            for (String loginId : new String[] {c.email(), t.email()}) {
                MobileMain m = MobileTest.mobileMain();
                m.loginId = loginId;
                m.password = "pw";
                assertNull(m.authenticate());
                assertEquals(disabled, m.dialogMessage);
            }
        } finally {
            MobileTest.stop();
        }
    }

    @Test
    void ticketLinkOpensOnlyTheClientsOwnTicket() {
        Client owner = newClient(ec, "owner");
        Client other = newClient(ec, "other");
        com.bravelin.whd.JobTicket t = new com.bravelin.whd.JobTicket();
        ec.insertObject(t);
        t.setSubscriber(owner.subscriber());
        t.setSubject("linked");
        t.setDeleted(0);
        t.setClientReporter(owner);
        ec.saveChanges();
        Integer id = Integer.valueOf(t.jobTicketId().intValue());

        Main m = main();
        ((Session) m.session()).viewTicketId = id;
        m.loginId = owner.email();
        m.password = "pw";
        ClientTools tools = (ClientTools) m.authenticate();
        assertEquals(t.jobTicketId(), ((Session) m.session()).viewTicketObject.jobTicketId());
        assertEquals(ClientTools.HELP_HISTORY, tools.selectedTabName);

        m = main();
        ((Session) m.session()).viewTicketId = id;
        m.loginId = other.email();
        m.password = "pw";
        tools = (ClientTools) m.authenticate();
        assertNull(((Session) m.session()).viewTicketObject);
        assertTrue(tools.dialogMessageObject().isShowingErrorMessage());
    }

    @Test
    void newAccountInsertsClient() {
        Main m = main();
        NewAccount na = m.goNewAccount();
        Client c = na.aClient();
        String email = "new" + System.nanoTime() + "@example.com";
        c.setFirstName("New");
        c.setLastName("Client");
        c.setEmail(email);
        c.setPassword("pw1");
        // A mismatched confirmation is refused, and no client is returned.
        na.setPasswordConfirm("other");
        assertNull(na.insertClient());
        assertTrue(na.dialogMessageObject().isShowingErrorMessage());
        na.setPasswordConfirm("pw1");
        assertTrue(na.insertClient() instanceof ClientTools, na.dialogMessageObject().message());
        assertEquals(c, ((Session) na.session()).currentClient());
        // The new client can then log in with its password through a fresh login page.
        assertTrue(login(email, "pw1") instanceof ClientTools);

        na = main().goNewAccount();
        na.aClient().setFirstName("NoMail");
        // A client with no e-mail and no confirmation is refused.
        na.setPasswordConfirm(null);
        assertNull(na.insertClient());
        assertTrue(na.dialogMessageObject().isShowingErrorMessage());
    }

    @Test
    void forgotPasswordMailsANewOne() throws Exception {
        Client c = newClient(ec, "forgot");
        ForgotPassword fp = main().forgotPassword();
        // An unknown address shows a message and keeps the form.
        fp.setEmail("nobody" + System.nanoTime() + "@example.com");
        assertNull(fp.submitEmail());
        assertTrue(fp.showMessage());
        assertTrue(fp.showForm());

        // The upper-cased e-mail is still expected to be found: the form closes with no error.
        fp.setEmail(c.email().toUpperCase());
        assertNull(fp.submitEmail());
        assertFalse(fp.showForm(), fp.errorMessage);
        assertNull(fp.errorMessage);
        // Drops cached values, so c.password() is re-read from the database after the reset.
        ec.invalidateAllObjects();
        String newPassword = c.password();
        assertNotEquals("pw", newPassword);
        // Waits up to 5 seconds for at least one message. The loop keeps the last message sent to
        // this client, since other tests use the same server.
        assertTrue(mail.waitForIncomingEmail(5000, 1));
        MimeMessage sent = null;
        for (MimeMessage mm : mail.getReceivedMessages()) {
            if (mm.getAllRecipients()[0].toString().contains(c.email())) sent = mm;
        }
        assertNotNull(sent);
        // The new stored password value appears in the mail body and works for a login.
        assertTrue(String.valueOf(sent.getContent()).contains(newPassword));
        assertTrue(login(c.email(), newPassword) instanceof ClientTools);
    }

    @Test
    void forgotPasswordKeepsTheOldOneWhenTheMailFails() throws Exception {
        Client c = newClient(ec, "nomail");
        // With the server stopped the mail cannot go out. The form stays with a message, and the
        // old password "pw" must still log in. The finally block restarts the server for later
        // tests.
        mail.stop();
        try {
            ForgotPassword fp = main().forgotPassword();
            fp.setEmail(c.email());
            assertNull(fp.submitEmail());
            assertTrue(fp.showMessage(), fp.errorMessage);
            assertTrue(fp.showForm());
        } finally {
            mail.start();
        }
        assertTrue(login(c.email(), "pw") instanceof ClientTools);
    }

    @Test
    void logoutEndsTheSession() {
        ClientTools tools = (ClientTools) login(newClient(ec, "logout").email(), "pw");
        LogoutPage page = (LogoutPage) tools.logout();
        Session s = (Session) page.session();
        // the login cookies are cleared and the session ends
        assertTrue(page.generateResponse().cookies().count() > 0);
        assertTrue(s.isTerminating());
        // The logout page offers a login URL and leads back to Main.
        assertNotNull(page.loginUrlString());
        assertTrue(page.returnToLogin() instanceof Main);
    }

    @Test
    void userProfileSavesAndChecksPasswords() {
        Client c = newClient(ec, "profile");
        ClientTools tools = (ClientTools) login(c.email(), "pw");
        UserProfile p = (UserProfile) app().pageWithName("UserProfile", tools.context());
        Client me = ((Session) tools.session()).currentClient();
        p.setAClient(me);
        // awake is called directly, as the request loop would call it before the page is used.
        p.awake();
        me.setFirstName("Renamed");
        // The confirmation is the password as it stands, so this save changes only the name.
        p.setPasswordConfirm(me.password());
        assertNull(p.save());
        assertFalse(p.dialogMessageObject().isShowingErrorMessage(), p.dialogMessageObject().message());
        ec.invalidateAllObjects();
        assertEquals("Renamed", c.firstName());

        me.setPassword("newpw");
        // A confirmation that differs from the new password is refused.
        p.setPasswordConfirm("typo");
        p.save();
        assertTrue(p.dialogMessageObject().isShowingErrorMessage());
        p.setPasswordConfirm("newpw");
        p.save();
        assertFalse(p.dialogMessageObject().isShowingErrorMessage(), p.dialogMessageObject().message());
        ec.invalidateAllObjects();
        // The accepted new password is stored as MD5.encrypt of the plain text, and the plain text
        // then logs in.
        assertEquals(MD5.encrypt("newpw"), c.password());
        assertTrue(login(c.email(), "newpw") instanceof ClientTools);
    }

    @Test
    void loginMessageAlertCountsClientMessages() {
        Main m = main();
        LoginMessageAlert alert = (LoginMessageAlert) app().pageWithName("LoginMessageAlert", m.context());
        // Counts the subscriber's client messages first, since other tests and runs may have added
        // some. Two more with showClients set should raise the count by 2, e.g. 5 becomes 7 in the
        // alert text.
        int before = m.aPreference.subscriber().clientMessages().count();
        for (int i = 0; i < 2; i++) {
            Message msg = new Message();
            ec.insertObject(msg);
            msg.setSubscriber((Subscriber) EOUtilities.objectWithPrimaryKeyValue(ec, "Subscriber", 1));
            msg.setSubscriberId(1);
            msg.setText("Client notice " + i);
            msg.setDate(new NSTimestamp());
            msg.setShowClients(1);
            msg.setDeleted(0);
        }
        ec.saveChanges();
        assertEquals("There are " + (before + 2) + " messages for you.", alert.message());
    }
}
