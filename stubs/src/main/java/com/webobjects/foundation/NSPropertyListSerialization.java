/* Stand-in for the WebObjects class com.webobjects.foundation.NSPropertyListSerialization, written from this project's callers. */
package com.webobjects.foundation;

import java.io.ByteArrayOutputStream;
import java.util.Map;

/**
 * Writes and reads property lists as NeXT/OpenStep-style text: dictionaries
 * <code>{ key = value; ... }</code>, arrays <code>( a, b )</code>, strings (bare when made only
 * of letters, digits and <code>._$</code>, else in double quotes with backslash escapes) and
 * NSData as <code>&lt;hex digits&gt;</code>. Any other leaf is written as its string. Reading
 * also takes bare words with <code>/-:+</code> and skips <code>//</code> and
 * <code>/* *&#47;</code> comments; it answers NSMutableDictionary, NSMutableArray, String and
 * NSData objects.
 */
public class NSPropertyListSerialization {

    private NSPropertyListSerialization() {
    }

    /** The property-list text of the object (null gives an empty string). */
    public static String stringFromPropertyList(Object plist) {
        StringBuilder b = new StringBuilder();
        if (plist != null) {
            _write(plist, b);
        }
        return b.toString();
    }

    /** The object a property-list text describes; null for null or blank text. */
    public static Object propertyListFromString(String string) {
        if (string == null) {
            return null;
        }
        Parser parser = new Parser(string);
        parser.skipSpace();
        if (parser.atEnd()) {
            return null;
        }
        Object result = parser.readValue();
        parser.skipSpace();
        if (!parser.atEnd() && !(result instanceof NSDictionary) && parser.peek() == '=') {
            // a dictionary written without its outer braces: "key = value; key = value;"
            parser = new Parser(string);
            result = parser.readDictionaryBody(false);
            parser.skipSpace();
        }
        if (!parser.atEnd()) {
            throw parser.error("unexpected text after the property list");
        }
        return result;
    }

