package dev.brivezo.plugin.core.panel.k8s;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Safety latching for kubeconfig contexts, by context name. A <em>protected</em> context requires an explicit confirmation
 * before mutating operations; a <em>read-only</em> context refuses mutation outright.
 *
 * <p>Patterns are case-insensitive, comma-separated globs with {@code *} and {@code ?}. Settings resolve - system property
 * first, environment variable second, built-in default last:
 * <pre>
 *   brivezo.k8s.protected        / BRIVEZO_K8S_PROTECTED        - latched contexts       (default *prod*,*prd*,*live*)
 *   brivezo.k8s.readonly         / BRIVEZO_K8S_READONLY         - contexts that may not be mutated at all (default none)
 * </pre>
 */
final class ProtectedContexts {

	static final String PROTECTED_PROPERTY = "brivezo.k8s.protected";
	static final String PROTECTED_ENVIRONMENT = "BRIVEZO_K8S_PROTECTED";
	static final String READ_ONLY_PROPERTY = "brivezo.k8s.readonly";
	static final String READ_ONLY_ENVIRONMENT = "BRIVEZO_K8S_READONLY";
	static final String DEFAULT_PROTECTED = "*prod*,*prd*,*live*";

	private final List<Pattern> protectedPatterns;
	private final List<Pattern> readOnlyPatterns;

	ProtectedContexts(String protectedGlobs, String readOnlyGlobs) {
		protectedPatterns = compile(protectedGlobs);
		readOnlyPatterns = compile(readOnlyGlobs);
	}

	static ProtectedContexts fromEnvironment() {
		return new ProtectedContexts(
				setting(PROTECTED_PROPERTY, PROTECTED_ENVIRONMENT, DEFAULT_PROTECTED),
				setting(READ_ONLY_PROPERTY, READ_ONLY_ENVIRONMENT, ""));
	}

	/** True when mutation needs an explicit confirmation. Read-only contexts are protected as well. */
	boolean isProtected(String context) {
		return matches(protectedPatterns, context) || isReadOnly(context);
	}

	/** True when mutation is refused outright, regardless of any confirmation. */
	boolean isReadOnly(String context) {
		return matches(readOnlyPatterns, context);
	}

	private static boolean matches(List<Pattern> patterns, String context) {
		// A null context is never protected or read-only.
		if (context == null) {
			return false;
		}
		// Both the patterns and the name are lowercased, which makes matching case-insensitive.
		String name = context.toLowerCase(Locale.ROOT);
		// matches() needs the whole name to fit, so "prod" alone would not match "eu-prod-1" but
		// "*prod*" does.
		return patterns.stream().anyMatch(pattern -> pattern.matcher(name).matches());
	}

	static List<Pattern> compile(String globs) {
		List<Pattern> patterns = new ArrayList<>();
		if (globs == null) {
			return patterns;
		}
		for (String glob : globs.split(",")) {
			String trimmed = glob.strip().toLowerCase(Locale.ROOT);
			if (trimmed.isEmpty()) {
				continue;
			}
			StringBuilder regex = new StringBuilder();
			for (char c : trimmed.toCharArray()) {
				switch (c) {
					case '*' -> regex.append(".*");
					case '?' -> regex.append('.');
					// Each literal character is quoted so regex metacharacters such as '.' in a
					// context name match only themselves.
					default -> regex.append(Pattern.quote(String.valueOf(c)));
				}
			}
			patterns.add(Pattern.compile(regex.toString()));
		}
		// The returned list is unmodifiable; blank entries such as the one in "a,,b" are skipped.
		return List.copyOf(patterns);
	}

	private static String setting(String property, String environment, String fallback) {
		String value = System.getProperty(property);
		// A property set to any value, even blank, takes precedence over the environment variable
		// and the default.
		if (value == null) {
			value = System.getenv(environment);
		}
		return value == null ? fallback : value;
	}
}
