package com.bravelin.whd.util;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.Preference;
import com.webobjects.foundation.NSDictionary;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Turns references to FAQs in a text ("FAQ 12", "FAQ #12", "FAQ:12", case ignored) into links
 * to the FAQ page. Modes: HTML_LINKS (1) a plain HTML link; HTML_POPUP_LINKS (2) an HTML link
 * that opens in a pop-up window; PLAIN_TEXT (3) the reference followed by the URL; NO_LINKS (4)
 * the reference only. Parsing is not supported.
 */
public class FaqLinkFormatter extends Format
{
	private static Logger _logger = LoggerUtils.getLogger(FaqLinkFormatter.class);

	public static final int HTML_LINKS = 1;
	public static final int HTML_POPUP_LINKS = 2;
	public static final int PLAIN_TEXT = 3;
	public static final int NO_LINKS = 4;

	/** Direct action that shows one FAQ. */
	private static final String _FAQ_ACTION = "FaqActions/view";

	private static final Pattern _FAQ_REFERENCE = Pattern.compile("\\bFAQ\\s*(?:#|:|No\\.?)?\\s*(\\d+)\\b", Pattern.CASE_INSENSITIVE);

	private transient Preference _preference;
	private int _mode;

	public FaqLinkFormatter(Preference aPreference, int mode)
	{
		_preference = aPreference;
		_mode = mode;
	}

	/** The URL of the FAQ page of the FAQ with the id. */
	public String faqLinkForFaqId(int faqId)
	{
		return _preference.directActionUrlForAction(_FAQ_ACTION, new NSDictionary(Integer.valueOf(faqId), "faqId"));
	}

	public StringBuffer format(Object object, StringBuffer buffer, FieldPosition position)
	{
		if (object == null) return buffer;
		Matcher matcher = _FAQ_REFERENCE.matcher(object.toString());
		while (matcher.find()) {
			String reference = "FAQ " + matcher.group(1);
			String replacement;
			switch (_mode) {
				case HTML_LINKS:
					replacement = "<a href=\"" + faqLinkForFaqId(Integer.parseInt(matcher.group(1))) + "\">" + reference + "</a>";
					break;
				case HTML_POPUP_LINKS:
					replacement = "<a href=\"" + faqLinkForFaqId(Integer.parseInt(matcher.group(1)))
						+ "\" onclick=\"window.open(this.href, 'faq', 'width=700,height=600,resizable=yes,scrollbars=yes'); return false;\">"
						+ reference + "</a>";
					break;
				case PLAIN_TEXT:
					replacement = reference + " (" + faqLinkForFaqId(Integer.parseInt(matcher.group(1))) + ")";
					break;
				default:
					replacement = reference;
			}
			matcher.appendReplacement(buffer, Matcher.quoteReplacement(replacement));
		}
		matcher.appendTail(buffer);
		return buffer;
	}

	public Object parseObject(String source, ParsePosition position)
	{
		return null;
	}
}
