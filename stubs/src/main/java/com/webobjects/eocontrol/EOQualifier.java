/* Stand-in for the WebObjects class com.webobjects.eocontrol.EOQualifier, written from this project's callers. */
package com.webobjects.eocontrol;

import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSKeyValueCoding;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSSelector;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.Date;
import java.util.regex.Pattern;

/**
 * A condition on records, evaluated in memory. qualifierWithQualifierFormat parses the
 * qualifier format language: key paths, the operators =, ==, !=, &lt;&gt;, &lt;, &gt;, &lt;=,
 * &gt;=, like, caseInsensitiveLike (with * and ? wildcards), contains, and any other word as the
 * name of a method called on the key's value with the right-hand value; values as %@ (any
 * object; in key position, the key), %s, %d, %f, quoted strings, numbers, nil / null,
 * true / false and $name bindings; and / or / not with parentheses.
 */
public abstract class EOQualifier {

	public static final NSSelector QualifierOperatorEqual = new NSSelector("isEqualTo");
	public static final NSSelector QualifierOperatorNotEqual = new NSSelector("isNotEqualTo");
	public static final NSSelector QualifierOperatorLessThan = new NSSelector("isLessThan");
	public static final NSSelector QualifierOperatorGreaterThan = new NSSelector("isGreaterThan");
	public static final NSSelector QualifierOperatorLessThanOrEqualTo = new NSSelector("isLessThanOrEqualTo");
	public static final NSSelector QualifierOperatorGreaterThanOrEqualTo = new NSSelector("isGreaterThanOrEqualTo");
	public static final NSSelector QualifierOperatorLike = new NSSelector("isLike");
	public static final NSSelector QualifierOperatorCaseInsensitiveLike = new NSSelector("isCaseInsensitiveLike");
	public static final NSSelector QualifierOperatorContains = new NSSelector("doesContain");

	private static final String[][] _OPERATORS = {
		{ "=", "isEqualTo" }, { "==", "isEqualTo" }, { "!=", "isNotEqualTo" }, { "<>", "isNotEqualTo" },
		{ "<", "isLessThan" }, { ">", "isGreaterThan" }, { "<=", "isLessThanOrEqualTo" }, { "=<", "isLessThanOrEqualTo" },
		{ ">=", "isGreaterThanOrEqualTo" }, { "=>", "isGreaterThanOrEqualTo" }, { "like", "isLike" },
		{ "caseinsensitivelike", "isCaseInsensitiveLike" }, { "contains", "doesContain" }
	};

	public EOQualifier() {
	}

	/** True when the object meets the condition. */
	public abstract boolean evaluateWithObject(Object object);

	/**
	 * This qualifier with its $name bindings replaced by the values in the dictionary. A part
	 * whose binding is missing is dropped, or, when requiresAll, an IllegalStateException is
	 * thrown. Null when nothing is left.
	 */
	public abstract EOQualifier qualifierWithBindings(NSDictionary bindings, boolean requiresAll);

	/** The selector of an operator (=, !=, <>, <, >, <=, >=, like, caseInsensitiveLike, contains), or null. */
	public static NSSelector operatorSelectorForString(String operator) {
		if (operator == null) return null;
		String op = operator.trim().toLowerCase();
		for (String[] entry : _OPERATORS) {
			if (entry[0].equals(op)) return _selectorNamed(entry[1]);
		}
		return null;
	}

	/** The operator text of a selector, or the selector's name for other methods. */
	public static String stringForOperatorSelector(NSSelector selector) {
		String name = selector.name();
		for (String[] entry : _OPERATORS) {
			if (entry[1].equals(name)) return entry[0].equals("caseinsensitivelike") ? "caseInsensitiveLike" : entry[0];
		}
		return name;
	}

	private static NSSelector _selectorNamed(String name) {
		if (name.equals("isEqualTo")) return QualifierOperatorEqual;
		if (name.equals("isNotEqualTo")) return QualifierOperatorNotEqual;
		if (name.equals("isLessThan")) return QualifierOperatorLessThan;
		if (name.equals("isGreaterThan")) return QualifierOperatorGreaterThan;
		if (name.equals("isLessThanOrEqualTo")) return QualifierOperatorLessThanOrEqualTo;
		if (name.equals("isGreaterThanOrEqualTo")) return QualifierOperatorGreaterThanOrEqualTo;
		if (name.equals("isLike")) return QualifierOperatorLike;
		if (name.equals("isCaseInsensitiveLike")) return QualifierOperatorCaseInsensitiveLike;
		if (name.equals("doesContain")) return QualifierOperatorContains;
		return new NSSelector(name);
	}

