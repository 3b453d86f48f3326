// Stand-in for the framework's locale settings: the display locale (the JVM's by default),
// the locales the program is localized for, and the encoder of text sent to the engine.
package com.tallezo.util;

import com.tallezo.util.encoder.KernelEncoder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

public class RuntimeLocale {

    private static final List<Locale> _localizations = new ArrayList<Locale>();
    private static Locale _displayLocale = Locale.getDefault();
    private static Locale _encodingLocale = Locale.getDefault();
    /** Read and replaced by name (reflection) in the program. */
    private static KernelEncoder kernelEncoder = new KernelEncoder(null);

    public static synchronized void addLocalizations(Collection<Locale> locales) {
        for (Locale locale : locales) {
            if (!_localizations.contains(locale)) {
                _localizations.add(locale);
            }
        }
    }

    /** A locale is supported when a localization of its language has been added. */
    public static synchronized boolean isSupported(Locale locale) {
        for (Locale localization : _localizations) {
            if (localization.getLanguage().equals(locale.getLanguage())
                    && (localization.getCountry().isEmpty() || localization.getCountry().equals(locale.getCountry()))) {
                return true;
            }
        }
        return false;
    }

    public static Locale getDisplayLocale() {
        return _displayLocale;
    }

    public static void setDisplayLocale(Locale locale) {
        _displayLocale = locale;
    }

    public static void setEncodingLocale(Locale locale) {
        _encodingLocale = locale;
    }

    public static KernelEncoder getKernelEncoder() {
        return kernelEncoder;
    }

    public static boolean isJapanese() {
        return "ja".equals(_displayLocale.getLanguage());
    }

    public static boolean usesCJKFont() {
        String language = _encodingLocale.getLanguage();
        return "ja".equals(language) || "zh".equals(language) || "ko".equals(language)
                || "ja".equals(_displayLocale.getLanguage()) || "zh".equals(_displayLocale.getLanguage())
                || "ko".equals(_displayLocale.getLanguage());
    }
}
