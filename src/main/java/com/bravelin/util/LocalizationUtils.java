/*
 * Builds per-locale translation dictionaries from properties resource bundles, caches them, and
 * picks the locale for a web request. A request's locale comes from a "lang" form value or the
 * first Accept-Language entry, and is checked against the JVM's available locales; its toString()
 * then keys a static cache of TranslationDictionary objects. On a cache miss, the Labels,
 * CustomLabels and HelpMessages bundles are loaded through a loader over the configured label
 * URLs, falling back to the normal lookup. Help-message bundles from every registered class loader
 * are layered on top. Values may name other keys in curly brackets, which substitution resolves
 * against the same dictionary.
 */
package com.bravelin.util;

import com.bravelin.whd.AppProperties;
import com.webobjects.appserver.WOApplication;
import com.webobjects.appserver.WORequest;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class LocalizationUtils {
    protected static Logger _logger = LoggerUtils.getLogger(LocalizationUtils.class);
    
    public static String HELP_MESSAGES_FILE_NAME = "HelpMessages";
    
    public static String LABELS_BASE_NAME = "labels.Labels";
    public static String CUSTOM_LABELS_BASE_NAME = "labels.CustomLabels";
    public static String HELP_MESSAGES_BASE_NAME = "labels." + HELP_MESSAGES_FILE_NAME;
    /**
     * Looked up through each registered class loader, not through the configured label URLs.
     */
    public static String PLUGIN_HELP_MESSAGES_BASE_NAME = "Resources." + HELP_MESSAGES_FILE_NAME;

    /**
     * Registered loaders are searched in insertion order by _buildTranslationDictionaryForLocale;
     * dictionaries already cached are not rebuilt, so a loader added later only affects locales
     * built afterwards.
     */
    private static NSMutableArray _classLoaders = new NSMutableArray();
    public static void addToClassLoaders(ClassLoader classLoader) {
        if (!_classLoaders.containsObject(classLoader)) {
            _classLoaders.addObject(classLoader);
        }
    }
    
    // Translation dictionaries cached by locale string
    private static NSMutableDictionary _translationDictionaries = new NSMutableDictionary();
  
    public static NSDictionary translationDictForRequest(WORequest aRequest) {
        return translationDictionaryForLocale(getLocaleFromRequest(aRequest)).dictWithSubstitutions();
    }
  
  public static TranslationDictionary translationDictionaryForRequest(WORequest aRequest) {
      return translationDictionaryForLocale(getLocaleFromRequest(aRequest));
  }
  
  /**
   * Filled on first call from the JVM default locale at that moment and never refreshed, so a
   * later change of default locale does not change it.
   */
  public static NSDictionary _defaultTranslationDictionary = null;
  public static NSDictionary defaultTranslationDictionary() {
      if (_defaultTranslationDictionary == null) {
          TranslationDictionary defaultTD = translationDictionaryForLocale(null);
          _defaultTranslationDictionary = defaultTD.dictWithSubstitutions();
      }
      return _defaultTranslationDictionary;
  }

    /**
     * A null locale means the JVM default, and the cache key is locale.toString(), e.g. "fr_CA".
     * Each key is built once and then reused for all later calls.
     */
    public static TranslationDictionary translationDictionaryForLocale(Locale locale) {
        if (locale == null) {
            locale = Locale.getDefault();
        }
        TranslationDictionary translationDictionary = (TranslationDictionary) _translationDictionaries.objectForKey(locale.toString());
        if (translationDictionary == null) {
            _logger.info("\tNo translation dictionary has been built for locale: "+locale+".  Building . . .");
            translationDictionary = new TranslationDictionary(_buildTranslationDictionaryForLocale(locale));
            _logger.info("\tTranslation dictionary built successfully.");
            _translationDictionaries.setObjectForKey(translationDictionary, locale.toString());
        }
        return translationDictionary;
    }

/**
 * Returns null when no bundle is found or loading fails; both cases are only logged. For example,
 * "labels.Labels" becomes "labels/Labels.properties", which is used only in log messages.
 */
public static ResourceBundle getResourceBundleForBaseNameAndLocale(String baseName, Locale locale) {
    ResourceBundle bundle = null; 
    String resourceFriendlyName = baseName.replaceAll("\\.", "/") + ".properties";
    URL[] urls = AppProperties.urlsToSearchForLabels();
    try {
        _logger.info("Attempting to load '"+resourceFriendlyName+"' for locale '"+locale+"' from "+new NSArray(urls)+"...");
        // A null parent keeps the lookup to the configured URLs, so a bundle on the application
        // classpath cannot shadow them here.
        URLClassLoader labelsLoader = new URLClassLoader(urls, null);
        try {
            bundle = ResourceBundle.getBundle(baseName, locale, labelsLoader);
        }
        catch (MissingResourceException e) {
            // Fall back to the application's own Resources:
            _logger.info("Not found. Trying "+WOApplication.application().path()+File.separator+"Contents"+File.separator+"Resources" + "...");
            // This retry uses the caller's own class loader; if it also fails, the outer catch
            // logs the miss and bundle stays null.
            bundle = ResourceBundle.getBundle(baseName, locale);
        }
        finally {
            // Closing the loader after getBundle still leaves the loaded bundle usable.
            labelsLoader.close();
        }
        // An empty bundle locale means the base file without a locale suffix was the match.
        boolean isEmptyLocale = "".equals("" + bundle.getLocale());
        _logger.warn("Successfully loaded "+resourceFriendlyName+((isEmptyLocale) ? "" : (" for locale '"+bundle.getLocale()+"'"))+".");
    } catch (MissingResourceException e) {
        _logger.warn("No '"+resourceFriendlyName+"' found in "+ new NSArray(urls) + ". ("+ MDSUtils.beautifiedMessageForThrowable(e)+")");
    } catch (Exception e) {
        _logger.error("Error while attempting to load resource file '"+ resourceFriendlyName + "': " + MDSUtils.beautifiedMessageForThrowable(e), e);
    }

    return bundle;
}

    /**
     * Keys from later sources overwrite earlier ones, so plugin help messages win over every
     * application bundle.
     */
    private static NSMutableDictionary _buildTranslationDictionaryForLocale(Locale locale) {
        NSMutableDictionary translationDict = new NSMutableDictionary();
        // Labels, CustomLabels and HelpMessages bundles are loaded in this order; later keys override earlier ones:
        String[] bundleBaseNames = new String[] {LABELS_BASE_NAME, CUSTOM_LABELS_BASE_NAME, HELP_MESSAGES_BASE_NAME};
        for (int i = 0, length = bundleBaseNames.length; i < length; i++) {
            String bundleBaseName = bundleBaseNames[i];
            ResourceBundle labelsBundle = getResourceBundleForBaseNameAndLocale(bundleBaseName, locale);
            if (labelsBundle != null) {
                _copyValuesFromResourceBundleIntoDict(labelsBundle, translationDict);
            }
        }
 
        for (Enumeration enumer = _classLoaders.objectEnumerator(); enumer.hasMoreElements(); ) {
            ClassLoader classLoader = (ClassLoader) enumer.nextElement();
            try {
                ResourceBundle pluginRes = ResourceBundle.getBundle(PLUGIN_HELP_MESSAGES_BASE_NAME, locale, classLoader);
                String urlsString = null;
                URL[] urls = new URL[0];
                // The URLs are gathered only for the log line; other loader types are logged
                // without a source.
                if (classLoader instanceof URLClassLoader) {
                    urls = ((URLClassLoader) classLoader).getURLs();
                    urlsString = new NSArray(urls).componentsJoinedByString(", ");
                }
                _logger.info("Successfully loaded " + PLUGIN_HELP_MESSAGES_BASE_NAME + " bundle" + ((urls.length == 0) ? "" : (" from  " + ((urls.length == 1) ? "" : " one of the following: ") + urlsString)));
                _copyValuesFromResourceBundleIntoDict(pluginRes, translationDict);
            }
            catch (MissingResourceException e) {
                // This class loader has no help messages bundle
            }
        }
        return translationDict;
    }

    private static void _copyValuesFromResourceBundleIntoDict(ResourceBundle res, NSMutableDictionary dict) {
        if (res != null) {
            for (Enumeration keysEnum = res.getKeys(); keysEnum.hasMoreElements(); ) {
                String aKey = (String) keysEnum.nextElement();
                Object aValue = res.getString(aKey);
                dict.setObjectForKey(aValue, aKey);
            }
        }
    }
    
    /**
     * Iterates over a snapshot from allKeys(), so replacing values does not disturb the
     * enumeration. Keys reached later see values that earlier iterations have already expanded.
     * Every value must be a String.
     */
    public static void substituteCurlyBracketsInDictWithValues(NSMutableDictionary dict) {
        _logger.info("\tReplacing curly brackets in translation dictionary with actual values . . .");
        for (Enumeration dictKeysE = dict.allKeys().objectEnumerator(); dictKeysE.hasMoreElements(); ) {
            String aKey = (String) dictKeysE.nextElement();
            String aValue = (String) dict.objectForKey(aKey);
            dict.setObjectForKey(LocalizationUtils.substituteCurlyBracketsInStrWithValuesFromDict(aKey, aValue, dict), aKey);
        }
    }
    
  private static Pattern _curlyBracketsPattern = null;

  /**
   * The greedy leading ".*" backtracks to the last '{' that has a '}' after it, and the lazy group
   * stops at the first '}'. So "Hi {a} and {b}" with a="X", b="Y" first resolves b, giving "Hi {a}
   * and Y", then a, giving "Hi X and Y". An inserted value containing braces is expanded on a
   * later pass. A cycle such as a="{a}" keeps going until the limit below is hit.
   */
  public static String substituteCurlyBracketsInStrWithValuesFromDict(String aKey, String aStr, NSDictionary dict) {
    if (_curlyBracketsPattern == null) {
      _curlyBracketsPattern = Pattern.compile("(?s).*\\{(.*?)\\}.*$");
    }
    String str = aStr;
    String key;
    int loopCount = 0;
    // Stops once no '{' remains; a '{' with no later '}' makes the match fail and leaves the
    // string as it is.
    while (str.indexOf("{") >= 0) {
      loopCount++;
      if (loopCount > 1000) {
        String msg = "ERROR: Cyclic dependency in label "+aKey+": "+aStr;
        _logger.error(msg);
        throw new RuntimeException(msg);
      }
      Matcher matcher = _curlyBracketsPattern.matcher(str);
      if (matcher.matches()) {
        key = matcher.group(1);
          String value = (String) dict.objectForKey(key);
        if (value != null) {
          // replaceAll replaces every occurrence of the placeholder at once. Pattern.quote and
          // quoteReplacement keep regex characters in the key and '$' or '\' in the value literal.
          str = str.replaceAll("\\{"+Pattern.quote(key)+"\\}", Matcher.quoteReplacement(value));
        }
        else {
          // No value found for {key}  Log and remove the curlies:
          _logger.error("\t\tNo replacement for {"+key+"} in dictionary value: "+str);
          // Removing an unknown placeholder lets the loop make progress instead of matching it
          // again.
          str = str.replaceAll("\\{"+Pattern.quote(key)+"\\}", "");
        }
      }
      else {
        // No closing bracket:
        _logger.error("\t\tNo closing bracket in dictionary value: "+str);
        break;
      }
    }
    return str;

  }

  /**
   * Returns the locale for the request, taken from the "lang" form value or the Accept-Language header.
   * If neither is present, returns the default one.
   * @param aRequest
   * @return the locale for the request
   */
  public static Locale getLocaleFromRequest(WORequest aRequest) {
	  Locale DEFAULT_LOCALE = Locale.getDefault();
      
	  if (aRequest == null) {
          return DEFAULT_LOCALE;
      }
          
      String str_loc = null;
      String new_loc = null;

      // check if there is parameter lang in the request
      new_loc = aRequest.stringFormValueForKey("lang");
      if(new_loc == null){
          // retrieve locale from http headers
          NSDictionary headers = aRequest.headers();
          // WebObjects keeps each header as an array of values, and only its first entry is used.
          NSMutableArray languages = (NSMutableArray) headers.objectForKey("accept-language");
          if (languages != null) {
              str_loc = (String) languages.objectAtIndex(0);
          }
          if (str_loc == null) {
              return DEFAULT_LOCALE;
          }
          // parse retrieved locale value
          int index = str_loc.indexOf(",");
          if (index >= 0) {
              new_loc = str_loc.substring(0, index);
              if (new_loc.indexOf(";") >= 0) {
                  new_loc = new_loc.substring(0, new_loc.indexOf(";"));
              }
          } else {
              index = str_loc.indexOf(";");
              if (index >= 0) {
                  new_loc = str_loc.substring(0, index);
              } else {
                  new_loc = str_loc;
              }
          }
          if (new_loc != null)  {
              new_loc = new_loc.replace('-', '_');
              int sepIdx = new_loc.indexOf('_');
              if (sepIdx != -1) {
                  // Normalizes case around the separator, so "FR-ca" becomes "fr_CA".
                  new_loc = new_loc.substring(0, sepIdx).toLowerCase() + new_loc.substring(sepIdx).toUpperCase();
              }
          }
      }
      // A "lang" form value skips the normalization above and is used exactly as given.
      return _availableLocaleOrDefault(localeFromLocaleString(new_loc), DEFAULT_LOCALE);
  }

  /**
   * Tries an exact match, then the language alone, then the default. For example, an unavailable
   * "fr_XX" yields "fr" if "fr" is available.
   */
  private static Locale _availableLocaleOrDefault(Locale locale, Locale defaultLocale) {
      List available = Arrays.asList(Locale.getAvailableLocales());
      if (available.contains(locale)) {
          return locale;
      }
      Locale languageOnly = new Locale(locale.getLanguage());
      if (available.contains(languageOnly)) {
          return languageOnly;
      }
      return defaultLocale;
  }
  
  /**
   * Splits at the first underscore only, so "en_US_POSIX" gives language "en" and country
   * "US_POSIX". The string must be non-null.
   */
  public static Locale localeFromLocaleString(String localeString) {
	  String language = new String();
	  String country = new String();
	  int index = localeString.indexOf("_");
	  if (index >= 0) {
		  language = localeString.substring(0, index);
		  country = localeString.substring(index + 1);
	  } else {
		  language = localeString;
	  }
	  return new Locale(language, country);
  }
  
  /**
   * Replaces every "<varN>" tag case-insensitively, with optional spaces inside the brackets. For
   * example, "Found < VAR1 > items" with number 1 and replacement 5 gives "Found 5 items". A null
   * replacement becomes the text "null".
   */
  public static String replaceVar(String str, int number, Object replacement) {
	  if (str == null)
		  return null;
	  // Passed through MDSUtils.stringEscapedForRegEx because replaceAll treats '$' and '\' in the
	  // replacement specially.
	  String replacementStr = MDSUtils.stringEscapedForRegEx(replacement + "");
	  return str.replaceAll("(?s)(?i)<\\s*var" + number + "\\s*>", replacementStr);
  }
}
