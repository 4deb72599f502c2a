/*
 * Defines each browsable resource kind as a kubectl plural name, a namespaced flag, its column
 * names and an extractor lambda that reads one JSON item into a column-to-text map. row() runs the
 * extractor, replaces blank values with a dash, derives a health state from the finished values,
 * collects pod container names and packs the item's namespace, name and controller flag into a
 * KubeObject. The private helpers at the end build composite columns such as images, ports, hosts
 * and job status, and they tolerate missing fields because iterating a missing node yields
 * nothing.
 */
package dev.brivezo.plugin.core.panel.k8s;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import tools.jackson.databind.JsonNode;

/**
 * A Kubernetes resource kind the panel can browse and mutate, and how each row is
 * read from {@code kubectl … -o json}.
 */
enum K8sKind {
    /**
     * Cluster-scoped, so namespacedKinds() leaves it out; health() maps its phase to WAITING only
     * when it reads Terminating.
     */
    NAMESPACES("namespaces", false, List.of("Status", "Age"),
            (item, now) -> columns("Status", Json.text(item, "status", "phase"),
                    "Age", age(item, now))),

    /**
     * The Status text comes from PodStatus.of and also drives pod health in health().
     */
    PODS("pods", true, List.of("Ready", "Status", "Restarts", "Age", "Node", "IP"),
            (item, now) -> {
                // Ready counts containers whose status reports ready against the containers
                // declared in the spec, and Restarts sums restartCount over all statuses; two
                // declared containers with one ready gives 1/2.
                int ready = 0;
                int restarts = 0;
                for (JsonNode container : item.path("status").path("containerStatuses")) {
                    if (container.path("ready").asBoolean(false)) {
                        ready++;
                    }
                    restarts += container.path("restartCount").asInt(0);
                }
                return columns(
                        "Ready", ready + "/" + item.path("spec").path("containers").size(),
                        "Status", PodStatus.of(item),
                        "Restarts", String.valueOf(restarts),
                        "Age", age(item, now),
                        "Node", Json.text(item, "spec", "nodeName"),
                        "IP", Json.text(item, "status", "podIP"));
            }),

    /**
     * Ready is ready over desired replicas, each 0 when absent, so a deployment of 3 with no
     * status yet shows 0/3 and belowDesired marks it WAITING.
     */
    DEPLOYMENTS("deployments", true, List.of("Ready", "Up-to-date", "Available", "Age", "Image"),
            (item, now) -> columns(
                    "Ready", Json.integer(item, "status", "readyReplicas")
                            + "/" + Json.integer(item, "spec", "replicas"),
                    "Up-to-date", String.valueOf(Json.integer(item, "status", "updatedReplicas")),
                    "Available", String.valueOf(Json.integer(item, "status", "availableReplicas")),
                    "Age", age(item, now),
                    "Image", images(item.path("spec").path("template")))),

    /**
     * Shares the Ready format and images() with deployments, so health for both comes from
     * belowDesired.
     */
    STATEFULSETS("statefulsets", true, List.of("Ready", "Age", "Image"),
            (item, now) -> columns(
                    "Ready", Json.integer(item, "status", "readyReplicas")
                            + "/" + Json.integer(item, "spec", "replicas"),
                    "Age", age(item, now),
                    "Image", images(item.path("spec").path("template")))),

    /**
     * Counts appear as separate numbers rather than a ratio, and health() leaves daemon sets
     * HEALTHY whatever they report.
     */
    DAEMONSETS("daemonsets", true, List.of("Desired", "Ready", "Up-to-date", "Age"),
            (item, now) -> columns(
                    "Desired", String.valueOf(Json.integer(item, "status", "desiredNumberScheduled")),
                    "Ready", String.valueOf(Json.integer(item, "status", "numberReady")),
                    "Up-to-date", String.valueOf(Json.integer(item, "status", "updatedNumberScheduled")),
                    "Age", age(item, now))),

