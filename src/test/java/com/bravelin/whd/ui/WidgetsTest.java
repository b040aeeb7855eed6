/*
 * Tests the help desk page widgets. Each widget is built through the application's page factory
 * and given bindings the way its template would give them. The test then checks what its accessors
 * return. The database is created or updated once before any test runs. techContext, session and
 * problemType come from the statically imported admin screen tests. Each test that inserts objects
 * does so in the session's default editing context and reverts it at the end, so none of them are
 * saved.
 */
package com.bravelin.whd.ui;

import static com.bravelin.whd.ui.AdminScreensTest.*;
import static org.junit.jupiter.api.Assertions.*;

import com.bravelin.util.MDSUtils;
import com.bravelin.whd.*;
import com.webobjects.appserver.WOApplication;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSKeyValueCoding;
import com.webobjects.foundation.NSTimestamp;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Widgets of the pages. */
class WidgetsTest {

    @BeforeAll
    static void setUp() {
        // Runs once for the whole class, so every test works against the same database state.
        HelpDeskDBLoader.createOrUpdateDatabase(null);
    }

    /** The widget as its page's template makes it: named, given its bindings (name, value...). */
    static <T extends WOComponent> T widget(WOContext ctx, String name, Object... kv) {
        // The unchecked cast takes its type from the caller's target, so a wrong widget type fails
        // with a ClassCastException at the call site, not here.
        T w = (T) WOApplication.application().pageWithName(name, ctx);
        // kv alternates key and value. The integer division drops an odd trailing element, so five
        // items give two bindings.
        Object[] values = new Object[kv.length / 2];
        String[] keys = new String[kv.length / 2];
        for (int i = 0; i < values.length; i++) {
            keys[i] = (String) kv[2 * i];
            // NSDictionary cannot hold null, so a null value is stored as NullValue, as the
            // MDSMailto test does with its email binding.
            values[i] = kv[2 * i + 1] == null ? NSKeyValueCoding.NullValue : kv[2 * i + 1];
        }
        // Installing the pairs as associations lets the component read them as bindings from a
        // parent template, with no real parent page.
        MDSUtils.setComponentAssociations(w, new NSDictionary(values, keys));
        return w;
    }

    /**
     * Builds an unsaved open ticket for the session's subscriber, with status and priority taken
     * from the session's preference. Subject and text may be null, as the empty report case uses.
     */
    static JobTicket ticket(EOEditingContext ec, Session s, String subject, String text) {
        Preference pref = s.aPreference();
        JobTicket t = new JobTicket();
        ec.insertObject(t);
        t.setSubscriber(s.subscriber());
        t.setSubject(subject);
        t.setQuestionText(text);
        t.setStatustype(pref.statusTypeOpen());
        t.setPrioritytype(pref.defaultPriority());
        t.setReportDate(new NSTimestamp());
        t.setLastUpdated(new NSTimestamp());
        return t;
    }

    @Test
    void pageTitleAppendsTheTitleBinding() {
        WOContext ctx = techContext();
        Session s = session(ctx);
        String base = s.aPreference().defaultPageTitle();
        // The title binding is appended to the preference's default title after " - ".
        assertEquals(base + " - Login", ((PageTitleComponent) widget(ctx, "PageTitleComponent", "title", "Login")).title());
        PageTitleComponent plain = widget(ctx, "PageTitleComponent");
        assertEquals(base, plain.title());
        // plain is reused after the preference is cleared, so this assertion relies on title()
        // being worked out on each call and falling back to the class constant.
        s.setAPreference(null);
        assertEquals(Preference.DEFAULT_PAGE_TITLE, plain.title());
    }

    @Test
    void dbPanelSuccessCallsTheParentCallbackOrContinues() {
        Main main = LoginTest.main();
        main.showDBConfig = true;
        DBConfigPanel p = (DBConfigPanel) WOApplication.application().pageWithName("DBConfigPanel", main.context());
        // The parent must be set before the success actions run, because the callback name is
        // resolved on Main.
        p._setParent(main);
        p.onSuccessfulSaveCallbackAction = "newDBSettings";
        assertNull(p.performComponentSuccessActions());
        assertFalse(main.showDBConfig);
        // With an empty callback, the continuePage name decides the page that is returned instead.
        p.onSuccessfulSaveCallbackAction = "";
        p.continuePage = "Main";
        assertTrue(p.performComponentSuccessActions() instanceof Main);
    }

