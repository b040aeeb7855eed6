/*
 * Exercises each Preferences panel the way a logged-in admin would, and also serves as a helper
 * base for other screen tests. Every test builds a session through techSession and creates panels
 * by name through page, passing binding name and value pairs. It then changes the preference or
 * related records and calls the panel's actions. Results are checked in two ways: through the
 * panel's dialog message, and by re-reading records through a fresh editing context (savedPref,
 * savedDef, savedFlag), so the assertions see what reached the database, not the session's
 * in-memory objects. All tests share one database, so labels carry the suffix U, and settings
 * other tests rely on (SMTP host and port, subject filter) are put back. Mail and LDAP servers are
 * started in memory inside the tests that need them.
 */
package com.bravelin.whd.ui;

import static org.junit.jupiter.api.Assertions.*;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.MDSEditingContext;
import com.bravelin.whd.CustomField;
import com.bravelin.whd.CustomFieldDefinition;
import com.bravelin.whd.CustomFieldUtils;
import com.bravelin.whd.EmailAccount;
import com.bravelin.whd.HelpDeskDBLoader;
import com.bravelin.whd.Preference;
import com.bravelin.whd.ProblemType;
import com.bravelin.whd.Session;
import com.bravelin.whd.StatusType;
import com.bravelin.whd.Subscriber;
import com.bravelin.whd.Tech;
import com.bravelin.whd.DiscoveryConnection;
import com.bravelin.whd.LdapConnection;
import com.bravelin.whd.RefreshFlag;
import com.bravelin.whd.RefreshFlagHandler;
import com.bravelin.whd.discovery.AssetDiscoveryEditor;
import com.bravelin.whd.discovery.DiscoveryRegistry;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.webobjects.appserver.WODisplayGroup;
import com.webobjects.foundation.NSArray;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.webobjects.appserver.WOApplication;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSData;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSKeyValueCoding;
import com.webobjects.foundation.NSTimestamp;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The Preferences tab and its panels. */
public class PreferencesTest {

    /**
     * Run-specific suffix: "p" plus the nanosecond clock modulo 100000. It keeps labels, user
     * names and LDAP entries from this run apart from rows that earlier runs left behind.
     */
    static final String U = "p" + System.nanoTime() % 100000;

    /** Starts the application once, with the program's initial data. */
    static void start() {
        // The application is constructed only when the current one is not this program's
        // Application, so a class running after another test class reuses the instance already
        // present.
        if (!(WOApplication.application() instanceof Application)) {
            new Application();
        }
        // This runs every time, so each test class starts from a database brought up to the
        // program's initial data.
        HelpDeskDBLoader.createOrUpdateDatabase(null);
    }

    /** A new session logged in as the admin tech, as Main's login leaves it. */
    static Session techSession() {
        // A context built with no request supplies a new session. Everything a real login would
        // set on that session is filled in by hand below.
        Session s = (Session) new WOContext(null).session();
        EOEditingContext sec = s.defaultEditingContext();
        // Subscriber 1 is the subscriber the initial data provides; savedPref and savedFlag read
        // from the same row.
        Subscriber sub = (Subscriber) EOUtilities.objectWithPrimaryKeyValue(sec, "Subscriber", Integer.valueOf(1));
        s.setSubscriber(sub);
        s.setAPreference(sub.preference());
        s.setCurrentTech((Tech) EOUtilities.objectMatchingKeyAndValue(sec, "Tech", "userName", HelpDeskDBLoader.ADMIN_USER_NAME));
        // The subscriber id is also stored in the session bindings, where components expecting a
        // logged-in subscriber read it.
        s.bindings().setObjectForKey(sub.id(), "subscriberId");
        return s;
    }

    /**
     * The varargs alternate binding name and value. For example, page(s, "EmailPref",
     * "aPreference", pref) binds {aPreference = pref}. An odd count fails at bindings[i + 1]. With
     * no pairs, the empty dictionary is bound.
     */
    static WOComponent page(Session s, String name, Object... bindings) {
        WOComponent c = WOApplication.application().pageWithName(name, s.context());
        NSDictionary b = new NSDictionary();
        for (int i = 0; i < bindings.length; i += 2) {
            // Each pair copies the current dictionary into a mutable one before adding to it, so b
            // is always of a type the cast on the next line accepts.
            b = b.mutableClone();
            ((com.webobjects.foundation.NSMutableDictionary) b).setObjectForKey(bindings[i + 1], bindings[i]);
        }
        c._setBindings(b);
        return c;
    }