    /**
     * Completions divides succeeded by spec completions floored at 1, so a job without a
     * completions field shows 0/1 until it succeeds.
     */
    JOBS("jobs", true, List.of("Completions", "Status", "Age"),
            (item, now) -> columns(
                    "Completions", Json.integer(item, "status", "succeeded")
                            + "/" + Math.max(1, Json.integer(item, "spec", "completions")),
                    "Status", jobStatus(item),
                    "Age", age(item, now))),

    /**
     * Last run is a dash when lastScheduleTime is absent; Suspend reads False unless the spec sets
     * it true.
     */
    CRONJOBS("cronjobs", true, List.of("Schedule", "Suspend", "Last run", "Age"),
            (item, now) -> columns(
                    "Schedule", Json.text(item, "spec", "schedule"),
                    "Suspend", item.path("spec").path("suspend").asBoolean(false) ? "True" : "False",
                    "Last run", Ages.since(Json.text(item, "status", "lastScheduleTime"), now),
                    "Age", age(item, now))),

    /**
     * External IP merges spec externalIPs with load-balancer addresses; externalIp() decides the
     * placeholders.
     */
    SERVICES("services", true, List.of("Type", "Cluster IP", "External IP", "Ports", "Age"),
            (item, now) -> columns(
                    "Type", Json.text(item, "spec", "type"),
                    "Cluster IP", Json.text(item, "spec", "clusterIP"),
                    "External IP", externalIp(item),
                    "Ports", ports(item),
                    "Age", age(item, now))),

    /**
     * Address uses the same load-balancer lookup as services.
     */
    INGRESSES("ingresses", true, List.of("Class", "Hosts", "Address", "Age"),
            (item, now) -> columns(
                    "Class", Json.text(item, "spec", "ingressClassName"),
                    "Hosts", hosts(item),
                    "Address", loadBalancer(item),
                    "Age", age(item, now))),

    /**
     * Keys counts entries in both data and binaryData; size() of a missing node is 0.
     */
    CONFIGMAPS("configmaps", true, List.of("Keys", "Age"),
            (item, now) -> columns(
                    "Keys", String.valueOf(item.path("data").size() + item.path("binaryData").size()),
                    "Age", age(item, now))),

    /**
     * Keys counts data entries only; this extractor does not read binaryData.
     */
    SECRETS("secrets", true, List.of("Type", "Keys", "Age"),
            (item, now) -> columns(
                    "Type", Json.text(item, "type"),
                    "Keys", String.valueOf(item.path("data").size()),
                    "Age", age(item, now))),

    /**
     * Capacity reads status.capacity.storage through the single-field Json.text overload.
     */
    PVCS("persistentvolumeclaims", true, List.of("Status", "Volume", "Capacity", "Storage class", "Age"),
            (item, now) -> columns(
                    "Status", Json.text(item, "status", "phase"),
                    "Volume", Json.text(item, "spec", "volumeName"),
                    "Capacity", Json.text(item.path("status").path("capacity"), "storage"),
                    "Storage class", Json.text(item, "spec", "storageClassName"),
                    "Age", age(item, now)));

    private final String resource;
    private final boolean namespaced;
    private final List<String> columns;
    /**
     * In every constant shown, the extractor's keys are exactly the names in columns, in the same
     * order.
     */
    private final BiFunction<JsonNode, Instant, Map<String, String>> extractor;

    K8sKind(String resource, boolean namespaced, List<String> columns,
            BiFunction<JsonNode, Instant, Map<String, String>> extractor) {
        this.resource = resource;
        this.namespaced = namespaced;
        this.columns = columns;
        this.extractor = extractor;
    }

    /** The plural resource name passed to kubectl. */
    String resource() {
        return resource;
    }

    boolean namespaced() {
        return namespaced;
    }

    /** Every column this kind fills, name first. */
    List<String> columns() {
        // A fresh immutable list each call with Name prepended, so PODS yields seven entries.
        List<String> all = new ArrayList<>(columns.size() + 1);
        all.add("Name");
        all.addAll(columns);
        return List.copyOf(all);
    }

    /**
     * A row that contains other rows: pods hold containers, config maps and
     * secrets hold keys.
     */
    boolean folder() {
        return this == PODS || this == CONFIGMAPS || this == SECRETS;
    }

