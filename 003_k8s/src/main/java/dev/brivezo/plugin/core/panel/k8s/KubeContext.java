/*
 * Holds one context entry; a null or blank namespace reads as "default".
 */
package dev.brivezo.plugin.core.panel.k8s;

record KubeContext(String name, String cluster, String user, String namespace, boolean current) {
	String defaultNamespace() {
		return namespace == null || namespace.isBlank() ? "default" : namespace;
	}
}
