/*
 * Exercises the FAQ screens against a database prepared once by HelpDeskDBLoader. Private FAQs are
 * filtered by the viewing tech's groups, both on screen and in the spreadsheet export. The two FAQ
 * popups save or revert through the editing context bound to them as "ec". The upload page refuses
 * large files and attaches small ones to a FAQ. Every record made here carries the prefix P, so
 * searches match only this run's rows. The helpers techContext, session, body and find come from
 * AdminScreensTest through the static import.
 */
package com.bravelin.whd.ui;

import com.bravelin.whd.*;
import com.webobjects.appserver.WOApplication;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;

import static com.bravelin.whd.ui.AdminScreensTest.*;
import static org.junit.jupiter.api.Assertions.*;

/** FAQ list, popups and attachments. */
public class FaqScreensTest {

    /**
     * Prefix for every question, group and user name made here. nanoTime modulo 100000 gives a
     * number from 0 to 99999, so two runs against a kept database rarely share a prefix.
     */
    static final String P = "faq" + System.nanoTime() % 100000;

    @BeforeAll
    static void setUp() {
        // Runs once before any test, so the entities the tests insert and fetch exist in the
        // database.
        HelpDeskDBLoader.createOrUpdateDatabase(null);
    }

    /**
     * Inserts an approved FAQ with a fixed answer into ec but does not save it. The session's
     * subscriber is moved into ec with localInstanceOfObject, because a relationship must join
     * objects of one editing context. A non-null privateTo marks the FAQ private and links the
     * group on both sides; null leaves the FAQ public.
     */
    static FAQ faq(EOEditingContext ec, String question, TechGroup privateTo) {
        FAQ f = (FAQ) EOUtilities.createAndInsertInstance(ec, "FAQ");
        f.setSubscriber((Subscriber) EOUtilities.localInstanceOfObject(ec, AdminScreensTest.session(techContext()).subscriber()));
        f.setQuestion(question);
        f.setAnswer("Restart it.");
        f.setApproved(1);
        if (privateTo != null) {
            f.setIsPrivate(1);
            f.addObjectToBothSidesOfRelationshipWithKey(privateTo, "techGroups");
        }
        return f;
    }

    /**
     * Three FAQs share the search words: one public, one private to the first group and one
     * private to the second. Only the plain tech belongs to the first group. The admin tech is
     * expected to see all three, and the plain tech two.
     */
    @Test
    void privateFaqsAreHiddenOutsideTheTechsGroupsAndListIsExported() {
        WOContext ctx = techContext();
        EOEditingContext ec = session(ctx).defaultEditingContext();
        Subscriber sub = session(ctx).subscriber();
        // A second tech of the same subscriber; both the subscriberId attribute and the subscriber
        // relationship are set by key.
        Tech plain = (Tech) EOUtilities.createAndInsertInstance(ec, "Tech");
        plain.takeValueForKey(P + "plain", "userName");
        plain.takeValueForKey(sub.id(), "subscriberId");
        plain.takeValueForKey(sub, "subscriber");
        TechGroup[] groups = new TechGroup[2];
        // Two groups of the subscriber, each managed by the admin tech; the plain tech joins only
        // the first one below.
        for (int i = 0; i < 2; i++) {
            groups[i] = new TechGroup();
            ec.insertObject(groups[i]);
            groups[i].setSubscriber(sub);
            groups[i].setName(P + "G" + i);
            groups[i].setManager(session(ctx).currentTech());
        }
        groups[0].addObjectToBothSidesOfRelationshipWithKey(plain, "techs");
        faq(ec, P + " public printer", null);
        faq(ec, P + " own group printer", groups[0]);
        faq(ec, P + " other group printer", groups[1]);
        // One save for the tech, both groups and all three FAQs, before the pages search for them.
        ec.saveChanges();

        FAQView admin = (FAQView) WOApplication.application().pageWithName("FAQView", ctx);
        admin.searchText = P + " printer";
        admin.filterFAQs();
        assertEquals(3, admin.listDG().allObjects().count());

        Tech adminTech = session(ctx).currentTech();
        // The session now acts as the plain tech; the finally block puts the admin tech back so
        // the session is left as it was found.
        session(ctx).setCurrentTech(plain);
        try {
            FAQView page = (FAQView) WOApplication.application().pageWithName("FAQView", ctx);
            page.searchText = P + " printer";
            page.filterFAQs();
            NSArray questions = (NSArray) page.listDG().allObjects().valueForKey("question");
            // 2 is the public FAQ plus the one private to the plain tech's group. The question
            // list itself is the failure message.
            assertEquals(2, questions.count(), questions.toString());
            assertFalse(questions.containsObject(P + " other group printer"));
            // The export is expected to carry the same filtered rows: the own-group FAQ present
            // and the other-group FAQ absent.
            String tsv = body(page.makeSpreadsheet(), ctx);
            assertTrue(tsv.contains(P + " own group printer") && !tsv.contains(P + " other group printer"), tsv);
            // After the filter is cleared, the list is expected to hold no FAQs until a new search
            // runs.
            page.clearFilterSelections();
            assertEquals(0, page.listDG().allObjects().count());
        } finally {
            session(ctx).setCurrentTech(adminTech);
        }
    }

