/*
 * Extends WOComponent so that string bindings listed in the 'dynamicBindings' binding have
 * brace-wrapped keypaths evaluated against the parent component. valueForBinding fetches the raw
 * value and checks it against the cached key list from dynamicBindings. Listed string values go
 * through replaceKeyPathsInStringUsingComponent, and any failure falls back to the raw value. The
 * key list is cached per render and cleared in appendToResponse, while the compiled pattern is
 * held statically and shared by all instances.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;
import com.webobjects.foundation.NSArray;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.log4j.Logger;

/**
 * Pretty much all components should derive from this so that inner brace-dereferencing is
 * possible via the dynamicBindings binding which should contain a comma-delimited list of
 * binding-keys which are to be treated as dynamic.
 *
 */
public class MDSDynamicBindingsComponent extends WOComponent {

    protected static Logger _logger = LoggerUtils.getLogger(MDSDynamicBindingsComponent.class);

    public MDSDynamicBindingsComponent(WOContext context) {
        super(context);
    }

    /** @see #dynamicBindings() */
    private NSArray _dynamicBindings;
    
    /**
     * @see com.webobjects.appserver.WOComponent#appendToResponse(com.webobjects.appserver.WOResponse, com.webobjects.appserver.WOContext)
     */
    @Override
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        // Cleared each render so that a changed 'dynamicBindings' string is parsed again.
        _dynamicBindings = null;
        super.appendToResponse(aResponse, aContext);
    }

    /**
     * Converts "dynamicBindings" into a list on demand and caches the result.
     * 
     * @return NSArray of keys whose bindings may have embedded keypaths.
     */
    public NSArray dynamicBindings() {
        if (_dynamicBindings == null) {
            // Calls super.valueForBinding directly, because going through this class's override
            // would call dynamicBindings again and recurse without end.
            String dynamicBindingsStr = (String)super.valueForBinding("dynamicBindings");

            _dynamicBindings = MDSUtils.parseValuesFromDelimitedString(dynamicBindingsStr, null);
        }

        return _dynamicBindings;
    }

    /**
     * If a key is included in the comma-delimited list of "dynamicBindings",
     * the value returned will have any keypaths that are wrapped inside
     * curly-braces dynamically replaced with their value as provided
     * by the parent component.
     * <p>
     * This method uses the replaceKeyPathsInStringUsingComponent
     * method with the parent component to conduct its dirty work.
     * 
     * @see #replaceKeyPathsInStringUsingComponent(String, WOComponent)
     * @see com.webobjects.appserver.WOComponent#valueForBinding(java.lang.String)
     */
    @Override
    public Object valueForBinding(String binding) {
        Object valueForBinding = super.valueForBinding(binding);

        try {
            // Only replace if we're dealing a String binding and it is in the "dynamicBindings" array
            if (valueForBinding instanceof String && dynamicBindings().containsObject(binding)) {
                valueForBinding = replaceKeyPathsInStringUsingComponent((String)valueForBinding, parent());
            }
        } catch (Exception e) {
            _logger.error(e, e); // Log the error
            // On any error the raw bound value is fetched again and returned unexpanded.
            valueForBinding = super.valueForBinding(binding); // Reset the value (could've been screwed up in the call above)
        }

        return valueForBinding;
    }

    /** Internal variable cached for performance */
    private static Pattern _pattern; 
    
    /**
     * Expects a str value which contatins one or more keypath sections ("{context.object.property}").
     * These sections will be replaced with the valueForKeyPath of that component.
     * <p>
     * If the entire value of the string is a keypath section, then the resulting value from evaluating
     * the keypath will be preserved along with object-type.  If the keypath section is surrounded by other
     * characters, or other keypath sections, then the resulting value matched by the keypath is coerced to a
     * string and interpolated in the "keypath-expanded" string.
     * <p>
     * Individual keypath sections may NOT contain other keypath sections within them.
     * <p>
     * A keypath preceded by "(i)" inside the braces ("{(i)keypath}") indicates that the evaluated
     * object be converted to an Integer: null becomes 0, Booleans become 1 or 0 and Strings are parsed
     * (0 if they are not numeric).
     * <p>
     * Similarly, "(b)" indicates the result should be converted into a Boolean: null becomes false,
     * Strings are true only if equal to "true" and Numbers are false only if zero.
     * <p>
     * A "!" before the keypath negates the evaluated value: "true"/"false" values are swapped, as are
     * the numbers 0 and 1.  A null value is treated as false before negation.
     *
     * @param str to be interpolated
     * @param component to be used to evaluate keypath sections in str
     * @return Object interpolated by evaluating keypaths in the provided string using the component passed
     */
    public static Object replaceKeyPathsInStringUsingComponent(String str, WOComponent component) {

        // Default to the unmodified string
        Object object;

        if (_pattern == null) {
            try {
                // Groups: 1 is an optional single whitespace character before the brace, 2 an
                // optional (b) or (i) flag, 3 an optional '!', and 4 the keypath, matched lazily
                // up to the first '}' and trimmed of surrounding whitespace. Compiled once on
                // first use and kept in the static field.
                _pattern = Pattern.compile("(?i)(\\s?)\\{\\s*(\\([bi]\\))?(!?)\\s*(.*?)\\s*\\}");
            } catch (PatternSyntaxException e) {
                throw new RuntimeException("INTERNAL ERROR: "+e, e);
            }
        }

        Matcher matcher = _pattern.matcher(str);
        boolean hasSurroundingCharacters = false;
        int startIdx, endIdx, lastIdx;
        String outputStr = "";
        lastIdx = 0;
        // With no match the loop never runs, so the original string is returned unchanged.
        object = str;
        boolean makeInteger;
        boolean makeBoolean;
        boolean negate;
        String prop;
        String preceedingWhitespaceChar;

        while (matcher.find()) {
            preceedingWhitespaceChar = matcher.group(1);
            makeInteger = "(i)".equalsIgnoreCase(matcher.group(2));
            makeBoolean = "(b)".equalsIgnoreCase(matcher.group(2));
            negate = "!".equals(matcher.group(3));
            prop = matcher.group(4);
            startIdx = matcher.start();
            endIdx = matcher.end();

            // Any match that does not span the whole string switches the result to the joined
            // text, so '{a}{b}' returns a String. A single section covering the whole string,
            // including ' {x}' with its leading space, returns the evaluated object instead;
            // '{(b)canEdit}' with canEdit "true" returns Boolean.TRUE.
            if (startIdx != 0 || endIdx != str.length()) {
                hasSurroundingCharacters = true;
            }

            // Copies the literal text between the previous match and this one; the match itself
            // begins at the captured whitespace character, if there is one.
            outputStr += str.substring(lastIdx, startIdx);

            try {
                try {
                    object = component.valueForKeyPath(prop);
                } catch (NullPointerException e) {
                    // NPE's indicate the component couldn't resolve a bound object -- treat as null
                    _logger.info("Null pointer while evaluating dynamic binding \""+str+"\": "+e, e);
                    object = null;
                }

                // Negation runs before any (i) or (b) conversion: true/false Strings and Booleans
                // swap, Numbers whose text is 0 or 1 become Integer 1 or 0, and anything else is
                // left as is. So '{(i)!flag}' with flag TRUE gives FALSE and then Integer 0.
                if (negate) {
                    if (object == null) {
                        object = Boolean.FALSE;
                    }

                    if (object instanceof String || object instanceof Boolean) { // String
                        if (Boolean.TRUE.toString().equals(object.toString())) {
                            object = Boolean.FALSE;
                        } else if (Boolean.FALSE.toString().equals(object.toString())) {
                            object = Boolean.TRUE;
                        }
                    } else if (object instanceof String || object instanceof Number) { // int
                        if ("0".equals(object.toString())) {
                            object = new Integer(1);
                        } else if ("1".equals(object.toString())) {
                            object = new Integer(0);
                        }
                    }
                }

                // (i): null becomes 0, Booleans become 1 or 0 and unparsable Strings become 0;
                // Numbers and other types pass through unconverted, so a Long stays a Long.
                if (makeInteger) { // Integer
                    if (object == null) {
                        object = new Integer(0);
                    }
                    if (object instanceof Boolean) {
                        object = ((Boolean)object).booleanValue() ? new Integer(1): new Integer(0);
                    } else if (object instanceof String) {
                        try {
                            object = new Integer(Integer.parseInt((String)object));
                        } catch (Exception e) {
                            object = new Integer(0);
                        }
                    }
                } else if (makeBoolean) { // Boolean
                    // (b): null is false, Strings are true only when exactly "true", and Numbers
                    // are false only when their text is "0"; other types pass through.
                    if (object == null) {
                        object = Boolean.FALSE;
                    }
                    if (object instanceof String) {
                        if (Boolean.TRUE.toString().equals(object)) {
                            object = Boolean.TRUE;
                        } else {
                            object = Boolean.FALSE;
                        }
                    } else if (object instanceof Number) {
                        if ("0".equals(object.toString())) {
                            object = Boolean.FALSE;
                        } else {
                            object = Boolean.TRUE;
                        }
                    }
                } else {
                    // Without a flag the value becomes its text, so even a whole-string match
                    // returns a String, or null.
                    if (object != null) {
                        object = object.toString();
                    }
                }

                // Null or empty results add nothing, not even the preceding whitespace: 'Hello
                // {user.name}!' gives 'Hello Ann!' when the name is Ann and 'Hello!' when it is
                // null.
                if (object != null && !MDSUtils.isEmptyOrNullString(object.toString())) {
                    outputStr += preceedingWhitespaceChar + object;
                }
            } catch (Exception e) {
                _logger.error(e, e);
                // A failure in one section inserts this marker, and the loop goes on with the next
                // section.
                outputStr += "[invalid dynamic binding]";
            }

            lastIdx = endIdx;
        }

        // Appends the literal text after the last match.
        outputStr += str.substring(lastIdx, str.length());

        return hasSurroundingCharacters ? outputStr : object;
    }
}
