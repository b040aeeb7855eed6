/*
 * Exercises the tech-side ticket screens: home tabs, ticket search and saved queries, the ticket
 * list, the editor, bulk actions and the editor's widgets. Each test builds its data in the shared
 * editing context from ScreenTestSupport.start, or in its own context, and saves it. It then opens
 * pages in a fresh session of the admin or a named tech, and reads results back through a new
 * editing context, so the checks see what was written to the database. ScreenTestSupport must be
 * started before its other helpers run, because start creates the Application and the database.
 * Its builders attach every object to subscriber 1 and save nothing themselves.
 */
package com.bravelin.whd.ui;

import static org.junit.jupiter.api.Assertions.*;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.MDSEditingContext;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.HistoryEntry;
import com.bravelin.whd.HelpDeskDBLoader;
import com.webobjects.foundation.NSData;
import er.ajax.AjaxUploadProgress;
import com.bravelin.whd.TicketAttachment;
import com.bravelin.whd.Client;
import com.bravelin.whd.Asset;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Location;
import com.bravelin.whd.Preference;
import com.bravelin.whd.ProblemType;
import com.bravelin.whd.Query;
import com.bravelin.whd.Session;
import com.bravelin.whd.StatusType;
import com.bravelin.whd.Subscriber;
import com.bravelin.whd.Tech;
import com.bravelin.whd.TechGroup;
import com.bravelin.whd.TechGroupLevel;
import com.bravelin.whd.TechNote;
import com.bravelin.whd.TicketBulkAction;
import com.webobjects.appserver.WOApplication;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WODisplayGroup;
import com.webobjects.appserver.WORequest;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSTimestamp;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Tech-side ticket screens: home tabs, search, list, editor, bulk actions and editor widgets. */
class TicketScreensTest {
    /**
     * Shared by all tests in the class. Any object a test inserts but does not save stays in it
     * and is saved by the next test's saveChanges.
     */
    static EOEditingContext ec;

    @BeforeAll
    static void setUp() {
        // Creates the application and database once for the class, before any page is made.
        ec = ScreenTestSupport.start();
    }

    static JobTicket ticket(EOEditingContext ec, String subject, Tech tech) {
        // A null tech leaves the ticket unassigned.
        JobTicket t = ScreenTestSupport.ticket(ec, subject);
        t.setClientTech(tech);
        return t;
    }

    @Test
    void homeTabsSaveSelectedTabInTechPrefs() {
        Session s = ScreenTestSupport.techSession();
        WHD home = (WHD) WOApplication.application().pageWithName("WHD", s.context());
        home.selectedTabName = home.GROUP_TICKETS;
        assertNull(home.saveSelectedTab());
        // Read through a fresh editing context, so the check sees the admin's stored preferences
        // and not the session's cached copy.
        Tech admin = ScreenTestSupport.admin(MDSEditingContext.newEditingContext("check"));
        assertTrue(admin.subOptionPrefs().contains(home.GROUP_TICKETS), admin.subOptionPrefs());
        // the next home page opens on the saved tab
        WHD again = (WHD) WOApplication.application().pageWithName("WHD", ScreenTestSupport.techSession().context());
        assertEquals(again.GROUP_TICKETS, again.selectedTabName);
    }

    @Test
    void myAndGroupTicketsListOnlyOwnUndeletedTicketsNewestFirst() {
        Tech admin = ScreenTestSupport.admin(ec);
        JobTicket older = ticket(ec, "myjobs older", admin);
        // The older ticket's lastUpdated is pushed back one minute so the newest-first order has a
        // clear answer.
        older.setLastUpdated(new NSTimestamp(System.currentTimeMillis() - 60000));
        JobTicket newer = ticket(ec, "myjobs newer", admin);
        JobTicket deleted = ticket(ec, "myjobs deleted", admin);
        deleted.setDeleted(Integer.valueOf(1));
        JobTicket other = ticket(ec, "myjobs unassigned", null);
        // A group level that has the admin as a tech. Placing the unassigned ticket on it makes
        // that ticket appear on GroupJobs but not on MyJobs.
        TechGroup group = (TechGroup) EOUtilities.createAndInsertInstance(ec, "TechGroup");
        group.takeValueForKey("Group jobs group", "name");
        group.takeValueForKey(ScreenTestSupport.subscriber(ec), "subscriber");
        TechGroupLevel level = (TechGroupLevel) EOUtilities.createAndInsertInstance(ec, "TechGroupLevel");
        level.setLevel(Integer.valueOf(1));
        level.addObjectToBothSidesOfRelationshipWithKey(group, "techGroup");
        level.addObjectToBothSidesOfRelationshipWithKey(admin, "techs");
        other.setTechGroupLevel(level);
        ec.saveChanges();

        MyJobs mine = (MyJobs) WOApplication.application().pageWithName("MyJobs", ScreenTestSupport.techSession().context());
        NSArray shown = mine.ticketDG.allObjects();
        int iNew = ScreenTestSupport.indexOfSubject(shown, "myjobs newer");
        int iOld = ScreenTestSupport.indexOfSubject(shown, "myjobs older");
        assertTrue(iNew >= 0 && iOld > iNew, "newest first: " + iNew + " " + iOld);
        assertEquals(-1, ScreenTestSupport.indexOfSubject(shown, "myjobs deleted"));
        assertEquals(-1, ScreenTestSupport.indexOfSubject(shown, "myjobs unassigned"));

        GroupJobs groupPage = (GroupJobs) WOApplication.application().pageWithName("GroupJobs", ScreenTestSupport.techSession().context());
        // Called explicitly before the display group is read.
        groupPage.updateTicketDisplay();
        NSArray groupShown = groupPage.ticketDG.allObjects();
        assertTrue(ScreenTestSupport.indexOfSubject(groupShown, "myjobs unassigned") >= 0);
        assertEquals(-1, ScreenTestSupport.indexOfSubject(groupShown, "myjobs deleted"));
    }

