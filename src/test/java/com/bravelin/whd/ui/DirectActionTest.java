/*
 * Tests the program's direct actions in two ways: by calling performActionNamed on a DirectAction
 * built from a synthetic request, and by real HTTP GETs sent through LoginTest.get to the running
 * application. A GreenMail server runs for the whole class, so e-mail sent by ticket creation can
 * be read back. Records are created and fetched in a shared editing context, and
 * invalidateAllObjects is called where fresh rows are needed. The tests check the pages returned,
 * the values kept in the session, the objects created, feed and page contents, and HTTP status
 * codes for refused requests.
 */
package com.bravelin.whd.ui;

import static org.junit.jupiter.api.Assertions.*;

import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSEditingContext;
import com.bravelin.util.license.ActionKey;
import com.bravelin.whd.Client;
import com.bravelin.whd.EmailLogo;
import com.bravelin.whd.FAQ;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Message;
import com.bravelin.whd.PriorityType;
import com.bravelin.whd.Session;
import com.bravelin.whd.Subscriber;
import com.bravelin.whd.Tech;
import com.icegreen.greenmail.util.GreenMail;
import com.webobjects.appserver.WOActionResults;
import com.webobjects.appserver.WORequest;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.eocontrol.EOFetchSpecification;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSData;
import com.webobjects.foundation.NSTimestamp;

import java.io.ByteArrayInputStream;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The direct actions of the help-desk program. */
class DirectActionTest {
    static EOEditingContext ec;
    /**
     * Local mail server that receives the application's mail; started in setUp and stopped in
     * tearDown.
     */
    static GreenMail mail;

    @BeforeAll
    static void setUp() throws Exception {
        LoginTest.app();
        ec = MDSEditingContext.newEditingContext("directActionTestEc");
        mail = LoginTest.startMail();
    }

    @AfterAll
    static void tearDown() {
        LoginTest.stopMail(mail);
    }

    /** Runs an action of ui.DirectAction as the application does for /wa/&lt;name&gt;?query. */
    static WOActionResults perform(String name, String query) {
        // Only the query string carries the input; the request has no headers, cookies or body.
        DirectAction da = new DirectAction(new WORequest("GET", "/Helpdesk.woa/wa/" + name + "?" + query, "HTTP/1.1", null, null, null));
        return da.performActionNamed(name);
    }

    @Test
    void defaultSessionExpiredAndUnknownActions() throws Exception {
        // A path with no action name reaches the default action, whose reply must set the wosid
        // session cookie.
        HttpResponse<byte[]> r = LoginTest.get("/Helpdesk.woa/wa/?id=1");
        assertEquals(200, r.statusCode());
        assertTrue(r.headers().firstValue("set-cookie").orElse("").contains("wosid="));
        Main m = (Main) perform("default", "id=1");
        // The id query value is kept on the session as subscriberIdFromDirectAction.
        assertEquals(Integer.valueOf(1), ((Session) m.session()).subscriberIdFromDirectAction);

        assertEquals(200, LoginTest.get("/Helpdesk.woa/wa/sessionExpired").statusCode());
        // unknown actions give an empty page, not an error
        r = LoginTest.get("/Helpdesk.woa/wa/noSuchThing");
        assertEquals(200, r.statusCode());
        assertEquals(0, r.body().length);
    }

    @Test
    void ticketLinkKeepsValuesInSession() {
        // resolve=y gives TRUE and survey=yes sets takeSurvey; the second call, with resolve=n and
        // no survey, gives FALSE and false.
        Main m = (Main) perform("ticket", "id=1&ticketId=42&resolve=y&survey=yes");
        Session s = (Session) m.session();
        assertEquals(Integer.valueOf(1), s.subscriberIdFromDirectAction);
        assertEquals(Integer.valueOf(42), s.viewTicketId);
        assertEquals(Boolean.TRUE, s.resolveTicket);
        assertTrue(s.takeSurvey);
        s = (Session) ((Main) perform("ticket", "ticketId=7&resolve=n")).session();
        assertEquals(Boolean.FALSE, s.resolveTicket);
        assertFalse(s.takeSurvey);
    }

