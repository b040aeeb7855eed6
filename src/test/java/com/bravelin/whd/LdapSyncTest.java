/*
 * Checks that syncing clients from an LDAP directory creates new clients, updates and links
 * matching ones, and marks absent ones deleted. It also checks that a directory client's login is
 * tested by binding to the directory. An in-memory directory server holds two people under
 * ou=people; it is started once for the class and shut down after all tests. The single test
 * points a connection record at that server and seeds clients and a tech in the database. It then
 * runs the synchronizer and reads the results back through fresh editing contexts.
 */
package com.bravelin.whd;

import com.bravelin.util.MD5;
import com.bravelin.util.MDSLdapClient;
import com.bravelin.util.MDSProgressStatus;
import com.bravelin.util.ObjectWrapper;
import com.bravelin.whd.util.UserAuthenticator;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOFetchSpecification;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.foundation.NSArray;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Clients synchronized from an LDAP directory, and LDAP password checks at login. */
public class LdapSyncTest {
    /**
     * Prefix built from the nanosecond clock and put in front of every uid and e-mail, so this
     * run's entries and clients differ from rows left in the database by other runs.
     */
    static final String U = "ld" + System.nanoTime();
    static final String BASE = "dc=example,dc=com";
    static InMemoryDirectoryServer ds;

    @BeforeAll
    static void start() throws Exception {
        // The database must exist and be up to date before the test fetches Subscriber 1 from it.
        HelpDeskDBLoader.createOrUpdateDatabase(null);
        InMemoryDirectoryServerConfig cfg = new InMemoryDirectoryServerConfig(BASE);
        cfg.addAdditionalBindCredentials("cn=Manager", "mgrpw");
        // Port 0 lets the server choose a free port, which the test reads back with
        // getListenPort() when setting up the connection record.
        cfg.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", java.net.InetAddress.getLoopbackAddress(), 0, null));
        ds = new InMemoryDirectoryServer(cfg);
        ds.startListening();
        // The base entry and the people unit are added first because a directory entry needs its
        // parent to exist.
        ds.add("dn: " + BASE, "objectClass: domain", "dc: example");
        ds.add("dn: ou=people," + BASE, "objectClass: organizationalUnit", "ou: people");
        person("ann", "Ann", "Lee", "annpw");
        person("bob", "Bob", "Stone", "bobpw");
    }

    static void person(String uid, String first, String last, String pw) throws Exception {
        ds.add("dn: uid=" + U + uid + ",ou=people," + BASE, "objectClass: inetOrgPerson", "uid: " + U + uid,
            "givenName: " + first, "sn: " + last, "cn: " + first + " " + last, "mail: " + U + uid + "@example.com",
            "userPassword: " + pw);
    }

    @AfterAll
    static void stop() {
        // The true argument closes open client connections as the server stops.
        ds.shutDown(true);
    }

    /**
     * Inserts a client of subscriber s that is marked not deleted and has only e-mail and first
     * name set; callers link it to a connection themselves where needed.
     */
    static Client client(EOEditingContext ec, Subscriber s, String email, String first) {
        Client c = new Client();
        ec.insertObject(c);
        c.setSubscriber(s);
        c.setSubscriberId(s.id());
        c.setEmail(email);
        c.setFirstName(first);
        c.setDeleted(0);
        return c;
    }