    /** A fresh editing context's copy of subscriber 1's preference. */
    static Preference savedPref() {
        // A new editing context holds none of the session's unsaved changes, so the preference it
        // fetches shows only stored values.
        EOEditingContext ec = MDSEditingContext.newEditingContext("check");
        return ((Subscriber) EOUtilities.objectWithPrimaryKeyValue(ec, "Subscriber", Integer.valueOf(1))).preference();
    }

    @BeforeAll
    static void setUp() {
        start();
    }

    @Test
    void hostPageOffersAdminPanels() {
        Session s = techSession();
        Preferences p = (Preferences) page(s, "Preferences");
        // Every tab name must resolve to a panel component, and "Asset Discovery" must be among
        // the tabs.
        assertTrue(p.tabNames().containsObject("Asset Discovery"));
        for (Object tab : p.tabNames()) {
                p.setSelectedTabName((String) tab);
            assertNotNull(p.selectedPanel(), (String) tab);
        }
    }

    @Test
    void loginPrefRechecksLicenceAndToggleClearsNotification() {
        Session s = techSession();
        // The panel's dialog message and preference are set by hand, as this panel is created
        // without bindings.
        LoginPref p = (LoginPref) page(s, "LoginPref");
        p.dialogMessage = new DialogMessage();
        p.setAPreference(s.aPreference());
        Preference pref = p.aPreference;
        pref.setLicenseName("Develop");
        pref.setLicenseKey("x");
        // An invalid licence name and key make saveChanges return null, keeping the panel open
        // with an error. The stored licence name stays unchanged.
        assertNull(p.saveChanges());
        assertTrue(p.dialogMessage.isShowingErrorMessage());
        assertEquals("", savedPref().licenseName());

        pref.setLicenseName("");
        pref.setLicenseKey("");
        pref.setLastSupportExpNotificationDate(new NSTimestamp());
        // Unlocking the licence fields also clears the last support-expiry notification date. The
        // save below locks them again and leaves the session unlimited.
        p.toggleLicenseLock();
        assertTrue(p.licenseUnlocked);
        assertNull(pref.lastSupportExpNotificationDate());
        p.saveChanges();
        assertFalse(p.dialogMessage.isShowingErrorMessage(), p.dialogMessage.message());
        assertFalse(p.licenseUnlocked);
        assertFalse(s.limited());
        assertNull(savedPref().lastSupportExpNotificationDate());
    }

    @Test
    void accountPrefsMenuCarriesClientCustomFields() {
        Session s = techSession();
        EOEditingContext ec = s.defaultEditingContext();
        CustomFieldDefinition def = (CustomFieldDefinition) EOUtilities.createAndInsertInstance(ec, "CustomFieldDefinition");
        def.setType(CustomField.CLIENT_TYPE);
        def.setLabel("Badge " + U);
        def.setDataType(Integer.valueOf(0));
        // as CustomFieldDefinitionEditor.saveAction does: the next display order, then cached definitions are dropped
        def.setDisplayOrder(Integer.valueOf(CustomFieldUtils.sortedCustomFieldDefsForType(s.aPreference().customFieldDefs(), CustomField.CLIENT_TYPE).count() + 1));
        def.setDeleted(Integer.valueOf(0));
        def.setPreference(s.aPreference());
        s.aPreference().addToCustomFieldDefs(def);
        ec.saveChanges();
        RefreshFlagHandler.updateRefreshFlagForSubscriber(s.subscriber(), true);

        AccountPrefs p = (AccountPrefs) page(s, "AccountPrefs");
        p.dialogMessage = new DialogMessage();
        p.setAPreference(s.aPreference());
        // Rendering builds the reset-attribute menus. The new field's label must appear at index 3
        // or later, after the fixed choices. Its value is read at the same index of the parallel
        // values list.
        p.appendToResponse(new WOResponse(), s.context());
        int i = p.passwordAttributeSelectionLabels().indexOfObject("Badge " + U);
        assertTrue(i >= 3, p.passwordAttributeSelectionLabels().toString());
        Number value = (Number) p.passwordAttributeSelectionValues().objectAtIndex(i);
        // Choosing the custom field's value switches the reset attribute to the custom-field kind
        // and records the definition. Choosing 2 afterwards switches to email and clears the
        // definition.
        p.setSelectedResetAttribute(value);
        assertEquals(Preference.PASSWORD_RESET_CUSTOM_FIELD, p.aPreference.passwordResetAttribute());
        assertEquals(def, p.aPreference.passwordResetCustomFieldDef());
        assertEquals(value, p.selectedResetAttribute());
        p.setSelectedResetAttribute(Integer.valueOf(2));
        assertEquals(Preference.PASSWORD_RESET_EMAIL, p.aPreference.passwordResetAttribute());
        assertNull(p.aPreference.passwordResetCustomFieldDef());
        p.saveChanges();
        assertEquals(Preference.PASSWORD_RESET_EMAIL, savedPref().passwordResetAttribute());
    }

