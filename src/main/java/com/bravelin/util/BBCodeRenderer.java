package com.bravelin.util;

import com.bravelin.whd.AppProperties;
import com.webobjects.appserver.WOApplication;

import java.io.InputStream;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.jforum.util.SafeHtml;
import net.jforum.util.bbcode.BBCode;
import net.jforum.util.bbcode.BBCodeHandler;

import org.apache.log4j.Logger;

/**
 * BBCodeRenderer converts BBCode markup into output text using the BBCode
 * definitions read from a configuration resource.
 */
public abstract class BBCodeRenderer {
	private static final Logger _logger = LoggerUtils.getLogger(BBCodeRenderer.class);
	private BBCodeHandler _bbCollection;
	private WordBreakerFormatter _wordBreakerFormatter = new WordBreakerFormatter(60, 60, true, " ");

	/**
	 * Returns the config filename for the BBCodeCollection
	 *
	 * @return String naming the XML resource file to use
	 */
	protected String configFilename() {
		return "bb_config_text.xml";
	}

	protected boolean isSafeTagCheckingRequired() {
		return false;
	}

	protected String safeTags() {
		return "";
	}

	/**
	 * Creates a new BBCodeRenderer
	 */
	public BBCodeRenderer() throws Exception {
		InputStream bbCodeConfigXml = WOApplication.application().resourceManager()
				.inputStreamForResourceNamed(configFilename(), null, null);
		_bbCollection = BBCodeHandler.parse(bbCodeConfigXml);
	}

	public String render(String bbCodeStr) {
		if (AppProperties.isTestMode()) { // reload in test mode
			try {
				InputStream xmlConfig = WOApplication.application().resourceManager()
						.inputStreamForResourceNamed(configFilename(), null, null);
				_bbCollection = BBCodeHandler.parse(xmlConfig);
			} catch (Exception e) {
				throw new RuntimeException("INTERNAL ERROR:" + e, e);
			}
		}

		String html = "";
		if (bbCodeStr != null) {

			html = bbCodeStr;
			if (isSafeTagCheckingRequired()) { // only clean HTML text when this is set

				html = SafeHtml.makeSafe(html, safeTags());

				try {
					html = SafeHtml.foilMasqueradingAuthorizedAttrs(html);
				} catch (Exception e) {
					_logger.error(e, e);
					throw new RuntimeException("INTERNAL ERROR: " + e, e);
				}
			}

			Vector codeTagSnippets = new Vector();
			html = SafeHtml.replaceCodeTagsWithMarker(html, codeTagSnippets);

			// ** escape tags according to list of functions
			html = alwaysProcess(html, _bbCollection.getAlwaysProcessList());

			html = SafeHtml.replaceMarkersWithCodeTagSnippets(html, codeTagSnippets);

			// process all BBCode
			html = processText(html);

			if (isSafeTagCheckingRequired()) {

				html = SafeHtml.avoidJavascript(html, safeTags());

				try {
					html = SafeHtml.activateAuthorizedAttrs(html);
					html = SafeHtml.unfoilMasqueradingAuthorizedAttrs(html);
				} catch (Exception e) {
					_logger.error(e, e);
					throw new RuntimeException("INTERNAL ERROR: " + e, e);
				}
			}

			html = postProcess(html);

		}

		return html;

	}

	/**
	 * Convert the supplied text string by always processing the given list of BBCode regular expression expressions. Does
	 * not escape possible HTML tags.
	 *
	 * @param text the text to convert
	 * @param bbList the bbCollection holding the BBCodes
	 *
	 * @return a string fully converted to HTML
	 */
	private String alwaysProcess(String text, Collection bbList) {
		BBCode bb;
		Iterator iter = bbList.iterator();
		while (iter.hasNext()) {
			bb = (BBCode) iter.next();

			text = text.replaceAll(bb.getRegex(), bb.getReplace());
		} // end while

		return text;
	} // end alwaysProcess()

	/** process all BBCodes in bbCollection to convert text. */
	public String processText(String text) {
		if (text == null) {
			return null;
		}

		// check for square brackets in text
		if (text.indexOf('[') <= -1 || text.indexOf(']') <= -1) {
			return text;
		}

		BBCode bb;
		Iterator tmpIter = _bbCollection.getBbList().iterator();

		while (tmpIter.hasNext()) {
			bb = (BBCode) tmpIter.next();

			if (bb.getTagName().equals("openQuote") || bb.getTagName().equals("openSimpleQuote")) {
				text = processOpenQuote(bb, text);
			} else if (bb.getTagName().equals("closeQuote")) {
				text = processCloseQuote(bb, text);
			} else if (bb.getTagName().equals("list")) {
				text = processList(bb, text);
			} else if (bb.getTagName().equals("google")) {
				text = processGoogle(bb, text);
			} else if (bb.getTagName().equals("code")) {
				text = processCode(bb, text);
			} else {
				text = processBBCode(bb, text);
			}
		}

		return text;

	}

