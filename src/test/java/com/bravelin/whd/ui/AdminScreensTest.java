/*
 * Drives the program's admin screens from a tech's side without a browser: clients, techs, tech
 * groups and their request types, locations, and approval processes. techContext starts the
 * Application once, then fills a new session with the admin tech, its subscriber and preferences,
 * as a login would. panel builds a component by name with a display group that holds the selected
 * object. The tests call the components' action methods directly, read the dialog message through
 * msg, and check what was stored with find, which fetches in a fresh editing context and so sees
 * only saved data. Names carry the prefix P so that runs against the same database do not collide.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.ClientModificationHandler;
import com.bravelin.util.MDSEditingContext;
import com.bravelin.whd.*;
import com.webobjects.appserver.WOApplication;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WODisplayGroup;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Clients, techs and tech groups, locations, approval processes (tech side). */
public class AdminScreensTest {

    /**
     * The remainder keeps at most five digits of nanoTime, which is enough to keep names apart
     * between runs.
     */
    static final String P = "adm" + System.nanoTime() % 100000;

    @BeforeAll
    static void setUp() {
        // Runs once before all tests, so every test finds the admin tech and its subscriber in the
        // database.
        HelpDeskDBLoader.createOrUpdateDatabase(null);
    }

    /** A context whose session holds the admin tech, logged in as Main does (demo licence: no seat limit). */
    static WOContext techContext() {
        return techContext(null);
    }

    static WOContext techContext(com.webobjects.appserver.WORequest request) {
        if (WOApplication.application() == null) {
            // Started once for all tests; port 0 lets the system choose a free port.
            WOApplication.main(new String[] { "-WOPort", "0" }, Application.class);
        }
        WOContext ctx = new WOContext(request);
        Session s = (Session) ctx.session();
        EOEditingContext ec = s.defaultEditingContext();
        // Uses the first tech whose user name is admin; the index fails if there is none.
        Tech admin = (Tech) EOUtilities.objectsMatchingKeyAndValue(ec, "Tech", "userName", "admin").objectAtIndex(0);
        s.setSubscriber(admin.subscriber());
        s.setAPreference(admin.subscriber().preference());
        s.setCurrentTech(admin);
        // The subscriber id also goes into the session's bindings, next to the subscriber object
        // itself.
        s.bindings().setObjectForKey(admin.subscriberId(), "subscriberId");
        // The session is limited only when the demo licence gives a nonzero tech count.
        s.setLimited(HelpDeskLicense.demoLicense().numTechs() != 0);
        return ctx;
    }

    static Session session(WOContext ctx) {
        return (Session) ctx.session();
    }

    /** A panel built as its parent's template would, with a display group selecting obj. */
    static <T extends WOComponent> T panel(WOContext ctx, String name, Object selected, Object... more) {
        // With a null selection the display group stays empty, and the panels tested here then
        // create a new object.
        WODisplayGroup dg = new WODisplayGroup();
        if (selected != null) {
            dg.setObjectArray(new NSArray(selected));
            dg.setSelectedObject(selected);
        }
        com.webobjects.foundation.NSMutableDictionary b = new com.webobjects.foundation.NSMutableDictionary(dg, "detailItemDG");
        // more holds key, value pairs; when there is an odd count, the last element is ignored
        // because the loop needs i + 1 within bounds.
        for (int i = 0; i + 1 < more.length; i += 2) {
            b.setObjectForKey(more[i + 1], more[i]);
        }
        // Unchecked cast: the caller's type must match the component named, or a
        // ClassCastException follows at the call site.
        T page = (T) WOApplication.application().pageWithName(name, ctx);
        page._setBindings(b);
        return page;
    }

    static String msg(WOComponent page) {
        // Works only for components that implement DialogMessageObjectHolder.
        return ((com.bravelin.util.DialogMessageObjectHolder) page).dialogMessageObject().message();
    }

    static NSArray find(String entity, String key, Object value) {
        return EOUtilities.objectsMatchingKeyAndValue(MDSEditingContext.newEditingContext("t"), entity, key, value);
    }

