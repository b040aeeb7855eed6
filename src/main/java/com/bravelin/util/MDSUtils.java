package com.bravelin.util;

import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WODisplayGroup;
import com.webobjects.appserver.WORequest;
import com.webobjects.eocontrol.EOAndQualifier;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.eocontrol.EOGlobalID;
import com.webobjects.eocontrol.EOKeyValueQualifier;
import com.webobjects.eocontrol.EOOrQualifier;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSData;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSKeyValueCoding;
import com.webobjects.foundation.NSMutableArray;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.log4j.Logger;

/**
 * Small helpers used all over the help desk: strings, arrays of enterprise objects, qualifiers,
 * URLs, requests and exceptions.
 */
public class MDSUtils {
    private static Logger _logger = LoggerUtils.getLogger(MDSUtils.class);

    // ---------------------------------------------------------------------------------------------
    // Strings
    // ---------------------------------------------------------------------------------------------

    /** True for null and for values whose text holds only white space. */
    public static boolean isEmptyOrNullString(Object value) {
        return value == null || value == NSKeyValueCoding.NullValue || value.toString().trim().length() == 0;
    }

    /** The text without one pair of enclosing double or single quotes ("\"a, b\"" gives "a, b"). */
    public static String stripEnclosingQuotes(String str) {
        if (str == null) {
            return null;
        }
        String trimmed = str.trim();
        if (trimmed.length() >= 2) {
            char first = trimmed.charAt(0);
            char last = trimmed.charAt(trimmed.length() - 1);
            if ((first == '"' || first == '\'') && first == last) {
                return trimmed.substring(1, trimmed.length() - 1);
            }
        }
        return str;
    }

    /** True for null and for an empty array. */
    public static boolean isEmptyOrNullArray(NSArray array) {
        return array == null || array.count() == 0;
    }

    /** True for null and for any number equal to zero. */
    public static boolean isZeroOrNull(Number number) {
        return number == null || number.doubleValue() == 0.0;
    }

    /** The text cut to at most length characters; a cut text ends with "...". */
    public static String cutoffString(String str, int length) {
        if (str == null || str.length() <= length) {
            return str;
        }
        if (length <= 3) {
            return str.substring(0, Math.max(0, length));
        }
        return str.substring(0, length - 3) + "...";
    }

    /**
     * The file name cut to at most width characters (0 means no limit). The extension is kept
     * and the part before it shortened.
     */
    public static String filenameStrippedToWidth(String filename, int width) {
        if (filename == null || width <= 0 || filename.length() <= width) {
            return filename;
        }
        int dot = filename.lastIndexOf('.');
        String extension = (dot > 0 && filename.length() - dot < width) ? filename.substring(dot) : "";
        String base = filename.substring(0, filename.length() - extension.length());
        return base.substring(0, width - extension.length()) + extension;
    }

    /** The text left-padded with zeros to the width when it is a whole number, so such names sort by value. */
    public static String stringPrePaddedToWidthIfNumeric(String str, int width) {
        if (str == null || !str.trim().matches("\\d+")) {
            return str;
        }
        StringBuilder padded = new StringBuilder(str.trim());
        while (padded.length() < width) {
            padded.insert(0, '0');
        }
        return padded.toString();
    }

    /** The text with line breaks (CR, LF or both) turned into single spaces. */
    public static String replaceNewlinesWithSpaces(String str) {
        return (str == null) ? null : str.replaceAll("\\r\\n|\\r|\\n", " ");
    }

    /** "*" + text + "*", for a "contains" like-search. */
    public static String wrapWithAsterisks(String str) {
        return "*" + ((str == null) ? "" : str) + "*";
    }

    /** Text + "*", for a "starts with" like-search. */
    public static String appendAsterisk(String str) {
        return ((str == null) ? "" : str) + "*";
    }