    /**
     * An edit to the FAQ in the bound context reaches the database on saveAction of either popup.
     * cancelAction puts back the last saved answer.
     */
    @Test
    void faqPopupsSaveTheirEditingContext() {
        WOContext ctx = techContext();
        // A fresh editing context, not the session's, so that the popups can only save through
        // their "ec" binding.
        EOEditingContext ec = new EOEditingContext();
        FAQ f = faq(ec, P + " popup question", null);
        ec.saveChanges();
        FaqPopupPage popup = new FaqPopupPage(ctx, f, session(ctx).translationDict());
        // Sets the "ec" binding directly, standing in for the binding a parent component would
        // pass.
        popup._setBindings(new NSDictionary(ec, "ec"));
        f.setAnswer(P + " new answer");
        assertNull(popup.saveAction());
        assertEquals("Changes have been saved.", popup.dialogMessageObject().message());
        // Looked up again by question through find to check the saved answer.
        assertEquals(P + " new answer", ((FAQ) find("FAQ", "question", P + " popup question").objectAtIndex(0)).answer());
        f.setAnswer("dropped");
        // The unsaved "dropped" answer is expected to be discarded, leaving the answer saved just
        // before.
        popup.cancelAction();
        assertEquals(P + " new answer", f.answer());

        FaqSearchPopup search = (FaqSearchPopup) WOApplication.application().pageWithName("FaqSearchPopup", ctx);
        search._setBindings(new NSDictionary(ec, "ec"));
        ProblemType general = (ProblemType) EOUtilities.objectsMatchingKeyAndValue(ec, "ProblemType", "problemTypeName", "General").objectAtIndex(0);
        // init is given two names and the "General" problem type; only the kept problem type is
        // checked.
        search.init("ticketForm", "detail", general);
        assertSame(general, search.problemType());
        f.setAnswer(P + " third answer");
        // Saving from the search popup writes the same bound context, so the third answer is
        // expected in the database.
        search.saveAction();
        assertEquals("Changes have been saved.", search.dialogMessageObject().message());
        assertEquals(P + " third answer", ((FAQ) find("FAQ", "question", P + " popup question").objectAtIndex(0)).answer());
    }

    /**
     * Two refusals are expected. The first request's content-length header says 5000000 bytes
     * while its stream holds only 10. The second has no such header and a stream of 1024001 bytes.
     * An 8-byte file is then accepted and attached.
     */
    @Test
    void attachmentUploadKeepsTheSizeLimit() {
        // The body is only 10 bytes, so only the content-length header can make this upload too
        // large.
        WOContext big = techContext(new WORequest("POST", "/wo/1", "HTTP/1.1",
            new NSDictionary(new NSArray("5000000"), "content-length"), null, null));
        EOEditingContext ec = session(big).defaultEditingContext();
        FAQ f = faq(ec, P + " attached", null);
        ec.saveChanges();
        FileUpload refused = (FileUpload) WOApplication.application().pageWithName("FileUpload", big);
        refused.setDefaultAction(true);
        refused.setAFAQ(f);
        refused.aFilePath = "C:\\docs\\huge.bin";
        refused.inputStream = new ByteArrayInputStream(new byte[10]);
        refused.uploadFile();
        assertTrue(refused.fileTooLarge);

        WOContext ctx = techContext(new WORequest("POST", "/wo/1", "HTTP/1.1", new NSDictionary(), null, null));
        FileUpload upload = (FileUpload) WOApplication.application().pageWithName("FileUpload", ctx);
        upload.setDefaultAction(true);
        // f is brought into the second session's editing context, which is where the upload adds
        // its attachment.
        upload.setAFAQ((FAQ) EOUtilities.localInstanceOfObject(session(ctx).defaultEditingContext(), f));
        upload.aFilePath = "C:\\docs\\huge.bin";
        // 1024001 bytes is one byte over 1024000, and no content-length header is sent, so only
        // the stream's length can trip the limit.
        upload.inputStream = new ByteArrayInputStream(new byte[1024001]);
        upload.uploadFile();
        assertTrue(upload.fileTooLarge);
        assertFalse(upload.uploadComplete());

        // Reset by hand, so the later assertFalse checks only the next upload.
        upload.fileTooLarge = false;
        // The path uses Windows separators; the stored file name is expected to be just
        // "howto.txt".
        upload.aFilePath = "C:\\docs\\howto.txt";
        upload.inputStream = new ByteArrayInputStream("step one".getBytes());
        upload.uploadFile();
        assertTrue(upload.uploadComplete());
        assertFalse(upload.fileTooLarge);
        // Saved here so the attachment can be read back through the FAQ found by question.
        session(ctx).defaultEditingContext().saveChanges();
        NSArray atts = (NSArray) ((FAQ) find("FAQ", "question", P + " attached").objectAtIndex(0)).valueForKey("attachments");
        assertEquals(1, atts.count());
        assertEquals("howto.txt", ((FAQAttachment) atts.objectAtIndex(0)).fileName());
        // 8 is the byte length of "step one".
        assertEquals(8, ((FAQAttachment) atts.objectAtIndex(0)).fileData().length());
    }
}