    @Test
    void searchTicketsFiltersByWordsAndStatusWithinViewLimits() {
        Tech limited = ScreenTestSupport.tech(ec, "search.limited");
        Location mine = ScreenTestSupport.location(ec, "Search Own Site");
        Location other = ScreenTestSupport.location(ec, "Search Other Site");
        limited.addObjectToBothSidesOfRelationshipWithKey(mine, "locations");
        // With limitTicketView on, this tech sees only tickets of its own locations, here only
        // "Search Own Site".
        limited.setLimitTicketView(Integer.valueOf(1));
        JobTicket here = ticket(ec, "searchword printer jammed", null);
        here.setLocation(mine);
        JobTicket there = ticket(ec, "searchword printer elsewhere", null);
        there.setLocation(other);
        JobTicket resolved = ticket(ec, "searchword printer fixed", null);
        resolved.setLocation(mine);
        resolved.setStatustype(ScreenTestSupport.subscriber(ec).preference().statusTypeResolved());
        ec.saveChanges();

        TicketSearch page = (TicketSearch) WOApplication.application().pageWithName("TicketSearch",
                ScreenTestSupport.techSession("search.limited").context());
        page.searchText = "searchword printer";
        // The status type is fetched into the page's own editing context, because the page
        // compares it with objects of that context.
        page.selectedStatusType = MDSUtils.localInstanceOfObject(page.ec(),
                ScreenTestSupport.subscriber(ec).preference().statusTypeOpen());
        assertNull(page.searchTickets());
        NSArray found = page.ticketDG.allObjects();
        assertEquals(1, found.count(), "only the open ticket of the tech's own location");
        assertEquals("searchword printer jammed", ((JobTicket) found.objectAtIndex(0)).subject());

        // the admin sees all locations; a ticket number search finds exactly that ticket
        TicketSearch adminPage = (TicketSearch) WOApplication.application().pageWithName("TicketSearch",
                ScreenTestSupport.techSession().context());
        adminPage.searchText = "searchword printer";
        adminPage.searchTickets();
        // No status is selected and the admin has no location limit, so all three "searchword
        // printer" tickets match.
        assertEquals(3, adminPage.ticketDG.allObjects().count());
        adminPage.searchText = null;
        // A number search alone must find only that ticket, so the text is cleared first.
        adminPage.ticketNumberStr = String.valueOf(there.jobTicketId());
        adminPage.searchTickets();
        assertEquals(1, adminPage.ticketDG.allObjects().count());
        // A ticket number that is not numeric finds nothing rather than failing.
        adminPage.ticketNumberStr = "abc";
        adminPage.searchTickets();
        assertEquals(0, adminPage.ticketDG.allObjects().count());
        adminPage.ticketNumberStr = null;
        // The chained assignment sets both the PO and part number to "none". Together with a new
        // model that no ticket has, the search must return nothing.
        adminPage.poNumber = adminPage.partNumber = "none";
        adminPage.selectedModel = (com.bravelin.whd.Model) EOUtilities.createAndInsertInstance(adminPage.ec(), "Model");
        adminPage.searchTickets();
        assertEquals(0, adminPage.ticketDG.allObjects().count());
    }

