/* Stand-in for the Project Wonder class er.extensions.qualifiers.ERXAndQualifier, written from this project's callers. */
package er.extensions.qualifiers;

import com.webobjects.eocontrol.EOAndQualifier;
import com.webobjects.foundation.NSArray;

/**
 * The AND qualifier that ERXQ builds: holds when every one of its qualifiers holds, as
 * EOAndQualifier does.
 */
public class ERXAndQualifier extends EOAndQualifier {
	public ERXAndQualifier(NSArray qualifiers) {
		super(qualifiers);
	}
}
