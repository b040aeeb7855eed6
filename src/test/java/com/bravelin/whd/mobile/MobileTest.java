/*
 * Runs the mobile WebObjects application inside the test JVM and checks it over HTTP and through
 * direct component calls. start records the current application, loads the database and starts the
 * mobile application. stop terminates it and restores the recorded application through reflection,
 * so later test classes get it back. The login test goes through a bad password, a client account
 * and a valid tech login, then opens the tech's ticket list and checks which tickets are shown.
 */
package com.bravelin.whd.mobile;

import static org.junit.jupiter.api.Assertions.*;

import com.bravelin.util.MDSEditingContext;
import com.bravelin.whd.Client;
import com.bravelin.whd.HelpDeskDBLoader;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Subscriber;
import com.bravelin.whd.Tech;
import com.bravelin.whd.ui.LoginTest;
import com.webobjects.appserver.WOApplication;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSTimestamp;

import java.lang.reflect.Field;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The mobile program: start, entry, login, my tickets. */
public class MobileTest {
    static WOApplication previous;
    static Application app;

    /** The mobile program runs in this JVM for these tests; the application before it comes back after. */
    @BeforeAll
    public static void start() {
        // Recorded before main replaces the application singleton.
        previous = WOApplication.application();
        HelpDeskDBLoader.createOrUpdateDatabase(null);
        // Port 0 asks for any free port; get reads the real one from app.port().
        Application.main(new String[] {"-WOPort", "0"});
        app = (Application) WOApplication.application();
    }

    @AfterAll
    public static void stop() throws Exception {
        app.terminate();
        // The application singleton has no public setter, so the private static field is written
        // directly after the mobile application has stopped.
        Field f = WOApplication.class.getDeclaredField("_application");
        f.setAccessible(true);
        f.set(null, previous);
    }

    static HttpResponse<String> get(String path) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                URI.create("http://localhost:" + app.port() + path)).build(), HttpResponse.BodyHandlers.ofString());
    }

    public static MobileMain mobileMain() {
        // A made-up GET "/" request; the assertion checks that the application makes MobileSession
        // sessions.
        WOContext ctx = app.createContextForRequest(new WORequest("GET", "/", "HTTP/1.1", null, null, null));
        assertTrue(ctx.session() instanceof MobileSession);
        // The cast fails the test if the default page for this context is not MobileMain.
        return (MobileMain) app.pageWithName(null, ctx);
    }

    @Test
    void programStartsAndServesMobileMain() throws Exception {
        assertEquals(200, get("/").statusCode());
        assertEquals(200, get("/wa/").statusCode());
        WORequest req = new WORequest("GET", "/wa/default", "HTTP/1.1", null, null, null);
        // The default direct action must lead to the same entry page.
        assertTrue(new DirectAction(req).defaultAction() instanceof MobileMain);
        assertTrue(app.allowsConcurrentRequestHandling());
    }

    @Test
    void loginLetsTechsInAndShowsTheirTickets() {
        EOEditingContext ec = MDSEditingContext.newEditingContext("mobileTestEc");
        Subscriber sub = (Subscriber) EOUtilities.objectWithPrimaryKeyValue(ec, "Subscriber", 1);
        Tech admin = (Tech) EOUtilities.objectMatchingKeyAndValue(ec, "Tech", "userName", "admin");

        MobileMain m = mobileMain();
        m.loginId = "admin@localhost";
        m.password = "bad";
        // A wrong password yields no page and turns on the message.
        assertNull(m.authenticate());
        assertTrue(m.showMessage);

        Client c = LoginTest.newClient(ec, "mobile");
        m = mobileMain();
        m.loginId = c.email();
        m.password = "pw";
        assertNull(m.authenticate());
        // Client accounts are turned away with this dialog text rather than let in.
        assertEquals("Client Login Disabled", m.dialogMessage);

        long now = System.currentTimeMillis();
        // Seven tickets for the admin, one second apart; the last and newest (i = 6) is marked
        // deleted.
        for (int i = 0; i < 7; i++) {
            JobTicket t = new JobTicket();
            ec.insertObject(t);
            t.setSubscriber(sub);
            t.setSubject("mobile " + i);
            t.setDeleted(i == 6 ? 1 : 0);
            t.setLastUpdated(new NSTimestamp(now + i * 1000));
            t.setClientTech(admin);
        }
        ec.saveChanges();

        m = mobileMain();
        m.loginId = "admin@localhost";
        m.password = "admin";
        WOComponent home = m.authenticate();
        assertTrue(home instanceof MobileHome, m.dialogMessage);
        assertEquals("admin", ((MobileHome) home).currentTech().userName());
        // The expected date format of the default business zone.
        assertEquals("mm/dd/yy", sub.preference().defaultBusinessZone().__dateformat().displayString());
        MobileMyTickets list = (MobileMyTickets) ((MobileHome) home).myTickets();
        assertEquals(5, list.ticketDG.displayedObjects().count());
        // The newest ticket not deleted, "mobile 5" at now + 5000 ms, comes first; "mobile 6" is
        // newer but deleted.
        assertEquals("mobile 5", ((JobTicket) list.ticketDG.displayedObjects().objectAtIndex(0)).subject());
        for (Object o : list.ticketDG.allObjects()) {
            JobTicket t = (JobTicket) o;
            assertEquals("admin", t.clientTech().userName());
            // No deleted ticket may appear among all the list's objects, not only the ones
            // displayed.
            assertNotEquals("mobile 6", t.subject());
        }
    }
}
