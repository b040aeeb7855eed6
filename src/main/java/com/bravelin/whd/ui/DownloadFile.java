/*
 * Sends raw bytes as a file download. Callers set the data, filename and content type before
 * rendering. At render time it writes the content, encodes the filename for the requesting
 * browser, and sets the content-type, content-disposition and content-length headers. It also
 * replaces the caching headers with a single private cache-control.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.webobjects.appserver.WOApplication;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResourceManager;
import com.webobjects.appserver.WOResponse;
import com.webobjects.foundation.NSData;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.mail.internet.MimeUtility;

import org.apache.log4j.Logger;

public class DownloadFile extends WOComponent {

	private static Logger _logger = LoggerUtils.getLogger(DownloadFile.class);

	public NSData data;
	public String filename;
	public String contentType;

	public DownloadFile(WOContext aContext) {
		super(aContext);
	}

	public void setData(NSData aData) {
		this.data = aData;
	}

	public void setFilename(String aFilename) {
		this.filename = aFilename;
	}

	public void setContentType(String aContentType) {
		contentType = aContentType;
	}

	public void appendToResponse(WOResponse response, WOContext context) {

		// data must be non-null, since its length is read at the end for content-length.
		response.setContent(data);

		if(MDSUtils.isEmptyOrNullString(filename))
			filename = "attachment";

		WOResourceManager rmgr = WOApplication.application().resourceManager();
		final String mgrsContentType = !MDSUtils.isEmptyOrNullString(contentType) ? contentType : rmgr.contentTypeForResourceNamed(filename);
		contentType = mgrsContentType;
		// A null or text/plain type is sent as octet-stream with an ISO-8859-1 charset; any other
		// value passes through.
		if(contentType == null || "text/plain".equals(contentType))
			contentType = "application/octet-stream; charset=ISO-8859-1";

		try {
			// Encode the filename in the form the requesting browser understands
			MDSUtils.BrowserInfo browser = MDSUtils.browserInfo(context.request());
			if(browser.isIE) {
				// URLEncoder turns spaces into '+', so spaces are swapped for a marker first and
				// the marker becomes %20 afterwards; "my file.txt" becomes "my%20file.txt".
				// Encoding failures are logged and leave the name as it was.
				filename = filename.replaceAll(" ", "__XX__");
				filename = URLEncoder.encode(filename, "UTF-8");
				filename = filename.replaceAll("__XX__", "%20");
			} else if(browser.isNetscape)
				filename = MimeUtility.encodeText(filename, "UTF-8", null);
		}
		catch(UnsupportedEncodingException e) {
			_logger.error("Unsupported encoding exception while encoding attachment filename: " + e, e);
		} catch (Exception e) {
			_logger.error("Error while attempting to encode filename: " + e, e);
		}

		response.setHeader(contentType + "; name=\"" + filename + "\"", "content-type");

		// Types the browser can display are sent inline, anything else as an attachment.
		String disp = MDSUtils.isContentTypeViewableInBrowser(filename) ? "inline" : "attachment";
		response.setHeader(disp + ";filename=\"" + filename + "\"", "content-disposition");

		response.disableClientCaching();
		response.removeHeadersForKey("cache-control");
		response.removeHeadersForKey("pragma");
		response.setHeader("private", "cache-control");
		response.setHeader("" + data.length(), "content-length");
	}
}
