/*
 * Immutable listing row for one cluster object; the compact constructor copies the map and lists,
 * so null arguments or null elements throw.
 */
package dev.brivezo.plugin.core.panel.k8s;

import java.util.List;
import java.util.Map;

record KubeObject(
		K8sKind kind,
		String namespace,
		String name,
		Map<String, String> columns,
		Health health,
		List<String> containers,
		List<String> restarted,
		boolean controlled) {

	enum Health { HEALTHY, WAITING, FAILING }

	KubeObject {
		columns = Map.copyOf(columns);
		containers = List.copyOf(containers);
		restarted = List.copyOf(restarted);
	}
}