	/** Parses a qualifier format, taking %@ / %s / %d / %f values in turn from the arguments. */
	public static EOQualifier qualifierWithQualifierFormat(String format, NSArray arguments) {
		return new _EOQualifierParser(format, arguments).parse();
	}

	/** The elements of the array that meet the qualifier, in order (all of them for a null qualifier). */
	public static NSArray filteredArrayWithQualifier(NSArray array, EOQualifier qualifier) {
		NSMutableArray result = new NSMutableArray();
		if (array == null) return result;
		for (int i = 0; i < array.count(); i++) {
			Object object = array.objectAtIndex(i);
			if (qualifier == null || qualifier.evaluateWithObject(object)) result.addObject(object);
		}
		return result;
	}

	// ---- comparisons ---------------------------------------------------------------------------------

	/**
	 * Equality as qualifiers see it: records by global ID (so instances of one record in two
	 * editing contexts are equal), numbers by value, booleans as 1 / 0.
	 */
	static boolean _valuesEqual(Object a, Object b) {
		a = _EOKeyValue._nonNull(a);
		b = _EOKeyValue._nonNull(b);
		if (a == b) return true;
		if (a == null || b == null) return false;
		if (a instanceof EOEnterpriseObject && b instanceof EOEnterpriseObject) {
			EOGlobalID ga = _gid((EOEnterpriseObject)a);
			EOGlobalID gb = _gid((EOEnterpriseObject)b);
			return ga != null && ga.equals(gb);
		}
		if (a instanceof Boolean && b instanceof Number) a = Integer.valueOf(((Boolean)a).booleanValue() ? 1 : 0);
		if (b instanceof Boolean && a instanceof Number) b = Integer.valueOf(((Boolean)b).booleanValue() ? 1 : 0);
		if (a instanceof Number && b instanceof Number) {
			return _decimal(a).compareTo(_decimal(b)) == 0;
		}
		if (a instanceof Date && b instanceof Date) return ((Date)a).getTime() == ((Date)b).getTime();
		if (a instanceof NSArray && b instanceof NSArray) {
			NSArray x = (NSArray)a, y = (NSArray)b;
			if (x.count() != y.count()) return false;
			for (int i = 0; i < x.count(); i++) if (!_valuesEqual(x.objectAtIndex(i), y.objectAtIndex(i))) return false;
			return true;
		}
		return a.equals(b);
	}

	private static EOGlobalID _gid(EOEnterpriseObject eo) {
		EOEditingContext ec = eo.editingContext();
		return (ec == null) ? null : ec.globalIDForObject(eo);
	}

	private static BigDecimal _decimal(Object number) {
		try {
			return new BigDecimal(number.toString());
		} catch (NumberFormatException e) {
			return BigDecimal.valueOf(((Number)number).doubleValue());
		}
	}

	/** Orders two values (nulls first); numbers by value, dates by time, strings optionally ignoring case. */
	@SuppressWarnings("unchecked")
	static int _compareValues(Object a, Object b, boolean caseInsensitive) {
		a = _EOKeyValue._nonNull(a);
		b = _EOKeyValue._nonNull(b);
		if (a == b) return 0;
		if (a == null) return -1;
		if (b == null) return 1;
		if (a instanceof Boolean && b instanceof Number) a = Integer.valueOf(((Boolean)a).booleanValue() ? 1 : 0);
		if (b instanceof Boolean && a instanceof Number) b = Integer.valueOf(((Boolean)b).booleanValue() ? 1 : 0);
		if (a instanceof Number && b instanceof Number) return _decimal(a).compareTo(_decimal(b));
		if (a instanceof Date && b instanceof Date) return Long.compare(((Date)a).getTime(), ((Date)b).getTime());
		if (a instanceof String && b instanceof String) {
			return caseInsensitive ? ((String)a).compareToIgnoreCase((String)b) : ((String)a).compareTo((String)b);
		}
		if (a instanceof Comparable && a.getClass().isInstance(b)) {
			try {
				return ((Comparable)a).compareTo(b);
			} catch (ClassCastException e) {
				// fall through to the text comparison
			}
		}
		String sa = a.toString(), sb = b.toString();
		return caseInsensitive ? sa.compareToIgnoreCase(sb) : sa.compareTo(sb);
	}

