/* Part of the stand-in for the WebObjects EOControl framework, written from this project's callers. */
package com.webobjects.eocontrol;

import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSKeyValueCoding;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSSelector;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Parser of the qualifier format language (see EOQualifier): an or-list of and-lists of
 * (possibly negated) comparisons or parenthesised expressions.
 */
final class _EOQualifierParser {

	/** A token: kind is one of ( ) OP WORD VALUE; value holds the word, operator or constant. */
	private static final class Token {
		final String kind;
		final Object value;

		Token(String kind, Object value) {
			this.kind = kind;
			this.value = value;
		}

		public String toString() {
			return kind + ":" + value;
		}
	}

	private final String _format;
	private final List<Token> _tokens = new ArrayList<Token>();
	private int _position;

	_EOQualifierParser(String format, NSArray arguments) {
		_format = format;
		_tokenize(format, arguments);
	}

	EOQualifier parse() {
		if (_tokens.isEmpty()) return null;
		EOQualifier qualifier = _parseOr();
		if (_position < _tokens.size()) {
			throw _error("unexpected " + _tokens.get(_position).value);
		}
		return qualifier;
	}

	/** The binding's value: null when the bindings do not have it, NullValue kept for an explicit null. */
	static Object _bindingValue(NSDictionary bindings, String name) {
		Object value = bindings.objectForKey(name);
		if (value == null && name.indexOf('.') > 0) {
			value = _EOKeyValue.valueForKeyPath(bindings, name);
		}
		return value;
	}

	private IllegalArgumentException _error(String message) {
		return new IllegalArgumentException("Bad qualifier format \"" + _format + "\": " + message);
	}

	// ---- tokens --------------------------------------------------------------------------------------

	private static boolean _isWordChar(char c) {
		return Character.isLetterOrDigit(c) || c == '_' || c == '.' || c == '$' || c == '@' || c == ':';
	}

	private void _tokenize(String format, NSArray arguments) {
		int argIndex = 0;
		int i = 0;
		int n = format.length();
		while (i < n) {
			char c = format.charAt(i);
			if (Character.isWhitespace(c)) {
				i++;
			} else if (c == '(' || c == ')') {
				_tokens.add(new Token(String.valueOf(c), String.valueOf(c)));
				i++;
			} else if (c == '%' && i + 1 < n) {
				char conversion = format.charAt(i + 1);
				if (conversion == '%') {
					_tokens.add(new Token("VALUE", "%"));
					i += 2;
					continue;
				}
				if (arguments == null || argIndex >= arguments.count()) throw _error("too few arguments");
				Object argument = arguments.objectAtIndex(argIndex++);
				if (conversion == 's') argument = (argument == null) ? null : argument.toString();
				else if (conversion == 'd') argument = (argument instanceof Number) ? Integer.valueOf(((Number)argument).intValue()) : Integer.valueOf(argument.toString().trim());
				else if (conversion == 'f') argument = (argument instanceof Number) ? Double.valueOf(((Number)argument).doubleValue()) : Double.valueOf(argument.toString().trim());
				else if (conversion != '@') throw _error("unknown conversion %" + conversion);
				_tokens.add(new Token("ARG", argument));
				i += 2;
			} else if (c == '\'' || c == '"') {
				StringBuilder text = new StringBuilder();
				i++;
				while (i < n && format.charAt(i) != c) {
					if (format.charAt(i) == '\\' && i + 1 < n) i++;
					text.append(format.charAt(i));
					i++;
				}
				if (i >= n) throw _error("unterminated string");
				i++;
				_tokens.add(new Token("VALUE", text.toString()));
			} else if ("=<>!".indexOf(c) >= 0) {
				int start = i;
				while (i < n && "=<>!".indexOf(format.charAt(i)) >= 0) i++;
				_tokens.add(new Token("OP", format.substring(start, i)));
			} else if ((c == '-' || c == '+') && i + 1 < n && Character.isDigit(format.charAt(i + 1))) {
				int start = i;
				i++;
				while (i < n && (Character.isDigit(format.charAt(i)) || format.charAt(i) == '.')) i++;
				_tokens.add(new Token("VALUE", _number(format.substring(start, i))));
			} else if (_isWordChar(c)) {
				int start = i;
				while (i < n && _isWordChar(format.charAt(i))) i++;
				String word = format.substring(start, i);
				if (Character.isDigit(word.charAt(0)) && word.matches("[0-9]+(\\.[0-9]+)?")) {
					_tokens.add(new Token("VALUE", _number(word)));
				} else {
					_tokens.add(new Token("WORD", word));
				}
			} else {
				throw _error("unexpected character '" + c + "'");
			}
		}
	}

