/*
 * Tests the help-desk login rules and the find-or-create helpers for clients, locations and
 * departments against a real database that is built once per class. Every test starts with a fresh
 * EOEditingContext and the Preference of subscriber 1, which carries the login attribute the
 * lookups use. Client rows are saved into the database, so the per-run prefix U keeps lookups from
 * matching rows left by earlier runs. Unsaved changes, such as a changed login attribute or a
 * client that was never saved, are thrown away with ec.revert().
 */
package com.bravelin.whd.util;

import com.bravelin.util.MD5;
import com.bravelin.whd.Client;
import com.bravelin.whd.HelpDeskDBLoader;
import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.Location;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Tech;
import com.bravelin.whd.ui.Application;
import com.webobjects.appserver.WOApplication;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOFetchSpecification;
import com.webobjects.eocontrol.EOQualifier;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Login rules (UserAuthenticator) and locate-or-create of clients, locations, departments. */
public class LoginRulesTest {
    /**
     * nanoTime makes the prefix different on every run, so each e-mail and user name below is new,
     * and the duplicate-address check finds exactly this run's two rows.
     */
    static final String U = "lr" + System.nanoTime();
    EOEditingContext ec;
    Preference pref;

    @BeforeAll
    static void db() {
        // the help-desk application renders the disabled-account message
        if (!(WOApplication.application() instanceof Application)) new Application();
        // setUp depends on the Preference of subscriber 1, and the first test depends on the admin
        // technician with ADMIN_INITIAL_PASSWORD, so both must exist after this call.
        HelpDeskDBLoader.createOrUpdateDatabase(null);
    }

    @BeforeEach
    void setUp() {
        // A new context for each test, so objects one test left unsaved do not show up in the
        // next.
        ec = new EOEditingContext();
        // objectAtIndex(0) throws if no Preference with subscriberId 1 exists.
        pref = (Preference) ec.objectsWithFetchSpecification(new EOFetchSpecification("Preference",
            EOQualifier.qualifierWithQualifierFormat("subscriberId = 1", null), null)).objectAtIndex(0);
    }

    Client client(String email, String password, int inactive) {
        Client c = new Client();
        ec.insertObject(c);
        c.setSubscriber(pref.subscriber());
        c.setSubscriberId(pref.subscriberId());
        c.setEmail(email);
        c.setUserName(email.substring(0, email.indexOf('@')));
        c.setPassword(password);
        c.setDeleted(0);
        c.setInactive(inactive);
        return c;
    }

    @Test
    void loginByPreferenceAttributePasswordAndActiveAccount() throws Exception {
        // a stores the MD5 hash of "pw-a", b stores plain text and is inactive, and the last two
        // clients share one e-mail address.
        client(U + "a@example.com", MD5.encrypt("pw-a"), 0);
        client(U + "b@example.com", "plain-b", 1);
        client(U + "dup@example.com", "x", 0);
        client(U + "dup@example.com", "y", 0);
        // The clients are saved so that the authenticator's fetches can find them.
        ec.saveChanges();

        // e-mail is the login attribute by default; the tech is found before clients
        HelpdeskUser admin = UserAuthenticator.helpdeskUserForLoginId(ec, " ADMIN@localhost ", pref, null);
        assertTrue(admin instanceof Tech);
        // This call passes without an exception, which means the seeded initial password is
        // accepted.
        UserAuthenticator.validatePassword(ec, admin, HelpDeskDBLoader.ADMIN_INITIAL_PASSWORD, null);
        assertThrows(UserAuthenticator.AuthenticationException.class, () -> UserAuthenticator.validatePassword(ec, admin, "nope", null));
        // A bare "admin" fails because the login attribute is still e-mail and no account has that
        // address.
        assertThrows(UserAuthenticator.AuthenticationException.class,
            () -> UserAuthenticator.helpdeskUserForLoginId(ec, "admin", pref, null));

        HelpdeskUser a = UserAuthenticator.helpdeskUserForLoginId(ec, U + "A@example.com", pref, null);
        assertTrue(a instanceof Client);
        UserAuthenticator.validatePassword(ec, a, "pw-a", null);
        assertThrows(UserAuthenticator.AuthenticationException.class, () -> UserAuthenticator.validatePassword(ec, a, MD5.encrypt("pw-a"), null));
        UserAuthenticator.verifyIsActiveAccount(a, null);

        HelpdeskUser b = UserAuthenticator.helpdeskUserForLoginId(ec, U + "b@example.com", pref, null);
        UserAuthenticator.validatePassword(ec, b, "plain-b", null);
        UserAuthenticator.AuthenticationException off = assertThrows(UserAuthenticator.AuthenticationException.class,
            () -> UserAuthenticator.verifyIsActiveAccount(b, null));
        assertFalse(off.getMessage().isEmpty());

        UserAuthenticator.AuthenticationException dup = assertThrows(UserAuthenticator.AuthenticationException.class,
            () -> UserAuthenticator.helpdeskUserForLoginId(ec, U + "dup@example.com", pref, null));
        // Two active clients with the same address are reported as an error instead of one being
        // picked.
        assertTrue(dup.getMessage().contains("More than one"), dup.getMessage());
        // A password of only a blank is rejected before any lookup happens.
        assertThrows(UserAuthenticator.AuthenticationException.class,
            () -> UserAuthenticator.validateLoginAndPasswordFields("x", " ", pref, null));

        // This changes the Preference in ec only. The finally block reverts it, so the e-mail
        // default stays in the database for other tests.
        pref.setLoginAttribute(Preference.LOGIN_ATTRIBUTE_USER_NAME);
        try {
            // assertSame holds because lookups in the same context return the instances already
            // fetched. "Admin" matches in spite of its case.
            assertSame(admin, UserAuthenticator.helpdeskUserForLoginId(ec, "Admin", pref, null));
            assertSame(a, UserAuthenticator.helpdeskUserForLoginId(ec, U + "a", pref, null));
        } finally {
            ec.revert();
        }
    }