    @Test
    void emailPrefNeedsAddressWarnsOnDeadSmtpAndStoresLogo() {
        Session s = techSession();
        Preference pref = s.aPreference();
        // Unlike the other panels, EmailPref receives its preference as a binding.
        EmailPref p = (EmailPref) page(s, "EmailPref", "aPreference", pref);
        String oldHost = pref.smtpHostAddress();
        Number oldPort = pref.smtpPort();
        pref.setEmail("help@localhost");
        pref.setSmtpHostAddress("localhost");
        // Nothing is expected to listen on port 1 of localhost, so the save below reports message
        // type 2 and stays in edit mode. Even so, the settings are written and the email template
        // preferences are created.
        pref.setSmtpPort(Integer.valueOf(1));
        p.setEditMode(true);
        p.saveChanges();
        // the other test classes mail through the saved SMTP server: put it back
        pref.setSmtpHostAddress(oldHost);
        pref.setSmtpPort(oldPort);
        // The restored host and port are saved at once, before the assertions, so a failing
        // assertion cannot leave port 1 in the database.
        s.defaultEditingContext().saveChanges();
        assertEquals(2, p.dialogMessageObject().messageType, p.dialogMessageObject().message());
        assertTrue(p.editMode);
        assertNotNull(savedPref().clientEmailTemplatePref());
        assertNotNull(savedPref().techEmailTemplatePref());

        p.aFileContents = new NSData(new byte[] { 1, 2, 3 });
        p.uploadLogo();
        assertEquals(3, savedPref().emailLogo().imageData().length());
        p.deleteEmailLogo();
        assertNull(savedPref().emailLogo());
    }

    @Test
    void emailReceivePrefChecksBoxFiltersAndServer() {
        // GreenMail serves SMTP, POP3 and IMAP on dynamic ports, looked up below with getImap and
        // getPop3, and is stopped in the finally block.
        GreenMail mail = new GreenMail(ServerSetup.dynamicPort(ServerSetupTest.SMTP_POP3_IMAP));
        mail.start();
        try {
            String box = U + "desk@localhost";
            mail.setUser(box, U + "desk", "secret");
            Session s = techSession();
            EOEditingContext ec = s.defaultEditingContext();
            Preference pref = s.aPreference();
            String oldSubjectFilter = pref.emailSubjectFilter();
            // A second account of the same subscriber is given the same mailbox address, so the
            // first save must refuse it as already in use.
            EmailAccount other = (EmailAccount) EOUtilities.createAndInsertInstance(ec, "EmailAccount");
            pref.subscriber().addObjectToBothSidesOfRelationshipWithKey(other, "emailAccounts");
            other.setMailTicketsEmail(box);
            ec.saveChanges();

            EmailAccount acct = pref.emailAccount();
            acct.setMailTicketsEmail(box);
            acct.setEmailHost("localhost");
            acct.setMailTicketsProtocol(EmailAccount.IMAP_ACCOUNT);
            acct.setPort(Integer.valueOf(mail.getImap().getPort()));
            acct.setUseSsl(Integer.valueOf(0));
            acct.setUserName(U + "desk");
            acct.setPassword("secret");
            EmailReceivePref p = (EmailReceivePref) page(s, "EmailReceivePref", "aPreference", pref);
            p.saveChanges();
            assertTrue(p.dialogMessageObject().message().contains("already in use"), p.dialogMessageObject().message());

            // Freeing the address lets the next save reach the filter check, where "([bad" fails
            // to compile as a regular expression.
            other.setMailTicketsEmail("other" + box);
            pref.setEmailSubjectFilter("([bad");
            p.saveChanges();
            assertTrue(p.dialogMessageObject().message().contains("subject filter"), p.dialogMessageObject().message());
            pref.setEmailSubjectFilter("^Re:");
            p.saveChanges();
            // With a valid filter, the save connects to the IMAP box and reports message type 1,
            // and the stored daemon timeout counter reads 0.
            assertEquals(1, p.dialogMessageObject().messageType, p.dialogMessageObject().message());
            assertEquals(0, savedPref().emailAccount().emailDaemonTimeoutCounter().intValue());

            // Switching to POP3 with a wrong password makes the save report type 2 and raise the
            // stored timeout counter to 1. With the right password, type 1 is reported again.
            acct.setMailTicketsProtocol(EmailAccount.POP3_ACCOUNT);
            acct.setPort(Integer.valueOf(mail.getPop3().getPort()));
            acct.setPassword("wrong");
            p.saveChanges();
            assertEquals(2, p.dialogMessageObject().messageType, p.dialogMessageObject().message());
            assertEquals(1, savedPref().emailAccount().emailDaemonTimeoutCounter().intValue());
            acct.setPassword("secret");
            p.saveChanges();
            assertEquals(1, p.dialogMessageObject().messageType, p.dialogMessageObject().message());
            // The account loses its mailbox address and has email turned off before the final
            // save, so the stored account no longer refers to the GreenMail box, which is stopped
            // in the finally block.
            acct.setMailTicketsEmail(null);
            acct.setEmailEnabled(Integer.valueOf(0));
            // the daemon tests' tech replies start with "Re:": put the filter back
            pref.setEmailSubjectFilter(oldSubjectFilter);
            ec.saveChanges();
        } finally {
            mail.stop();
        }
    }