	/** True when the text matches the pattern, where * stands for any characters and ? for one. */
	static boolean _like(Object value, Object pattern, boolean caseInsensitive) {
		value = _EOKeyValue._nonNull(value);
		pattern = _EOKeyValue._nonNull(pattern);
		if (value == null || pattern == null) return value == pattern;
		StringBuilder regex = new StringBuilder();
		String p = pattern.toString();
		StringBuilder literal = new StringBuilder();
		for (int i = 0; i < p.length(); i++) {
			char c = p.charAt(i);
			if (c == '*' || c == '?') {
				if (literal.length() > 0) {
					regex.append(Pattern.quote(literal.toString()));
					literal.setLength(0);
				}
				regex.append(c == '*' ? ".*" : ".");
			} else {
				literal.append(c);
			}
		}
		if (literal.length() > 0) regex.append(Pattern.quote(literal.toString()));
		int flags = Pattern.DOTALL | (caseInsensitive ? (Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE) : 0);
		return Pattern.compile(regex.toString(), flags).matcher(value.toString()).matches();
	}

	/**
	 * Applies the operator. When the left value is an array (a key path through a to-many
	 * relationship), the condition holds when it holds for any element; != holds when no element
	 * is equal.
	 */
	static boolean _evaluate(Object left, NSSelector selector, Object right) {
		left = _EOKeyValue._nonNull(left);
		right = _EOKeyValue._nonNull(right);
		String name = selector.name();
		if (name.endsWith(":")) name = name.substring(0, name.length() - 1);
		if (left instanceof NSArray && !(right instanceof NSArray)) {
			NSArray array = (NSArray)left;
			if (name.equals("isNotEqualTo")) return !_evaluate(array, QualifierOperatorEqual, right);
			if (name.equals("isEqualTo") && right == null) return array.count() == 0;
			for (int i = 0; i < array.count(); i++) {
				if (_evaluate(array.objectAtIndex(i), selector, right)) return true;
			}
			return false;
		}
		if (name.equals("isEqualTo")) return _valuesEqual(left, right);
		if (name.equals("isNotEqualTo")) return !_valuesEqual(left, right);
		if (name.equals("isLike")) return _like(left, right, false);
		if (name.equals("isCaseInsensitiveLike")) return _like(left, right, true);
		if (name.equals("doesContain")) {
			if (left == null || right == null) return false;
			return left.toString().contains(right.toString());
		}
		if (name.equals("isLessThan") || name.equals("isGreaterThan") || name.equals("isLessThanOrEqualTo")
				|| name.equals("isGreaterThanOrEqualTo")) {
			if (left == null || right == null) return false;
			int order = _compareValues(left, right, false);
			if (name.equals("isLessThan")) return order < 0;
			if (name.equals("isGreaterThan")) return order > 0;
			if (name.equals("isLessThanOrEqualTo")) return order <= 0;
			return order >= 0;
		}
		return _invoke(left, name, right);
	}

	/** Calls the method of that name on the left value with the right value; true when it answers true. */
	private static boolean _invoke(Object left, String name, Object right) {
		if (left == null) return false;
		for (Method method : left.getClass().getMethods()) {
			if (method.getName().equals(name) && method.getParameterCount() == 1
					&& (right == null || _EOKeyValue.convert(right, method.getParameterTypes()[0]) == null
							|| method.getParameterTypes()[0].isInstance(_EOKeyValue.convert(right, method.getParameterTypes()[0]))
							|| method.getParameterTypes()[0].isPrimitive())) {
				try {
					Object result = method.invoke(left, _EOKeyValue.convert(right, method.getParameterTypes()[0]));
					return Boolean.TRUE.equals(result) || (result instanceof Number && ((Number)result).intValue() != 0);
				} catch (java.lang.reflect.InvocationTargetException e) {
					Throwable cause = e.getCause();
					if (cause instanceof RuntimeException) throw (RuntimeException)cause;
					throw new RuntimeException(cause);
				} catch (IllegalAccessException e) {
					throw new RuntimeException(e);
				}
			}
		}
		throw new IllegalArgumentException("Qualifier operator " + name + " is not a method of " + left.getClass().getName());
	}

	/** A value as it appears in qualifier text. */
	static String _valueText(Object value) {
		value = _EOKeyValue._nonNull(value);
		if (value == null) return "nil";
		if (value instanceof Number) return value.toString();
		if (value instanceof _EOQualifierVariable) return value.toString();
		if (value instanceof String) return "'" + ((String)value).replace("'", "\\'") + "'";
		return "(" + value.getClass().getSimpleName() + ")'" + value + "'";
	}
}
