/*
 * Tests the licence key checks and the trial countdown kept in the preference. Once the trial is
 * over, the web, direct-action and mobile logins must all refuse. It also tests the version stamp
 * printed by AppValidator and the currency field's parse. Tests that change Preference 1 put the
 * old init code back in a finally, so later tests see the original trial. capture swaps System.out
 * for a buffer while a main method runs.
 */
package com.bravelin.whd;

import com.bravelin.util.MD5;
import com.bravelin.util.license.InvalidKeyException;
import com.bravelin.util.license.InvalidKeySyntaxException;
import com.bravelin.whd.mobile.MobileMain;
import com.bravelin.whd.mobile.MobileTest;
import com.bravelin.whd.ui.DirectAction;
import com.bravelin.whd.ui.LoginTest;
import com.bravelin.whd.ui.MDSCurrencyField;
import com.bravelin.whd.ui.Main;
import com.webobjects.appserver.WORequest;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOFetchSpecification;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.foundation.NSArray;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.*;

/** Licence/trial/version gates, the version stamp, the currency parse. */
public class LicenseGatesTest {

    @BeforeAll
    static void setUp() {
        HelpDeskDBLoader.createOrUpdateDatabase(null);
    }

    /**
     * Sends System.out to an autoflushing buffer for the run of r, and the finally puts the old
     * stream back even if r throws. The buffer is decoded with the platform charset.
     */
    static String capture(Runnable r) {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try { r.run(); } finally { System.setOut(old); }
        return out.toString();
    }

    @Test
    void wrongKeysAreRefusedAndDemoLicenseIsOpen() throws Exception {
        // A string without the key's layout fails the syntax check, before any check against the
        // name.
        assertThrows(InvalidKeySyntaxException.class, () -> HelpDeskLicense.licenseForNameAndKey("Acme Corp", "not-a-key"));
        // A well-formed key that does not fit the name may fail either check, so both exception
        // types are accepted.
        Exception e = assertThrows(Exception.class,
            () -> HelpDeskLicense.licenseForNameAndKey("Acme Corp", "ABCD-EFGH-IJKL-MNOP-QRST-UVWX"));
        assertTrue(e instanceof InvalidKeyException || e instanceof InvalidKeySyntaxException, e.toString());
        // The name "Develop" is refused with InvalidKeyException rather than the syntax exception,
        // even with a one-letter key.
        assertThrows(InvalidKeyException.class, () -> HelpDeskLicense.licenseForNameAndKey("Develop", "x"));

        // With no licensee name the key is ignored and the demo licence is returned: unexpiring,
        // numTechs 0, and support dated in the future.
        HelpDeskLicense demo = HelpDeskLicense.licenseForNameAndKey("", "anything");
        assertTrue(demo.isDemo());
        assertTrue(demo.isUnexpiring());
        assertFalse(demo.isExpired());
        assertFalse(demo.isSupportExpired());
        assertEquals(0, demo.numTechs());
        assertTrue(HelpDeskLicense.demoLicense().supportExpDate().getTime() > System.currentTimeMillis());
    }

    @Test
    void newDatabaseTrialIsThirtyDaysAndEndsWithoutStartDay() {
        // A fresh database's preference gives 30 trial days; with no init code the count drops to
        // 0. The finally puts the code back and reverts, so nothing here is saved.
        EOEditingContext ec = new EOEditingContext();
        NSArray prefs = ec.objectsWithFetchSpecification(new EOFetchSpecification("Preference",
            EOQualifier.qualifierWithQualifierFormat("subscriberId = 1", null), null));
        assertTrue(prefs.count() > 0);
        Preference pref = (Preference) prefs.objectAtIndex(0);
        assertEquals(30, pref.demoDaysRemaining());
        Number code = pref.initCode();
        try {
            pref.setInitCode(null);
            assertEquals(0, pref.demoDaysRemaining());
        } finally {
            pref.setInitCode(code);
            ec.revert();
        }
    }