    @Test
    void ssoLogin() throws Exception {
        // Good credentials return the Menubar page; a bad password returns Main with a message.
        // Over HTTP the @ is sent percent-encoded as %40.
        assertTrue(perform("login", "username=admin@localhost&password=admin&id=1") instanceof Menubar);
        WOActionResults refused = perform("login", "username=admin@localhost&password=bad");
        assertTrue(refused instanceof Main);
        assertTrue(((Main) refused).showMessage);
        assertEquals(200, LoginTest.get("/Helpdesk.woa/wa/login?username=admin%40localhost&password=admin").statusCode());
    }

    @Test
    void createTicketFindsOrCreatesClientAndMails() throws Exception {
        // The nanoTime address is new on each run, so the first call has to create the client.
        String email = "web" + System.nanoTime() + "@example.com";
        // The first ProblemType's primary key and the last PriorityType supply the ids in the
        // query, where '+' stands for a space.
        Number problemId = MDSDatabaseUtils.primaryKeyForObject((com.webobjects.eocontrol.EOEnterpriseObject)
                ec.objectsWithFetchSpecification(new EOFetchSpecification("ProblemType", null, null)).objectAtIndex(0));
        NSArray priorities = ec.objectsWithFetchSpecification(new EOFetchSpecification("PriorityType", null, null));
        PriorityType priority = (PriorityType) priorities.lastObject();
        String q = "first_name=Web&last_name=Form&email=" + email + "&password=pw&problem_id=" + problemId
                + "&priority_id=" + priority.priorityTypeId() + "&subject=Printer+jam&detail=Paper+stuck&location=Web+Office&department=Web+Dept";
        WOActionResults page = perform("createTicket", q);
        assertTrue(page instanceof ClientTools, String.valueOf(page));
        // Drops cached objects so the fetches below read what the action stored.
        ec.invalidateAllObjects();
        NSArray clients = ec.objectsWithFetchSpecification(new EOFetchSpecification("Client",
                EOQualifier.qualifierWithQualifierFormat("email = %@", new NSArray(email)), null));
        assertEquals(1, clients.count());
        Client c = (Client) clients.objectAtIndex(0);
        NSArray tickets = ec.objectsWithFetchSpecification(new EOFetchSpecification("JobTicket",
                EOQualifier.qualifierWithQualifierFormat("clientReporter = %@", new NSArray(c)), null));
        assertEquals(1, tickets.count());
        JobTicket t = (JobTicket) tickets.objectAtIndex(0);
        assertEquals("Printer jam", t.subject());
        assertEquals("Web Office", t.location().locationName());
        // assertSame holds because both objects come from the same context, meaning the ticket
        // shares the client's location and department.
        assertSame(c.location(), t.location());
        assertSame(c.department(), t.department());
        assertEquals(1, ec.objectsWithFetchSpecification(new EOFetchSpecification("Department",
                EOQualifier.qualifierWithQualifierFormat("name = 'Web Dept'", null), null)).count());
        assertFalse(t.isClosedOrCancelled());
        // the ids the action sets are the ticket's status and priority
        assertSame(t.preference().statusTypeOpen(), t.statustype());
        assertSame(priority, t.prioritytype());
        // Waits up to 5000 ms for at least one message, then looks for one whose first recipient
        // contains the form's address.
        assertTrue(mail.waitForIncomingEmail(5000, 1));
        boolean found = false;
        for (MimeMessage mm : mail.getReceivedMessages()) {
            found |= mm.getAllRecipients()[0].toString().contains(email);
        }
        assertTrue(found);

        // the same e-mail again: the client is found, not made twice
        perform("createTicket", q.replace("Printer+jam", "Again"));
        assertEquals(1, ec.objectsWithFetchSpecification(new EOFetchSpecification("Client",
                EOQualifier.qualifierWithQualifierFormat("email = %@", new NSArray(email)), null)).count());
        // a bad problem id is refused with a message on Main
        Main m = (Main) perform("createTicket", "problem_id=x&priority_id=1&email=" + email);
        assertTrue(m.showMessage);
        assertEquals(3, m.messageType);
    }

