/* Stand-in for the Project Wonder class er.extensions.eof.ERXFetchSpecification, written from this project's callers. */
package er.extensions.eof;

import com.webobjects.eocontrol.EOFetchSpecification;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;

/**
 * A fetch specification typed by the kind of object it fetches; it fetches as
 * EOFetchSpecification does.
 */
public class ERXFetchSpecification<T> extends EOFetchSpecification {
	public ERXFetchSpecification(String entityName, EOQualifier qualifier, NSArray sortOrderings,
			boolean usesDistinct, boolean isDeep, NSDictionary hints) {
		super(entityName, qualifier, sortOrderings, usesDistinct, isDeep, hints);
	}
}