    /** True for "YES", "Y", "true" or a nonzero number (any case), false for anything else. */
    public static boolean booleanForString(String string) {
        if (string == null) {
            return false;
        }
        String s = string.trim();
        if (s.equalsIgnoreCase("yes") || s.equalsIgnoreCase("y") || s.equalsIgnoreCase("true")) {
            return true;
        }
        try {
            return Double.parseDouble(s) != 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    // ---- writing

    private static void _write(Object o, StringBuilder b) {
        if (o instanceof Map) {
            b.append('{');
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                _writeString(String.valueOf(e.getKey()), b);
                b.append(" = ");
                _write(e.getValue(), b);
                b.append("; ");
            }
            b.append('}');
        } else if (o instanceof Iterable) {
            b.append('(');
            boolean first = true;
            for (Object element : (Iterable<?>) o) {
                if (!first) {
                    b.append(", ");
                }
                first = false;
                _write(element, b);
            }
            b.append(')');
        } else if (o instanceof Object[]) {
            _write(new NSArray<Object>((Object[]) o), b);
        } else if (o instanceof NSData) {
            b.append(o.toString());
        } else if (o instanceof byte[]) {
            b.append(new NSData((byte[]) o).toString());
        } else {
            _writeString(o == null ? "" : o.toString(), b);
        }
    }

    private static boolean _isBare(String s) {
        if (s.isEmpty()) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '.' || c == '_'
                    || c == '$')) {
                return false;
            }
        }
        return true;
    }

    private static void _writeString(String s, StringBuilder b) {
        if (_isBare(s)) {
            b.append(s);
            return;
        }
        b.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '"': b.append("\\\""); break;
            case '\\': b.append("\\\\"); break;
            case '\n': b.append("\\n"); break;
            case '\r': b.append("\\r"); break;
            case '\t': b.append("\\t"); break;
            default:
                if (c < 0x20) {
                    b.append(String.format("\\U%04x", (int) c));
                } else {
                    b.append(c);
                }
            }
        }
        b.append('"');
    }

    // ---- reading

    private static final class Parser {
        private final String _s;
        private int _pos;

        Parser(String s) {
            _s = s;
        }

        boolean atEnd() {
            return _pos >= _s.length();
        }

        IllegalArgumentException error(String message) {
            int line = 1;
            for (int i = 0; i < _pos && i < _s.length(); i++) {
                if (_s.charAt(i) == '\n') {
                    line++;
                }
            }
            return new IllegalArgumentException("Property list parse error at line " + line + ": " + message);
        }

        void skipSpace() {
            while (_pos < _s.length()) {
                char c = _s.charAt(_pos);
                if (Character.isWhitespace(c)) {
                    _pos++;
                } else if (c == '/' && _s.startsWith("//", _pos)) {
                    int end = _s.indexOf('\n', _pos);
                    _pos = end < 0 ? _s.length() : end + 1;
                } else if (c == '/' && _s.startsWith("/*", _pos)) {
                    int end = _s.indexOf("*/", _pos + 2);
                    if (end < 0) {
                        throw error("unterminated comment");
                    }
                    _pos = end + 2;
                } else {
                    return;
                }
            }
        }

        private boolean atEndAfterSpace() {
            skipSpace();
            return atEnd();
        }

        char peek() {
            skipSpace();
            if (atEnd()) {
                throw error("unexpected end of text");
            }
            return _s.charAt(_pos);
        }

        private void expect(char c) {
            if (peek() != c) {
                throw error("expected '" + c + "' but found '" + _s.charAt(_pos) + "'");
            }
            _pos++;
        }

        Object readValue() {
            char c = peek();
            switch (c) {
            case '{': return readDictionary();
            case '(': return readArray();
            case '<': return readData();
            case '"': return readQuoted();
            default: return readBare();
            }
        }

        private NSMutableDictionary<Object, Object> readDictionary() {
            expect('{');
            return readDictionaryBody(true);
        }

        /** Entries up to the closing brace (braced) or to the end of the text (not braced). */
        NSMutableDictionary<Object, Object> readDictionaryBody(boolean braced) {
            NSMutableDictionary<Object, Object> dict = new NSMutableDictionary<Object, Object>();
            while (braced ? peek() != '}' : !atEndAfterSpace()) {
                Object key = peek() == '"' ? readQuoted() : readBare();
                expect('=');
                Object value = readValue();
                dict.setObjectForKey(value, key);
                if (peek() == ';') {
                    _pos++;
                } else if (braced ? peek() != '}' : !atEndAfterSpace()) {
                    throw error("expected ';' or '}' after the value of key '" + key + "'");
                }
            }
            if (braced) {
                _pos++;
            }
            return dict;
        }

        private NSMutableArray<Object> readArray() {
            expect('(');
            NSMutableArray<Object> array = new NSMutableArray<Object>();
            while (peek() != ')') {
                array.addObject(readValue());
                if (peek() == ',') {
                    _pos++;
                } else if (peek() != ')') {
                    throw error("expected ',' or ')' in an array");
                }
            }
            _pos++;
            return array;
        }

        private NSData readData() {
            expect('<');
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            int high = -1;
            while (peek() != '>') {
                int digit = Character.digit(_s.charAt(_pos), 16);
                if (digit < 0) {
                    throw error("bad character in data: '" + _s.charAt(_pos) + "'");
                }
                _pos++;
                if (high < 0) {
                    high = digit;
                } else {
                    bytes.write(high * 16 + digit);
                    high = -1;
                }
            }
            if (high >= 0) {
                throw error("odd number of hex digits in data");
            }
            _pos++;
            return new NSData(bytes.toByteArray());
        }

        private String readQuoted() {
            expect('"');
            StringBuilder b = new StringBuilder();
            while (true) {
                if (atEnd()) {
                    throw error("unterminated string");
                }
                char c = _s.charAt(_pos++);
                if (c == '"') {
                    return b.toString();
                }
                if (c != '\\') {
                    b.append(c);
                    continue;
                }
                if (atEnd()) {
                    throw error("unterminated string");
                }
                char e = _s.charAt(_pos++);
                switch (e) {
                case 'n': b.append('\n'); break;
                case 't': b.append('\t'); break;
                case 'r': b.append('\r'); break;
                case 'b': b.append('\b'); break;
                case 'f': b.append('\f'); break;
                case 'a': b.append('\u0007'); break;
                case 'v': b.append('\u000b'); break;
                case 'U':
                case 'u': {
                    int end = Math.min(_pos + 4, _s.length());
                    try {
                        b.append((char) Integer.parseInt(_s.substring(_pos, end), 16));
                    } catch (NumberFormatException ex) {
                        throw error("bad \\U escape");
                    }
                    _pos = end;
                    break;
                }
                default:
                    if (e >= '0' && e <= '7') {
                        int value = e - '0';
                        for (int i = 0; i < 2 && !atEnd() && _s.charAt(_pos) >= '0' && _s.charAt(_pos) <= '7'; i++) {
                            value = value * 8 + (_s.charAt(_pos++) - '0');
                        }
                        b.append((char) value);
                    } else {
                        b.append(e);
                    }
                }
            }
        }

        private String readBare() {
            skipSpace();
            int start = _pos;
            while (_pos < _s.length()) {
                char c = _s.charAt(_pos);
                boolean commentStart = c == '/' && (_s.startsWith("//", _pos) || _s.startsWith("/*", _pos));
                if (commentStart || !(Character.isLetterOrDigit(c) || c == '.' || c == '_' || c == '$' || c == '/'
                        || c == '-' || c == ':' || c == '+')) {
                    break;
                }
                _pos++;
            }
            if (_pos == start) {
                throw error(atEnd() ? "unexpected end of text" : "unexpected character '" + _s.charAt(_pos) + "'");
            }
            return _s.substring(start, _pos);
        }
    }
}
