/* Stand-in for the Project Wonder class er.extensions.appserver.ERXDirectAction, written from this project's callers. */
package er.extensions.appserver;

import com.webobjects.appserver.WODirectAction;
import com.webobjects.appserver.WORequest;

/**
 * The Wonder direct action base class.
 */
public class ERXDirectAction extends WODirectAction {

    public ERXDirectAction(WORequest aRequest) {
        super(aRequest);
    }
}