    @Test
    void savedSearchRunsAgainAndSharedOnesAreDeletedByAdminsOnly() {
        Tech other = ScreenTestSupport.tech(ec, "query.tech");
        ticket(ec, "savedquery alpha", null);
        ticket(ec, "savedquery beta", null);
        ticket(ec, "unrelated gamma", null);
        ec.saveChanges();

        TicketSearch page = (TicketSearch) WOApplication.application().pageWithName("TicketSearch",
                ScreenTestSupport.techSession().context());
        page.initQueryDG();
        page.searchText = "savedquery";
        page.queryName = "My saved query";
        // allTechs set to 1 makes the query visible to other techs, as the next block checks.
        page.allTechs = Integer.valueOf(1);
        page.saveQuery();
        Query saved = (Query) page.queryDG.allObjects().objectAtIndex(0);
        assertEquals("My saved query", saved.name());

        // another tech reruns the shared query but cannot delete it
        TicketSearch techPage = (TicketSearch) WOApplication.application().pageWithName("TicketSearch",
                ScreenTestSupport.techSession("query.tech").context());
        techPage.initQueryDG();
        // The saved query is brought into the other tech's editing context so containsObject can
        // match it there.
        Query shared = MDSUtils.localInstanceOfObject(techPage.ec(), saved);
        assertTrue(techPage.queryDG.allObjects().containsObject(shared), "shared query is listed for other techs");
        techPage.selectedQuery = shared;
        techPage.executeQuery();
        NSArray found = techPage.ticketDG.allObjects();
        // "savedquery" matches alpha and beta; "unrelated gamma" is left out.
        assertEquals(2, found.count());
        assertTrue(ScreenTestSupport.indexOfSubject(found, "savedquery beta") >= 0);
        // A tech who is not an admin gets an error, and the shared query stays in the list.
        techPage.deleteQuery();
        assertTrue(techPage.dialogMessageObject().isShowingErrorMessage());
        assertTrue(techPage.queryDG.allObjects().containsObject(shared));

        // a query saved with a model also finds the tickets of that model
        com.bravelin.whd.Model model = (com.bravelin.whd.Model) EOUtilities.createAndInsertInstance(ec, "Model");
        ticket(ec, "savedquery model", null).takeValueForKey(model, "model");
        ec.saveChanges();
        // The page still holds searchText "savedquery" from before, so this query combines the
        // words with the model. Only "savedquery model" matches, giving a count of 1. Index 0 is
        // taken to be the newly saved query.
        page.selectedModel = (com.bravelin.whd.Model) MDSUtils.localInstanceOfObject(page.ec(), model);
        page.queryName = "Model query";
        page.saveQuery();
        page.selectedQuery = (Query) page.queryDG.allObjects().objectAtIndex(0);
        page.executeQuery();
        assertEquals(1, page.ticketDG.allObjects().count());

        // The admin's delete is checked in a fresh context, where no query of that name is left.
        page.selectedQuery = saved;
        page.deleteQuery();
        EOEditingContext check = MDSEditingContext.newEditingContext("queryCheck");
        assertEquals(0, EOUtilities.objectsMatchingKeyAndValue(check, "Query", "name", "My saved query").count());
    }

    @Test
    void ticketListExportsTsvPrintViewAndPickTicketAssigns() {
        JobTicket unassigned = ticket(ec, "pick me up", null);
        ec.saveChanges();
        TicketSearch page = (TicketSearch) WOApplication.application().pageWithName("TicketSearch",
                ScreenTestSupport.techSession().context());
        page.searchText = "pick me up";
        page.searchTickets();

        WOComponent tsv = page.jobsToTSV();
        String body = tsv.generateResponse().contentString();
        // The TSV starts with a "Ticket" header column, and the subject appears as a tab-delimited
        // field.
        assertTrue(body.startsWith("Ticket\t"), body);
        assertTrue(body.contains("\t" + "pick me up" + "\t"), body);
        TicketListPrintView print = page.ticketListPrintView();
        assertSame(page.ticketDG, print.ticketDG);

        TicketList list = (TicketList) WOApplication.application().pageWithName("TicketList", page.context());
        // The search page itself is bound as editTicketAction, so picking a ticket hands control
        // back to it.
        list._setBindings(new NSDictionary(new Object[] { page.ticketDG, page.ec(), page },
                new String[] { "ticketDG", "ec", "editTicketAction" }));
        list.setAJobTicket((JobTicket) page.ticketDG.allObjects().objectAtIndex(0));
        // pickTicket assigns the ticket to the session's tech (the admin), selects it in the
        // display group and records an "Assigned to" history entry, as the checks below confirm.
        assertNull(list.pickTicket());
        JobTicket picked = (JobTicket) page.ticketDG.selectedObject();
        assertEquals(unassigned.jobTicketId(), picked.jobTicketId());
        EOEditingContext check = MDSEditingContext.newEditingContext("pickCheck");
        JobTicket saved = (JobTicket) EOUtilities.objectWithPrimaryKeyValue(check, "JobTicket", unassigned.jobTicketId());
        assertEquals(HelpDeskDBLoader.ADMIN_USER_NAME, saved.clientTech().userName());
        assertTrue(((HistoryEntry) saved.historyentries().lastObject()).entryText().startsWith("Assigned to"));
    }

