/* Stand-in for the JForum class net.jforum.util.bbcode.BBCodeHandler, written from this project's callers. */
package net.jforum.util.bbcode;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The table of BBCode definitions read from an XML configuration:
 * <pre>
 * &lt;bbcodes&gt;
 *   &lt;bbcode tagName="b" [alwaysProcess="true"]&gt;
 *     &lt;regex&gt;...&lt;/regex&gt; &lt;replace&gt;...&lt;/replace&gt;
 *   &lt;/bbcode&gt; ...
 * &lt;/bbcodes&gt;
 * </pre>
 * Definitions marked alwaysProcess go to the always-process list, the others to the BBCode list,
 * each in document order.
 */
public class BBCodeHandler {
	private List<BBCode> _bbList = new ArrayList<BBCode>();
	private List<BBCode> _alwaysProcessList = new ArrayList<BBCode>();

	/**
	 * Reads the definitions from the given XML stream, which is closed afterwards.
	 *
	 * @throws Exception if the stream is missing or is not a well-formed configuration
	 */
	public static BBCodeHandler parse(InputStream xml) throws Exception {
		if (xml == null) {
			throw new IllegalArgumentException("No BBCode configuration to read");
		}
		Document document;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setCoalescing(true);
			factory.setExpandEntityReferences(false);
			document = factory.newDocumentBuilder().parse(xml);
		} finally {
			xml.close();
		}
		BBCodeHandler handler = new BBCodeHandler();
		NodeList codes = document.getElementsByTagName("bbcode");
		for (int i = 0; i < codes.getLength(); i++) {
			Element code = (Element) codes.item(i);
			String tagName = code.getAttribute("tagName");
			String regex = _childText(code, "regex");
			String replace = _childText(code, "replace");
			if (tagName.length() == 0 || regex == null) {
				throw new IllegalArgumentException("BBCode definition " + (i + 1) + " lacks a tagName or a regex");
			}
			BBCode bb = new BBCode(tagName, regex, replace == null ? "" : replace,
					"true".equalsIgnoreCase(code.getAttribute("alwaysProcess")));
			if (bb.isAlwaysProcess()) {
				handler._alwaysProcessList.add(bb);
			} else {
				handler._bbList.add(bb);
			}
		}
		return handler;
	}

	private static String _childText(Element parent, String name) {
		for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.ELEMENT_NODE && name.equals(child.getNodeName())) {
				return child.getTextContent();
			}
		}
		return null;
	}

	/** @return the definitions applied in order by the renderer */
	public Collection getBbList() {
		return Collections.unmodifiableList(_bbList);
	}

	/** @return the definitions applied first, over all text outside [code] blocks */
	public Collection getAlwaysProcessList() {
		return Collections.unmodifiableList(_alwaysProcessList);
	}
}
