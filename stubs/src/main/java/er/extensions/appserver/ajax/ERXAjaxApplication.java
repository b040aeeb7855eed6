/* Stand-in for the Project Wonder class er.extensions.appserver.ajax.ERXAjaxApplication, written from this project's callers. */
package er.extensions.appserver.ajax;

import com.webobjects.appserver.WOApplication;
import com.webobjects.appserver.WORequest;

/**
 * An application that knows Ajax requests.
 */
public class ERXAjaxApplication extends WOApplication {

    public ERXAjaxApplication() {
        super();
    }

    /** Whether the request was sent by script (header X-Requested-With: XMLHttpRequest). */
    public static boolean isAjaxRequest(WORequest aRequest) {
        if (aRequest == null) {
            return false;
        }
        String requestedWith = aRequest.headerForKey("x-requested-with");
        return requestedWith != null && "XMLHttpRequest".equalsIgnoreCase(requestedWith.trim());
    }
}