    @Test
    void newTicketIsSavedThroughTheEditor() {
        TicketSearch page = (TicketSearch) WOApplication.application().pageWithName("TicketSearch",
                ScreenTestSupport.techSession().context());
        page.newTicket();
        assertFalse(page.listVisible());
        Ticket editor = (Ticket) WOApplication.application().pageWithName("Ticket", page.context());
        editor._setBindings(new NSDictionary(new Object[] { page.ticketDG, page.ec() }, new String[] { "ticketDG", "ec" }));
        // Rendering the editor with no selected ticket makes it start a new one.
        editor.generateResponse();
        JobTicket fresh = editor.aJobTicket();
        assertNotNull(fresh, "the editor starts a new ticket");
        fresh.setSubject("made in the editor");
        // Saving without a request type is refused, and the ticket stays unsaved.
        editor.saveAction();
        assertEquals("You must assign a Request Type.", editor.dialogMessageObject().message());
        assertTrue(fresh.isNew());
        editor.dialogMessageObject().clearMessage();
        // the type's group gives new tickets to its manager, who wants assignment mail
        EOEditingContext setup = MDSEditingContext.newEditingContext("editorType");
        Tech assignee = ScreenTestSupport.tech(setup, "editorassignee");
        assignee.setEmailOnTicketAssignment(Integer.valueOf(1));
        TechGroup group = (TechGroup) EOUtilities.createAndInsertInstance(setup, "TechGroup");
        group.setSubscriber(ScreenTestSupport.subscriber(setup));
        group.setManager(assignee);
        AdminScreensTest.problemType(setup, group.subscriber(), "Editor type").setTechgroup(group);
        setup.saveChanges();
        ProblemType type = (ProblemType) EOUtilities.objectsMatchingKeyAndValue(page.ec(), "ProblemType", "problemTypeName", "Editor type").objectAtIndex(0);
        // With level one's autoAssign set to 2, the save gives the ticket to the group's manager;
        // the dialog message and the stored clientTech both name "editorassignee".
        type.techgroup().levelOne().setAutoAssign(Integer.valueOf(2));
        fresh.setProblemtype(type);
        fresh.setQuestionText("made in the editor");
        fresh.setSendTechEmail(Integer.valueOf(0));
        editor.saveAction();
        assertFalse(editor.dialogMessageObject().isShowingErrorMessage(), editor.dialogMessageObject().message());
        assertTrue(editor.dialogMessageObject().message().contains("editorassignee"), editor.dialogMessageObject().message());
        EOEditingContext check = MDSEditingContext.newEditingContext("newCheck");
        NSArray saved = EOUtilities.objectsMatchingKeyAndValue(check, "JobTicket", "subject", "made in the editor");
        assertEquals(1, saved.count());
        assertNotNull(((JobTicket) saved.objectAtIndex(0)).statustype());
        assertEquals("editorassignee", ((JobTicket) saved.objectAtIndex(0)).clientTech().userName());
        // Hiding the detail shows the list again, undoing newTicket's change.
        page.hideDetail();
        assertTrue(page.listVisible());
    }

    @Test
    void techPickListsLeaveOutInactiveTechs() {
        EOEditingContext setup = MDSEditingContext.newEditingContext("inactiveTech");
        Tech away = ScreenTestSupport.tech(setup, "inactivetech");
        // Deleted is 0 and only inactive is set, so inactivity alone must remove the tech from the
        // pick list.
        away.setDeleted(Integer.valueOf(0));
        away.setInactive(Integer.valueOf(1));
        setup.saveChanges();
        TicketSearch page = (TicketSearch) WOApplication.application().pageWithName("TicketSearch",
                ScreenTestSupport.techSession().context());
        NSArray userNames = (NSArray) page.techArray().valueForKey("userName");
        assertTrue(userNames.containsObject(HelpDeskDBLoader.ADMIN_USER_NAME));
        assertFalse(userNames.containsObject("inactivetech"));
    }

    @Test
    void bulkActionChangesStatusOfCheckedTickets() {
        JobTicket a = ticket(ec, "bulk one", null);
        JobTicket b = ticket(ec, "bulk two", null);
        JobTicket c = ticket(ec, "bulk untouched", null);
        TicketBulkAction action = new TicketBulkAction();
        ec.insertObject(action);
        action.setName("Resolve them");
        action.setSubscriberId(Integer.valueOf(1));
        StatusType resolved = ScreenTestSupport.subscriber(ec).preference().statusTypeResolved();
        // The action's changes map statustype to Resolved, and the bulk selector applies this map
        // to each checked ticket.
        action.setChangesDictionary(new NSDictionary(resolved, "statustype"));
        ec.saveChanges();

        Session s = ScreenTestSupport.techSession();
        EOEditingContext sec = s.defaultEditingContext();
        // The tickets are brought into the session's context, and only the first two are checked;
        // c must stay Open.
        NSArray shown = MDSUtils.localInstancesOfObjects(sec, new NSArray(new Object[] { a, b, c }));
        ((JobTicket) shown.objectAtIndex(0)).setSelectedForBulkAction(true);
        ((JobTicket) shown.objectAtIndex(1)).setSelectedForBulkAction(true);
        WODisplayGroup actions = new WODisplayGroup();
        actions.setObjectArray(new NSArray(MDSUtils.localInstanceOfObject(sec, action)));
        actions.setSelectedObject(actions.allObjects().objectAtIndex(0));
        BulkActionSelector selector = (BulkActionSelector) WOApplication.application().pageWithName("BulkActionSelector", s.context());
        selector._setBindings(new NSDictionary(new Object[] { sec, new DialogMessage(), shown, shown, actions },
                new String[] { "ec", "dialogMessageObject", "displayedEntities", "allEntities", "bulkActionDG" }));
        // With only two checked tickets, the action runs in this request and returns null instead
        // of a page.
        assertNull(selector.performBulkActionOnCheckedItems(), "fewer than five tickets run inline");

        EOEditingContext check = MDSEditingContext.newEditingContext("bulkCheck");
        assertEquals("Resolved", ((JobTicket) EOUtilities.objectWithPrimaryKeyValue(check, "JobTicket", a.jobTicketId())).statustype().statusTypeName());
        assertEquals("Resolved", ((JobTicket) EOUtilities.objectWithPrimaryKeyValue(check, "JobTicket", b.jobTicketId())).statustype().statusTypeName());
        assertEquals("Open", ((JobTicket) EOUtilities.objectWithPrimaryKeyValue(check, "JobTicket", c.jobTicketId())).statustype().statusTypeName());
    }