    @Test
    void techAndTicketPrefsSaveIntoSession() {
        Session s = techSession();
        // TechPref is given the session's preference and saves it, and the session still holds
        // that same object afterwards.
        TechPref t = (TechPref) page(s, "TechPref");
        t.dialogMessage = new DialogMessage();
        t.setAPreference(s.aPreference());
        t.aPreference.setImporterCharset("ISO-8859-1");
        t.saveChanges();
        assertEquals("ISO-8859-1", savedPref().importerCharset());
        assertSame(t.aPreference, s.aPreference());

        // JobTicketPrefs is created without a preference binding, yet aPreference is already set
        // when the test reaches it. Red at 5 and yellow at 10 are saved without error.
        JobTicketPrefs j = (JobTicketPrefs) page(s, "JobTicketPrefs");
        j.dialogMessage = new DialogMessage();
        j.aPreference.setStatusRed(Integer.valueOf(5));
        j.aPreference.setStatusYellow(Integer.valueOf(10));
        j.saveChanges();
        assertFalse(j.dialogMessage.isShowingErrorMessage());
        assertEquals(5, savedPref().statusRed().intValue());
        assertEquals(10, savedPref().statusYellow().intValue());
    }

    @Test
    void statusTypeNamesAreUnique() {
        Session s = techSession();
        StatusTypePrefs p = (StatusTypePrefs) page(s, "StatusTypePrefs");
        p.dialogMessage = new DialogMessage();
        // Rendering fills listDG and the session's status types before a new type is added.
        p.appendToResponse(new WOResponse(), s.context());
        p.newStatusType();
        p.aStatusTypeToEdit.setStatusTypeName(null);
        // A null name makes insert return null with a message about the name. The open status name
        // in upper case is then rejected as a duplicate, so the name comparison ignores case.
        assertNull(p.insert());
        assertTrue(p.dialogMessage.message().contains("name"));
        p.aStatusTypeToEdit.setStatusTypeName(s.aPreference().statusTypeOpen().statusTypeName().toUpperCase());
        p.insert();
        assertTrue(p.dialogMessage.message().contains("Another Status Type"), p.dialogMessage.message());
        p.aStatusTypeToEdit.setStatusTypeName("Waiting " + U);
        p.insert();
        assertFalse(p.dialogMessage.isShowingErrorMessage(), p.dialogMessage.message());
        StatusType st = p.aStatusTypeToEdit;
        // A successful insert adds the type to the panel's list and to the session's status type
        // array.
        assertTrue(p.listDG.allObjects().containsObject(st));
        assertTrue(s.statusTypeArray().containsObject(st));

        p.aStatusType = st;
        p.edit();
        // An edit that renames to an existing name is refused on save. Cancel drops the edit
        // before the type is opened again and deleted, which removes it from both arrays.
        p.aStatusTypeToEdit.setStatusTypeName(s.aPreference().statusTypeOpen().statusTypeName());
        p.save();
        assertTrue(p.dialogMessage.isShowingErrorMessage());
        p.cancel();
        p.aStatusType = st;
        p.edit();
        p.delete();
        assertFalse(p.listDG.allObjects().containsObject(st));
        assertFalse(s.statusTypeArray().containsObject(st));
    }

