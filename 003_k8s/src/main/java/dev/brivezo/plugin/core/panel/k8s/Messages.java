package dev.brivezo.plugin.core.panel.k8s;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.ResourceBundle.Control;

import lombok.extern.slf4j.Slf4j;

/**
 * Localization for the Kubernetes panel plugin.
 *
 * <p>The canonical English bundle is {@code messages.properties}; translations use the usual locale
 * suffix, for example {@code messages_de.properties}. Patterns with arguments are formatted through
 * {@link MessageFormat}. Bundles are resolved from this plugin's classloader and never fall back to
 * the system locale.
 */
@Slf4j
public final class Messages {

	static final String BUNDLE = "dev.brivezo.plugin.core.panel.k8s.messages";
	/**
	 * No fallback control: a locale without its own bundle resolves to the base English bundle,
	 * not the JVM default locale.
	 */
	private static final Control NO_SYSTEM_FALLBACK =
			Control.getNoFallbackControl(Control.FORMAT_PROPERTIES);

	private static volatile Locale locale = Locale.ENGLISH;
	private static volatile ResourceBundle bundle = load(Locale.ENGLISH);

	private Messages() {
	}

	/** Switches the active locale; {@code null} selects English. */
	public static void use(Locale language) {
		Locale target = language == null ? Locale.ENGLISH : language;
		// Loading before assigning keeps the previous locale and bundle in place if the lookup
		// throws.
		bundle = load(target);
		locale = target;
	}

	public static Locale locale() {
		return locale;
	}

	/** Translates a message key; missing keys are visible rather than silently blank. */
	public static String tr(String key) {
		try {
			return bundle.getString(key);
		} catch (MissingResourceException e) {
			log.warn("Missing message: {}", key);
			return key;
		}
	}

	public static String tr(String key, Object... args) {
		String pattern = tr(key);
		// Without arguments the pattern is returned as is, so MessageFormat quoting such as
		// doubled apostrophes is not applied.
		if (args == null || args.length == 0) {
			return pattern;
		}
		try {
			// The active locale shapes number and date arguments; a malformed pattern falls back
			// to the raw text.
			return new MessageFormat(pattern, locale).format(args);
		} catch (IllegalArgumentException e) {
			log.warn("Malformed message {}: {}", key, e.getMessage());
			return pattern;
		}
	}

	static ResourceBundle load(Locale language) {
		return ResourceBundle.getBundle(BUNDLE, language,
				Messages.class.getClassLoader(), NO_SYSTEM_FALLBACK);
	}
}
