/*
 * Contract for cluster access: contexts, namespaces and list return KubeContext and KubeObject
 * values of the kind K8sResource builds folder nodes from, the text methods return document
 * content, and delete, scale and rolloutRestart change objects. Each call that contacts the
 * cluster takes a BooleanSupplier to poll for cancellation and reports failure as KubeException;
 * shellCommand only builds a command line and throws neither.
 */
package dev.brivezo.plugin.core.panel.k8s;

import java.util.List;
import java.util.function.BooleanSupplier;

interface KubeService extends AutoCloseable {
	List<KubeContext> contexts(BooleanSupplier cancelled) throws KubeException;

	List<KubeObject> namespaces(String context, BooleanSupplier cancelled) throws KubeException;

	List<KubeObject> list(String context, String namespace, K8sKind kind, BooleanSupplier cancelled)
			throws KubeException;

	String yaml(String context, String namespace, K8sKind kind, String name, BooleanSupplier cancelled)
			throws KubeException;

	String describe(String context, String namespace, K8sKind kind, String name, BooleanSupplier cancelled)
			throws KubeException;

	String podEvents(String context, String namespace, String pod, BooleanSupplier cancelled) throws KubeException;

	String logs(String context, String namespace, String pod, String container, boolean previous,
			BooleanSupplier cancelled) throws KubeException;

	List<String> dataKeys(String context, String namespace, K8sKind kind, String name, BooleanSupplier cancelled)
			throws KubeException;

	String dataValue(String context, String namespace, K8sKind kind, String name, String key,
			BooleanSupplier cancelled) throws KubeException;

	void delete(String context, String namespace, K8sKind kind, String name, BooleanSupplier cancelled)
			throws KubeException;

	void scale(String context, String namespace, K8sKind kind, String name, int replicas, BooleanSupplier cancelled)
			throws KubeException;

	void rolloutRestart(String context, String namespace, K8sKind kind, String name, BooleanSupplier cancelled)
			throws KubeException;

	/** Returns the command line that opens a shell in the given pod container. */
	List<String> shellCommand(String context, String namespace, String pod, String container);

	void invalidate();

	/**
	 * Redeclared without a throws clause, so callers closing it, including try-with-resources,
	 * need no catch for checked exceptions.
	 */
	@Override
	void close();
}
