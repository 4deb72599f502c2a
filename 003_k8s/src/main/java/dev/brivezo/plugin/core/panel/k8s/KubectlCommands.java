/*
 * Builds kubectl argument lists, each immutable and without the executable name, with every option
 * value kept as a single element such as "--context=prod". Context, namespace, object, container
 * and key values are checked before use, and a failed check throws IllegalArgumentException
 * instead of returning a list.
 */
package dev.brivezo.plugin.core.panel.k8s;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/** Fixed kubectl argument vectors. Untrusted names never participate in shell expansion. */
final class KubectlCommands {

	/**
	 * One to 253 characters of lowercase letters, digits, '-' and '.', starting and ending with a
	 * letter or digit: "web-1.a" passes, while "Web", "-web" and "web-" fail.
	 */
	private static final Pattern NAME = Pattern.compile("[a-z0-9]([-a-z0-9.]{0,251}[a-z0-9])?");
	/**
	 * Also allows uppercase and '_', 1 to 253 characters: "app.conf" and "API_KEY" pass, "a/b" and
	 * "" fail.
	 */
	private static final Pattern DATA_KEY = Pattern.compile("[-._a-zA-Z0-9]{1,253}");

	private KubectlCommands() {
	}

	static List<String> configView() {
		return List.of("config", "view", "-o", "json");
	}

	static List<String> namespaces(String context) {
		return List.of(context(context), "get", "namespaces", "-o", "json");
	}

	static List<String> list(String context, String namespace, K8sKind kind) {
		return List.of(context(context), namespace(namespace), "get", kind.resource(), "-o", "json");
	}

	static List<String> get(String context, String namespace, K8sKind kind, String name, String output) {
		return List.of(context(context), namespace(namespace), "get", kind.resource(), name(name), "-o", output);
	}

	static List<String> describe(String context, String namespace, K8sKind kind, String name) {
		return List.of(context(context), namespace(namespace), "describe", kind.resource(), name(name));
	}

	static List<String> podEvents(String context, String namespace, String pod) {
		// NAME admits no comma or '=', so the pod name stays one value of the field selector.
		return List.of(context(context), namespace(namespace), "get", "events",
				"--field-selector=involvedObject.kind=Pod,involvedObject.name=" + name(pod),
				"--sort-by=.lastTimestamp");
	}

	static List<String> logs(String context, String namespace, String pod, String container, boolean previous,
			int tail) {
		// The tail count is used as given; List.copyOf below turns the growable list into an
		// immutable one.
		var command = new ArrayList<>(List.of(context(context), namespace(namespace), "logs", name(pod),
				"--container=" + name(container), "--tail=" + tail, "--timestamps"));
		if (previous) {
			command.add("--previous");
		}
		return List.copyOf(command);
	}

	static List<String> delete(String context, String namespace, K8sKind kind, String name) {
		return List.of(context(context), namespace(namespace), "delete", kind.resource(), name(name), "--wait=false");
	}

	static List<String> scale(String context, String namespace, K8sKind kind, String name, int replicas) {
		// Both checks run before any list is built; zero replicas is allowed.
		if (!kind.scalable()) {
			throw new IllegalArgumentException(kind.resource() + " cannot be scaled");
		}
		if (replicas < 0) {
			throw new IllegalArgumentException("replicas must not be negative");
		}
		// Uses the resource/name form, e.g. resource "deployments" and name "web" give
		// "deployments/web".
		return List.of(context(context), namespace(namespace), "scale", kind.resource() + "/" + name(name),
				"--replicas=" + replicas);
	}

	static List<String> rolloutRestart(String context, String namespace, K8sKind kind, String name) {
		if (!kind.restartable()) {
			throw new IllegalArgumentException(kind.resource() + " has no rollout");
		}
		return List.of(context(context), namespace(namespace), "rollout", "restart", kind.resource() + "/" + name(name));
	}

	static List<String> exec(String context, String namespace, String pod, String container) {
		// "--" ends kubectl's own options, and SHELL_SCRIPT reaches sh -c as one argument.
		return List.of(context(context), namespace(namespace), "exec", "--stdin", "--tty", name(pod),
				"--container=" + name(container), "--", "sh", "-c", SHELL_SCRIPT);
	}

	/** Starts bash when available, otherwise sh. */
	static final String SHELL_SCRIPT = "command -v bash >/dev/null 2>&1 && exec bash || exec sh";

	static String dataKey(String key) {
		if (key != null && DATA_KEY.matcher(key).matches()) {
			return key;
		}
		throw new IllegalArgumentException("not a valid data key: " + key);
	}

	/** Accepts only lowercase DNS-subdomain-style Kubernetes names. */
	static String name(String value) {
		if (value == null || !NAME.matcher(value).matches()) {
			throw new IllegalArgumentException("not a valid Kubernetes name: " + value);
		}
		return value;
	}

	private static String context(String value) {
		// Context names are not held to NAME: any non-blank value without a newline or NUL passes
		// and becomes one --context= argument.
		if (value == null || value.isBlank() || value.contains("\n") || value.contains("\0")) {
			throw new IllegalArgumentException("not a valid context name: " + value);
		}
		return "--context=" + value;
	}

	private static String namespace(String value) {
		// Namespaces follow the same rule as object names.
		return "--namespace=" + name(value);
	}
}