    @Test
    void clientIsInsertedEditedPasswordResetAndSoftDeleted() {
        WOContext ctx = techContext();
        ClientDetails page = panel(ctx, "ClientDetails", null);
        Client c = page.aClient();
        assertTrue(c.isNew());
        c.setFirstName("Jane");
        c.setLastName("Doe");
        c.setEmail(P + "jane@example.com");
        c.setUserName(P + "jane");
        // With selection 2 and no password set, the insert is refused and nothing is stored.
        page.passwordResetSelection = 2;
        assertNull(page.insertClient());
        assertTrue(msg(page).contains("must provide a password"), msg(page));
        assertEquals(0, find("Client", "email", P + "jane@example.com").count());

        // Selection 1 lets the save go through and sends the client a mail, so a GreenMail server
        // runs just around this save.
        page.passwordResetSelection = 1;
        GreenMail mail = new GreenMail(ServerSetupTest.SMTP);
        mail.start();
        try {
            assertNull(page.saveChanges());
            assertTrue(msg(page).contains("was added successfully"), msg(page));
            // Waits up to 5000 ms for one message, which must be addressed to the new client.
            assertTrue(mail.waitForIncomingEmail(5000, 1));
            assertTrue(mail.getReceivedMessages()[0].getAllRecipients()[0].toString().contains(P + "jane@example.com"));
        } catch (javax.mail.MessagingException e) {
            throw new AssertionError(e);
        } finally {
            mail.stop();
        }
        NSArray saved = find("Client", "email", P + "jane@example.com");
        assertEquals(1, saved.count());
        String pw = ((Client) saved.objectAtIndex(0)).password();
        // The stored client has a non-empty password although none was typed in.
        assertFalse(pw == null || pw.isEmpty());

        // a second client with the same address is refused by validation
        ClientDetails other = panel(ctx, "ClientDetails", null);
        other.aClient().setEmail(P + "jane@example.com");
        other.passwordResetSelection = 1;
        other.insertClient();
        // The message names the duplicate address; it is lower-cased before matching, and only the
        // first client stays stored.
        assertTrue(msg(other).toLowerCase().contains(P + "jane@example.com"), msg(other));
        assertEquals(1, find("Client", "email", P + "jane@example.com").count());

        // existing client: edited through the modification handler
        Client stored = (Client) saved.objectAtIndex(0);
        // Passing the stored client makes the panel edit it instead of creating a new one.
        ClientDetails edit = panel(ctx, "ClientDetails", stored);
        edit.aClient().setLastName("Smith");
        edit.saveChanges();
        assertTrue(msg(edit).contains("updated successfully"), msg(edit));
        assertEquals("Smith", ((Client) find("Client", "email", P + "jane@example.com").objectAtIndex(0)).lastName());
        // After the reset the panel leaves edit mode, and the test expects LoginTest.login, given
        // the address for both arguments, to reach ClientTools.
        edit.passwordReset();
        assertFalse(edit.editMode);
        assertTrue(LoginTest.login(P + "jane@example.com", P + "jane@example.com") instanceof ClientTools);

        // deleting needs the tech's right (a non-admin tech without it is refused); then it is a soft delete
        EOEditingContext ec = session(ctx).defaultEditingContext();
        // A tech created and saved without the client-delete right, then made the session's
        // current tech.
        Tech plain = (Tech) EOUtilities.createAndInsertInstance(ec, "Tech");
        plain.takeValueForKey(P + "plain", "userName");
        plain.takeValueForKey(session(ctx).subscriber().id(), "subscriberId");
        plain.takeValueForKey(session(ctx).subscriber(), "subscriber");
        plain.setAllowTechClientDelete(0);
        ec.saveChanges();
        Tech admin = session(ctx).currentTech();
        session(ctx).setCurrentTech(plain);
        ClientDetails refused = panel(ctx, "ClientDetails", stored);
        refused.deleteClient();
        assertTrue(msg(refused).contains("permission"), msg(refused));
        // The refused delete leaves the deleted flag at 0.
        assertEquals(0, ((Client) find("Client", "email", P + "jane@example.com").objectAtIndex(0)).deleted().intValue());
        session(ctx).setCurrentTech(admin);
        ClientDetails del = panel(ctx, "ClientDetails", stored);
        del.deleteClient();
        Client deleted = (Client) find("Client", "email", P + "jane@example.com").objectAtIndex(0);
        // The client row stays stored, with deleted set to 1.
        assertEquals(1, deleted.deleted().intValue());
        // Removes the extra tech so later tests count only the techs they expect.
        ec.deleteObject(plain);
        ec.saveChanges();
    }

