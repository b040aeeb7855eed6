package com.bravelin.util.importer;

import com.bravelin.util.LoggerUtils;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;
import com.webobjects.foundation.NSData;

import java.io.UnsupportedEncodingException;

import org.apache.log4j.Logger;

/**
 * A file download: the response holds the content, encoded in the character set, as an
 * attachment of the given file name (an import template, or an export).
 */
public class ImporterTemplateComponent extends WOComponent {
	private static Logger _logger = LoggerUtils.getLogger(ImporterTemplateComponent.class);

	private String _filename = "import_template.txt";
	private String _charset = "UTF-8";
	private String _content = "";

	public ImporterTemplateComponent(WOContext context) {
		super(context);
	}

	public void setFilename(String filename) {
		_filename = filename;
	}

	public void setCharset(String charset) {
		_charset = charset == null ? "UTF-8" : charset;
	}

	/** The text of the file; a final line break is added when missing. */
	public void setContent(String content) {
		_content = content == null ? "" : content;
	}

	public void appendToResponse(WOResponse response, WOContext context) {
		String text = (_content.length() == 0 || _content.endsWith("\n")) ? _content : _content + "\n";
		byte[] bytes;
		try {
			bytes = text.getBytes(_charset);
		} catch (UnsupportedEncodingException e) {
			_logger.error("Unknown character set " + _charset + "; writing " + _filename + " as UTF-8.");
			_charset = "UTF-8";
			bytes = text.getBytes(java.nio.charset.StandardCharsets.UTF_8);
		}
		String type = _filename.toLowerCase().endsWith(".csv") ? "text/csv" : "text/plain";
		response.setHeader(type + "; charset=" + _charset, "Content-Type");
		response.setHeader("attachment; filename=\"" + _filename.replace("\"", "") + "\"", "Content-Disposition");
		response.setContent(new NSData(bytes));
	}
}
