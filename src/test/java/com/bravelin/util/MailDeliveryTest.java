/*
 * Composes messages with MDSMailDelivery, sends them through a GreenMail SMTP server on a free
 * local port, and inspects what arrives: headers, MIME structure, inline images and attachments
 * resolved from an EmbeddedResourceRegistry. The server and mail session are created once for both
 * tests and stopped after them. sendAndReceive clears the server before each send, so the first
 * received message is always the one just sent.
 */
package com.bravelin.util;

import com.bravelin.whd.util.MDSMimeMessage;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSData;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import javax.mail.BodyPart;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import java.io.ByteArrayOutputStream;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.*;

/** Messages composed by MDSMailDelivery go through an SMTP server and read back intact. */
public class MailDeliveryTest {
    /**
     * Both fields are shared by the tests; start creates them and stop shuts the server down.
     */
    static GreenMail mail;
    static Session session;

    @BeforeAll
    static void start() {
        int port;
        // Binding port 0 lets the system choose a free port; that socket is closed at once and the
        // number is handed to GreenMail.
        try (java.net.ServerSocket s = new java.net.ServerSocket(0)) { port = s.getLocalPort(); }
        catch (java.io.IOException e) { throw new RuntimeException(e); }
        mail = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        mail.start();
        Properties p = new Properties();
        // The session speaks plain SMTP to the local server, with no authentication settings.
        p.setProperty("mail.smtp.host", "localhost");
        p.setProperty("mail.smtp.port", String.valueOf(port));
        session = Session.getInstance(p);
    }

    @AfterAll
    static void stop() {
        mail.stop();
    }

    static MimeMessage sendAndReceive(MimeMessage m) throws Exception {
        // Clearing first keeps index 0 pointing at this message rather than at one left from the
        // other test.
        mail.reset();
        Transport t = session.getTransport("smtp");   // sent as EmailUtils.sendMessage does
        t.connect();
        try { t.sendMessage(m, m.getAllRecipients()); } finally { t.close(); }
        // The wait lasts up to 5000 ms for at least one message.
        assertTrue(mail.waitForIncomingEmail(5000, 1));
        return mail.getReceivedMessages()[0];
    }

