/*
 * Builds the database model files into a fixed folder under the JVM temporary directory, zips that
 * folder in memory and returns it as a downloadable attachment. Any exception in these steps is
 * logged, and the user gets a DownloadErrorPage carrying the error text instead.
 */
package com.bravelin.whd;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSFileUtils;
import com.bravelin.whd.ui.DownloadErrorPage;
import com.webobjects.appserver.WOActionResults;
import com.webobjects.appserver.WODirectAction;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSData;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Logger;

public class DBActions extends WODirectAction {

	/** Logging support */
	protected static Logger _logger = LoggerUtils.getLogger (DBActions.class);

	public DBActions(WORequest aRequest) {
		super(aRequest);
	}

    public synchronized WOActionResults generateModelFilesAction() {

			WOActionResults results = null;
			DownloadErrorPage nextPage;
			String filename = "models.zip";
			String charset = "UTF-8";
			String contentType = "application/zip";

			try {
				String tmpFilePath = System.getProperty("java.io.tmpdir");
				String outputDir = tmpFilePath+File.separator+"whd_models";
				// Emptying the folder first keeps files left by an earlier run out of the new
				// archive.
				MDSFileUtils.deleteDir(new File(outputDir));
				HelpDeskDBLoader.generateModelFiles (outputDir);

				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				ZipOutputStream zos = null;
				WOResponse response = null;
				
				zos = new ZipOutputStream(baos);
				try {
					MDSFileUtils.zipDir(outputDir, zos, false, new NSArray(".fspec"));
					response = new WOResponse();
				}
				finally {
					// Closing the zip stream writes its final entries and directory, so the bytes
					// are read from baos only after this block.
					if (zos != null) zos.close();
					if (baos != null) baos.close();
				}

				// build an HTTP response.
				if (!filename.equals("")) contentType = contentType + "; charset=" + charset + "; name=\"" + filename + "\"";

				response.setContentEncoding( charset );
				response.setContent(new NSData(baos.toByteArray()));

				String contentDisposition = "attachment";
				if (!filename.equals("")) contentDisposition = contentDisposition + "; filename=\"" + filename + "\"";
				// WOResponse.setHeader takes the value first and the header name second.
				response.setHeader( contentType, "content-type" );
				response.setHeader( contentDisposition, "content-disposition" );
				response.disableClientCaching();
				response.removeHeadersForKey( "cache-control" );
				response.removeHeadersForKey( "pragma" );
				response.setHeader( "private", "cache-control" );

				results = response;

			} catch (Exception e) {
				_logger.error (e, e);
				// Reached on any exception from generation, zipping or response building, so no
				// partial zip is ever returned.
				nextPage = (DownloadErrorPage)pageWithName("DownloadErrorPage");
				nextPage.headingMessage = "Error while generating model files";
				nextPage.errorMessage = "We're sorry, the following error occured while" +
							"generating the model files:" + e;
				results = nextPage;
			}
			return results;
    }

}