    @Test
    void licenseGateAtLogin() throws Exception {
        // Empty strings with the flag false, 0 and 1 pass without an exception.
        UserAuthenticator.validateLicense(ec, "", "", false, 0, 1, null);
        UserAuthenticator.LicenseValidationException e = assertThrows(UserAuthenticator.LicenseValidationException.class,
            () -> UserAuthenticator.validateLicense(ec, "Acme Corp", "bad-key", false, 0, 1, null));
        // A name with a bad key fails and reports configuration step "2".
        assertEquals("2", e.dbConfigCurrentStep);
        e = assertThrows(UserAuthenticator.LicenseValidationException.class,
            () -> UserAuthenticator.validateLicense(ec, "", "", true, 0, 1, null));
        // With the flag true, the failure message mentions active technicians.
        assertTrue(e.getMessage().contains("active technicians"), e.getMessage());
    }

    @Test
    void locateOrCreateClientLocationAndDepartment() throws Exception {
        ClientLocator.InitValues v = new ClientLocator.InitValues("Ann", "Lee", " " + U + "ann@example.com ", "", null,
            U + " Main Office", U + " Sales");
        // The expected result: the e-mail is trimmed, an empty user name becomes the e-mail, a
        // password is generated, and the location and department are created by name.
        Client c = ClientLocator.locateOrCreateClientWithEmail(ec, pref, v, false);
        assertEquals(U + "ann@example.com", c.email());
        assertEquals(U + "ann@example.com", c.userName());
        assertNotNull(c.password());
        assertEquals(U + " Main Office", c.location().locationName());
        assertEquals(U + " Sales", c.department().valueForKey("name"));
        ec.saveChanges();

        // found again by e-mail, case ignored; names are kept unless updating is asked for
        ClientLocator.InitValues again = new ClientLocator.InitValues("Annie", null, U + "ANN@example.com", null, null,
            U + " main office", null);
        assertSame(c, ClientLocator.locateOrCreateClientWithEmail(ec, pref, again, false));
        assertEquals("Ann", c.firstName());
        // Passing true updates the names of the client that was found. Its first name becomes
        // "Annie".
        assertSame(c, ClientLocator.locateOrCreateClientWithEmail(ec, pref, again, true));
        assertEquals("Annie", c.firstName());
        // Location lookup ignores case and surrounding blanks and returns the client's existing
        // location.
        Location loc = LocationLocator.locateOrCreateLocationWithName(ec, U + " MAIN OFFICE ", pref.subscriber());
        assertSame(c.location(), loc);
        assertSame(c.department(), DepartmentLocator.locateOrCreateDepartmentWithName(ec, U + " sales", pref.subscriber()));
        ec.saveChanges();

        // Without an e-mail, the client is found or made by user name. Here no client has that
        // name yet, so a new one is made with the given password.
        Client byName = ClientLocator.locateOrCreateClientWithEmail(ec, pref,
            new ClientLocator.InitValues(null, null, null, U + "bob", "secret", null, null), false);
        assertNotSame(c, byName);
        assertEquals(U + "bob", byName.userName());
        assertEquals("secret", byName.password());
        // First and last names with an empty e-mail and no user name cannot identify a client.
        assertThrows(ClientLocator.ClientLocatorException.class, () -> ClientLocator.locateOrCreateClientWithEmail(ec, pref,
            new ClientLocator.InitValues("A", "B", "", null, null, null, null), false));
        assertThrows(ClientLocator.ClientLocatorException.class, () -> ClientLocator.locateOrCreateClientWithEmail(ec, pref,
            new ClientLocator.InitValues(null, null, "not an address@", null, null, null, null), false));
        ec.revert();
    }
}