    @Test
    void requestTypesSaveNewCopyFromParentAndDelete() {
        Session s = techSession();
        ProblemList list = (ProblemList) page(s, "ProblemList");
        list.dialogMessage = new DialogMessage();
        list.newProblem();
        DialogMessage msg = new DialogMessage();
        // ProblemDetail shares the list's display group and the test's dialog message, and has the
        // list as its parent component.
        ProblemDetail d = (ProblemDetail) page(s, "ProblemDetail", "detailItemDG", list.allProblemTypesDG, "dialogMessageObject", msg);
        d._setParent(list);
        ProblemType parent = d.aProblemType();
        parent.setProblemTypeName("  Printers " + U + " ");
        // Saving without a lead technician is refused. Once the client is set, saveAndNew stores
        // the type with the name trimmed, "  Printers p123 " becoming "Printers p123", and starts
        // a new one.
        d.save();
        assertTrue(msg.message().contains("lead technician"), msg.message());
        parent.setClient(d.currentTech());
        assertNotNull(parent.client());
        parent.setDescriptionRequired(Integer.valueOf(1));
        parent.setSpecificLocations(Integer.valueOf(0));
        parent.addObjectToBothSidesOfRelationshipWithKey(ScreenTestSupport.location(parent.editingContext(), "Printer room " + U), "locations");
        d.saveAndNew();
        assertFalse(msg.isShowingErrorMessage(), msg.message());
        assertEquals("Printers " + U, parent.problemTypeName());
        assertTrue(list.listDG.allObjects().containsObject(parent));

        ProblemType child = d.aProblemType();
        assertNotSame(parent, child);
        child.setProblemTypeName("Toner " + U);
        child.setParent(parent);
        // Copying from the parent fills the child's lead technician and description-required flag
        // from the parent before the child is saved.
        d.copySettingsFromParent();
        assertEquals(d.currentTech(), child.client());
        assertEquals(Integer.valueOf(1), child.descriptionRequired());
        d.save();
        assertFalse(msg.isShowingErrorMessage(), msg.message());

        // the tree's row component serves every row: an edit click opens the clicked row's type
        ProblemParentChild row = (ProblemParentChild) page(s, "ProblemParentChild", "aParent", child, "editActionName", "edit",
                "aProblemTypeToEdit", NSKeyValueCoding.NullValue);
        row._setParent(list);
        row.appendToResponse(new WOResponse(), s.context());
        assertSame(child, row.aParent()); // the row's template shows its type
        row.setValueForBinding(parent, "aParent"); // the repetition moves on to the parent's row
        row.edit();
        // The component edits the aParent it finds at click time, not the one it was rendered
        // with.
        assertSame(parent, row.valueForBinding("aProblemTypeToEdit"));

        parent.setDescriptionRequired(Integer.valueOf(0));
        // Once the parent's description-required flag is turned off, copySettings writes it to the
        // saved child, which a fresh context then reads as 0.
        ProblemSettingsCopy copy = (ProblemSettingsCopy) page(s, "ProblemSettingsCopy", "aProblemType", parent);
        copy.copySettings();
        assertFalse(copy.dialogMessageObject().isShowingErrorMessage(), copy.dialogMessageObject().message());
        EOEditingContext check = MDSEditingContext.newEditingContext("check");
        ProblemType savedChild = (ProblemType) EOUtilities.objectMatchingKeyAndValue(check, "ProblemType", "problemTypeName", "Toner " + U);
        assertEquals(0, savedChild.descriptionRequired().intValue());

        list.allProblemTypesDG.setSelectedObject(parent);
        // A type with children cannot be deleted. Deleting the child marks its row with deleted =
        // 1 rather than removing it.
        d.delete();
        assertTrue(msg.message().contains("children"), msg.message());
        list.allProblemTypesDG.setSelectedObject(child);
        d.delete();
        check = MDSEditingContext.newEditingContext("check");
        savedChild = (ProblemType) EOUtilities.objectMatchingKeyAndValue(check, "ProblemType", "problemTypeName", "Toner " + U);
        assertEquals(1, savedChild.deleted().intValue());
    }

    @Test
    void customLogoUploadAndRestore() {
        Session s = techSession();
        CustomLogoPref p = (CustomLogoPref) page(s, "CustomLogoPref");
        p.dialogMessage = new DialogMessage();
        p.aPreference = s.aPreference();
        // Two bytes are uploaded and stored as the custom logo. Restoring the default removes the
        // logo record.
        p.aFileContents = new NSData(new byte[] { 7, 8 });
        p.uploadLogo();
        assertFalse(p.dialogMessage.isShowingErrorMessage(), p.dialogMessage.message());
        assertEquals(2, savedPref().customLogo().imageData().length());
        p.restoreDefaultLogo();
        assertNull(savedPref().customLogo());
    }

    /** Subscriber 1's refresh flag counters as saved. */
    static RefreshFlag savedFlag() {
        // Returns null when the subscriber has no refresh flag row, so callers guard before
        // reading counters.
        return savedPref().subscriber().refreshFlag();
    }

