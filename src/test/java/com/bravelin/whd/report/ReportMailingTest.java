/*
 * Tests that a report schedule mails each report as a PDF and records its run as history, and that
 * a broken report plug-in is skipped while the others still load. Each test writes plug-in jars
 * that hold only a manifest, which gives a plug-in id and the name of one of the nested engine
 * classes, then loads the directory into a ReportRegistry. The mailing test points the
 * subscriber's SMTP preferences at a local GreenMail server and mails a schedule once with the
 * server running and once with it stopped. It restores the saved preference values in its finally
 * block.
 */
package com.bravelin.whd.report;

import static org.junit.jupiter.api.Assertions.*;

import com.bravelin.util.MDSEditingContext;
import com.bravelin.whd.HelpDeskDBLoader;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Report;
import com.bravelin.whd.ReportSchedule;
import com.bravelin.whd.Subscriber;
import com.bravelin.whd.Tech;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.webobjects.appserver.WOApplication;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.foundation.NSArray;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;

/** ReportSchedule.mailReportsAndAddHistory mails each report as a PDF attachment and records history. */
public class ReportMailingTest {

	/** The engine of the test's report plug-in: its FO document names the report. */
	public static class FoEngine implements ReportEngine {
		/**
		 * XSL-FO document with one page master and one block. The placeholder NAME is replaced
		 * with the report's name, so the PDF and the mail body can be matched against the report.
		 */
		static final String FO = "<fo:root xmlns:fo=\"http://www.w3.org/1999/XSL/Format\"><fo:layout-master-set>"
			+ "<fo:simple-page-master master-name=\"p\"><fo:region-body/></fo:simple-page-master></fo:layout-master-set>"
			+ "<fo:page-sequence master-reference=\"p\"><fo:flow flow-name=\"xsl-region-body\"><fo:block>NAME</fo:block>"
			+ "</fo:flow></fo:page-sequence></fo:root>";
		/**
		 * Set by init and read only when the component renders, so init must run before
		 * foComponent's output is appended.
		 */
		private Report _report;
		public void init(Report report, Tech tech) { _report = report; }
		public WOComponent foComponent(WOContext context) {
			return new WOComponent(context) {
				// Writes the FO text straight into the response instead of using a template; a
				// report named Open Tickets yields a block reading Open Tickets.
				public void appendToResponse(WOResponse r, WOContext c) { r.appendContentString(FO.replace("NAME", _report.name())); }
			};
		}
		public WOComponent chartComponent(WOContext context) { return null; }
	}

	/** An engine whose class fails in its static setup. */
	public static class BrokenEngine extends FoEngine {
		static { if (true) throw new IllegalStateException("broken engine"); }
	}

	/**
	 * The jar for 9101 names BrokenEngine, whose static initializer throws once the class is
	 * initialised; the jar for 9102 names the working FoEngine.
	 */
	@Test
	void pluginThatFailsToLoadIsSkipped() throws Exception {
		File dir = Files.createTempDirectory("reportplugins").toFile();
		// Each row holds the jar file name, the plug-in id written to the manifest and the engine
		// class name.
		String[][] plugins = { { "a.jar", "9101", BrokenEngine.class.getName() }, { "b.jar", "9102", FoEngine.class.getName() } };
		for (String[] plugin : plugins) {
			Manifest mf = new Manifest();
			mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
			mf.getMainAttributes().putValue(ReportRegistry.PLUGIN_ID_ATTRIBUTE, plugin[1]);
			mf.getMainAttributes().putValue(ReportRegistry.ENGINE_CLASS_ATTRIBUTE, plugin[2]);
			// The jar holds no classes, only the manifest, so each engine is found by its class
			// name among this test's nested classes.
			new JarOutputStream(new FileOutputStream(new File(dir, plugin[0])), mf).close();
		}
		ReportRegistry registry = new ReportRegistry();
		registry.loadPlugins(dir);
		// The failing class leaves no descriptor for its id, and loading still goes on to the next
		// jar, which the following assertion checks.
		assertNull(registry.getDescriptor(9101));
		assertNotNull(registry.getDescriptor(9102));
	}

	/**
	 * Searches the MIME tree depth first and returns the first part whose file name equals
	 * fileName, or null if none does. Comparing with fileName.equals also handles parts that have
	 * no file name.
	 */
	static Part part(Part p, String fileName) throws Exception {
		if (fileName.equals(p.getFileName())) return p;
		if (p.getContent() instanceof Multipart)
			for (int i = 0; i < ((Multipart) p.getContent()).getCount(); i++) {
				Part found = part(((Multipart) p.getContent()).getBodyPart(i), fileName);
				if (found != null) return found;
			}
		return null;
	}