    @Test
    void columnSelectorSavesNewTicketColumnSetForTech() {
        Tech t = ScreenTestSupport.tech(ec, "columns.tech");
        ec.saveChanges();
        Session s = ScreenTestSupport.techSession("columns.tech");
        ColumnSelectorPopupWindow popup = (ColumnSelectorPopupWindow) WOApplication.application().pageWithName("ColumnSelectorPopupWindow", s.context());
        // Column set type 1 is bound; the first checkbox is then cleared and its column name is
        // read back from columnSelectionsArray()[0][1].
        popup._setBindings(new NSDictionary(new Object[] { s.currentTech(), Integer.valueOf(1) }, new String[] { "tech", "columnSetType" }));
        popup.checkboxIndex = 0;
        popup.setCheckboxValue(Boolean.FALSE);
        String column = popup.columnSelectionsArray()[0][1];
        popup.saveAction();
        assertEquals("Changes have been saved.", popup.dialogMessageObject().message());
        Tech saved = ScreenTestSupport.techNamed(MDSEditingContext.newEditingContext("colCheck"), "columns.tech");
        assertNotNull(saved.ticketColumnSet());
        // The stored value is made lowercase text before comparison, so either a Boolean or a
        // string "false" passes.
        assertEquals("false", String.valueOf(saved.ticketColumnSet().dictionaryFromSelectionsString().objectForKey(column)).toLowerCase());
    }

    @Test
    void incidentIsLinkedToProblemAndUnlinked() {
        JobTicket problem = ticket(ec, "network is down (problem)", null);
        // An isHot value of 1 marks this ticket as the problem an incident can be linked to.
        problem.setIsHot(Integer.valueOf(1));
        JobTicket incident = ticket(ec, "cannot reach server", null);
        ec.saveChanges();
        TicketSearch page = (TicketSearch) WOApplication.application().pageWithName("TicketSearch", ScreenTestSupport.techSession().context());
        page.ticketDG.setObjectArray(new NSArray(MDSUtils.localInstanceOfObject(page.ec(), incident)));
        page.ticketDG.setSelectedObject(page.ticketDG.allObjects().objectAtIndex(0));
        Ticket editor = (Ticket) WOApplication.application().pageWithName("Ticket", page.context());
        editor._setBindings(new NSDictionary(new Object[] { page.ticketDG, page.ec() }, new String[] { "ticketDG", "ec" }));
        // The hot ticket widget belongs to the editor, so the link is saved by the editor's
        // saveAction.
        HotTicket hot = editor.hotTicket();
        hot.ticketNumber = String.valueOf(problem.jobTicketId());
        hot.problemTicketSearch();
        assertEquals(1, hot.searchResults.allObjects().count());
        hot.aProblemTicket = (JobTicket) hot.searchResults.allObjects().objectAtIndex(0);
        hot.link();
        editor.saveAction();
        assertFalse(editor.dialogMessageObject().isShowingErrorMessage(), editor.dialogMessageObject().message());
        EOEditingContext check = MDSEditingContext.newEditingContext("hotCheck");
        JobTicket savedIncident = (JobTicket) EOUtilities.objectWithPrimaryKeyValue(check, "JobTicket", incident.jobTicketId());
        // After linking, the incident is stored with isHot 2 and with the problem as its parent.
        assertEquals(Integer.valueOf(2), Integer.valueOf(savedIncident.isHot().intValue()));
        assertEquals(problem.jobTicketId(), savedIncident.parent().jobTicketId());

        // linking again is refused; unlinking from the list removes both sides
        hot.link();
        assertTrue(hot.dialogMessageObject().isShowingErrorMessage());
        LinkedTicketsList links = (LinkedTicketsList) WOApplication.application().pageWithName("LinkedTicketsList", page.context());
        // Unlinking runs in its own context, and that context is saved, so the problem re-read
        // afterwards has no child tickets.
        EOEditingContext lec = MDSEditingContext.newEditingContext("unlinkEc");
        JobTicket localIncident = MDSUtils.localInstanceOfObject(lec, savedIncident);
        links._setBindings(new NSDictionary(new Object[] { localIncident, lec }, new String[] { "aJobTicket", "ec" }));
        assertEquals(1, links.linkedTicketsArray().count());
        links.unlinkFromParent();
        lec.saveChanges();
        JobTicket savedProblem = (JobTicket) EOUtilities.objectWithPrimaryKeyValue(MDSEditingContext.newEditingContext("hotCheck2"), "JobTicket", problem.jobTicketId());
        assertEquals(0, savedProblem.childTickets().count());
    }