    static CustomFieldDefinition savedDef(String label) {
        EOEditingContext ec = MDSEditingContext.newEditingContext("check");
        NSArray found = EOUtilities.objectsMatchingKeyAndValue(ec, "CustomFieldDefinition", "label", label);
        // Returns the first definition with that label, or null when none is stored.
        return found.count() == 0 ? null : (CustomFieldDefinition) found.objectAtIndex(0);
    }

    static CustomFieldDefinitionEditor defEditor(Session s, CustomFieldsDefinitionListComponent list, DialogMessage msg) {
        // The editor shares the list's display group and dialog message and starts as a first
        // view. The list is set as its parent component.
        CustomFieldDefinitionEditor e = (CustomFieldDefinitionEditor) page(s, "CustomFieldDefinitionEditor",
            "customFieldDefinitionDG", list.listDG(), "dialogMessageObject", msg, "isFirstView", Boolean.TRUE);
        e._setParent(list);
        return e;
    }

    @Test
    void customFieldDefinitionsAddCheckReorderAndDelete() {
        Session s = techSession();
        EOEditingContext ec = s.defaultEditingContext();
        DialogMessage msg = new DialogMessage();
        CustomFieldsDefinitionListComponent list = (CustomFieldsDefinitionListComponent) page(s,
            "CustomFieldsDefinitionListComponent", "preference", s.aPreference(), "entityType", CustomField.LOCATION_TYPE,
            "dialogMessageObject", msg);
        int before = list.listDG().allObjects().count();
        list.newAction();
        assertTrue(list.showCustomFieldEditor);
        CustomFieldDefinitionEditor e = defEditor(s, list, msg);
        CustomFieldDefinition def = e.customFieldDefToEdit();
        // A new definition is labelled "Custom" followed by the current count plus one, and lives
        // in an editing context separate from the session's.
        assertEquals("Custom " + (before + 1), def.label());
        assertNotSame(ec, def.editingContext());
        def.setLabel("");
        assertNull(e.saveAction());
        assertTrue(msg.message().contains("blank"), msg.message());
        def.setLabel("Wing " + U);
        def.setDisplayStyle(Integer.valueOf(1));
        // Display style 1 with 160 characters of options is refused as too wide, and nothing is
        // stored under the label.
        def.setOptionsFileString("x".repeat(160));
        e.saveAction();
        assertTrue(msg.message().contains("exceeds maximum width"), msg.message());
        assertNull(savedDef("Wing " + U));
        // Options separated by CRLF or LF are stored joined with semicolons:
        // "North\r\nSouth\nEast" becomes "North;South;East". A successful save also closes the
        // editor and raises the custom-fields counter by one.
        def.setOptionsFileString("North\r\nSouth\nEast");
        int flag = savedFlag() == null ? 0 : savedFlag().customFieldsFlag().intValue();
        e.saveAction();
        assertEquals("Changes have been saved.", msg.message());
        assertFalse(list.showCustomFieldEditor);
        CustomFieldDefinition saved = savedDef("Wing " + U);
        assertEquals(CustomField.LOCATION_TYPE.intValue(), saved.type().intValue());
        assertEquals("North;South;East", saved.optionsFileString());
        assertEquals(Integer.valueOf(1), saved.preference().subscriber().id());
        assertEquals(flag + 1, savedFlag().customFieldsFlag().intValue());
        assertTrue(((NSArray) list.listDG().allObjects().valueForKey("label")).containsObject("Wing " + U));

        // a second definition, then the first is moved in front of it
        CustomFieldDefinition other = (CustomFieldDefinition) EOUtilities.createAndInsertInstance(ec, "CustomFieldDefinition");
        other.setType(CustomField.LOCATION_TYPE);
        other.setLabel("Floor " + U);
        other.setDataType(Integer.valueOf(0));
        // The second definition starts at display order 0 in the session's context, so both it and
        // the edited one appear in the location definitions.
        other.setDisplayOrder(Integer.valueOf(0));
        other.setPreference(s.aPreference());
        s.aPreference().addToCustomFieldDefs(other);
        ec.saveChanges();
        CustomFieldDefinition mine = (CustomFieldDefinition) EOUtilities.objectMatchingKeyAndValue(ec, "CustomFieldDefinition", "label", "Wing " + U);
        NSArray defs = (NSArray) s.aPreference().valueForKey("locationCustomFieldDefs");
        assertTrue(defs.containsObject(other) && defs.containsObject(mine));
        DisplayOrderSelectionComponent order = (DisplayOrderSelectionComponent) page(s, "DisplayOrderSelectionComponent",
            "ec", ec, "list", defs, "orderAttributeName", "displayOrder", "currentItem", mine, "dialogMessageObject", msg);
        // Moving the first definition to position 1 pushes the other one to 2; both new orders are
        // saved.
        mine.setDisplayOrder(Integer.valueOf(1));
        order.appendToResponse(new WOResponse(), s.context());
        order.saveAction();
        assertEquals("Changes have been saved.", msg.message());
        assertEquals(1, savedDef("Wing " + U).displayOrder().intValue());
        assertEquals(2, savedDef("Floor " + U).displayOrder().intValue());

        // deleting flags the definition and its fields
        com.bravelin.whd.LocationCustomField field = (com.bravelin.whd.LocationCustomField) EOUtilities.createAndInsertInstance(ec, "LocationCustomField");
        field.setDefinition(mine);
        field.setDeleted(Integer.valueOf(0));
        ec.saveChanges();
        // The list is refreshed so that editAction opens the definition as stored, in a new
        // editor.
        list.performRefresh();
        list.aCustomFieldDefinition = mine;
        list.editAction();
        e = defEditor(s, list, msg);
        assertEquals(mine.id(), e.customFieldDefToEdit().id());
        flag = savedFlag().customFieldsFlag().intValue();
        // Deleting sets deleted = 1 on the definition and on its field, raises the custom-fields
        // counter by one, and drops the definition from the list.
        e.deleteAction();
        assertEquals(1, mine.deleted().intValue());
        assertEquals(1, savedDef("Wing " + U).deleted().intValue());
        EOEditingContext check = MDSEditingContext.newEditingContext("check");
        assertEquals(1, ((Number) EOUtilities.objectMatchingKeyAndValue(check, "LocationCustomField", "definitionId", mine.id())
            .valueForKey("deleted")).intValue());
        assertEquals(flag + 1, savedFlag().customFieldsFlag().intValue());
        assertFalse(list.listDG().allObjects().containsObject(mine));
    }

