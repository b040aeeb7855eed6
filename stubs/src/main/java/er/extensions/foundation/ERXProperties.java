/* Stand-in for the Project Wonder class er.extensions.foundation.ERXProperties, written from this project's callers. */
package er.extensions.foundation;

/**
 * Reads settings from the system properties (which hold the launch arguments).
 */
public class ERXProperties {
	private ERXProperties() {
	}

	/**
	 * @return the boolean value of the system property named key ("true"/"yes"/"1" for true,
	 *         "false"/"no"/"0" for false), or defaultValue when it is unset or holds another value
	 */
	public static boolean booleanForKeyWithDefault(String key, boolean defaultValue) {
		String value = System.getProperty(key);
		if (value == null) {
			return defaultValue;
		}
		value = value.trim().toLowerCase();
		if (value.equals("true") || value.equals("yes") || value.equals("1")) {
			return true;
		}
		if (value.equals("false") || value.equals("no") || value.equals("0")) {
			return false;
		}
		return defaultValue;
	}
}