    /** Whether the replica count of this kind can be scaled. */
    boolean scalable() {
        return this == DEPLOYMENTS || this == STATEFULSETS;
    }

    /** Whether this kind supports a rollout restart. */
    boolean restartable() {
        return this == DEPLOYMENTS || this == STATEFULSETS || this == DAEMONSETS;
    }

    /** Every kind that lives inside a namespace. */
    static List<K8sKind> namespacedKinds() {
        // Only NAMESPACES is declared non-namespaced, so this returns every other kind in
        // declaration order.
        return Arrays.stream(values()).filter(K8sKind::namespaced).toList();
    }

    /**
     * Linear scan over the constants; an unknown name gives null, and K8sActions.forKind answers a
     * null kind with NONE.
     */
    static K8sKind byResource(String resource) {
        for (K8sKind kind : values()) {
            if (kind.resource.equals(resource)) {
                return kind;
            }
        }
        return null;
    }

    /** One item of {@code kubectl … -o json} as a browsable row. */
    KubeObject row(JsonNode item, Instant now) {
        // LinkedHashMap keeps the extractor's column order; each value passes through Json.dash,
        // so an empty Node or IP becomes "-" before health() reads it.
        Map<String, String> values = new LinkedHashMap<>();
        extractor.apply(item, now).forEach((column, value) -> values.put(column, Json.dash(value)));

        List<String> containers = new ArrayList<>();
        List<String> restarted = new ArrayList<>();
        // Only pods get container lists; every other kind carries empty lists.
        if (this == PODS) {
            for (JsonNode container : item.path("spec").path("containers")) {
                containers.add(Json.text(container, "name"));
            }
            // A container is listed when its own restartCount is above zero, independent of the
            // summed Restarts column.
            for (JsonNode container : item.path("status").path("containerStatuses")) {
                if (container.path("restartCount").asInt(0) > 0) {
                    restarted.add(Json.text(container, "name"));
                }
            }
        }
        // Namespace rows get an empty namespace here, because Json.text returns "" for the absent
        // metadata field.
        return new KubeObject(this,
                Json.text(item, "metadata", "namespace"),
                Json.text(item, "metadata", "name"),
                values,
                health(values),
                containers,
                restarted,
                controlled(item));
    }