    @Test
    void questionViewFindsTicketsAndStartsFaqFromOne() {
        JobTicket t = ticket(ec, "How do I reset voicemail", null);
        t.setQuestionText("voicemail pin forgotten");
        ticket(ec, "Unrelated toner", null);
        ec.saveChanges();
        QuestionView view = (QuestionView) WOApplication.application().pageWithName("QuestionView", ScreenTestSupport.techSession().context());
        view.searchText = "voicemail";
        // The search must find the voicemail ticket and leave out the toner one.
        view.search();
        NSArray found = view.ticketDG.allObjects();
        assertTrue(ScreenTestSupport.indexOfSubject(found, "How do I reset voicemail") >= 0);
        assertEquals(-1, ScreenTestSupport.indexOfSubject(found, "Unrelated toner"));
        view.aJobTicket = (JobTicket) found.objectAtIndex(ScreenTestSupport.indexOfSubject(found, "How do I reset voicemail"));
        // The new FAQ takes the ticket's question text and becomes the list's selected object.
        view.createFAQ();
        assertEquals("voicemail pin forgotten", view.aFAQ.question());
        assertSame(view.aFAQ, view.listDG().selectedObject());
    }

    @Test
    void techNoteIsSavedWithTicketFlags() {
        JobTicket t = ticket(ec, "needs a tech note", ScreenTestSupport.admin(ec));
        ec.saveChanges();
        Session s = ScreenTestSupport.techSession();
        TechNoteEditor editor = (TechNoteEditor) WOApplication.application().pageWithName("TechNoteEditor", s.context());
        // initEditor TRUE makes rendering create the note being edited, so
        // aTechNoteToEditLocalInstance is only usable after generateResponse.
        editor._setBindings(new NSDictionary(new Object[] { Boolean.TRUE, s.defaultEditingContext(), s.currentTech(),
                MDSUtils.localInstanceOfObject(s.defaultEditingContext(), t), new DialogMessage() },
                new String[] { "initEditor", "ec", "currentTech", "aJobTicket", "dialogMessageObject" }));
        editor.generateResponse();
        // The FAQ popup opens on the ticket's own problem type, which the helper sets to
        // "General".
        assertEquals("General", ((FaqSearchPopup) editor.showFaqPopupWindow()).problemType().problemTypeName());
        editor.aTechNoteToEditLocalInstance.setNoteText("replaced the cable");
        editor.aTechNoteToEditLocalInstance.setBillingMinutes(Integer.valueOf(15));
        editor.saveTechNote();
        assertFalse(editor.dialogMessageObject().isShowingErrorMessage(), editor.dialogMessageObject().message());
        JobTicket saved = (JobTicket) EOUtilities.objectWithPrimaryKeyValue(MDSEditingContext.newEditingContext("noteCheck"), "JobTicket", t.jobTicketId());
        assertEquals(1, saved.technotes().count());
        assertEquals("replaced the cable", ((TechNote) saved.technotes().objectAtIndex(0)).noteText());
        // Saving the first note also stamps the ticket's first response date.
        assertNotNull(saved.firstResponseDate());
    }

    @Test
    void historyCollapsesToTechThresholdAndToggles() {
        JobTicket t = ticket(ec, "long history", null);
        for (int i = 0; i < 7; i++) {
            t.createHistoryEntry(ec, "entry " + i, ScreenTestSupport.admin(ec));
        }
        ec.saveChanges();
        TicketHistory history = (TicketHistory) WOApplication.application().pageWithName("TicketHistory", ScreenTestSupport.techSession().context());
        history._setBindings(new NSDictionary(t.historyentries(), "historyEntries"));
        // Seven entries collapse to five, and the toggle text counts the rest: 7 - 5 = "2
        // more...".
        assertEquals(5, history.historyEntries().count(), "collapsed to the default threshold of 5");
        assertEquals("2 more...", history.toggleHistoryEntryString());
        history.toggleHistoryEntries();
        assertEquals(7, history.historyEntries().count());
    }

    @Test
    void escalationWidgetMovesTicketToGroupManager() {
        Tech level1 = ScreenTestSupport.tech(ec, "escalate.level1");
        JobTicket t = ticket(ec, "please escalate", level1);
        TechGroup group = t.problemtype().techgroup();
        t.setTechGroupLevel(group.levelOne());
        ec.saveChanges();
        TicketSearch page = (TicketSearch) WOApplication.application().pageWithName("TicketSearch", ScreenTestSupport.techSession().context());
        JobTicket local = MDSUtils.localInstanceOfObject(page.ec(), t);
        page.ticketDG.setObjectArray(new NSArray(local));
        page.ticketDG.setSelectedObject(local);
        Ticket editor = (Ticket) WOApplication.application().pageWithName("Ticket", page.context());
        editor._setBindings(new NSDictionary(new Object[] { page.ticketDG, page.ec() }, new String[] { "ticketDG", "ec" }));
        editor.generateResponse();
        TicketEscalationWidget widget = (TicketEscalationWidget) WOApplication.application().pageWithName("TicketEscalationWidget", page.context());
        // The parent is set so that the "escalateTicket" action binding runs on the editor.
        widget._setParent(editor);
        widget._setBindings(new NSDictionary(new Object[] { local, "escalateTicket" }, new String[] { "aJobTicket", "escalateAction" }));
        // another group's level is a mismatch that the widget's fix puts right
        TechGroupLevel other = new TechGroupLevel();
        other.setTechGroup(new TechGroup());
        local.setTechGroupLevel(other);
        assertTrue(widget.levelMismatch());
        widget.fixTechGroupMismatch();
        assertFalse(widget.levelMismatch());
        assertTrue(widget.escalationAvailable());
        widget.escalateTicket();
        editor.saveAction();
        assertFalse(editor.dialogMessageObject().isShowingErrorMessage(), editor.dialogMessageObject().message());
        JobTicket saved = (JobTicket) EOUtilities.objectWithPrimaryKeyValue(MDSEditingContext.newEditingContext("escCheck"), "JobTicket", t.jobTicketId());
        // After escalation, the stored level has managerLevel 1 and the ticket is assigned to the
        // admin.
        assertEquals(Integer.valueOf(1), Integer.valueOf(saved.techGroupLevel().managerLevel().intValue()));
        assertEquals(HelpDeskDBLoader.ADMIN_USER_NAME, saved.clientTech().userName());
    }

