/* Stand-in for the Project Wonder class er.extensions.appserver.ERXResponseRewriter, written from this project's callers. */
package er.extensions.appserver;

import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Adds tags for resources (scripts, stylesheets) to the &lt;head&gt; of a response, each
 * resource once per response.
 */
public class ERXResponseRewriter {

    /** What to do when the response has no &lt;/head&gt; yet. */
    public static enum TagMissingBehavior {
        /** write the tag where the response is now */
        Inline,
        /** put the tag at the start of the response */
        Top,
        /** leave the resource out */
        Skip
    }

    private static final Map<WOResponse, Set<String>> _added = Collections.synchronizedMap(new WeakHashMap<WOResponse, Set<String>>());

    /** As the longer form, with no fallback tags and writing inline when there is no head. */
    public static boolean addResourceInHead(WOResponse response, WOContext context, String framework, String fileName,
            String startTag, String endTag) {
        return addResourceInHead(response, context, framework, fileName, startTag, endTag, null, null, TagMissingBehavior.Inline);
    }

    /**
     * Adds <code>startTag + url + endTag</code> before the response's &lt;/head&gt;. Without a
     * head the behaviour decides; written inline, the fallback tags are used when given. The URL
     * is the file name when it is absolute (starts with "/" or has a scheme), else
     * <code>/WebServerResources/[framework/]fileName</code>. Returns whether the tag was added
     * (false when the resource was already added to this response or was skipped).
     */
    public static boolean addResourceInHead(WOResponse response, WOContext context, String framework, String fileName,
            String startTag, String endTag, String fallbackStartTag, String fallbackEndTag, TagMissingBehavior tagMissingBehavior) {
        String url = (fileName.startsWith("/") || fileName.indexOf("://") > 0) ? fileName
                : "/WebServerResources/" + (framework == null ? "" : framework + "/") + fileName;
        Set<String> added;
        synchronized (_added) {
            added = _added.get(response);
            if (added == null) {
                added = new HashSet<String>();
                _added.put(response, added);
            }
        }
        if (!added.add(url)) {
            return false;
        }
        String content = response.contentString();
        int head = content.toLowerCase().indexOf("</head>");
        if (head >= 0) {
            response.setContent(content.substring(0, head) + startTag + url + endTag + "\n" + content.substring(head));
            return true;
        }
        TagMissingBehavior behavior = tagMissingBehavior == null ? TagMissingBehavior.Inline : tagMissingBehavior;
        switch (behavior) {
        case Top:
            response.setContent(startTag + url + endTag + "\n" + content);
            return true;
        case Inline:
            String start = fallbackStartTag != null ? fallbackStartTag : startTag;
            String end = fallbackEndTag != null ? fallbackEndTag : endTag;
            response.appendContentString(start + url + end);
            return true;
        default:
            added.remove(url);
            return false;
        }
    }
}