	protected String postProcess(String text) {
		return text;
	}

	protected String processBBCode(BBCode bb, String text) {

		return text.replaceAll(bb.getRegex(), bb.getReplace());
	}

	/**
	 * Special replacer for things like quotes that need to be handled differently. Not necessary to override, but you can
	 * if you need to do something special.
	 *
	 * @param bb the BBCode object
	 * @param text the raw string to modify
	 * @return the modified string with BBCodes inserted in place
	 */
	protected String basicBBCodeReplace(BBCode bb, String text) {
		Pattern pattern = Pattern.compile(bb.getRegex());
		Matcher matcher = pattern.matcher(text);
		while (matcher.find()) {
			text = text.replaceFirst(bb.getRegex(), bb.getReplace());
		}

		return text;
	}

	protected String processOpenQuote(BBCode bb, String text) {
		Pattern pattern = Pattern.compile(bb.getRegex());
		Matcher matcher = pattern.matcher(text);
		while (matcher.find()) {
			text = text.replaceFirst(bb.getRegex(), "\n" + bb.getReplace() + "\n");
		}

		return text;
	}

	protected String processCloseQuote(BBCode bb, String text) {
		Pattern pattern = Pattern.compile(bb.getRegex());
		Matcher matcher = pattern.matcher(text);
		while (matcher.find()) {
			text = text.replaceFirst(bb.getRegex(), "\n" + bb.getReplace() + "\n");
		}

		return text;
	}

	/**
	 * Handles list types found within [list] tags. Supports 1,a,A,i,I,[*]
	 *
	 * @return the processed string
	 */
	protected String processList(BBCode bb, String text) {
		Pattern pattern = Pattern.compile(bb.getRegex());
		Matcher matcher = pattern.matcher(text);
		StringBuffer sb = new StringBuffer(text);

		String type;
		String contents;

		while (matcher.find()) {
			type = matcher.group(1);
			contents = matcher.group(2);

			if (MDSUtils.isEmptyOrNullString(type) || (type.length()) > 1 || "1aAiI".indexOf(type) == -1) {
				type = "*";
			}

			if (contents.indexOf("[*]") == -1) {
				contents = " * " + contents; // hack, prepend a bullet before the element if we don't find '[*]'
			} else {
				contents = contents.replaceAll("\\[\\*\\]", " * ");
			}

			sb.replace(matcher.start(), matcher.end(), contents);

			text = sb.toString();

			matcher = pattern.matcher(text);
		}

		return text;
	}

	protected String processGoogle(BBCode bb, String text) {
		Pattern pattern = Pattern.compile(bb.getRegex());
		Matcher matcher = pattern.matcher(text);
		StringBuffer sb = new StringBuffer(text);

		while (matcher.find()) {
			String contents = matcher.group(1);
			contents = MDSUtils.urlEncode(contents);

			StringBuffer replace = new StringBuffer(bb.getReplace());
			int index = replace.indexOf("$1");
			if (index > -1) {
				replace.replace(index, index + 2, contents);
			}

			index = matcher.start();
			int lastIndex = matcher.end();

			if (lastIndex > index) {
				sb.replace(index, lastIndex, replace.toString());
				text = sb.toString();
			}

			matcher = pattern.matcher(text);
		}

		return text;
	}

	protected String processCode(BBCode bb, String text) {
		Pattern pattern = Pattern.compile(bb.getRegex());
		Matcher matcher = pattern.matcher(text);
		StringBuffer sb = new StringBuffer(text);

		while (matcher.find()) {
			String contents = matcher.group(1);

			StringBuffer replace = new StringBuffer(bb.getReplace());
			int index = replace.indexOf("$1");
			if (index > -1) {
				replace.replace(index, index + 2, contents);
			}

			index = matcher.start();
			int lastIndex = matcher.end();

			if (lastIndex > index) {
				sb.replace(index, lastIndex, replace.toString());
				text = sb.toString();
			}

			matcher = pattern.matcher(text);
		}

		return text;
	}
}