    @Test
    void attachmentIsUploadedAndDeletedWithHistory() {
        JobTicket t = ticket(ec, "with attachment", null);
        ec.saveChanges();
        Session s = ScreenTestSupport.techSession();
        JobTicket local = MDSUtils.localInstanceOfObject(s.defaultEditingContext(), t);
        AjaxAttachmentLinks links = (AjaxAttachmentLinks) WOApplication.application().pageWithName("AjaxAttachmentLinks", s.context());
        links._setBindings(new NSDictionary(new Object[] { local, "TicketAttachment", "attachments", s.aPreference(), s.currentTech() },
                new String[] { "attachmentContainer", "attachmentEntityName", "attachmentRelationshipKey", "preference", "currentUser" }));
        AjaxAttachmentComponent upload = (AjaxAttachmentComponent) links.showAttachmentWindow();
        upload.uploadProgress = new AjaxUploadProgress();
        // Only the last segment of the Windows-style path is stored as the file name, as the check
        // below shows.
        upload.filePath = "C:\\Users\\me\\screenshot.png";
        upload.fileData = new NSData("png bytes".getBytes());
        upload.actionFinishUpload();
        s.defaultEditingContext().saveChanges();
        assertEquals(1, local.attachments().count());
        assertEquals("screenshot.png", ((TicketAttachment) local.attachments().objectAtIndex(0)).fileName());

        links.anAttachment = (TicketAttachment) local.attachments().objectAtIndex(0);
        links.actionDeleteAttachment();
        s.defaultEditingContext().saveChanges();
        JobTicket saved = (JobTicket) EOUtilities.objectWithPrimaryKeyValue(MDSEditingContext.newEditingContext("attCheck"), "JobTicket", t.jobTicketId());
        assertEquals(0, saved.attachments().count());
        // The upload and the delete each leave one history entry, giving 2.
        assertEquals(2, saved.historyentries().count(), "added and deleted are in the history");
    }

    @Test
    void firstAssignedAssetSetsTicketLocation() {
        Client c = ScreenTestSupport.client(ec, "asset.owner");
        Location site = ScreenTestSupport.location(ec, "Asset Site");
        Asset a1 = (Asset) EOUtilities.createAndInsertInstance(ec, "Asset");
        a1.setAssetNumber("A-100");
        a1.setLocation(site);
        a1.setClient(c);
        Asset a2 = (Asset) EOUtilities.createAndInsertInstance(ec, "Asset");
        a2.setAssetNumber("A-200");
        a2.setClient(c);
        JobTicket t = ticket(ec, "asset ticket", null);
        t.setClientReporter(c);
        ec.saveChanges();
        Session s = ScreenTestSupport.techSession();
        JobTicket local = MDSUtils.localInstanceOfObject(s.defaultEditingContext(), t);
        MyAssets assets = (MyAssets) WOApplication.application().pageWithName("MyAssets", s.context());
        // refreshAssignedAssetsList TRUE makes checkForAssetListRefresh load the reporter's
        // assets, here both of them.
        assets._setBindings(new NSDictionary(new Object[] { local, Boolean.TRUE }, new String[] { "aJobTicket", "refreshAssignedAssetsList" }));
        assets.checkForAssetListRefresh();
        assertEquals(2, assets.listDG.allObjects().count());
        assets.aAsset = (Asset) assets.listDG.allObjects().objectAtIndex(0);
        assets.assignAsset();
        assets.aAsset = (Asset) assets.listDG.allObjects().objectAtIndex(1);
        assets.assignAsset();
        assertEquals(2, local.assets().count());
        // Only the asset A-100 has a location, so after both are assigned the ticket's location is
        // "Asset Site".
        assertEquals("Asset Site", local.location().locationName());
    }
}

/** Starts the help-desk application once and makes sessions of the admin tech or of a client. */
class ScreenTestSupport {

    static EOEditingContext start() {
        // The Application is created only if the current one is of another type, so several test
        // classes can share one application instance.
        if (!(WOApplication.application() instanceof Application)) {
            new Application();
        }
        HelpDeskDBLoader.createOrUpdateDatabase(null);
        return MDSEditingContext.newEditingContext("screenTestEc");
    }