    @Test
    void clientPopupLinkOpensPopupOnTheSameGroup() {
        WOContext ctx = techContext();
        ClientDetailsPopupLink link = (ClientDetailsPopupLink) WOApplication.application().pageWithName("ClientDetailsPopupLink", ctx);
        EOEditingContext ec = session(ctx).defaultEditingContext();
        Tech admin = session(ctx).currentTech();
        // Binds the admin tech as both detailItem and parentObject, with targetType 1.
        link._setBindings(new NSDictionary(new Object[] { admin, admin, 1 }, new String[] { "detailItem", "parentObject", "targetType" }));
        WOComponent next = link.openDetailPopup();
        assertTrue(next instanceof ClientDetailsPopup);
        ClientDetailsPopup popup = (ClientDetailsPopup) next;
        // The popup uses the link's own display group object, not a copy, so the same selection is
        // shown.
        assertSame(link.detailItemDG, popup.detailItemDG);
        assertSame(admin, popup.detailItemDG.selectedObject());
        assertSame(admin, popup.parentObject);
        assertEquals(ClientDetailsPopupLink.CLIENT_TARGET, popup.targetType);
        assertTrue(popup.editMode);
    }

    @Test
    void newTechIsRefusedWhenSeatsAreUsedAndListFilters() {
        WOContext ctx = techContext();
        Technicians page = (Technicians) WOApplication.application().pageWithName("Technicians", ctx);
        // newTech returns null, hides the list and clears the selection; hideDetail shows the list
        // again.
        assertNull(page.newTech());
        assertFalse(page.listVisible());
        assertNull(page.listDG().selectedObject());
        assertNull(page.hideDetail());
        assertTrue(page.listVisible());
        int count = page.listDG().allObjects().count();
        assertTrue(count >= 1);

        // a licence of as many seats as there are techs (what Main sets for a limited key) refuses
        session(ctx).setThings(count);
        session(ctx).setLimited(true);
        page.newTech();
        assertTrue(page.listVisible());
        assertTrue(msg(page).contains("maximum number of licensed seats"), msg(page));

        // Filters the list on the user name admin; every displayed tech must have that name.
        page.listDG().queryMatch().setObjectForKey("admin", "userName");
        page.filterTechs();
        assertTrue(page.listDG().displayedObjects().count() >= 1);
        for (Object t : page.listDG().displayedObjects()) {
            assertEquals("admin", ((Tech) t).userName());
        }
    }

    /**
     * Creates a request type that is neither deleted nor locked and links it to the subscriber on
     * both sides; it is not saved here.
     */
    static ProblemType problemType(EOEditingContext ec, Subscriber sub, String name) {
        ProblemType type = (ProblemType) EOUtilities.createAndInsertInstance(ec, "ProblemType");
        type.takeValueForKey(name, "problemTypeName");
        type.takeValueForKey(0, "deleted");
        type.takeValueForKey(0, "locked");
        type.takeValueForKey(sub.id(), "subscriberId");
        sub.addObjectToBothSidesOfRelationshipWithKey(type, "problemtypes");
        return type;
    }

    /**
     * Renders the component into a fresh response and returns the text.
     */
    static String body(WOComponent page, WOContext ctx) {
        com.webobjects.appserver.WOResponse r = new com.webobjects.appserver.WOResponse();
        page.appendToResponse(r, ctx);
        return r.contentString();
    }

    @Test
    void groupSaveNeedsNameAndManagerAndAUniqueMailbox() {
        WOContext ctx = techContext();
        EOEditingContext ec = session(ctx).defaultEditingContext();
        Subscriber sub = session(ctx).subscriber();
        // A new group without a name or manager, so the first save is refused.
        TechGroup g = new TechGroup();
        ec.insertObject(g);
        g.setSubscriber(sub);
        GroupDetail page = panel(ctx, "GroupDetail", g);
        page.save();
        assertTrue(msg(page).contains("Group Name and a Group Manager"), msg(page));
        g.setName(P + "Desk");
        g.setManager(session(ctx).currentTech());
        page.save();
        assertTrue(msg(page).contains("saved successfully"), msg(page));
        assertEquals(1, find("TechGroup", "name", P + "Desk").count());

        // a second group's mailbox may not repeat the first's
        g.emailAccountCreatedIfNecessary().setMailTicketsEmail(P + "desk@localhost");
        g.emailAccountCreatedIfNecessary().setEmailEnabled(0);
        page.save();
        TechGroup h = new TechGroup();
        ec.insertObject(h);
        h.setSubscriber(sub);
        h.setName(P + "Other");
        h.setManager(session(ctx).currentTech());
        GroupDetail other = panel(ctx, "GroupDetail", h);
        other.save();
        // The second group uses the same address with mail enabled; the save is refused as already
        // in use, and its account's daemon timeout counter is expected to be 1.
        h.emailAccountCreatedIfNecessary().setMailTicketsEmail(P + "desk@localhost");
        h.emailAccountCreatedIfNecessary().setEmailEnabled(1);
        other.save();
        assertTrue(msg(other).contains("already in use"), msg(other));
        assertEquals(1, h.emailAccount().emailDaemonTimeoutCounter().intValue());
        // Only one stored email account has the address.
        assertEquals(1, find("EmailAccount", "mailTicketsEmail", P + "desk@localhost").count());
        // Discards the unsaved second group and its account.
        ec.revert();
    }

