/* Stand-in for the Project Wonder class er.extensions.appserver.ERXApplication, written from this project's callers. */
package er.extensions.appserver;

import com.webobjects.appserver.WOApplication;

import er.extensions.appserver.ajax.ERXAjaxApplication;

/**
 * The Wonder application base class.
 */
public class ERXApplication extends ERXAjaxApplication {

    public ERXApplication() {
        super();
    }

    /** Starts the application as {@link WOApplication#main(String[], Class)} does. */
    public static void main(String[] argv, Class applicationClass) {
        WOApplication.main(argv, applicationClass);
    }
}