	private static Number _number(String text) {
		if (text.startsWith("+")) text = text.substring(1);
		if (text.indexOf('.') >= 0) return new BigDecimal(text);
		try {
			return Integer.valueOf(text);
		} catch (NumberFormatException e) {
			return Long.valueOf(text);
		}
	}

	// ---- grammar -------------------------------------------------------------------------------------

	private Token _peek() {
		return (_position < _tokens.size()) ? _tokens.get(_position) : null;
	}

	private boolean _peekWord(String word) {
		Token token = _peek();
		return token != null && token.kind.equals("WORD") && ((String)token.value).equalsIgnoreCase(word);
	}

	private EOQualifier _parseOr() {
		NSMutableArray parts = new NSMutableArray();
		parts.addObject(_parseAnd());
		while (_peekWord("or")) {
			_position++;
			parts.addObject(_parseAnd());
		}
		return (parts.count() == 1) ? (EOQualifier)parts.objectAtIndex(0) : new EOOrQualifier(parts);
	}

	private EOQualifier _parseAnd() {
		NSMutableArray parts = new NSMutableArray();
		parts.addObject(_parseUnary());
		while (_peekWord("and")) {
			_position++;
			parts.addObject(_parseUnary());
		}
		return (parts.count() == 1) ? (EOQualifier)parts.objectAtIndex(0) : new EOAndQualifier(parts);
	}

	private EOQualifier _parseUnary() {
		Token token = _peek();
		if (token == null) throw _error("unexpected end");
		if (_peekWord("not")) {
			_position++;
			return new EONotQualifier(_parseUnary());
		}
		if (token.kind.equals("(")) {
			_position++;
			EOQualifier inner = _parseOr();
			Token close = _peek();
			if (close == null || !close.kind.equals(")")) throw _error("missing )");
			_position++;
			return inner;
		}
		return _parseComparison();
	}

	private EOQualifier _parseComparison() {
		Token keyToken = _tokens.get(_position++);
		String key;
		if (keyToken.kind.equals("WORD")) key = (String)keyToken.value;
		else if (keyToken.kind.equals("ARG") && keyToken.value instanceof String) key = (String)keyToken.value;
		else throw _error("expected a key, found " + keyToken.value);

		Token opToken = _peek();
		if (opToken == null) throw _error("missing operator after " + key);
		_position++;
		NSSelector selector;
		if (opToken.kind.equals("OP")) {
			selector = EOQualifier.operatorSelectorForString((String)opToken.value);
			if (selector == null) throw _error("unknown operator " + opToken.value);
		} else if (opToken.kind.equals("WORD")) {
			selector = EOQualifier.operatorSelectorForString((String)opToken.value);
			if (selector == null) {
				String name = (String)opToken.value;
				if (name.endsWith(":")) name = name.substring(0, name.length() - 1);
				selector = new NSSelector(name);
			}
		} else {
			throw _error("expected an operator after " + key);
		}

		Token valueToken = _peek();
		if (valueToken == null) throw _error("missing value after " + key + " " + opToken.value);
		_position++;
		Object value;
		if (valueToken.kind.equals("ARG") || valueToken.kind.equals("VALUE")) {
			value = valueToken.value;
		} else if (valueToken.kind.equals("WORD")) {
			String word = (String)valueToken.value;
			if (word.equalsIgnoreCase("nil") || word.equalsIgnoreCase("null")) value = NSKeyValueCoding.NullValue;
			else if (word.startsWith("$") && word.length() > 1) value = new _EOQualifierVariable(word.substring(1));
			else if (word.equalsIgnoreCase("true") || word.equalsIgnoreCase("yes")) value = Boolean.TRUE;
			else if (word.equalsIgnoreCase("false") || word.equalsIgnoreCase("no")) value = Boolean.FALSE;
			else value = word;
		} else {
			throw _error("expected a value after " + key + " " + opToken.value);
		}
		return new EOKeyValueQualifier(key, selector, value);
	}
}