    @Test
    void groupProblemsAddsUnassignedRequestTypes() {
        WOContext ctx = techContext();
        EOEditingContext ec = session(ctx).defaultEditingContext();
        Subscriber sub = session(ctx).subscriber();
        ProblemType free = problemType(ec, sub, P + "Printers");
        TechGroup g = new TechGroup();
        ec.insertObject(g);
        g.setSubscriber(sub);
        g.setName(P + "PrintDesk");
        g.setManager(session(ctx).currentTech());
        ec.saveChanges();
        GroupProblems page = panel(ctx, "GroupProblems", g);
        // Fills filteredProblems with the request types that can be added; the new, unassigned
        // type is among them.
        page.qualifyProblems();
        assertTrue(page.filteredProblems.containsObject(free));
        page.addProblem();
        assertTrue(page.showEditor);
        page.selectedProblemTypes.addObject(free);
        // Saving closes the editor, removes the type from the candidates and stores the group's id
        // on it.
        page.save();
        assertFalse(page.showEditor);
        assertFalse(page.filteredProblems.containsObject(free));
        ProblemType saved = (ProblemType) find("ProblemType", "problemTypeName", P + "Printers").objectAtIndex(0);
        assertEquals(g.id(), saved.groupId());
        assertEquals(P + "PrintDesk", ((TechGroup) saved.valueForKey("techgroup")).name());

        // Once the group is locked, the save is refused with the cannot be edited message.
        g.setLocked(1);
        page.addProblem();
        page.selectedProblemTypes.addObject(problemType(ec, sub, P + "Faxes"));
        page.save();
        assertTrue(msg(page).contains("cannot be edited"), msg(page));
        // Discards the unsaved lock and the unsaved Faxes type.
        ec.revert();
    }

    @Test
    void locationsAreCreatedFilteredExportedAndImported() {
        WOContext ctx = techContext();
        Locations tabs = (Locations) WOApplication.application().pageWithName("Locations", ctx);
        assertTrue(tabs.tabs().containsObject(tabs.LOCATION_LIST));
        assertTrue(tabs.tabs().containsObject(tabs.LOCATION_GROUPS));

        AllLocations page = (AllLocations) WOApplication.application().pageWithName("AllLocations", ctx);
        // Hides the list and selects a new location in the list's display group.
        page.newLocation();
        assertFalse(page.listVisible());
        Location loc = (Location) page.listDG().selectedObject();
        LocationContainer container = panel(ctx, "LocationContainer", loc);
        // The room editor is disabled until the useRooms preference is 1; the preference is put
        // back afterwards.
        assertTrue(container.roomEditorDisabled());
        loc.setLocationName(P + "Harbour");
        loc.setCity("Bergen");
        page.ec().saveChanges();
        Preference pref = session(ctx).aPreference();
        Object rooms = pref.valueForKey("useRooms");
        pref.takeValueForKey(1, "useRooms");
        assertFalse(container.roomEditorDisabled());
        pref.takeValueForKey(rooms, "useRooms");

        page.hideDetail();
        assertTrue(page.listVisible());
        page.listDG().queryMatch().setObjectForKey(P + "Harbour", "locationName");
        page.filterLocations();
        assertEquals(1, page.listDG().displayedObjects().count());
        String tsv = body(page.downloadTsv(), ctx);
        assertTrue(tsv.contains(P + "Harbour") && tsv.contains("Bergen"), tsv);
        // The export holds a header line and the one matching location.
        assertEquals(2, tsv.trim().split("\n").length, tsv);

        LocationImport imp = panel(ctx, "LocationImport", null);
        // Rendering the import panel is what sets helpDeskImporter to a LocationImporter.
        body(imp, ctx);
        assertTrue(imp.helpDeskImporter instanceof com.bravelin.whd.importer.LocationImporter);
    }

