/*
 * Checks that PdfReportContainer turns the XSL-FO text written by its body component into a PDF
 * response and fails on FO it cannot parse. reportPdf builds a context on a bare GET request and
 * binds a FoBody under "bodyComponent" with MDSUtils.setComponentAssociations. It then renders the
 * container with generateResponse. The test reads the first bytes of the content and the content
 * type.
 */
package com.bravelin.widgets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bravelin.util.MDSUtils;
import com.bravelin.whd.ui.PdfReportContainer;
import com.webobjects.appserver.WOApplication;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.foundation.NSMutableDictionary;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** PDF output of a report page (the path ReportSchedule.mailReports takes for its attachments). */
public class FOComponentTest {

    /** A report engine's FO component: writes the given XSL-FO text. */
    static class FoBody extends WOComponent {
        final String fo;
        FoBody(WOContext context, String fo) { super(context); this.fo = fo; }
        /**
         * The FO text is written as it is, whatever the context holds.
         */
        public void appendToResponse(WOResponse r, WOContext c) { r.appendContentString(fo); }
    }

    private static WOResponse reportPdf(String fo) {
        // An application is made only when none exists, so one made by another test in the same
        // JVM, such as the help-desk Application, is kept.
        if (WOApplication.application() == null) new WOApplication();
        WOContext context = new WOContext(new WORequest("GET", "/", "HTTP/1.0", null, null, null));
        WOComponent page = new PdfReportContainer(context);
        NSMutableDictionary bindings = new NSMutableDictionary();
        bindings.setObjectForKey(new FoBody(context, fo), "bodyComponent");
        MDSUtils.setComponentAssociations(page, bindings);
        return page.generateResponse();
    }

    @Test
    void reportPageRendersItsFoDocumentAsPdf() {
        String fo = "<fo:root xmlns:fo=\"http://www.w3.org/1999/XSL/Format\"><fo:layout-master-set>"
                + "<fo:simple-page-master master-name=\"p\"><fo:region-body/></fo:simple-page-master>"
                + "</fo:layout-master-set><fo:page-sequence master-reference=\"p\">"
                + "<fo:flow flow-name=\"xsl-region-body\"><fo:block>Open tickets</fo:block></fo:flow>"
                + "</fo:page-sequence></fo:root>";
        WOResponse response = reportPdf(fo);
        byte[] pdf = response.content().bytes();
        // ISO-8859-1 maps each byte to one character, so the five bytes compare exactly with the
        // PDF header "%PDF-".
        assertTrue(new String(pdf, 0, 5, StandardCharsets.ISO_8859_1).startsWith("%PDF-"));
        assertEquals("application/pdf", response.headerForKey("content-type"));

        // a broken FO document fails the page (ReportSchedule records it), it is not sent as "PDF"
        assertThrows(RuntimeException.class, () -> reportPdf("<fo:root"));
    }
}
