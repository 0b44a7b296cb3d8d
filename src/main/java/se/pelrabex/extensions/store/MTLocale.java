/*
 * Wraps a Locale and renders it as a language tag, the form MTLanguage stores and reads back.
 */
package se.pelrabex.extensions.store;

import java.util.Locale;

/**
 * The locale of a repository language.
 */
public class MTLocale {

    private final Locale locale;

    public MTLocale(Locale locale) {
        this.locale = locale;
    }

    public Locale getLocale() {
        return locale;
    }

    @Override
    public String toString() {
        return locale.toLanguageTag();
    }
}