    @Test
    void generateModelFilesZipsModels() throws Exception {
        HttpResponse<byte[]> r = LoginTest.get("/Helpdesk.woa/wa/DBActions/generateModelFiles");
        assertEquals(200, r.statusCode());
        assertTrue(r.headers().firstValue("content-disposition").orElse("").contains("models.zip"));
        int entries = 0;
        try (ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(r.body()))) {
            // Counts the entries and fails on any whose name ends with .fspec.
            for (ZipEntry e; (e = zin.getNextEntry()) != null; entries++) {
                assertFalse(e.getName().endsWith(".fspec"), e.getName());
            }
        }
        assertTrue(entries > 0);
    }

    @Test
    void messageFaqFeedAndEmailIcon() throws Exception {
        Subscriber sub = (Subscriber) EOUtilities.objectWithPrimaryKeyValue(ec, "Subscriber", 1);
        Tech admin = (Tech) EOUtilities.objectMatchingKeyAndValue(ec, "Tech", "userName", "admin");
        Message msg = new Message();
        ec.insertObject(msg);
        msg.setSubscriber(sub);
        msg.setSubscriberId(1);
        // The angle brackets test that the message view escapes HTML.
        msg.setText("Server <down> tonight");
        msg.setDate(new NSTimestamp());
        msg.setShowTechs(1);
        msg.setDeleted(0);
        FAQ faq = new FAQ();
        ec.insertObject(faq);
        faq.setSubscriberId(1);
        faq.setQuestion("How to print?");
        // The ampersand must appear as &amp; in the feed.
        faq.setAnswer("Press print & wait");
        faq.takeValueForKey(1, "approved");
        faq.setDeleted(0);
        // Approved but marked private, so it must be missing from the feed and answer 404 when
        // viewed.
        FAQ hidden = new FAQ();
        ec.insertObject(hidden);
        hidden.setSubscriberId(1);
        hidden.setQuestion("Private one");
        hidden.takeValueForKey(1, "approved");
        hidden.takeValueForKey(1, "isPrivate");
        EmailLogo logo = new EmailLogo();
        ec.insertObject(logo);
        // Four stored bytes; the icon response below must be exactly that long.
        logo.takeValueForKey(new NSData(new byte[] {(byte) 0xff, (byte) 0xd8, 1, 2}), "imageData");
        sub.preference().setEmailLogo(logo);
        ec.saveChanges();

        ActionKey key = new ActionKey();
        // The key is built from the admin's primary key and the licence name, and its string form
        // is URL-encoded into the action parameter; a malformed value such as nope gets 403.
        key.setAction(MDSDatabaseUtils.primaryKeyForObject(admin).intValue(), admin.preference().licenseName());
        HttpResponse<byte[]> r = LoginTest.get("/Helpdesk.woa/wa/MessageActions/view?action="
                + java.net.URLEncoder.encode(key.toString(), "UTF-8"));
        assertEquals(200, r.statusCode());
        assertTrue(new String(r.body(), StandardCharsets.UTF_8).contains("Server &lt;down&gt; tonight"));
        assertEquals(403, LoginTest.get("/Helpdesk.woa/wa/MessageActions/view?action=nope").statusCode());

        String rss = new String(LoginTest.get("/Helpdesk.woa/wa/FaqActions/rss?type=rss&id=1").body(), StandardCharsets.UTF_8);
        assertTrue(rss.contains("<rss") && rss.contains("How to print?") && rss.contains("Press print &amp; wait"), rss);
        assertFalse(rss.contains("Private one"));
        // viewAction is called directly on a FaqActions for the approved FAQ, whose heading is
        // "FAQ " followed by its id.
        FaqPopupPage faqPage = (FaqPopupPage) new FaqActions(new WORequest("GET", "/Helpdesk.woa/wa/FaqActions/view?faqId=" + faq.faqId(),
                "HTTP/1.1", null, null, null)).viewAction();
        assertEquals("FAQ " + faq.faqId(), faqPage.faqHeading());
        assertEquals(404, LoginTest.get("/Helpdesk.woa/wa/FaqActions/view?faqId=" + hidden.faqId()).statusCode());
        // type=atom gives a feed element instead of rss.
        assertTrue(new String(LoginTest.get("/Helpdesk.woa/wa/FaqActions/rss?type=atom&id=1").body(),
                StandardCharsets.UTF_8).contains("<feed"));

        // Subscriber 1's logo comes back as image/jpeg with its four bytes; subscriber id 999 gets
        // 404.
        r = LoginTest.get("/Helpdesk.woa/wa/CommonActions/emailIcon?id=1");
        assertEquals(200, r.statusCode());
        assertEquals("image/jpeg", r.headers().firstValue("content-type").orElse(""));
        assertEquals(4, r.body().length);
        assertEquals(404, LoginTest.get("/Helpdesk.woa/wa/CommonActions/emailIcon?id=999").statusCode());
    }
}
