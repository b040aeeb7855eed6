/* Stand-in for the Project Wonder class er.extensions.qualifiers.ERXKeyValueQualifier, written from this project's callers. */
package er.extensions.qualifiers;

import com.webobjects.eocontrol.EOKeyValueQualifier;
import com.webobjects.foundation.NSSelector;

/**
 * The key-value qualifier that ERXQ builds: compares the value at a key path with a value through
 * an operator selector, as EOKeyValueQualifier does.
 */
public class ERXKeyValueQualifier extends EOKeyValueQualifier {
	public ERXKeyValueQualifier(String key, NSSelector selector, Object value) {
		super(key, selector, value);
	}
}