    @Test
    void newTicketAssignmentLabelAndOverride() {
        WOContext ctx = techContext();
        Session s = session(ctx);
        EOEditingContext ec = s.defaultEditingContext();
        // The time-based suffix keeps group and problem type names apart between runs on the
        // shared database, giving names such as wid12345Desk.
        String p = "wid" + System.nanoTime() % 100000;
        Tech admin = s.currentTech();
        ProblemType pt = problemType(ec, s.subscriber(), p + "Scanners");
        pt.setClient(admin);
        JobTicket t = ticket(ec, s, "New", "");
        t.setProblemtype(pt);
        TicketNewDetails page = widget(ctx, "TicketNewDetails", "aJobTicket", t);
        // With only a client set on the problem type, the label names that tech as lead tech.
        assertEquals("<b>Lead Tech</b>: " + admin.fullName(), page.ruleAssigneeString());

        TechGroup g = new TechGroup();
        ec.insertObject(g);
        g.setSubscriber(s.subscriber());
        g.setName(p + "Desk");
        TechGroupLevel level = new TechGroupLevel();
        ec.insertObject(level);
        level.setLevel(1);
        level.setTechGroup(g);
        // Once the problem type belongs to a group that has a level, the expected label switches
        // to the group.
        g.addObjectToBothSidesOfRelationshipWithKey(pt, "problemtypes");
        assertEquals("<b>Tech Group</b>: " + p + "Desk", page.ruleAssigneeString());

        // a tech limited to his groups' request types may override only for those
        Tech tech = (Tech) EOUtilities.createAndInsertInstance(ec, "Tech");
        tech.takeValueForKey(p + "tech", "userName");
        tech.takeValueForKey(s.subscriber(), "subscriber");
        // Only the tech-group limit is turned on, so group membership alone decides whether the
        // override shows.
        tech.setAllowTechAssignOverride(1);
        tech.setLimitTicketByTechGroup(1);
        tech.setLimitTicketView(0);
        tech.setLimitByDeptGroup(0);
        t.setUserLoggedBy(tech);
        // The tech is not yet in the problem type's group, so the override stays hidden.
        assertFalse(page.overrideVisibleToTech());
        tech.addObjectToBothSidesOfRelationshipWithKey(g, "techGroups");
        assertTrue(page.overrideVisibleToTech());
        // Even with group membership, turning off the override permission hides it again.
        tech.setAllowTechAssignOverride(0);
        assertFalse(page.overrideVisibleToTech());
        ec.revert();
    }

    @Test
    void displayOnlyWidgets() {
        WOContext ctx = techContext();
        Session s = session(ctx);
        EOEditingContext ec = s.defaultEditingContext();
        Alert alert = new Alert();
        alert.setLevel(2);
        AlertLevelLabel label = widget(ctx, "AlertLevelLabel", "anAlert", alert);
        assertEquals("alertLevel2Left", label.alertTokenLeft());
        assertEquals("alertLevel2Right", label.alertTokenRight());
        // The runs of spaces and the blank lines give the problem report text to collapse.
        JobTicket t = ticket(ec, s, "Printer   jam", "Paper\n\n stuck in the tray");
        AlertToken token = widget(ctx, "AlertToken", "aJobTicket", t);
        assertEquals("alertLevel0Middle", token.alertTokenMiddle());

        assertEquals("group_level_3", ((GroupLevelIndicator) widget(ctx, "GroupLevelIndicator", "levelNumber", 3)).cssClass());
        // A level of 7 is expected to give the level 5 class.
        assertEquals("group_level_5", ((GroupLevelIndicator) widget(ctx, "GroupLevelIndicator", "levelNumber", 7)).cssClass());

        TicketListProblemReport report = widget(ctx, "TicketListProblemReport", "ticket", t, "shortReportLength", 20);
        // The subject and description are read only after rendering, which is when the widget
        // fills them in with the short report length.
        report.appendToResponse(new WOResponse(), ctx);
        assertEquals("Printer jam: ", report.subject());
        assertEquals("Pape...", report.description());
        // A ticket with a null subject and null text must show the [Empty] placeholder as its
        // description.
        TicketListProblemReport empty = widget(ctx, "TicketListProblemReport", "ticket", ticket(ec, s, null, null));
        empty.appendToResponse(new WOResponse(), ctx);
        assertEquals("[Empty]", empty.description());

        // Twelve x's with a maximum word length of 5 are expected to split into pieces of 5, 5 and
        // 2, while "ok" stays whole.
        StickyNoteComponent note = widget(ctx, "StickyNoteComponent", "text", "x".repeat(12) + " ok",
            "maxWordLength", 5, "noteColor", "BLUE", "useSmallerFont", Boolean.TRUE);
        assertEquals("xxxxx xxxxx xx ok", note.text());
        assertEquals("stickyNoteBlueSmall", note.stickyNoteClass());
        assertEquals("noteRightColBlue", note.noteRightColClass());
        assertEquals("stickyNote", ((StickyNoteComponent) widget(ctx, "StickyNoteComponent", "noteColor", "yellow")).stickyNoteClass());

        CustomFieldHandler handler = new CustomFieldHandler(t, CustomField.TICKET_TYPE, s.aPreference(), null);
        InlineCustomFieldsListView cells = widget(ctx, "InlineCustomFieldsListView", "customFieldHandler", handler);
        assertEquals("class=\"leftAlign\"", cells.otherTagString());
        assertEquals("1", cells.rowspan());
        // Setting the updated flag is expected to raise the rowspan from 1 to 3.
        t.setUpdatedFlag(1);
        assertEquals("3", cells.rowspan());
        ec.revert();
    }