    @Test
    void ldapConnectionEditedSavedAndSynced() throws Exception {
        String base = "ou=" + U + ",dc=example,dc=com";
        InMemoryDirectoryServerConfig cfg = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        cfg.addAdditionalBindCredentials("cn=Manager", "mgrpw");
        // Port 0 lets the listener take any free loopback port, which getListenPort reports below.
        cfg.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", java.net.InetAddress.getLoopbackAddress(), 0, null));
        InMemoryDirectoryServer ds = new InMemoryDirectoryServer(cfg);
        ds.startListening();
        try {
            ds.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
            ds.add("dn: " + base, "objectClass: organizationalUnit", "ou: " + U);
            ds.add("dn: uid=" + U + "kim," + base, "objectClass: inetOrgPerson", "uid: " + U + "kim", "givenName: Kim",
                "sn: Park", "cn: Kim Park", "mail: " + U + "kim@example.com", "userPassword: pw");
            Session s = techSession();
            WOComponent host = page(s, "Preferences");
            DialogMessage msg = new DialogMessage();
            LdapConfigListPanel panel = (LdapConfigListPanel) page(s, "LdapConfigListPanel", "dialogMessageObject", msg);
            panel._setParent(host);
            // A new connection is selected in the list, with the panel open in edit mode and the
            // port preset to 389.
            panel.newLdapConnection();
            LdapConnection conn = (LdapConnection) panel.listDG().selectedObject();
            assertTrue(panel.showConfigPanel && panel.isEditMode());
            assertEquals(389, conn.port().intValue());

            // The editor works on its own instance of the connection. saveAction copies the values
            // back to the panel's context without writing them, so the database only changes at
            // saveCallback.
            LdapConnectionEditor editor = (LdapConnectionEditor) page(s, "LdapConnectionEditor", "ec", panel.ec(),
                "dialogMessageObject", msg, "isFirstView", Boolean.TRUE);
            LdapConnection local = (LdapConnection) EOUtilities.localInstanceOfObject(editor.ec(), conn);
            local.setHost("localhost");
            local.setPort(Integer.valueOf(ds.getListenPort()));
            local.setBaseDN(base);
            local.setMgrUserName("cn=Manager");
            local.setMgrPassword("mgrpw");
            local.setDetectSchema(Integer.valueOf(0));
            local.setIsSubtreeScope(Integer.valueOf(1));
            local.setSyncKey(Integer.valueOf(3));
            local.setLeaveDeletedClients(Integer.valueOf(1));
            local.setClientRDNAttribute("entryDN");
            local.setLoginAttribute("uid");
            local.setEmailAttribute("mail");
            local.setFirstNameAttribute("givenName");
            local.setLastNameAttribute("sn");
            editor.saveAction();
            assertEquals("Changes have been saved.", msg.message());
            assertEquals(ds.getListenPort(), conn.port().intValue());
            assertTrue(panel.ec().hasChanges());
            panel.saveCallback();
            assertEquals("Changes have been saved.", msg.message());
            EOEditingContext check = MDSEditingContext.newEditingContext("check");
            assertEquals(ds.getListenPort(), ((LdapConnection) EOUtilities.objectMatchingKeyAndValue(check, "LdapConnection",
                "baseDN", base)).port().intValue());

            panel.aLdapConnection = conn;
            SyncWithLDAP sync = (SyncWithLDAP) panel.sync();
            sync.appendToResponse(new WOResponse(), s.context());
            // Synchronisation runs apart from the test thread. It is polled every 50 ms for up to
            // 300 passes, about 15 s, before the result is read through refresh.
            for (int i = 0; i < 300 && !sync.isDone(); i++) Thread.sleep(50);
            assertTrue(sync.isDone());
            sync.refresh();
            assertEquals("LDAP synchronization finished.", msg.message());
            com.bravelin.whd.Client kim = (com.bravelin.whd.Client) EOUtilities.objectMatchingKeyAndValue(
                MDSEditingContext.newEditingContext("check"), "Client", "email", U + "kim@example.com");
            // The synchronised client takes its first name and user name from the LDAP entry's
            // givenName and uid.
            assertEquals("Kim", kim.firstName());
            assertEquals(U + "kim", kim.userName());

            // a connection to nothing: the sync reports its failure
            ds.shutDown(true);
            sync = (SyncWithLDAP) panel.sync();
            sync.appendToResponse(new WOResponse(), s.context());
            for (int i = 0; i < 600 && !sync.isDone(); i++) Thread.sleep(50);
            sync.refresh();
            assertTrue(msg.isShowingErrorMessage() && msg.message().contains("failed"), msg.message());
            conn.setDeleted(Integer.valueOf(1));
            panel.saveAction();
        } finally {
            ds.shutDown(true);
        }
    }

