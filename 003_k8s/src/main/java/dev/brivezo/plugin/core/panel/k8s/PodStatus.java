package dev.brivezo.plugin.core.panel.k8s;

import tools.jackson.databind.JsonNode;

/**
 * Computes the status a Pod row shows. The API server's {@code status.phase} is coarse; {@code status.reason} and the
 * container states carry the detail.
 */
final class PodStatus {

	private PodStatus() {
	}

	static String of(JsonNode pod) {
		JsonNode status = pod.path("status");
		String reason = Json.text(status, "reason");
		if (reason.isEmpty()) {
			reason = Json.text(status, "phase");
		}

		// Init containers run in sequence before the main containers start.
		JsonNode initStatuses = status.path("initContainerStatuses");
		// The total comes from the spec, not the status list, so "Init:1/3" still shows three
		// before all statuses are reported.
		int initTotal = pod.path("spec").path("initContainers").size();
		int index = 0;
		for (JsonNode init : initStatuses) {
			JsonNode terminated = init.path("state").path("terminated");
			JsonNode waiting = init.path("state").path("waiting");
			// Only an init container that ended with exit code 0 counts as done; the first that
			// has not stops the scan. A missing exitCode reads as 0.
			if (terminated.isMissingNode() || terminated.path("exitCode").asInt(0) != 0) {
				if (!terminated.isMissingNode()) {
					String why = Json.text(terminated, "reason");
					return "Init:" + (why.isEmpty() ? "ExitCode:" + terminated.path("exitCode").asInt() : why);
				}
				String why = Json.text(waiting, "reason");
				if (why.isEmpty() || "PodInitializing".equals(why)) {
					// Example: three init containers, the first done, the second waiting with
					// PodInitializing gives "Init:1/3".
					return "Init:" + index + "/" + initTotal;
				}
				return "Init:" + why;
			}
			index++;
		}

		// Main containers: a waiting reason such as CrashLoopBackOff overrides the phase.
		boolean running = false;
		// Each container with a waiting or terminated state overwrites the reason, so the last one
		// in the list wins.
		for (JsonNode container : status.path("containerStatuses")) {
			JsonNode state = container.path("state");
			String waiting = Json.text(state.path("waiting"), "reason");
			String terminated = Json.text(state.path("terminated"), "reason");
			if (!waiting.isEmpty()) {
				reason = waiting;
			} else if (!terminated.isEmpty()) {
				reason = terminated;
			} else if (!state.path("terminated").isMissingNode()) {
				int signal = state.path("terminated").path("signal").asInt(0);
				reason = signal != 0 ? "Signal:" + signal
						: "ExitCode:" + state.path("terminated").path("exitCode").asInt();
			} else if (container.path("ready").asBoolean(false) && !state.path("running").isMissingNode()) {
				running = true;
			}
		}

		// A Completed reason while a ready container is still running shows as Running.
		if ("Completed".equals(reason) && running) {
			reason = "Running";
		}
		// A set deletionTimestamp overrides every reason computed above.
		if (!pod.path("metadata").path("deletionTimestamp").isMissingNode()) {
			reason = "NodeLost".equals(Json.text(status, "reason")) ? "Unknown" : "Terminating";
		}
		return reason.isEmpty() ? "Unknown" : reason;
	}

	/** Maps a status string to a health level. */
	static KubeObject.Health health(String status) {
		return switch (status) {
			case "Running", "Succeeded", "Completed" -> KubeObject.Health.HEALTHY;
			case "Pending", "ContainerCreating", "PodInitializing", "Terminating" -> KubeObject.Health.WAITING;
			// "Init:1/3" is still progressing, while "Init:CrashLoopBackOff" and any unlisted
			// status count as failing.
			default -> status.matches("Init:\\d+/\\d+") ? KubeObject.Health.WAITING : KubeObject.Health.FAILING;
		};
	}
}
