/* Stand-in for the JForum class net.jforum.util.SafeHtml, written from this project's callers. */
package net.jforum.util;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Filters HTML written by users before and after BBCode processing.
 * <ul>
 * <li>Safe tags are given as a list of tag names separated by commas or blanks. A tag outside the
 * list is shown as text (its angle brackets escaped); a tag on the list keeps only attributes that
 * run no script: on... event handlers and javascript:/vbscript:/data: values are removed.</li>
 * <li>Authorized attributes: markup written by the BBCode definitions may carry an attribute
 * named <code>authorized-NAME</code>, which survives the filtering and is turned into
 * <code>NAME</code> by {@link #activateAuthorizedAttrs}. The same prefix typed by a user is foiled
 * before processing so that it is never activated, and restored afterwards.</li>
 * <li>[code] blocks are taken out of the text and put back so that the always-run definitions do
 * not touch them.</li>
 * </ul>
 */
public class SafeHtml {
	private static final String AUTHORIZED_PREFIX = "authorized-";
	private static final String FOILED_PREFIX = "authorized\uE000-";
	private static final char CODE_MARKER = '\uE001';

	private static final Pattern TAG = Pattern.compile("<(/?)([A-Za-z][A-Za-z0-9:-]*)((?:\\s+[^\\s=>/<\"']+(?:\\s*=\\s*(?:\"[^\"]*\"|'[^']*'|[^\\s>]*))?)*)\\s*(/?)>");
	private static final Pattern ATTRIBUTE = Pattern.compile("([^\\s=>/<\"']+)(?:\\s*=\\s*(\"[^\"]*\"|'[^']*'|[^\\s>]*))?");
	private static final Pattern SCRIPT_VALUE = Pattern.compile("^\\s*(javascript|vbscript|data)\\s*:", Pattern.CASE_INSENSITIVE);
	private static final Pattern CODE_BLOCK = Pattern.compile("(?is)\\[code\\].*?\\[/code\\]");
	private static final Pattern CODE_MARK = Pattern.compile(CODE_MARKER + "([0-9]+)" + CODE_MARKER);
	private static final Pattern ACTIVATE = Pattern.compile("(<[^>]*?\\s)" + Pattern.quote(AUTHORIZED_PREFIX) + "([A-Za-z])");

	/**
	 * @return the text with every tag not named in safeTags escaped, every stray angle bracket
	 *         escaped, and scripting attributes removed from the safe tags
	 */
	public static String makeSafe(String text, String safeTags) {
		return _filter(text, safeTags, true);
	}

	/**
	 * Same filtering as makeSafe for text that already holds generated markup: tags not named in
	 * safeTags are escaped and scripting attributes are removed, other text is left as it is.
	 */
	public static String avoidJavascript(String text, String safeTags) {
		return _filter(text, safeTags, false);
	}

	/** Keeps a user-typed authorized-attribute prefix from being activated later. */
	public static String foilMasqueradingAuthorizedAttrs(String text) throws Exception {
		return text == null ? null : text.replace(AUTHORIZED_PREFIX, FOILED_PREFIX);
	}

	/** Restores what foilMasqueradingAuthorizedAttrs changed. */
	public static String unfoilMasqueradingAuthorizedAttrs(String text) throws Exception {
		return text == null ? null : text.replace(FOILED_PREFIX, AUTHORIZED_PREFIX);
	}

	/** Turns the authorized-NAME attributes inside tags into NAME attributes. */
	public static String activateAuthorizedAttrs(String text) throws Exception {
		if (text == null) {
			return null;
		}
		String previous;
		do {
			previous = text;
			text = ACTIVATE.matcher(text).replaceAll("$1$2");
		} while (!text.equals(previous));
		return text;
	}

	/**
	 * Moves each [code]...[/code] block of the text into snippets and puts a numbered marker in
	 * its place.
	 */
	public static String replaceCodeTagsWithMarker(String text, List snippets) {
		if (text == null) {
			return null;
		}
		Matcher matcher = CODE_BLOCK.matcher(text);
		StringBuffer result = new StringBuffer();
		while (matcher.find()) {
			snippets.add(matcher.group());
			matcher.appendReplacement(result, Matcher.quoteReplacement(CODE_MARKER + String.valueOf(snippets.size() - 1) + CODE_MARKER));
		}
		matcher.appendTail(result);
		return result.toString();
	}

	/** Puts back the blocks that replaceCodeTagsWithMarker took out. */
	public static String replaceMarkersWithCodeTagSnippets(String text, List snippets) {
		if (text == null) {
			return null;
		}
		Matcher matcher = CODE_MARK.matcher(text);
		StringBuffer result = new StringBuffer();
		while (matcher.find()) {
			int index = Integer.parseInt(matcher.group(1));
			String replacement = index < snippets.size() ? (String) snippets.get(index) : matcher.group();
			matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
		}
		matcher.appendTail(result);
		return result.toString();
	}

	private static Set<String> _tagNames(String safeTags) {
		Set<String> names = new HashSet<String>();
		if (safeTags != null) {
			for (String name : safeTags.split("[,\\s]+")) {
				if (name.length() > 0) {
					names.add(name.toLowerCase(Locale.ENGLISH));
				}
			}
		}
		return names;
	}

	private static String _filter(String text, String safeTags, boolean escapeStrayBrackets) {
		if (text == null) {
			return null;
		}
		Set<String> allowed = _tagNames(safeTags);
		StringBuilder result = new StringBuilder(text.length());
		Matcher matcher = TAG.matcher(text);
		int position = 0;
		while (matcher.find()) {
			String between = text.substring(position, matcher.start());
			result.append(escapeStrayBrackets ? _escape(between) : between);
			if (allowed.contains(matcher.group(2).toLowerCase(Locale.ENGLISH))) {
				result.append('<').append(matcher.group(1)).append(matcher.group(2));
				if (matcher.group(1).length() == 0) {
					result.append(_cleanAttributes(matcher.group(3)));
				}
				result.append(matcher.group(4).length() > 0 ? " />" : ">");
			} else {
				result.append(_escape(matcher.group()));
			}
			position = matcher.end();
		}
		String rest = text.substring(position);
		result.append(escapeStrayBrackets ? _escape(rest) : rest);
		return result.toString();
	}

	private static String _cleanAttributes(String attributes) {
		StringBuilder result = new StringBuilder();
		Matcher matcher = ATTRIBUTE.matcher(attributes);
		while (matcher.find()) {
			String name = matcher.group(1);
			String value = matcher.group(2);
			if (name.toLowerCase(Locale.ENGLISH).startsWith("on")) {
				continue;
			}
			if (value != null) {
				String bare = value;
				if (bare.length() >= 2 && (bare.charAt(0) == '"' || bare.charAt(0) == '\'')) {
					bare = bare.substring(1, bare.length() - 1);
				}
				// entities and control characters could hide a scheme from the check
				String plain = _decodeCharacterReferences(bare).replaceAll("[\\x00-\\x20]", "");
				if (SCRIPT_VALUE.matcher(plain).find() || plain.toLowerCase(Locale.ENGLISH).contains("expression(")) {
					continue;
				}
			}
			result.append(' ').append(name);
			if (value != null) {
				result.append('=').append(value);
			}
		}
		return result.toString();
	}

	private static String _decodeCharacterReferences(String value) {
		Matcher matcher = Pattern.compile("&#([xX]?)([0-9A-Fa-f]+);?").matcher(value);
		StringBuffer result = new StringBuffer();
		while (matcher.find()) {
			String decoded;
			try {
				decoded = String.valueOf((char) Integer.parseInt(matcher.group(2), matcher.group(1).length() > 0 ? 16 : 10));
			} catch (NumberFormatException e) {
				decoded = "";
			}
			matcher.appendReplacement(result, Matcher.quoteReplacement(decoded));
		}
		matcher.appendTail(result);
		return result.toString();
	}

	private static String _escape(String text) {
		return text.replace("<", "&lt;").replace(">", "&gt;");
	}
}