    @Test
    void syncCreatesUpdatesAndDeletesClientsThenLoginBindsToDirectory() throws Exception {
        EOEditingContext ec = new EOEditingContext();
        Subscriber s = (Subscriber) ec.objectsWithFetchSpecification(new EOFetchSpecification("Subscriber",
            EOQualifier.qualifierWithQualifierFormat("id = 1", null), null)).objectAtIndex(0);
        // The connection is aimed at the in-memory server by loopback host and chosen port, and
        // reads uid, mail, givenName and sn into the client fields.
        LdapConnection lc = new LdapConnection();
        ec.insertObject(lc);
        lc.setSubscriber(s);
        lc.setSubscriberId(s.id());
        lc.setHost("localhost");
        lc.setPort(ds.getListenPort());
        lc.setBaseDN(BASE);
        lc.setMgrUserName("cn=Manager");
        lc.setMgrPassword("mgrpw");
        lc.setSchemaId(LdapConnection.STANDARD_SCHEMA);
        lc.setIsSubtreeScope(1);
        lc.setSyncKey(3);                       // match by e-mail
        lc.setLeaveDeletedClients(0);           // delete clients gone from the directory
        lc.setClientRDNAttribute("entryDN");
        lc.setLoginAttribute("uid");
        lc.setEmailAttribute("mail");
        lc.setFirstNameAttribute("givenName");
        lc.setLastNameAttribute("sn");
        // Bob's stored e-mail is upper case while the directory has lower case; the assertions
        // below expect the sync to match it anyway, rename it from "Robert" to "Bob" and link it.
        Client bob = client(ec, s, U + "BOB@example.com", "Robert");      // in the database, not yet linked
        // Linked to the connection but absent from the directory, so the sync is expected to mark
        // it deleted.
        Client gone = client(ec, s, U + "gone@example.com", "Gone");
        gone.setLdapConnection(lc);
        lc.addObjectToBothSidesOfRelationshipWithKey(gone, "synchronizedClients");
        // Two linked clients share one e-mail that the directory lacks; both must end deleted, not
        // just one.
        Client[] twins = { client(ec, s, U + "twin@example.com", "Twin"), client(ec, s, U + "twin@example.com", "Twin") };
        for (Client twin : twins) {
            twin.setLdapConnection(lc);
            lc.addObjectToBothSidesOfRelationshipWithKey(twin, "synchronizedClients");
        }
        // A tech linked to the connection whose user name has no directory entry; the sync is
        // expected to throw and name it.
        Tech missing = new Tech();
        ec.insertObject(missing);
        missing.setSubscriber(s);
        missing.takeValueForKey(s.id(), "subscriberId");
        missing.setUserName(U + "zed");
        lc.addObjectToBothSidesOfRelationshipWithKey(missing, "synchronizedTechs");
        ec.saveChanges();

        // The exception does not stop the client changes: the checks below find them saved.
        MDSLdapClient.MDSLdapConnectionException e = assertThrows(MDSLdapClient.MDSLdapConnectionException.class,
            () -> HelpDeskLdapSynchronizer.refreshClientListWithLdapConnection(lc, ec, new MDSProgressStatus(), new ObjectWrapper()));
        assertTrue(e.getMessage().contains(U + "zed"), e.getMessage());

        // A new editing context sees only saved rows, so finding Ann here shows the sync stored
        // the new client.
        EOEditingContext ec2 = new EOEditingContext();
        NSArray anns = ec2.objectsWithFetchSpecification(new EOFetchSpecification("Client",
            EOQualifier.qualifierWithQualifierFormat("email = %@", new NSArray(U + "ann@example.com")), null));
        assertEquals(1, anns.count());
        Client ann = (Client) anns.objectAtIndex(0);
        assertEquals("Ann", ann.firstName());
        assertEquals("Lee", ann.lastName());
        assertEquals(U + "ann", ann.userName());
        // Both sides are lower-cased so only the DN's content is compared, not its letter case.
        assertEquals(("uid=" + U + "ann,ou=people," + BASE).toLowerCase(), ann.rdn().toLowerCase());
        assertEquals(0, ((Number) ann.valueForKey("deleted")).intValue());
        assertNotNull(lc.lastSyncDate());

        // bob, gone and twins belong to ec, the context the sync was given, so their changed
        // fields are read directly.
        assertEquals("Bob", bob.firstName());            // existing client updated and linked, not duplicated
        assertSame(lc, bob.ldapConnection());
        assertEquals(1, ((Number) gone.valueForKey("deleted")).intValue());
        for (Client twin : twins) {
            assertEquals(1, ((Number) twin.valueForKey("deleted")).intValue());   // duplicates gone from the directory too
        }

        // login of a directory client binds to the directory and caches the digest
        assertTrue((Boolean) ann.valueForKey("isLdapClient"));
        // Returns normally when the password binds; the wrong password below throws instead.
        UserAuthenticator.validatePassword(ec2, ann, "annpw", null);
        // A third context is used so the cached digest and date are read back from the database.
        Client cached = (Client) new EOEditingContext().objectsWithFetchSpecification(new EOFetchSpecification("Client",
            EOQualifier.qualifierWithQualifierFormat("email = %@", new NSArray(U + "ann@example.com")), null)).objectAtIndex(0);
        assertEquals(MD5.encrypt("annpw"), cached.password());      // digest cached for a week
        assertNotNull(cached.passwordCacheDate());
        // Bob's directory password does not match Ann's entry, so validation fails.
        assertThrows(UserAuthenticator.AuthenticationException.class, () -> UserAuthenticator.validatePassword(ec2, ann, "bobpw", null));
        assertFalse(HelpDeskLdapSynchronizer.isPasswordValidForLdapUser("", ann));
        assertTrue(HelpDeskLdapSynchronizer.isPasswordValidForLdapUser("annpw", ann));
    }
}
