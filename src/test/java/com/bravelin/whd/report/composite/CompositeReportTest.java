/*
 * Tests that a composite report renders each sub-report once, skipping deleted reports, reports
 * with no loaded plug-in, self-references, and repeats that come in through a nested composite. It
 * writes manifest-only jars for a plain engine, which writes a report's name in brackets, and for
 * a composite engine. The composite engine builds a CompositeReportComponent whose template
 * renders the components returned by subReportFoComponents in order. Sub-report ids are stored in
 * each composite's argsDict after the reports are saved. The same engine instance is then
 * initialised with the top report and with the nested one, and each response is compared with the
 * expected bracketed names.
 */
package com.bravelin.whd.report.composite;

import static org.junit.jupiter.api.Assertions.*;

import com.bravelin.whd.HelpDeskDBLoader;
import com.bravelin.whd.Report;
import com.bravelin.whd.Session;
import com.bravelin.whd.Subscriber;
import com.bravelin.whd.Tech;
import com.bravelin.whd.report.ReportEngine;
import com.bravelin.whd.report.ReportRegistry;
import com.bravelin.whd.ui.Application;
import com.webobjects.appserver.WOApplication;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOElement;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSMutableArray;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.Test;

/** CompositeReportComponent renders each sub-report once, also through a nested composite report. */
public class CompositeReportTest {
	/**
	 * Plug-in ids written into the two jars; 9199, used below, gets no jar.
	 */
	static final int PLAIN_ID = 9101, COMPOSITE_ID = 9102;

	/** A plain report plug-in: its FO component writes the report's name in brackets. */
	public static class PlainEngine implements ReportEngine {
		private Report _report;
		public void init(Report report, Tech tech) { _report = report; }
		public WOComponent foComponent(WOContext context) {
			return new WOComponent(context) {
				// Writes the report's name in brackets, so a report named xA renders as [xA] and
				// the order of sub-reports shows in the response text.
				public void appendToResponse(WOResponse r, WOContext c) { r.appendContentString("[" + _report.name() + "]"); }
			};
		}
		public WOComponent chartComponent(WOContext context) { return null; }
	}

	/** The composite plug-in: its component is built with new, its (absent) template repeats over the sub-reports. */
	public static class CompositeEngine implements ReportEngine {
		private Report _report;
		public void init(Report report, Tech tech) { _report = report; }
		public WOComponent foComponent(WOContext context) {
			return new CompositeReportComponent(_report, context) {
				// Replaces the template with an element, because this component has no template
				// file, so the output is exactly the concatenated sub-report output.
				public WOElement template() {
					return new WOElement() {
						public void appendToResponse(WOResponse r, WOContext c) {
							// Appends each sub-report's FO component to the same response, in the
							// order subReportFoComponents returns them.
							for (Object sub : subReportFoComponents()) ((WOComponent) sub).appendToResponse(r, c);
						}
					};
				}
			};
		}
		public WOComponent chartComponent(WOContext context) { return null; }
	}

	/**
	 * Writes a jar named after the id, holding only a manifest with the plug-in id and the engine
	 * class name.
	 */
	static void plugin(File dir, int id, Class engine) throws Exception {
		Manifest mf = new Manifest();
		mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		mf.getMainAttributes().putValue(ReportRegistry.PLUGIN_ID_ATTRIBUTE, String.valueOf(id));
		mf.getMainAttributes().putValue(ReportRegistry.ENGINE_CLASS_ATTRIBUTE, engine.getName());
		new JarOutputStream(new FileOutputStream(new File(dir, id + ".jar")), mf).close();
	}

	/**
	 * Creates and inserts the report without saving it; the caller saves.
	 */
	static Report report(EOEditingContext ec, Subscriber s, String name, int pluginId) {
		Report r = (Report) EOUtilities.createAndInsertInstance(ec, "Report");
		r.setName(name);
		r.setPluginId(Integer.valueOf(pluginId));
		r.setSubscriber(s);
		return r;
	}

	/**
	 * Stores the sub-reports' ids as a list in the composite's argsDict, keeping the given order
	 * and any repeats.
	 */
	static void subReports(Report composite, Report... subs) {
		NSMutableArray ids = new NSMutableArray();
		for (Report r : subs) ids.addObject(r.valueForKey("id"));
		composite.argsDict().setObjectForKey(ids, CompositeReport.SUB_REPORT_IDS_KEY);
	}

	@Test
	void nestedCompositeRendersEachSubReportOnce() throws Exception {
		// Creates the program's own Application only when the current application is not one.
		if (!(WOApplication.application() instanceof Application)) new Application();
		HelpDeskDBLoader.createOrUpdateDatabase(null);
		File dir = Files.createTempDirectory("compositeplugins").toFile();
		plugin(dir, PLAIN_ID, PlainEngine.class);
		plugin(dir, COMPOSITE_ID, CompositeEngine.class);
		ReportRegistry.getDefaultInstance().loadPlugins(dir);

		// A context with a null request still provides a session, whose editing context holds the
		// test's objects.
		Session session = (Session) new WOContext(null).session();
		EOEditingContext ec = session.defaultEditingContext();
		Subscriber s = (Subscriber) EOUtilities.objectWithPrimaryKeyValue(ec, "Subscriber", Integer.valueOf(1));
		session.setSubscriber(s);
		session.setCurrentTech((Tech) EOUtilities.objectMatchingKeyAndValue(ec, "Tech", "userName", HelpDeskDBLoader.ADMIN_USER_NAME));
		// A prefix unique to this run keeps the report names apart from reports left in the
		// database by earlier runs.
		String u = "cr" + System.nanoTime();
		Report a = report(ec, s, u + "A", PLAIN_ID), b = report(ec, s, u + "B", PLAIN_ID);
		Report gone = report(ec, s, u + "D", PLAIN_ID), orphan = report(ec, s, u + "E", 9199); // no such plug-in
		Report inner = report(ec, s, u + "C", COMPOSITE_ID), top = report(ec, s, u + "Top", COMPOSITE_ID);
		gone.setDeleted(Integer.valueOf(1));
		// Saved before subReports is called, so the reports have the ids that subReports reads.
		ec.saveChanges();
		// The inner composite lists B before A and also lists itself.
		subReports(inner, b, a, inner);
		// The top composite repeats A and B through inner, and also lists the deleted report, the
		// report whose plug-in has no jar, and itself.
		subReports(top, b, inner, a, gone, orphan, top);

		// the program builds the component with new; the head component renders A, B, C, and C adds nothing
		WOResponse response = new WOResponse();
		// Both composites use plug-in 9102, so this engine serves for both renders below.
		ReportEngine engine = ReportRegistry.getDefaultInstance().pluginEngineForPluginId(top.pluginId());
		engine.init(top, session.currentTech());
		engine.foComponent(session.context()).appendToResponse(response, session.context());
		// A comes out before B although B is listed first in the ids. Each name appears once, and
		// nothing is written for inner, gone, orphan or top.
		assertEquals("[" + u + "A][" + u + "B]", response.contentString());

		// a composite report rendered alone shows its own sub-reports
		response = new WOResponse();
		// Re-initialising the same engine replaces its report, so the next component renders
		// inner's sub-reports.
		engine.init(inner, session.currentTech());
		engine.foComponent(session.context()).appendToResponse(response, session.context());
		assertEquals("[" + u + "A][" + u + "B]", response.contentString());
	}
}
