package dev.brivezo.plugin.core.panel.es;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import lombok.extern.slf4j.Slf4j;

/**
 * Catalogue of user-facing strings, loaded from the plugin's
 * {@code messages*.properties} bundles instead of hard-coded literals.
 *
 * <p>The host chooses the language at load time by passing the user's locale to
 * {@link #use(Locale)}. Every lookup after that resolves against the active
 * bundle, so no string is fixed when the class is first linked.
 *
 * <p>The fallback is deterministic: the <em>base</em> bundle
 * ({@code messages.properties}) holds English, and a missing language or
 * country resolves to it - never to the JVM default locale. A missing key
 * degrades to the key itself rather than throwing, so a typo can never blank
 * the UI.
 */
@Slf4j
public final class Messages {

    /**
     * Base name of the properties bundles, resolved against the class loader used in load, so the
     * files sit in this package.
     */
    static final String BUNDLE = "dev.brivezo.plugin.core.panel.es.messages";

    /**
     * English is the base bundle and it must never punt to the JVM default
     * locale. Suppressing system-attribute fallback pins it to the base file on
     * every machine, so a plugin always starts in English regardless of where it
     * runs.
     */
    private static final ResourceBundle.Control NO_SYSTEM_FALLBACK =
            ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES);

    private static volatile Locale locale = Locale.ENGLISH;
    /**
     * Loaded eagerly in English so that tr works before the host ever calls use.
     */
    private static volatile ResourceBundle bundle = load(Locale.ENGLISH);

    private Messages() { }

    /**
     * Activates the given language. Call it when the host loads the plugin, and
     * again on a locale change. A {@code null} locale resolves to English.
     */
    public static void use(Locale language) {
        Locale target = language == null ? Locale.ENGLISH : language;
        // load runs before either field is assigned. If getBundle throws, both the bundle and the
        // locale keep their previous values.
        bundle = load(target);
        locale = target;
    }

    /** The locale currently in effect. */
    public static Locale locale() {
        return locale;
    }

    /** Returns the message for {@code key} in the active language. */
    public static String tr(String key) {
        try {
            // A key absent from both the active bundle and the base bundle ends up in the catch
            // below.
            return bundle.getString(key);
        } catch (MissingResourceException e) {
            log.warn("Missing message: {}", key);
            return key;
        }
    }

    /**
     * Returns the message for {@code key} in the active language with
     * {@link MessageFormat} placeholders ({@code {0}}, {@code {1}}, ...)
     * substituted from {@code args}. Apostrophes in the pattern are treated as
     * MessageFormat quoting characters, so literal text containing a single
     * apostrophe must double it.
     */
    public static String tr(String key, Object... args) {
        String pattern = tr(key);
        // With no arguments the pattern is returned as stored, so its quotes and braces are never
        // interpreted.
        if (args == null || args.length == 0) {
            return pattern;
        }
        try {
            // The locale affects formatted arguments. For example, {0,number} renders 1234.5 as
            // "1.234,5" under German.
            return new MessageFormat(pattern, locale).format(args);
        } catch (IllegalArgumentException e) {
            // A malformed pattern is shown raw rather than thrown, in the same spirit as a missing
            // key.
            log.warn("Malformed message {}: {}", key, e.getMessage());
            return pattern;
        }
    }

    static ResourceBundle load(Locale language) {
        // Uses the class loader that loaded Messages, so the lookup searches the same classpath as
        // this class.
        return ResourceBundle.getBundle(BUNDLE, language, Messages.class.getClassLoader(), NO_SYSTEM_FALLBACK);
    }
}