    @Test
    void trialOverStopsEveryWayIn() throws Exception {
        LoginTest.app();
        EOEditingContext ec = new EOEditingContext();
        Preference pref = (Preference) EOUtilities.objectWithPrimaryKeyValue(ec, "Preference", 1);
        Number code = pref.initCode();
        // the trial started 31 days ago, stored as Preference.newInitCode() stores the start day
        pref.setInitCode(Integer.valueOf((pref.valueForInitCode() - 31) ^ 0xbabeface));
        // Saved so the login paths below meet an expired trial; the finally saves the old code
        // back.
        ec.saveChanges();
        try {
            Main m = LoginTest.main();
            m.loginId = "admin@localhost";
            m.password = "admin";
            // Refusal comes back as a null page with the reason in dialogMessage.
            assertNull(m.authenticate());
            assertTrue(m.dialogMessage.contains("trial period has expired"), m.dialogMessage);

            // Because the connection is not validated, the direct-action login leaves no user in
            // the session. It leaves dbConfigCurrentStep at "-1" and reports 0 days left in its
            // login message.
            assertFalse(LoginTest.app().isDatabaseConnectionValidated());
            Main sso = (Main) new DirectAction(new WORequest("GET", "/wa/login?username=admin%40localhost&password=admin",
                "HTTP/1.1", null, null, null)).performActionNamed("login");
            sso.generateResponse();
            assertNull(((Session) sso.session()).currentUser());
            assertEquals("-1", sso.dbConfigCurrentStep);
            assertTrue(sso.loginMessage().contains("0 days remaining in trial period"), sso.loginMessage());

            // The mobile login must refuse with the same message as the web login; stop runs in
            // the finally even if an assertion fails.
            MobileTest.start();
            try {
                MobileMain mm = MobileTest.mobileMain();
                mm.loginId = "admin@localhost";
                mm.password = "admin";
                assertNull(mm.authenticate());
                assertEquals(m.dialogMessage, mm.dialogMessage);
            } finally {
                MobileTest.stop();
            }
        } finally {
            pref.setInitCode(code);
            ec.saveChanges();
        }
    }

    @Test
    void versionStampMatchesAppPropertiesGates() {
        // AppValidator.main prints source lines; the test pulls the VERSION string, the _ve digest
        // and the _ms timestamp out of them.
        String out = capture(() -> AppValidator.main(new String[0]));
        assertTrue(out.contains("VERSION = \"" + AppProperties.appVersion() + "\""), out);
        Matcher ve = Pattern.compile("_ve = \"([^\"]+)\"").matcher(out);
        assertTrue(ve.find(), out);
        // MD5.encrypt's result carries a "{MD5}" prefix that the printed _ve lacks, so the prefix
        // is added before comparing.
        assertEquals(MD5.encrypt(AppProperties.appVersion()), "{MD5}" + ve.group(1));
        Matcher ms = Pattern.compile("_ms = (\\d+)L").matcher(out);
        assertTrue(ms.find(), out);
        // The stamp must lie within a minute of now, so it was made by this run.
        assertTrue(Math.abs(Long.parseLong(ms.group(1)) - System.currentTimeMillis()) < 60000);
        assertTrue(AppProperties.isVersionValid());
        assertTrue(AppProperties.isClockAfterShipDate());
        // The epoch is before the ship date while the present is not.
        assertTrue(AppProperties.isDateBeforeShipDate(new java.util.Date(0)));
        assertFalse(AppProperties.isDateBeforeShipDate(new java.util.Date()));
    }

    @Test
    void currencyScratchParsesDollarValue() {
        Locale old = Locale.getDefault();
        // The US locale fixes the dollar format and the "0.15" output; the finally restores the
        // default even if the parse fails.
        Locale.setDefault(Locale.US);
        try {
            String out = capture(() -> {
                try { MDSCurrencyField.main(new String[0]); } catch (Exception e) { throw new RuntimeException(e); }
            });
            assertEquals("value = 0.15", out.trim());
        } finally {
            Locale.setDefault(old);
        }
    }
}