	@Test
	void scheduleMailsPdfAndAddsHistory() throws Exception {
		// Prepares the database that provides subscriber 1 and the admin tech read below.
		HelpDeskDBLoader.createOrUpdateDatabase(null);
		if (WOApplication.application() == null) new WOApplication(); // the daemon's application: mail text renders through its resources
		File dir = Files.createTempDirectory("reportplugins").toFile();
		Manifest mf = new Manifest();
		mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		mf.getMainAttributes().putValue(ReportRegistry.PLUGIN_ID_ATTRIBUTE, "9001");
		mf.getMainAttributes().putValue(ReportRegistry.ENGINE_CLASS_ATTRIBUTE, FoEngine.class.getName());
		new JarOutputStream(new FileOutputStream(new File(dir, "fo.jar")), mf).close();
		// Loaded into the default registry, the one the schedule has to consult to find plug-in
		// 9001.
		ReportRegistry.getDefaultInstance().loadPlugins(dir);

		// ServerSetupTest.SMTP is a fixed test port, and the preference set below uses the same
		// port.
		GreenMail mail = new GreenMail(ServerSetupTest.SMTP);
		mail.start();
		EOEditingContext ec = MDSEditingContext.newEditingContext("reportMail");
		Subscriber sub = (Subscriber) EOUtilities.objectWithPrimaryKeyValue(ec, "Subscriber", Integer.valueOf(1));
		Preference pref = sub.preference();
		// The four preference values this test changes are read with storedValueForKey so the
		// finally block can put them back exactly.
		String[] keys = { "smtpHostAddress", "smtpPort", "smtpAuthTypeId", "email" };
		Object[] saved = new Object[keys.length];
		for (int i = 0; i < keys.length; i++) saved[i] = pref.storedValueForKey(keys[i]);
		try {
			pref.setSmtpHostAddress("localhost");
			pref.setSmtpPort(Integer.valueOf(ServerSetupTest.SMTP.getPort()));
			// Anonymous authentication, because the GreenMail server is started without user
			// accounts.
			pref.takeValueForKey(Preference.SMTP_ANONYMOUS, "smtpAuthTypeId");
			pref.setEmail("helpdesk@localhost");
			Tech admin = (Tech) EOUtilities.objectMatchingKeyAndValue(ec, "Tech", "userName", HelpDeskDBLoader.ADMIN_USER_NAME);

			Report report = (Report) EOUtilities.createAndInsertInstance(ec, "Report");
			report.setName("Open Tickets");
			report.setPluginId(Integer.valueOf(9001));
			report.setSubscriber(sub);
			// No jar for plug-in 9002 is written in this test; the expected history detail still
			// names this report.
			Report missing = (Report) EOUtilities.createAndInsertInstance(ec, "Report");
			missing.setName("Gone");
			missing.setPluginId(Integer.valueOf(9002));
			missing.setSubscriber(sub);
			ReportSchedule schedule = (ReportSchedule) EOUtilities.createAndInsertInstance(ec, "ReportSchedule");
			schedule.setName("Weekly");
			schedule.setSubscriber(sub);
			schedule.addObjectToBothSidesOfRelationshipWithKey(report, "reports");
			schedule.addObjectToBothSidesOfRelationshipWithKey(missing, "reports");
			schedule.addObjectToBothSidesOfRelationshipWithKey(admin, "techs");
			schedule.setOtherRecipients("boss@example.com");
			// Stores the reports, the schedule and its relationships before mailing, so the later
			// hasChanges check covers only what the mailing itself does.
			ec.saveChanges();

			assertNotNull(schedule.mailReportsAndAddHistory(admin));

			MimeMessage[] received = mail.getReceivedMessages();
			// One message for the admin tech in techs and one for the address in otherRecipients;
			// the subject is the schedule's name.
			assertEquals(2, received.length); // admin and boss
			MimeMessage m = received[0];
			assertEquals("Weekly", m.getSubject());
			assertTrue(GreenMailUtil.getBody(m).contains("Open Tickets"));
			// The attachment is named after the report with .pdf added; part returns null if it is
			// missing.
			Part pdf = part(m, "Open Tickets.pdf");
			assertNotNull(pdf, "no attachment");
			// ISO-8859-1 maps each byte to one character, so the first four bytes can be compared
			// with the PDF header.
			assertEquals("%PDF", new String(pdf.getInputStream().readAllBytes(), 0, 4, "ISO-8859-1"));

			NSArray history = (NSArray) schedule.valueForKey("reportScheduleHistories");
			assertEquals(1, history.count());
			EOEnterpriseObject entry = (EOEnterpriseObject) history.objectAtIndex(0);
			assertTrue(((String) entry.valueForKey("entryText")).startsWith("E-mailed Reports to"), (String) entry.valueForKey("entryText"));
			// The detail names both reports in bold markup, in the order they were added to the
			// schedule.
			assertTrue(((String) entry.valueForKey("detailText")).contains("[b]Open Tickets[/b], [b]Gone[/b]"));
			// No unsaved changes remain, so the history entry was saved by the mailing call.
			assertFalse(ec.hasChanges());

			// no SMTP server: the failure is recorded as history, nothing is thrown
			mail.stop();
			// With the SMTP server stopped, the call is expected not to throw and to add a second
			// history entry.
			schedule.mailReportsAndAddHistory(admin);
			history = (NSArray) schedule.valueForKey("reportScheduleHistories");
			assertEquals(2, history.count());
		} finally {
			// Stops the server even when an assertion fails before the first stop.
			mail.stop();
			// Puts the saved values back with takeStoredValueForKey and saves them, so later tests
			// see the original SMTP settings.
			for (int i = 0; i < keys.length; i++) pref.takeStoredValueForKey(saved[i], keys[i]);
			ec.saveChanges();
		}
	}
}