    /** The text with &amp;, &lt;, &gt; and &quot; escaped for HTML. */
    public static String escapeHTML(String str) {
        if (str == null) {
            return null;
        }
        StringBuilder escaped = new StringBuilder(str.length() + 16);
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            switch (c) {
                case '&': escaped.append("&amp;"); break;
                case '<': escaped.append("&lt;"); break;
                case '>': escaped.append("&gt;"); break;
                case '"': escaped.append("&quot;"); break;
                default: escaped.append(c);
            }
        }
        return escaped.toString();
    }

    /** The text escaped for use inside a JavaScript string literal (single or double quoted). */
    public static String escapeJavaScriptText(String str) {
        if (str == null) {
            return null;
        }
        StringBuilder escaped = new StringBuilder(str.length() + 16);
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            switch (c) {
                case '\\': escaped.append("\\\\"); break;
                case '\'': escaped.append("\\'"); break;
                case '"': escaped.append("\\\""); break;
                case '\n': escaped.append("\\n"); break;
                case '\r': escaped.append("\\r"); break;
                case '\t': escaped.append("\\t"); break;
                case '/': escaped.append((i > 0 && str.charAt(i - 1) == '<') ? "\\/" : "/"); break;
                default: escaped.append(c);
            }
        }
        return escaped.toString();
    }

    /**
     * The text with control and non-ASCII characters shown as escapes (\n, \t, \u00e9...), so
     * that every character of a value can be seen; escaped for HTML as well when forHtml is set.
     */
    public static String fullyEscapedString(String str, boolean forHtml) {
        if (str == null) {
            return "null";
        }
        StringBuilder escaped = new StringBuilder(str.length() + 16);
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (c == '\n') escaped.append("\\n");
            else if (c == '\r') escaped.append("\\r");
            else if (c == '\t') escaped.append("\\t");
            else if (c == '\\') escaped.append("\\\\");
            else if (c < 0x20 || c > 0x7e) escaped.append(String.format("\\u%04x", (int)c));
            else escaped.append(c);
        }
        return forHtml ? escapeHTML(escaped.toString()) : escaped.toString();
    }

    /** The strings as a quoted, comma separated list, escaped for HTML when forHtml is set. */
    public static String displayStringForStringArray(String[] strings, boolean forHtml) {
        if (strings == null) {
            return "";
        }
        StringBuilder display = new StringBuilder();
        for (int i = 0; i < strings.length; i++) {
            if (i > 0) display.append(", ");
            display.append('"').append(strings[i] == null ? "" : strings[i]).append('"');
        }
        return forHtml ? escapeHTML(display.toString()) : display.toString();
    }

    /**
     * The text escaped so that it can stand for itself in a regular expression or in the
     * replacement text of String.replaceAll: every character other than a letter or digit gets a
     * backslash.
     */
    public static String stringEscapedForRegEx(String str) {
        if (str == null) {
            return null;
        }
        StringBuilder escaped = new StringBuilder(str.length() * 2);
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (!Character.isLetterOrDigit(c) && !Character.isWhitespace(c)) {
                escaped.append('\\');
            }
            escaped.append(c);
        }
        return escaped.toString();
    }

    /** Decodes the numeric character references (&amp;#233; &amp;#xE9;) browsers put in form values. */
    public static String decodeHtmlUnicode(String str) {
        if (str == null) {
            return null;
        }
        Matcher matcher = Pattern.compile("&#([xX][0-9a-fA-F]+|[0-9]+);").matcher(str);
        StringBuffer decoded = new StringBuffer();
        while (matcher.find()) {
            String num = matcher.group(1);
            int code = (num.charAt(0) == 'x' || num.charAt(0) == 'X') ? Integer.parseInt(num.substring(1), 16) : Integer.parseInt(num);
            matcher.appendReplacement(decoded, Matcher.quoteReplacement(new String(Character.toChars(code))));
        }
        matcher.appendTail(decoded);
        return decoded.toString();
    }

    /** The last part of a path, after the last slash or backslash. */
    public static String fileNameFromPath(String path) {
        if (path == null) {
            return null;
        }
        int idx = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        return path.substring(idx + 1);
    }

    /** A byte count for people: "512 bytes", "1.5 KB", "12.3 MB", "2 GB". */
    public static String sizeStringForByteCount(long byteCount) {
        if (byteCount < 1024) {
            return byteCount + " bytes";
        }
        String[] units = new String[] { "KB", "MB", "GB", "TB" };
        double size = byteCount;
        int unit = -1;
        while (size >= 1024 && unit < units.length - 1) {
            size = size / 1024;
            unit++;
        }
        return new DecimalFormat("#,##0.#").format(size) + " " + units[unit];
    }

    /** The user part of an e-mail address (before the "@"). */
    public static String emailUserName(String email) {
        if (email == null) {
            return null;
        }
        int at = email.indexOf('@');
        return (at < 0) ? email.trim() : email.substring(0, at).trim();
    }

    /**
     * Compares version strings part by part ("9.1.6" against "10.0"): numeric parts as numbers,
     * others as text, missing parts as 0. Negative, zero or positive like compareTo.
     */
    public static int compareVersions(String version1, String version2) {
        String[] parts1 = (version1 == null) ? new String[0] : version1.trim().split("[.\\-_ ]");
        String[] parts2 = (version2 == null) ? new String[0] : version2.trim().split("[.\\-_ ]");
        for (int i = 0; i < Math.max(parts1.length, parts2.length); i++) {
            String p1 = (i < parts1.length) ? parts1[i] : "0";
            String p2 = (i < parts2.length) ? parts2[i] : "0";
            int result;
            if (p1.matches("\\d+") && p2.matches("\\d+")) {
                result = new java.math.BigInteger(p1).compareTo(new java.math.BigInteger(p2));
            } else {
                result = p1.compareTo(p2);
            }
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }

    /** The names of the character sets this JVM supports, sorted. */
    public static NSArray availableCharsets() {
        return new NSArray(Charset.availableCharsets().keySet().toArray());
    }

    // ---------------------------------------------------------------------------------------------
    // Delimited values
    // ---------------------------------------------------------------------------------------------

    /** The values between the delimiters (default: comma, semicolon and white space), trimmed, empty ones left out. */
    public static NSMutableArray parseValuesFromDelimitedString(String str, String delimiters) {
        return parseValuesFromDelimitedString(str, delimiters, false, false);
    }

    /**
     * The values between the delimiter characters (null: comma, semicolon and white space).
     * includeEmptyValues keeps the empty values between two delimiters; keepWhitespace keeps the
     * white space around values. A null string gives an empty array.
     */
    public static NSMutableArray parseValuesFromDelimitedString(String str, String delimiters, boolean includeEmptyValues,
                                                                boolean keepWhitespace) {
        NSMutableArray values = new NSMutableArray();
        if (str == null) {
            return values;
        }
        String delims = (delimiters == null) ? ",; \t\r\n" : delimiters;
        StringTokenizer tokenizer = new StringTokenizer(str, delims, true);
        boolean lastWasDelimiter = true;
        while (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken();
            boolean isDelimiter = token.length() == 1 && delims.indexOf(token.charAt(0)) >= 0;
            if (isDelimiter) {
                if (lastWasDelimiter && includeEmptyValues) {
                    values.addObject("");
                }
                lastWasDelimiter = true;
                continue;
            }
            lastWasDelimiter = false;
            String value = keepWhitespace ? token : token.trim();
            if (value.length() > 0 || includeEmptyValues) {
                values.addObject(value);
            }
        }
        if (lastWasDelimiter && includeEmptyValues && str.length() > 0) {
            values.addObject("");
        }
        return values;
    }

    /** The values between semicolons, empty ones left out; keepWhitespace keeps the spaces around values. */
    public static NSMutableArray parseValuesFromSemicolonDelimitedString(String str, boolean keepWhitespace) {
        return parseValuesFromDelimitedString(str, ";", false, keepWhitespace);
    }

    /** The e-mail addresses (values holding an "@") of a list separated by commas, semicolons or white space. */
    public static NSArray parseEmailAddressesFromDelimitedString(String str) {
        NSMutableArray addresses = new NSMutableArray();
        for (Enumeration valueEnum = parseValuesFromDelimitedString(str, null).objectEnumerator(); valueEnum.hasMoreElements(); ) {
            String value = (String)valueEnum.nextElement();
            if (value.indexOf('@') > 0) {
                addresses.addObject(value);
            }
        }
        return addresses;
    }

    /** "a", "a and b", "a, b and c": the array's values (as strings) in a readable list. */
    public static String arrayToPrettyCommaSeparatedList(NSArray array) {
        return arrayToPrettyCommaSeparatedList(array, Integer.MAX_VALUE);
    }

    /**
     * Like arrayToPrettyCommaSeparatedList(NSArray), but naming at most maxCount values; the rest
     * is counted: "a, b and 3 others".
     */
    public static String arrayToPrettyCommaSeparatedList(NSArray array, int maxCount) {
        if (array == null || array.count() == 0) {
            return "";
        }
        int count = array.count();
        int shown = (count > maxCount) ? Math.max(1, maxCount) : count;
        StringBuilder list = new StringBuilder();
        for (int i = 0; i < shown; i++) {
            if (i > 0) {
                list.append((i == shown - 1 && shown == count) ? " and " : ", ");
            }
            list.append(array.objectAtIndex(i));
        }
        if (shown < count) {
            int others = count - shown;
            list.append(" and ").append(others).append(others == 1 ? " other" : " others");
        }
        return list.toString();
    }

    // ---------------------------------------------------------------------------------------------
    // Enterprise objects
    // ---------------------------------------------------------------------------------------------

    /** The instance of the object in the editing context (the object itself when it is already there). */
    public static <T extends EOEnterpriseObject> T localInstanceOfObject(EOEditingContext ec, T eo) {
        if (eo == null || ec == null) {
            return eo;
        }
        EOEditingContext eoEc = eo.editingContext();
        if (eoEc == ec) {
            return eo;
        }
        if (eoEc == null) {
            throw new IllegalArgumentException("Cannot find a local instance of " + eo + ": it is in no editing context");
        }
        EOGlobalID gid = eoEc.globalIDForObject(eo);
        if (gid == null) {
            throw new IllegalArgumentException("Cannot find a local instance of " + eo + ": it has no global ID");
        }
        return (T)ec.faultForGlobalID(gid, ec);
    }

    /** The instances of the objects in the editing context, in the same order. */
    public static NSArray localInstancesOfObjects(EOEditingContext ec, NSArray eos) {
        NSMutableArray locals = new NSMutableArray();
        if (eos != null) {
            for (Enumeration eoEnum = eos.objectEnumerator(); eoEnum.hasMoreElements(); ) {
                locals.addObject(localInstanceOfObject(ec, (EOEnterpriseObject)eoEnum.nextElement()));
            }
        }
        return locals;
    }

    /** True when both are the same record, even as instances of different editing contexts (or both null). */
    public static boolean eoEqualsEo(EOEnterpriseObject eo1, EOEnterpriseObject eo2) {
        if (eo1 == eo2) {
            return true;
        }
        if (eo1 == null || eo2 == null) {
            return false;
        }
        EOGlobalID gid1 = (eo1.editingContext() == null) ? null : eo1.editingContext().globalIDForObject(eo1);
        EOGlobalID gid2 = (eo2.editingContext() == null) ? null : eo2.editingContext().globalIDForObject(eo2);
        return gid1 != null && gid1.equals(gid2);
    }

    /** True when the array holds the record (any instance of it). */
    public static boolean eoArrayContainsEo(NSArray array, EOEnterpriseObject eo) {
        return eoInArrayMatchingEo(array, eo) != null;
    }

    /** The array's instance of the record, or null. */
    public static EOEnterpriseObject eoInArrayMatchingEo(NSArray array, EOEnterpriseObject eo) {
        if (array == null || eo == null) {
            return null;
        }
        for (Enumeration objEnum = array.objectEnumerator(); objEnum.hasMoreElements(); ) {
            Object obj = objEnum.nextElement();
            if (obj instanceof EOEnterpriseObject && eoEqualsEo((EOEnterpriseObject)obj, eo)) {
                return (EOEnterpriseObject)obj;
            }
        }
        return null;
    }

    /** The records of the first array that are not in the second one. */
    public static NSArray eoArrayByRemovingEoArray(NSArray array, NSArray eosToRemove) {
        NSMutableArray result = new NSMutableArray();
        if (array != null) {
            for (Enumeration objEnum = array.objectEnumerator(); objEnum.hasMoreElements(); ) {
                EOEnterpriseObject eo = (EOEnterpriseObject)objEnum.nextElement();
                if (!eoArrayContainsEo(eosToRemove, eo)) {
                    result.addObject(eo);
                }
            }
        }
        return result;
    }

    /** The objects of both arrays, each once (records compared as records), in order. */
    public static NSArray arrayByJoiningDistinctObjectsFromArrays(NSArray array1, NSArray array2) {
        NSMutableArray result = new NSMutableArray();
        NSArray[] arrays = new NSArray[] { array1, array2 };
        for (int a = 0; a < arrays.length; a++) {
            if (arrays[a] == null) continue;
            for (Enumeration objEnum = arrays[a].objectEnumerator(); objEnum.hasMoreElements(); ) {
                Object obj = objEnum.nextElement();
                boolean present = (obj instanceof EOEnterpriseObject) ? eoArrayContainsEo(result, (EOEnterpriseObject)obj)
                                                                      : result.containsObject(obj);
                if (!present) {
                    result.addObject(obj);
                }
            }
        }
        return result;
    }

    /** All objects of the display group, sorted by the group's sort orderings. */
    public static NSArray allObjectsSorted(WODisplayGroup displayGroup) {
        NSArray sortOrderings = displayGroup.sortOrderings();
        if (sortOrderings == null || sortOrderings.count() == 0) {
            return displayGroup.allObjects();
        }
        return EOSortOrdering.sortedArrayUsingKeyOrderArray(displayGroup.allObjects(), sortOrderings);
    }

    // ---------------------------------------------------------------------------------------------
    // Qualifiers
    // ---------------------------------------------------------------------------------------------

    /** Adds "key = value" to the qualifiers; returns the array. */
    public static NSMutableArray addEqualsQualifierToArray(NSMutableArray qualifierArray, String key, Object value) {
        qualifierArray.addObject(new EOKeyValueQualifier(key, EOQualifier.QualifierOperatorEqual, value));
        return qualifierArray;
    }

    /**
     * Adds "key = v1 or key = v2 ... or key = nil" to the qualifiers, so objects without a value
     * for the key pass too; returns the array.
     */
    public static NSMutableArray addOrQualifierUsingArrayAndAttribute(NSMutableArray qualifierArray, NSArray values, String key) {
        NSMutableArray orQualifiers = _equalsQualifiers(values, key);
        orQualifiers.addObject(new EOKeyValueQualifier(key, EOQualifier.QualifierOperatorEqual, NSKeyValueCoding.NullValue));
        qualifierArray.addObject(new EOOrQualifier(orQualifiers));
        return qualifierArray;
    }

    /**
     * Adds "key = v1 or key = v2 ..." to the qualifiers (objects without a value do not pass);
     * nothing is added when there are no values. Returns the array.
     */
    public static NSMutableArray addOrQualifierUsingArrayAndAttributeWithNoNil(NSMutableArray qualifierArray, NSArray values, String key) {
        NSMutableArray orQualifiers = _equalsQualifiers(values, key);
        if (orQualifiers.count() > 0) {
            qualifierArray.addObject(new EOOrQualifier(orQualifiers));
        }
        return qualifierArray;
    }

    private static NSMutableArray _equalsQualifiers(NSArray values, String key) {
        NSMutableArray qualifiers = new NSMutableArray();
        if (values != null) {
            for (Enumeration valueEnum = values.objectEnumerator(); valueEnum.hasMoreElements(); ) {
                qualifiers.addObject(new EOKeyValueQualifier(key, EOQualifier.QualifierOperatorEqual, valueEnum.nextElement()));
            }
        }
        return qualifiers;
    }

    /** "key caseInsensitiveLike value" when the value holds a "*" wildcard, else "key = value". */
    public static EOQualifier equalsOrLikeQualifier(String key, String value) {
        if (value != null && value.indexOf('*') >= 0) {
            return new EOKeyValueQualifier(key, EOQualifier.QualifierOperatorCaseInsensitiveLike, value);
        }
        return new EOKeyValueQualifier(key, EOQualifier.QualifierOperatorEqual, value);
    }

    /**
     * An OR of the numbers and ranges of a list such as "12, 15-20; 31": "key = 12 or (key &gt;= 15
     * and key &lt;= 20) or key = 31". With isAlphaNumeric the values are compared as text (ranges
     * then compare as text too). Entries that are not numbers are skipped unless isAlphaNumeric;
     * a qualifier that matches nothing when nothing usable is given.
     */
    public static EOQualifier orQualifierFromDelimitedNumberRangeStr(String str, String key, boolean isAlphaNumeric) {
        NSMutableArray qualifiers = new NSMutableArray();
        for (Enumeration partEnum = parseValuesFromDelimitedString(str, ",; \t").objectEnumerator(); partEnum.hasMoreElements(); ) {
            String part = (String)partEnum.nextElement();
            int dash = part.indexOf('-', 1);
            try {
                if (dash > 0) {
                    Object low = _rangeValue(part.substring(0, dash).trim(), isAlphaNumeric);
                    Object high = _rangeValue(part.substring(dash + 1).trim(), isAlphaNumeric);
                    qualifiers.addObject(new EOAndQualifier(new NSArray(new Object[] {
                        new EOKeyValueQualifier(key, EOQualifier.QualifierOperatorGreaterThanOrEqualTo, low),
                        new EOKeyValueQualifier(key, EOQualifier.QualifierOperatorLessThanOrEqualTo, high) })));
                } else {
                    qualifiers.addObject(new EOKeyValueQualifier(key, EOQualifier.QualifierOperatorEqual, _rangeValue(part, isAlphaNumeric)));
                }
            } catch (NumberFormatException e) {
                _logger.debug("Skipping '" + part + "' in number list '" + str + "': not a number");
            }
        }
        return (qualifiers.count() == 1) ? (EOQualifier)qualifiers.objectAtIndex(0) : new EOOrQualifier(qualifiers);
    }

    private static Object _rangeValue(String value, boolean isAlphaNumeric) {
        return isAlphaNumeric ? (Object)value : (Object)Integer.valueOf(value);
    }

    // ---------------------------------------------------------------------------------------------
    // URLs and requests
    // ---------------------------------------------------------------------------------------------

    /** The text URL-encoded as UTF-8 (spaces become "+"). */
    public static String urlEncode(String str) {
        if (str == null) {
            return null;
        }
        try {
            return URLEncoder.encode(str, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /** The text URL-encoded as UTF-8 with spaces as "%20" (as mailto: links need). */
    public static String urlEncodeWithPercent20ForSpaces(String str) {
        String encoded = urlEncode(str);
        return (encoded == null) ? null : encoded.replace("+", "%20");
    }

    /**
     * The URL of a direct action: [protocol "://" hostAndPort] appUrl "/wa/" action ["?" query].
     * Without a protocol the URL starts at the application path; without an application path the
     * running application's "/&lt;name&gt;.woa" is used.
     */
    public static String directActionURLForActionNamed(String protocol, String hostAndPort, String appUrl, String action,
                                                       NSDictionary queryDict) {
        StringBuilder url = new StringBuilder();
        if (!isEmptyOrNullString(protocol) && !isEmptyOrNullString(hostAndPort)) {
            url.append(protocol).append("://").append(hostAndPort);
        }
        if (isEmptyOrNullString(appUrl)) {
            appUrl = "/" + com.webobjects.appserver.WOApplication.application().name() + ".woa";
        }
        url.append(appUrl.startsWith("/") ? "" : "/").append(appUrl).append("/wa/");
        if (action != null) {
            url.append(action);
        }
        if (queryDict != null && queryDict.count() > 0) {
            url.append(url.indexOf("?") >= 0 ? '&' : '?');
            boolean first = true;
            for (Enumeration keyEnum = queryDict.keyEnumerator(); keyEnum.hasMoreElements(); ) {
                Object key = keyEnum.nextElement();
                if (!first) url.append('&');
                first = false;
                url.append(urlEncode(key.toString())).append('=').append(urlEncode(String.valueOf(queryDict.objectForKey(key))));
            }
        }
        return url.toString();
    }

    /** The URL without its "wosid" (session id) query parameter. */
    public static String stripWosidFromDirectActionUrl(String url) {
        if (url == null) {
            return null;
        }
        String stripped = url.replaceAll("([?&])wosid=[^&#]*&?", "$1");
        return stripped.replaceAll("[?&]$", "");
    }

    /** The URL without the application instance number that follows ".woa" ("/App.woa/3/wa" becomes "/App.woa/wa"). */
    public static String stripInstanceIdFromUrl(String url) {
        return (url == null) ? null : url.replaceAll("\\.woa/-?\\d+(?=/|$|\\?)", ".woa");
    }

    /** The host name without its ":port" part (IPv6 addresses in brackets are kept whole). */
    public static String stripPortFromHostName(String hostName) {
        if (hostName == null) {
            return null;
        }
        if (hostName.startsWith("[")) {
            int end = hostName.indexOf(']');
            return (end > 0) ? hostName.substring(0, end + 1) : hostName;
        }
        int colon = hostName.indexOf(':');
        return (colon >= 0 && colon == hostName.lastIndexOf(':')) ? hostName.substring(0, colon) : hostName;
    }

    /** The host (and port) part of a URL; text without "://" is taken as a host and only cut at the first "/". */
    public static String hostFromUrl(String url) {
        if (url == null) {
            return null;
        }
        String host = url.trim();
        int scheme = host.indexOf("://");
        if (scheme >= 0) {
            host = host.substring(scheme + 3);
        }
        int slash = host.indexOf('/');
        return (slash >= 0) ? host.substring(0, slash) : host;
    }

    /**
     * The client's IP address: the first address of an X-Forwarded-For header (set by a proxy),
     * else the remote address the adaptor passes (remote_addr header); null when unknown.
     */
    public static String ipAddressFromRequest(WORequest request) {
        if (request == null) {
            return null;
        }
        String forwarded = request.headerForKey("x-forwarded-for");
        if (!isEmptyOrNullString(forwarded)) {
            return forwarded.split(",")[0].trim();
        }
        String[] keys = new String[] { "remote_addr", "x-webobjects-remote-addr", "remote_host" };
        for (int i = 0; i < keys.length; i++) {
            String address = request.headerForKey(keys[i]);
            if (!isEmptyOrNullString(address)) {
                return address.trim();
            }
        }
        return null;
    }

    /** True when the request's Content-Length header gives more bytes than the maximum. */
    public static boolean contentLengthHeaderExceedsMaximum(WORequest request, int maximum) {
        String length = request.headerForKey("content-length");
        if (isEmptyOrNullString(length)) {
            return false;
        }
        try {
            return Long.parseLong(length.trim()) > maximum;
        } catch (NumberFormatException e) {
            _logger.warn("Invalid Content-Length header: " + length);
            return false;
        }
    }

    /** True for files browsers show themselves (images, text, HTML, PDF), judged by the extension. */
    public static boolean isContentTypeViewableInBrowser(String filename) {
        if (filename == null) {
            return false;
        }
        String name = filename.toLowerCase();
        String[] viewable = new String[] { ".gif", ".jpg", ".jpeg", ".png", ".bmp", ".txt", ".htm", ".html", ".pdf" };
        for (int i = 0; i < viewable.length; i++) {
            if (name.endsWith(viewable[i])) {
                return true;
            }
        }
        return false;
    }

    /** All bytes of the stream (which is closed); on a read error what was read so far, the error logged. */
    public static NSData dataFromInputStream(InputStream in) {
        if (in == null) {
            return new NSData();
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
        } catch (IOException e) {
            _logger.error("Error while reading uploaded data: " + e, e);
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                _logger.debug("Could not close stream: " + e);
            }
        }
        return new NSData(bytes.toByteArray());
    }

    /** What the browser is, as far as the pages care. */
    public static class BrowserInfo {
        public final String userAgent;
        /** Internet Explorer (which needs its own scripts and styles). */
        public final boolean isIE;
        /** A Mozilla-family browser other than Internet Explorer (Firefox, Safari, Chrome...). */
        public final boolean isNetscape;

        public BrowserInfo(String userAgent) {
            this.userAgent = (userAgent == null) ? "" : userAgent;
            this.isIE = this.userAgent.indexOf("MSIE") >= 0 || this.userAgent.indexOf("Trident/") >= 0;
            this.isNetscape = !this.isIE && this.userAgent.indexOf("Mozilla") >= 0;
        }
    }

    /** The browser that sent the request (from its User-Agent header). */
    public static BrowserInfo browserInfo(WORequest request) {
        return new BrowserInfo((request == null) ? null : request.headerForKey("user-agent"));
    }

    // ---------------------------------------------------------------------------------------------
    // Components
    // ---------------------------------------------------------------------------------------------

    /** The page that contains the component (the component itself when it is a page). */
    public static WOComponent topComponent(WOComponent component) {
        WOComponent top = component;
        while (top != null && top.parent() != null) {
            top = top.parent();
        }
        return top;
    }

    /** Gives the component the bindings (name to value) of the dictionary, as its creator would. */
    public static void setComponentAssociations(WOComponent component, NSDictionary bindings) {
        component._setBindings(bindings);
    }

    // ---------------------------------------------------------------------------------------------
    // Exceptions
    // ---------------------------------------------------------------------------------------------

    /** The exception at the root of wrappers (reflection wrappers and causes). */
    public static Throwable originalException(Throwable t) {
        Throwable original = t;
        while (original != null) {
            Throwable next = (original instanceof InvocationTargetException)
                ? ((InvocationTargetException)original).getTargetException() : original.getCause();
            if (next == null || next == original) {
                break;
            }
            original = next;
        }
        return original;
    }

    /** A readable message for the exception: the message of its root cause, or its kind when it has none. */
    public static String beautifiedMessageForThrowable(Throwable t) {
        if (t == null) {
            return "";
        }
        Throwable original = originalException(t);
        String message = original.getMessage();
        if (isEmptyOrNullString(message)) {
            message = t.getMessage();
        }
        String kind = original.getClass().getSimpleName();
        return isEmptyOrNullString(message) ? kind : message;
    }

    /** The pattern error as HTML: what is wrong and the pattern with the place of the error marked. */
    public static String beautifiedMessageForPatternSyntaxException(PatternSyntaxException e) {
        String pattern = (e.getPattern() == null) ? "" : e.getPattern();
        int index = e.getIndex();
        StringBuilder msg = new StringBuilder(escapeHTML(e.getDescription()));
        if (index >= 0 && index <= pattern.length()) {
            msg.append(" near position ").append(index + 1).append(":<br><code>")
               .append(escapeHTML(pattern.substring(0, index)))
               .append("<b>&rarr;</b>")
               .append(escapeHTML(pattern.substring(index)))
               .append("</code>");
        } else {
            msg.append(":<br><code>").append(escapeHTML(pattern)).append("</code>");
        }
        return msg.toString();
    }

    /** Splits a person's full name into first and last name ("Smith, Anna" or "Anna Maria Smith"). */
    public static class NameParser {
        private String _firstName = "";
        private String _lastName = "";

        public NameParser(String fullName) {
            String name = (fullName == null) ? "" : fullName.trim().replaceAll("\\s+", " ");
            int comma = name.indexOf(',');
            if (comma >= 0) {
                _lastName = name.substring(0, comma).trim();
                _firstName = name.substring(comma + 1).trim();
            } else {
                int space = name.lastIndexOf(' ');
                if (space < 0) {
                    _lastName = name;
                } else {
                    _firstName = name.substring(0, space).trim();
                    _lastName = name.substring(space + 1).trim();
                }
            }
        }

        public String firstName() {
            return _firstName;
        }

        public String lastName() {
            return _lastName;
        }
    }
}
