/*
 * Turns kubectl stderr and an exit code into a KubeException. clean first trims the text and
 * bounds its length, then classify matches the lowercased result against fixed phrase lists in
 * order; the first match picks the category, and COMMAND_FAILED is the fallback.
 */
package dev.brivezo.plugin.core.panel.k8s;

import java.util.Locale;

/** Classifies kubectl stderr into KubeException categories. */
final class KubeErrors {

	private KubeErrors() {
	}

	static KubeException classify(String stderr, int exitCode) {
		String message = clean(stderr, exitCode);
		String lower = message.toLowerCase(Locale.ROOT);
		// Order matters: a message naming both forbidden and unauthorized counts as FORBIDDEN
		// because this check runs first; e.g. "Error from server (Forbidden): pods is forbidden:
		// ..." lands here.
		if (lower.contains("(forbidden)") || lower.contains(" is forbidden:")) {
			return new KubeException(KubeException.Kind.FORBIDDEN, message);
		}
		if (lower.contains("(notfound)")) {
			return new KubeException(KubeException.Kind.NOT_FOUND, message);
		}
		if (lower.contains("(conflict)") || lower.contains("the object has been modified")) {
			return new KubeException(KubeException.Kind.CONFLICT, message);
		}
		if (lower.contains("unauthorized") || lower.contains("you must be logged in")
				|| lower.contains("provide credentials") || lower.contains("getting credentials")
				|| lower.contains("token has expired") || lower.contains("refresh token")) {
			return new KubeException(KubeException.Kind.UNAUTHORIZED, message);
		}
		if (lower.contains("unable to connect to the server") || lower.contains("connection refused")
				|| lower.contains("no such host") || lower.contains("i/o timeout")
				|| lower.contains("tls handshake timeout") || lower.contains("context deadline exceeded")
				|| lower.contains("the server is currently unable") || lower.contains("dial tcp")
				|| lower.contains("couldn't get current server api group list")) {
			return new KubeException(KubeException.Kind.UNREACHABLE, message);
		}
		return new KubeException(KubeException.Kind.COMMAND_FAILED, message);
	}

	/** Strips the "error:" prefix and truncates long diagnostics to 2000 characters. */
	private static String clean(String stderr, int exitCode) {
		String text = stderr == null ? "" : stderr.strip();
		text = text.replaceFirst("(?i)^error:\\s*", "");
		// Blank stderr becomes a translated message naming the exit code, which then goes through
		// the same phrase checks.
		if (text.isBlank()) {
			return Messages.tr("error.exit.code", String.valueOf(exitCode));
		}
		// E.g. a 2,500-character message keeps its first 2,000 characters plus "...".
		return text.length() > 2_000 ? text.substring(0, 2_000) + "..." : text;
	}
}
