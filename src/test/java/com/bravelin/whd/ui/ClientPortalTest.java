/*
 * Tests the client portal's FAQ viewer and message panel through pages created by the running
 * application in a client session. Fixtures are inserted into the shared context from setUp.
 * Messages are built in a separate context, which the panel receives as its ec binding. The FAQ
 * test checks which of four similar FAQs the search shows, and the message test checks what the
 * viewer's save, cancel and hide actions leave behind.
 */
package com.bravelin.whd.ui;

import static org.junit.jupiter.api.Assertions.*;

import com.bravelin.util.MDSEditingContext;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.FAQ;
import com.bravelin.whd.Message;
import com.bravelin.whd.ProblemType;
import com.bravelin.whd.Session;
import com.webobjects.appserver.WOApplication;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSTimestamp;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Client portal screens: FAQ search and the client messages panel. */
class ClientPortalTest {
    /**
     * Fixture context shared by both tests and set once in setUp.
     */
    static EOEditingContext ec;

    @BeforeAll
    static void setUp() {
        ec = ScreenTestSupport.start();
    }

    /**
     * Builds an FAQ without saving it; the caller saves. A problem type named General must already
     * exist, or objectAtIndex(0) fails.
     */
    static FAQ faq(String question, int approved, NSTimestamp expiration) {
        FAQ f = (FAQ) EOUtilities.createAndInsertInstance(ec, "FAQ");
        f.setQuestion(question);
        f.setAnswer("Answer to " + question);
        f.setApproved(Integer.valueOf(approved));
        f.setExpirationDate(expiration);
        f.setSubscriber(ScreenTestSupport.subscriber(ec));
        f.setSubscriberId(Integer.valueOf(1));
        f.setProblemtype((ProblemType) EOUtilities.objectsMatchingKeyAndValue(ec, "ProblemType", "problemTypeName", "General").objectAtIndex(0));
        return f;
    }

    @Test
    void clientFaqSearchShowsOnlyApprovedUnexpiredPublicFaqs() {
        ScreenTestSupport.client(ec, "faq.reader");
        faq("printer driver portal", 1, null);
        faq("printer driver draft", 0, null);
        // Expires 86400000 ms, which is 24 hours, before now.
        faq("printer driver expired", 1, new NSTimestamp(System.currentTimeMillis() - 86400000L));
        // All four FAQs match "printer driver". Only the approved one with no expiration date and
        // no private flag is expected in the results.
        FAQ hidden = faq("printer driver private", 1, null);
        hidden.setIsPrivate(Integer.valueOf(1));
        ec.saveChanges();

        Session s = ScreenTestSupport.clientSession("faq.reader");
        FaqViewer viewer = (FaqViewer) WOApplication.application().pageWithName("FaqViewer", s.context());
        viewer._setBindings(new NSDictionary(s.currentClient(), "aClient"));
        viewer.searchText = "printer driver";
        viewer.filterFAQs();
        NSArray shown = viewer.listDG.allObjects();
        // On failure, the message lists the questions that were shown.
        assertEquals(1, shown.count(), String.valueOf(shown.valueForKey("question")));
        viewer.aFAQ = (FAQ) shown.objectAtIndex(0);
        assertEquals("printer driver portal", viewer.aFAQ.question());
        viewer.toggleAnswerVisibility();
        assertTrue(viewer.aFAQ.answerVisible);
        viewer.clearSearchParameters();
        // Clearing the search empties the list rather than showing every FAQ.
        assertEquals(0, viewer.listDG.allObjects().count());
    }

    @Test
    void clientMessagesSaveCancelAndHide() {
        ScreenTestSupport.client(ec, "message.reader");
        ec.saveChanges();
        Session s = ScreenTestSupport.clientSession("message.reader");
        EOEditingContext mec = MDSEditingContext.newEditingContext("messageEc");
        Message m = (Message) EOUtilities.createAndInsertInstance(mec, "Message");
        m.setText("Maintenance tonight");
        m.setShowClients(Integer.valueOf(1));
        m.setDate(new NSTimestamp());
        m.setSubscriberId(Integer.valueOf(1));
        ClientMessageViewer viewer = (ClientMessageViewer) WOApplication.application().pageWithName("ClientMessageViewer", s.context());
        // The viewer's save and cancel act on this bound context, which holds the new message.
        viewer._setBindings(new NSDictionary(mec, "ec"));
        viewer.saveAction();
        assertEquals("Changes have been saved.", viewer.dialogMessageObject().message());
        // An edit made after the save is undone by cancel, so the stored text stays the saved one.
        m.setText("changed but cancelled");
        viewer.cancelAction();
        Message saved = MDSUtils.localInstanceOfObject(MDSEditingContext.newEditingContext("messageCheck"), m);
        assertEquals("Maintenance tonight", saved.text());
        viewer.hideMessages();
        // Hiding the messages is recorded on the session.
        assertTrue(s.clientMessagesViewed());
    }
}
