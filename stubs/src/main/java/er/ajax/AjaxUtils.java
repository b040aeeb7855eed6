/* Stand-in for the Project Wonder class er.ajax.AjaxUtils, written from this project's callers. */
package er.ajax;

import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;

import er.extensions.appserver.ERXResponseRewriter;

/**
 * Helpers for pages using Ajax resources.
 */
public class AjaxUtils {

    /** Adds a &lt;link&gt; to the stylesheet in the response's head (once). */
    public static void addStylesheetResourceInHead(WOContext context, WOResponse response, String fileName) {
        ERXResponseRewriter.addResourceInHead(response, context, null, fileName,
                "<link rel=\"stylesheet\" type=\"text/css\" href=\"", "\"/>");
    }

    /** Adds a &lt;script&gt; for the file in the response's head (once). */
    public static void addScriptResourceInHead(WOContext context, WOResponse response, String fileName) {
        ERXResponseRewriter.addResourceInHead(response, context, null, fileName,
                "<script type=\"text/javascript\" src=\"", "\"></script>");
    }
}