    /**
     * The whole message, headers included, is serialized and returned as UTF-8 text.
     */
    static String raw(MimeMessage m) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        m.writeTo(out);
        return out.toString("UTF-8");
    }

    @Test
    void htmlMailWithEmbeddedImageArrivesAsAlternativeWithRelatedImage() throws Exception {
        EmbeddedResourceRegistry reg = new EmbeddedResourceRegistry();
        // A four-byte payload is registered under logo.png; the returned id is what the HTML
        // marker below refers to.
        int id = reg.registerResourceWithPath(new NSData(new byte[] {(byte) 0x89, 'P', 'N', 'G'}), "logo.png");
        // The marker carrying that id sits in the src attribute and is replaced by a cid:
        // reference when the mail is composed.
        String html = "<html><body><img src=\"<@@@WHD_IMAGE_MARKER@@@ id=\"" + id + "\">\"> Ticket 42 is open</body></html>";
        // The subject holds non-ASCII letters and a newline, both text parts use quoted-printable,
        // and the host string later shows up in the Message-ID and X-Loop headers.
        MimeMessage sent = MDSMailDelivery.composeHtmlEmail(new InternetAddress("helpdesk@example.com"),
            new InternetAddress("replies@example.com"), new NSArray(new InternetAddress("client@example.com")),
            new NSArray(new InternetAddress("tech@example.com")), null, "Ticket 42 \u00e9t\u00e9\nopened", html,
            "Ticket 42 is open", "UTF-8", "quoted-printable", "quoted-printable", "help.example.com:8081", session, true,
            "TicketUpdateTechSMSMessageHTML", reg);
        // For this call, with the true flag and this template name, the composed message reports
        // itself as an SMS.
        assertTrue(((MDSMimeMessage) sent).isSms());

        MimeMessage got = sendAndReceive(sent);
        // The newline in the subject arrives as a space, and the accented letters survive the
        // encoding.
        assertEquals("Ticket 42 \u00e9t\u00e9 opened", got.getSubject());
        // The From header carries the second address passed, not the first.
        assertEquals("replies@example.com", ((InternetAddress) got.getFrom()[0]).getAddress());
        // The Message-ID ends with the host name without its port.
        assertTrue(got.getHeader("Message-ID")[0].endsWith(".webhelpdesk@help.example.com>"), got.getHeader("Message-ID")[0]);
        assertEquals("bulk", got.getHeader("Precedence")[0]);
        assertEquals("WebHelpDesk-help.example.com", got.getHeader("X-Loop")[0]);
        // GreenMail keeps one received copy per recipient, so one To address plus one Cc address
        // gives two messages.
        assertEquals(2, mail.getReceivedMessages().length, "one copy each for To and Cc");

        // The expected shape is a multipart/alternative holding text/plain and a
        // multipart/related; the related part holds the HTML first and the image second.
        Multipart alt = (Multipart) got.getContent();
        assertTrue(alt.getContentType().startsWith("multipart/alternative"), alt.getContentType());
        assertEquals(2, alt.getCount());
        assertTrue(alt.getBodyPart(0).isMimeType("text/plain"));
        assertEquals("Ticket 42 is open", alt.getBodyPart(0).getContent().toString().trim());
        Multipart related = (Multipart) alt.getBodyPart(1).getContent();
        assertTrue(related.getContentType().startsWith("multipart/related"), related.getContentType());
        String htmlGot = related.getBodyPart(0).getContent().toString();
        String cid = reg.resourceForId(id).contentId();
        // The marker has become src="cid:..." with the registry's content id, and the rest of the
        // HTML is unchanged.
        assertTrue(htmlGot.contains("src=\"cid:" + cid + "\">") && htmlGot.endsWith("Ticket 42 is open</body></html>"), htmlGot);
        BodyPart image = related.getBodyPart(1);
        assertTrue(image.isMimeType("image/png"), image.getContentType());
        // The image part's Content-Id header equals that same id, which is what ties the image to
        // the HTML reference.
        assertEquals(cid, image.getHeader("Content-Id")[0]);
        // All four registered bytes arrive.
        assertEquals(4, ((java.io.InputStream) image.getContent()).readAllBytes().length);
    }

    @Test
    void plainMailSplitsTextAroundAttachmentsOrStaysSinglePart() throws Exception {
        EmbeddedResourceRegistry reg = new EmbeddedResourceRegistry();
        // The directory part of the path is dropped, so the attachment arrives named report.csv.
        int id = reg.registerResourceWithPath(new NSData("a;b\n1;2\n".getBytes("UTF-8")), "/tmp/report.csv");
        // This call passes no second address, no Cc or Bcc, 7bit encoding, and false where the
        // first test passed true.
        MimeMessage got = sendAndReceive(MDSMailDelivery.composePlainTextEmail(new InternetAddress("helpdesk@example.com"),
            null, new NSArray(new InternetAddress("client@example.com")), null, null, "Report",
            "Hi <@@@WHD_ATTACHMENT_MARKER@@@ id=\"" + id + "\"> bye", "UTF-8", "7bit", "localhost", session, false, null, reg));
        // Without the second address, the From header is the first one.
        assertEquals("helpdesk@example.com", ((InternetAddress) got.getFrom()[0]).getAddress());
        // No Precedence header is added in this case.
        assertNull(got.getHeader("Precedence"));
        Multipart mixed = (Multipart) got.getContent();
        assertTrue(mixed.getContentType().startsWith("multipart/mixed"));
        // The attachment marker splits the text into three parts of a multipart/mixed: the text
        // before it, the attachment, and the text after it.
        assertEquals(3, mixed.getCount());
        assertEquals("Hi ", mixed.getBodyPart(0).getContent().toString());
        assertEquals("report.csv", mixed.getBodyPart(1).getFileName());
        assertEquals(" bye", mixed.getBodyPart(2).getContent().toString());

        // With a null subject, a null registry and no markers, the message stays a single
        // text/plain part.
        got = sendAndReceive(MDSMailDelivery.composePlainTextEmail(new InternetAddress("helpdesk@example.com"),
            null, new NSArray(new InternetAddress("client@example.com")), null, null, null,
            "Just text", "UTF-8", "7bit", "localhost", session, false, null, null));
        assertTrue(got.isMimeType("text/plain"));
        assertEquals("Just text", got.getContent().toString().trim());
        // The raw message text contains the X-Mailer header.
        assertTrue(raw(got).contains("X-Mailer: Web Help Desk"));
    }
}