    /** Whether an owner reference marks a controller of this object. */
    static boolean controlled(JsonNode item) {
        // True as soon as any owner reference has controller set; owners without it leave the
        // result false. K8sActions.forKind takes such a flag to offer restart on pods.
        for (JsonNode owner : item.path("metadata").path("ownerReferences")) {
            if (owner.path("controller").asBoolean(false)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the already-dashed values, so a claim with no phase arrives as "-" and falls to
     * WAITING.
     */
    private KubeObject.Health health(Map<String, String> values) {
        return switch (this) {
            case PODS -> PodStatus.health(values.getOrDefault("Status", ""));
            case NAMESPACES -> "Terminating".equals(values.get("Status"))
                    ? KubeObject.Health.WAITING : KubeObject.Health.HEALTHY;
            case DEPLOYMENTS, STATEFULSETS -> belowDesired(values.get("Ready"));
            // Pending jobs count as WAITING like running ones; Complete falls to the default
            // HEALTHY.
            case JOBS -> switch (values.getOrDefault("Status", "")) {
                case "Failed" -> KubeObject.Health.FAILING;
                case "Running", "Pending" -> KubeObject.Health.WAITING;
                default -> KubeObject.Health.HEALTHY;
            };
            case PVCS -> switch (values.getOrDefault("Status", "")) {
                case "Bound" -> KubeObject.Health.HEALTHY;
                case "Lost" -> KubeObject.Health.FAILING;
                default -> KubeObject.Health.WAITING;
            };
            // Daemon sets, cron jobs, services, ingresses, config maps and secrets are always
            // HEALTHY.
            default -> KubeObject.Health.HEALTHY;
        };
    }

    /** {@code "1/3"} style readiness that has not converged. */
    private static KubeObject.Health belowDesired(String ready) {
        // "1/3" splits into two unequal parts and gives WAITING, "3/3" gives HEALTHY, and null or
        // a dash has fewer than two parts and also counts as HEALTHY.
        String[] parts = ready == null ? new String[0] : ready.split("/");
        return parts.length == 2 && !parts[0].equals(parts[1])
                ? KubeObject.Health.WAITING : KubeObject.Health.HEALTHY;
    }

    /**
     * Arguments alternate name and value; the loop bound drops a trailing unpaired argument.
     */
    private static Map<String, String> columns(String... pairs) {
        Map<String, String> map = new LinkedHashMap<>();
        for (int index = 0; index + 1 < pairs.length; index += 2) {
            map.put(pairs[index], pairs[index + 1]);
        }
        return map;
    }

    /**
     * Age comes from metadata.creationTimestamp and is a dash when that is missing or unparsable.
     */
    private static String age(JsonNode item, Instant now) {
        return Ages.since(Json.text(item, "metadata", "creationTimestamp"), now);
    }

    /**
     * Joins each image in the pod template with commas and no spaces; no containers gives "",
     * which row() turns into a dash.
     */
    private static String images(JsonNode template) {
        List<String> images = new ArrayList<>();
        for (JsonNode container : template.path("spec").path("containers")) {
            images.add(Json.text(container, "image"));
        }
        return String.join(",", images);
    }

    private static String jobStatus(JsonNode item) {
        // Scans conditions in order and returns the first Complete or Failed whose status is True;
        // other types and False statuses are skipped.
        for (JsonNode condition : item.path("status").path("conditions")) {
            if ("True".equals(Json.text(condition, "status"))) {
                String type = Json.text(condition, "type");
                if ("Complete".equals(type)) {
                    return "Complete";
                }
                if ("Failed".equals(type)) {
                    return "Failed";
                }
            }
        }
        // With no terminal condition, any active pod makes the job Running; zero or missing active
        // gives Pending.
        return Json.integer(item, "status", "active") > 0 ? "Running" : "Pending";
    }

    /**
     * Spec externalIPs come first, then load-balancer addresses, in one comma-separated string.
     */
    private static String externalIp(JsonNode item) {
        List<String> addresses = new ArrayList<>();
        for (JsonNode ip : item.path("spec").path("externalIPs")) {
            addresses.add(ip.asText(""));
        }
        String balancer = loadBalancer(item);
        if (!balancer.isEmpty()) {
            addresses.add(balancer);
        }
        if (!addresses.isEmpty()) {
            return String.join(",", addresses);
        }
        return "LoadBalancer".equals(Json.text(item, "spec", "type")) ? "<pending>" : "<none>";
    }

    private static String loadBalancer(JsonNode item) {
        List<String> addresses = new ArrayList<>();
        for (JsonNode entry : item.path("status").path("loadBalancer").path("ingress")) {
            String ip = Json.text(entry, "ip");
            // Prefers an entry's ip and falls back to its hostname.
            addresses.add(ip.isEmpty() ? Json.text(entry, "hostname") : ip);
        }
        return String.join(",", addresses);
    }

    private static String ports(JsonNode item) {
        List<String> ports = new ArrayList<>();
        for (JsonNode port : item.path("spec").path("ports")) {
            String node = Json.text(port, "nodePort");
            // Port 80 with nodePort 30080 over TCP becomes 80:30080/TCP; without a node port it is
            // 80/TCP.
            ports.add(Json.text(port, "port") + (node.isEmpty() ? "" : ":" + node)
                    + "/" + Json.text(port, "protocol"));
        }
        return String.join(",", ports);
    }

    private static String hosts(JsonNode item) {
        List<String> hosts = new ArrayList<>();
        for (JsonNode rule : item.path("spec").path("rules")) {
            String host = Json.text(rule, "host");
            // A rule without a host applies to any host and is shown as "*".
            hosts.add(host.isEmpty() ? "*" : host);
        }
        return String.join(",", hosts);
    }
}