    @Test
    void discoveryConnectionSaveChecksTheConnection() {
        Session s = techSession();
        EOEditingContext ec = s.defaultEditingContext();
        DiscoveryConnection conn = (DiscoveryConnection) EOUtilities.createAndInsertInstance(ec, "DiscoveryConnection");
        conn.setName("Casper " + U);
        // The Casper plugin pointed at port 1 of localhost cannot connect. The save stores the
        // connection anyway, raises the assets counter by one, and stays in edit mode with a
        // "refused" error.
        conn.setPluginId(DiscoveryRegistry.CASPER_PLUGIN_ID);
        conn.setHost("localhost");
        conn.setPort(Integer.valueOf(1));
        conn.setDatabaseName("none");
        conn.setUserName("none");
        conn.setPassword("pw");
        conn.setSubscriberId(s.subscriber().id());
        conn.addObjectToBothSidesOfRelationshipWithKey(s.subscriber(), "subscriber");
        WODisplayGroup dg = new WODisplayGroup();
        dg.setObjectArray(new NSArray(conn));
        dg.setSelectedObject(conn);
        DialogMessage msg = new DialogMessage();
        AssetDiscoveryEditor e = new AssetDiscoveryEditor(s.context());
        e._setBindings(new NSDictionary(new Object[] { dg, msg, Boolean.TRUE }, new String[] { "displayGroup", "dialogMessageObject", "editMode" }));
        // The flag row or its assets counter may be null, so the baseline then counts as 0.
        int flag = savedFlag() == null || savedFlag().assetsFlag() == null ? 0 : savedFlag().assetsFlag().intValue();
        e.saveAction();
        assertTrue(msg.isShowingErrorMessage() && msg.message().contains("refused"), msg.message());
        assertTrue(e.displayGroupItemHandler().editMode());
        EOEditingContext check = MDSEditingContext.newEditingContext("check");
        assertNotNull(EOUtilities.objectMatchingKeyAndValue(check, "DiscoveryConnection", "name", "Casper " + U));
        assertEquals(flag + 1, savedFlag().assetsFlag().intValue());

        msg.clearMessage();
        // With the custom-links plugin, the save succeeds and leaves edit mode.
        conn.setPluginId(DiscoveryRegistry.CUSTOM_LINKS_PLUGIN_ID);
        e.saveAction();
        assertFalse(msg.isShowingErrorMessage(), msg.message());
        assertFalse(e.displayGroupItemHandler().editMode());
        conn.setPluginId(DiscoveryRegistry.ARD_PLUGIN_ID);
        // The ARD plugin supplies its own configuration panel. The connection is then marked
        // deleted and saved.
        assertTrue(e.configExtensionComponent() instanceof com.bravelin.whd.discovery.ard.ARDConfigPanelExtensions);
        conn.setDeleted(Integer.valueOf(1));
        ec.saveChanges();
    }
}
