/*
 * Builds an alphabetical, lazily cached list of country and language choices from the JVM's
 * available locales, and lets an enclosing page bind a Locale that is chosen from that list.
 * Before rendering, the component reads the "isEditMode" and "locale" bindings and finds the
 * descriptor that matches the bound locale. After form values are taken, in edit mode it writes
 * the chosen descriptor's locale back to the "locale" binding. Bindings are read and written
 * explicitly because automatic synchronization is turned off.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;

import org.apache.log4j.Logger;

public class LocaleSelection extends WOComponent {

    public static class LocaleDescriptor {

        public String name;
        public Locale locale;

        public LocaleDescriptor(String name, Locale locale) {
            this.name = name;
            this.locale = locale;
        }

        /**
         * Built on the first call to localeDescriptors() and then shared by every component
         * instance for the life of the JVM.
         */
        private static NSArray<LocaleDescriptor> localeDescriptors = null;
        /**
         * Linear scan using Locale.equals, so language, country and variant must all match.
         * Returns null when nothing matches; for example, a locale with no country is never in the
         * list.
         */
        public static LocaleDescriptor localeDescriptorForLocale(Locale aLocale) {
            LocaleDescriptor aLocaleDescriptor = null;
            for (LocaleDescriptor ld : localeDescriptors()) {
                if (ld.locale.equals(aLocale)) {
                    aLocaleDescriptor = ld;
                    break;
                }
            }
            return aLocaleDescriptor;
        }

        public static NSArray<LocaleDescriptor> localeDescriptors() {
            if (localeDescriptors == null) {
                NSMutableArray<LocaleDescriptor> ldArray = new NSMutableArray<LocaleDescriptor>();
                HashMap<String, Locale> localeMap = getLocaleMap();
                ArrayList<String> sortedCountries = new ArrayList<String>(localeMap.keySet());
                // Natural String order, which is case-sensitive, so the labels are sorted by their
                // display text.
                Collections.sort(sortedCountries);
                for (String sortedCountry : sortedCountries) {
                    LocaleDescriptor aDesc = new LocaleDescriptor(sortedCountry,localeMap.get(sortedCountry));
                    ldArray.add(aDesc);
                }
                localeDescriptors = ldArray;
            }
            return localeDescriptors;
        }

        /**
         * Returns a map from display label to Locale, with each label written in that locale's own
         * language.
         */
        private static HashMap<String, Locale> getLocaleMap() {
            Locale locales[] = Locale.getAvailableLocales();
            System.out.println("Default locale: " + Locale.getDefault().getDisplayName());

            // First, build a map of countries and their langage choices...
            HashMap<String, HashMap<String, Locale>> countriesMap = new HashMap<String, HashMap<String, Locale>>();
            for (int i = 0; i < locales.length; i++) {
                // Locales with an empty country are skipped, so language-only locales never appear
                // in the choices.
                if (! ("".equals(locales[i].getCountry()))) {
                    HashMap<String, Locale> languageMap = countriesMap.get(locales[i].getCountry());
                    if (languageMap == null) {
                        languageMap = new HashMap<String, Locale>();
                        countriesMap.put(locales[i].getCountry(), languageMap);
                    }
                    // Keyed by language only, so two locales with the same country and language
                    // but different variants collapse into one entry, and the last one seen wins.
                    languageMap.put(locales[i].getLanguage(),locales[i]);
                }
            }

            // Next, build a map of return values; if a country has more than one language choice, show it in the list,
            // otherwise, just show the country; if a country has no display name, show "General"...
            HashMap<String, Locale> resultMap = new HashMap<String, Locale>();
            for (String key : countriesMap.keySet()) {
                HashMap<String, Locale> languageMap = countriesMap.get(key);
                // If a country has, for example, both an "en" and a "fr" locale, each entry's
                // label becomes the country name, then " - ", then the language name. A country
                // with a single locale is labelled by its country name alone.
                boolean multipleLanguageChoices = languageMap.keySet().size() > 1;
                for (String langKey : languageMap.keySet()) {
                    Locale aLocale = languageMap.get(langKey);
                    String countryKey = aLocale.getDisplayCountry(aLocale);
                    countryKey = ("".equals(countryKey) ? "General" : countryKey);
                    if (multipleLanguageChoices) {
                        countryKey = countryKey + " - " + aLocale.getDisplayLanguage(aLocale);
                    }
                    // Labels that collide across countries overwrite one another, so only one
                    // locale survives for each label.
                    resultMap.put(countryKey, aLocale);
                }
            }

            return resultMap;
        }

    }

    public static String localeKey = "locale";
    public static String isEditModeKey = "isEditMode";

    public LocaleSelection(WOContext aContext) {
        super(aContext);
    }

    /**
     * Returning false means WebObjects does not push or pull bindings on its own; valueForBinding
     * and setValueForBinding do that work here.
     */
    @Override
    public boolean synchronizesVariablesWithBindings() {
        return false;
    }

    @Override
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        // Takes a snapshot of the bindings before the template renders. selectedLocaleDescriptor
        // is null when the bound locale has no entry in the list.
        isEditMode = isEditMode();
        selectedLocaleDescriptor = LocaleDescriptor.localeDescriptorForLocale(locale());
        super.appendToResponse(aResponse, aContext);
    }

    @Override
    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
        // Super runs first so the submitted form can set selectedLocaleDescriptor before it is
        // copied back to the binding.
        super.takeValuesFromRequest(aRequest, aContext);
        // Outside edit mode, or with no selection, the "locale" binding is left untouched.
        if (isEditMode && (selectedLocaleDescriptor != null)) {
            _logger.debug("Setting '" + localeKey + "' binding to " + selectedLocaleDescriptor.locale);
            setValueForBinding(selectedLocaleDescriptor.locale, localeKey);
        }
    }

    private static Logger _logger = LoggerUtils.getLogger(LocaleSelection.class);

    public boolean isEditMode() {
        // A null or non-Boolean binding value counts as false.
        return Boolean.TRUE.equals(valueForBinding(LocaleSelection.isEditModeKey));
    }

    public Locale locale() {
        Locale aLocale = (Locale) valueForBinding(LocaleSelection.localeKey);
        // An unbound or null "locale" falls back to the JVM default locale.
        if (aLocale == null) {
            aLocale = Locale.getDefault();
        }
        return aLocale;
    }

    public NSArray<LocaleDescriptor> localeDescriptors() {
        return LocaleDescriptor.localeDescriptors();
    }

    public boolean isEditMode = false;
    public LocaleDescriptor selectedLocaleDescriptor;
    public LocaleDescriptor aLocaleDescriptor;
    
}
