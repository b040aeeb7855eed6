/* Stand-in for the JForum class net.jforum.util.bbcode.BBCode, written from this project's callers. */
package net.jforum.util.bbcode;

/**
 * One BBCode definition: a tag name, a Java regular expression matching the markup, and the
 * replacement text for a match ($n naming the expression's groups).
 */
public class BBCode {
	private String _tagName;
	private String _regex;
	private String _replace;
	private boolean _alwaysProcess;

	public BBCode(String tagName, String regex, String replace, boolean alwaysProcess) {
		_tagName = tagName;
		_regex = regex;
		_replace = replace;
		_alwaysProcess = alwaysProcess;
	}

	public String getTagName() {
		return _tagName;
	}

	public String getRegex() {
		return _regex;
	}

	public String getReplace() {
		return _replace;
	}

	/** @return true when this definition runs first, over all text outside [code] blocks */
	public boolean isAlwaysProcess() {
		return _alwaysProcess;
	}

	public String toString() {
		return "BBCode[" + _tagName + ": " + _regex + " -> " + _replace + "]";
	}
}