    @Test
    void portalButtonCallsTheParentAction() {
        WOContext ctx = techContext();
        ClientTools tools = (ClientTools) WOApplication.application().pageWithName("ClientTools", ctx);
        ClientNavigationButton button = widget(ctx, "ClientNavigationButton", "parentAction", "goHelpHistory", "label", "History");
        // The parentAction name is resolved on the parent, so ClientTools must be set as the
        // parent before the button acts.
        button._setParent(tools);
        assertNull(button.buttonAction());
        assertEquals(ClientTools.HELP_HISTORY, tools.selectedTabName);
        // A fresh widget is needed for each binding set, because the bindings are fixed when the
        // widget is made.
        button = widget(ctx, "ClientNavigationButton", "parentAction", "logout");
        button._setParent(tools);
        assertTrue(button.buttonAction() instanceof LogoutPage);
    }

    @Test
    void mapAndMailLinksOfAClient() {
        WOContext ctx = techContext();
        Session s = session(ctx);
        EOEditingContext ec = s.defaultEditingContext();
        Client c = new Client();
        ec.insertObject(c);
        c.setFirstName("Jane");
        c.setLastName("Doe");
        c.setEmail("jane@example.com");
        // The client has no address yet, so the map button is hidden.
        assertFalse(((GoogleMapLink) widget(ctx, "GoogleMapLink", "client", c)).buttonVisible());
        c.setAddress("1 Main St");
        c.setCity("New York");
        c.setZip("10001");
        GoogleMapLink map = widget(ctx, "GoogleMapLink", "client", c);
        assertTrue(map.buttonVisible());
        // Address, city and zip are joined with ", ", the name is put in parentheses, and spaces
        // become '+'.
        assertEquals("1+Main+St,+New+York,+10001,+(Jane+Doe)", map.googleMapLink());
        assertFalse(((GoogleMapLink) widget(ctx, "GoogleMapLink")).buttonVisible());

        JobTicket t = ticket(ec, s, "Mail", "");
        // The id is stored directly under its key because the ticket is never saved. Here 42
        // yields the encoded subject Ticket%2042.
        t.takeStoredValueForKey(42, "jobTicketId");
        MDSMailto mail = widget(ctx, "MDSMailto", "aPerson", c, "aLinkedObject", t);
        assertTrue(mail.hasEmail());
        assertEquals("mailto:jane@example.com?Subject=Ticket%2042", mail.mailtoLink());
        // The explicit null email binding wins over the person's address, so the link falls back
        // to the display string.
        MDSMailto none = widget(ctx, "MDSMailto", "email", null, "aPerson", c, "displayString", "help@example.com");
        assertFalse(none.hasEmail());
        assertEquals("mailto:help@example.com", none.mailtoLink());
        ec.revert();
    }
}