    @Test
    void approvalProcessStepsAndRequestTypes() {
        WOContext ctx = techContext();
        ApprovalProcessesContainer list = (ApprovalProcessesContainer) WOApplication.application().pageWithName("ApprovalProcessesContainer", ctx);
        list.newApprovalProcess();
        assertFalse(list.listVisible());
        ApprovalProcess ap = list.aApprovalProcessToEdit;
        ap.setName(P + "Change board");
        list.ec().saveChanges();
        list.hideDetail();
        list.listDG().queryMatch().setObjectForKey(P + "Change board", "name");
        list.filterApprovalProcesses();
        assertEquals(1, list.listDG().displayedObjects().count());
        ApprovalProcess saved = (ApprovalProcess) list.listDG().displayedObjects().objectAtIndex(0);

        ApprovalProcessSteps steps = panel(ctx, "ApprovalProcessSteps", saved);
        steps.aApprovalProcess();
        // A new step gets number 1 and opens the editor with a client approver selected.
        steps.newApprovalProcessStep();
        assertTrue(steps.showEditor && steps.clientApproverSelected);
        ApprovalProcessStep step = steps.aApprovalProcessStepToEdit;
        assertEquals(1, step.stepNumber().intValue());
        Client approver = (Client) EOUtilities.createAndInsertInstance(steps.ec(), "Client");
        approver.setEmail(P + "boss@example.com");
        approver.takeValueForKey(session(ctx).subscriber().id(), "subscriberId");
        steps.selectedClient = approver;
        // With approverType 2, assignClient sets no client, and checkApproverType selects the CAB
        // approver instead of the client one.
        step.takeValueForKey(2, "approverType");
        steps.assignClient();
        assertNull(step.valueForKey("client"));
        steps.checkApproverType();
        assertTrue(steps.CABApproverSelected && !steps.clientApproverSelected);
        // Types 3 and 4 select the location and then the department approver, each turning the one
        // before off.
        step.takeValueForKey(3, "approverType");
        steps.checkApproverType();
        assertTrue(steps.locationApproverSelected);
        step.takeValueForKey(4, "approverType");
        steps.checkApproverType();
        assertTrue(steps.departmentApproverSelected && !steps.locationApproverSelected);
        // With type 1 the selected client is assigned to the step, and the save stores it.
        step.takeValueForKey(1, "approverType");
        steps.assignClient();
        steps.save();
        assertTrue(msg(steps).contains("saved successfully"), msg(steps));
        NSArray savedSteps = (NSArray) ((EOEnterpriseObject) find("ApprovalProcess", "name", P + "Change board").objectAtIndex(0))
            .valueForKey("approvalProcessSteps");
        assertEquals(1, savedSteps.count());
        assertEquals(P + "boss@example.com", ((Client) ((EOEnterpriseObject) savedSteps.objectAtIndex(0)).valueForKey("client")).email());

        ApprovalProcessProblemTypes types = panel(ctx, "ApprovalProcessProblemTypes", saved);
        // The request type is created in the panel's own editing context, so the subscriber is
        // first brought into that context with localInstanceOfObject.
        ProblemType pt = problemType(types.ec(), (Subscriber) EOUtilities.localInstanceOfObject(types.ec(), session(ctx).subscriber()), P + "Firewall");
        types.ec().saveChanges();
        types.qualifyProblems();
        ProblemType mine = null;
        // Finds this run's type among the candidates by name, because other types may be listed
        // too.
        for (Object o : types.filteredProblems) {
            if ((P + "Firewall").equals(((ProblemType) o).problemTypeName())) mine = (ProblemType) o;
        }
        assertNotNull(mine);
        types.addProblem();
        types.selectedProblemTypes.addObject(mine);
        types.save();
        assertFalse(types.filteredProblems.containsObject(mine));
        // The saved type now points to the approval process created above.
        assertEquals(P + "Change board", ((ProblemType) find("ProblemType", "problemTypeName", P + "Firewall").objectAtIndex(0)).approvalProcess().name());
    }
}