    static Subscriber subscriber(EOEditingContext ec) {
        // Every helper works with subscriber 1, which the database loader provides.
        return (Subscriber) EOUtilities.objectWithPrimaryKeyValue(ec, "Subscriber", Integer.valueOf(1));
    }

    static Tech admin(EOEditingContext ec) {
        return (Tech) EOUtilities.objectMatchingKeyAndValue(ec, "Tech", "userName", HelpDeskDBLoader.ADMIN_USER_NAME);
    }

    static Tech tech(EOEditingContext ec, String userName) {
        // The tech is inserted with inactive 0 and client type "Tech", then added to subscriber
        // 1's techs. It is not saved here, so callers must save before a session can find it by
        // user name.
        Tech t = (Tech) EOUtilities.createAndInsertInstance(ec, "Tech");
        t.takeValueForKey("Test", "firstName");
        t.takeValueForKey(userName, "lastName");
        t.takeValueForKey(userName, "userName");
        t.takeValueForKey(userName + "@localhost", "email");
        t.takeValueForKey(Integer.valueOf(0), "inactive");
        t.takeValueForKey(EOUtilities.objectMatchingKeyAndValue(ec, "ClientType", "name", "Tech"), "clienttype");
        t.takeValueForKey(Integer.valueOf(1), "subscriberId");
        subscriber(ec).addObjectToBothSidesOfRelationshipWithKey(t, "techs");
        return t;
    }

    static Tech techNamed(EOEditingContext ec, String userName) {
        return (Tech) EOUtilities.objectMatchingKeyAndValue(ec, "Tech", "userName", userName);
    }

    static Client client(EOEditingContext ec, String userName) {
        // Both the subscriber relationship and subscriberId are set.
        Client c = new Client();
        ec.insertObject(c);
        c.setSubscriber(subscriber(ec));
        c.setSubscriberId(subscriber(ec).id());
        c.setFirstName("Client");
        c.setLastName(userName);
        c.takeValueForKey(userName, "userName");
        c.setEmail(userName + "@localhost");
        return c;
    }

    static Location location(EOEditingContext ec, String name) {
        Location l = (Location) EOUtilities.createAndInsertInstance(ec, "Location");
        l.setLocationName(name);
        l.takeValueForKey(subscriber(ec), "subscriber");
        return l;
    }

    /** A new session logged in as the admin tech, as Main's login leaves it. */
    static Session techSession() {
        return techSession(HelpDeskDBLoader.ADMIN_USER_NAME);
    }

    /** A new session logged in as that tech. */
    static Session techSession(String userName) {
        // A new context built from a GET request gives a new session. The subscriber, preference
        // and tech are fetched into that session's own editing context, so pages see objects of
        // their own context. The subscriberId binding is also set on the session.
        Session s = (Session) new WOContext(new WORequest("GET", "/", "HTTP/1.1", null, null, null)).session();
        EOEditingContext sec = s.defaultEditingContext();
        Subscriber sub = subscriber(sec);
        s.setSubscriber(sub);
        s.setAPreference(sub.preference());
        s.setCurrentTech(techNamed(sec, userName));
        s.bindings().setObjectForKey(sub.id(), "subscriberId");
        return s;
    }

    /** A new session logged in as that client. */
    static Session clientSession(String userName) {
        Session s = (Session) new WOContext(new WORequest("GET", "/", "HTTP/1.1", null, null, null)).session();
        EOEditingContext sec = s.defaultEditingContext();
        Subscriber sub = subscriber(sec);
        s.setSubscriber(sub);
        s.setAPreference(sub.preference());
        // As techSession, but the client found by user name becomes the current user, and no tech
        // is set.
        s.setCurrentUser((Client) EOUtilities.objectMatchingKeyAndValue(sec, "Client", "userName", userName));
        s.bindings().setObjectForKey(sub.id(), "subscriberId");
        return s;
    }

    static JobTicket ticket(EOEditingContext ec, String subject) {
        Subscriber sub = subscriber(ec);
        Preference pref = sub.preference();
        // An open ticket with the default priority and the first "General" problem type found,
        // with report and update times of now. It is not saved.
        JobTicket t = new JobTicket();
        ec.insertObject(t);
        t.setSubscriber(sub);
        t.setSubscriberId(sub.id());
        t.setSubject(subject);
        t.setQuestionText(subject);
        t.setStatustype(pref.statusTypeOpen());
        t.setPrioritytype(pref.defaultPriority());
        t.setProblemtype((ProblemType) EOUtilities.objectsMatchingKeyAndValue(ec, "ProblemType", "problemTypeName", "General").objectAtIndex(0));
        NSTimestamp now = new NSTimestamp();
        t.setReportDate(now);
        t.setLastUpdated(now);
        t.setDeleted(Integer.valueOf(0));
        return t;
    }

    static int indexOfSubject(NSArray tickets, String subject) {
        // A linear search by exact subject; it returns -1 when no ticket matches. Every element
        // must be a JobTicket, or the cast fails.
        for (int i = 0; i < tickets.count(); i++) {
            if (subject.equals(((JobTicket) tickets.objectAtIndex(i)).subject())) {
                return i;
            }
        }
        return -1;
    }
}
