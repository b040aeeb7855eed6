/*
 * Drives one tech message through its whole life on the message screens. The admin tech creates it
 * in MessageList and MessageEditor, first meeting the blank-text and not-yet-visible warnings. A
 * second tech then finds it unread in MessageViewer, marks it read through MessageDisplay and
 * closes it. Finally the admin deletes it from the list. The context, session and lookup helpers
 * come from AdminScreensTest, and every check runs against the database that HelpDeskDBLoader
 * prepares.
 */
package com.bravelin.whd.ui;

import com.bravelin.whd.*;
import com.webobjects.appserver.WOApplication;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSTimestamp;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.bravelin.whd.ui.AdminScreensTest.*;
import static org.junit.jupiter.api.Assertions.*;

/** Tech messages: list, editor, viewer, display. */
public class MessageScreensTest {

    /**
     * The text prefix is "msg" followed by the nanosecond clock modulo 100000, so it carries up to
     * five digits. It keeps this run's message text apart from messages that earlier runs left in
     * the same database.
     */
    static final String P = "msg" + System.nanoTime() % 100000;

    @BeforeAll
    static void setUp() {
        HelpDeskDBLoader.createOrUpdateDatabase(null);
    }

    /**
     * Collects the "text" value of every message through key-value coding and tests it for exact
     * equality, so a message whose text only contains the given string does not match.
     */
    static boolean hasText(NSArray messages, String text) {
        return ((NSArray) messages.valueForKey("text")).containsObject(text);
    }

    @Test
    void newMessageIsSavedReadAndClosed() {
        WOContext ctx = techContext();
        Session s = session(ctx);
        MessageList list = (MessageList) WOApplication.application().pageWithName("MessageList", ctx);
        list.newMessage();
        assertEquals(Boolean.TRUE, list.editorVisible);
        Message m = list.aMessageToEdit;
        MessageEditor editor = (MessageEditor) WOApplication.application().pageWithName("MessageEditor", ctx);
        // The editor gets the bindings the list page would hand it: the list's editing context,
        // the new message, and both the new and visible flags set.
        editor._setBindings(new NSDictionary(new Object[] { list.ec(), m, Boolean.TRUE, Boolean.TRUE },
            new String[] { "ec", "aMessage", "isNew", "editorVisible" }));
        // No text has been set yet, so this save must stop with the "Please add a message" prompt.
        editor.saveAction();
        assertTrue(editor.dialogMessageObject().message().contains("Please add a message"));
        m.setText(P + " server down tonight");
        // With text and an audience set, the save goes through but warns that the message is not
        // visible yet. Moving the scheduled start a minute into the past then makes the third save
        // report plain success.
        editor.setMessageAudience(1);
        editor.saveAction();
        assertTrue(editor.dialogMessageObject().message().contains("not be visible until"), editor.dialogMessageObject().message());
        m.setScheduledStartDate(new NSTimestamp(System.currentTimeMillis() - 60000));
        editor.saveAction();
        assertEquals("Changes have been saved.", editor.dialogMessageObject().message());
        list.updateMessageList();
        assertTrue(hasText(list.listDG().allObjects(), P + " server down tonight"));
        // Cancelling the editor hands back the Menubar page, not the list.
        assertTrue(editor.cancelAction() instanceof Menubar);

        // another tech sees it unread, reads it, then closes it
        EOEditingContext ec = s.defaultEditingContext();
        // A second tech under the same subscriber, saved before use, so the message has a reader
        // other than the tech who wrote it.
        Tech plain = (Tech) EOUtilities.createAndInsertInstance(ec, "Tech");
        plain.takeValueForKey(P + "plain", "userName");
        plain.takeValueForKey(s.subscriber().id(), "subscriberId");
        plain.takeValueForKey(s.subscriber(), "subscriber");
        ec.saveChanges();
        Tech admin = s.currentTech();
        s.setCurrentTech(plain);
        // Clearing the stored viewer state makes the viewer open as it would on first use, which
        // the assertion below checks is the unread tab.
        s.setMessageViewerState(null);
        try {
            MessageViewer viewer = list.showMessageViewer();
            body(viewer, ctx);
            assertTrue(viewer.unreadTabSelected);
            assertTrue(hasText(viewer.messagesToDisplay, P + " server down tonight"));
            viewer.toggleMessagViewer();
            assertFalse(viewer.unreadTabSelected);
            // Toggling away from the unread tab records state 2 in the session.
            assertEquals(2, s.messageViewerState().intValue());

            // MessageDisplay is bound to the viewer's editing context, so it gets that context's
            // instance of the message rather than the editor's.
            Message local = (Message) EOUtilities.localInstanceOfObject(viewer.ec(), m);
            MessageDisplay display = (MessageDisplay) WOApplication.application().pageWithName("MessageDisplay", ctx);
            display._setBindings(new NSDictionary(new Object[] { viewer.ec(), local, viewer.aTech() }, new String[] { "ec", "aMessage", "aTech" }));
            display.markRead();
            // The tech is fetched again so that the unread and visible lists reflect what markRead
            // stored.
            Tech stored = (Tech) find("Tech", "userName", P + "plain").objectAtIndex(0);
            assertFalse(hasText(stored.unreadMessages(), P + " server down tonight"));
            assertTrue(hasText(stored.visibleMessages(), P + " server down tonight"));
            WOComponent next = display.closeMessage();
            assertTrue(next instanceof MessageViewer);
            ((MessageViewer) next).goReadMessages();
            assertFalse(hasText(((MessageViewer) next).messagesToDisplay, P + " server down tonight"));
        } finally {
            // The admin is restored even when an assertion fails, because the delete below and any
            // later test expect the admin as current tech.
            s.setCurrentTech(admin);
        }

        // the admin deletes it from the list
        list.aMessage = (Message) EOUtilities.localInstanceOfObject(ec, m);
        list.deleteMessage();
        assertFalse(hasText(list.listDG().allObjects(), P + " server down tonight"));
    }
}
