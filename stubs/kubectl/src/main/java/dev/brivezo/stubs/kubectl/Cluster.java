/*
 * Stands in for a Kubernetes cluster (with Kubectl, for kubectl): the cluster's objects live in
 * <kubeconfig folder>/<cluster name>.json as {"items": [...], "logs": {...}, "forbidden": [...]}.
 */
package dev.brivezo.stubs.kubectl;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.node.ArrayNode;
import tools.jackson.databind.node.ObjectNode;

/** One cluster's stored state: its API objects, container logs and the resources its user may not touch. */
final class Cluster {

    /** A resource type as the API serves it: plural name, object kind, API group, namespaced or not. */
    record Resource(String plural, String kind, String group, boolean namespaced) {

        /** The name kubectl prints in errors: {@code pods}, {@code deployments.apps}. */
        String qualified() {
            return group.isEmpty() ? plural : plural + "." + group;
        }

        /** The name kubectl prints after a mutation: {@code pod}, {@code deployment.apps}. */
        String singular() {
            String lower = kind.toLowerCase();
            return group.isEmpty() ? lower : lower + "." + group;
        }
    }

    private static final Map<String, Resource> RESOURCES = Map.ofEntries(
            resource("namespaces", "Namespace", "", false),
            resource("pods", "Pod", "", true),
            resource("deployments", "Deployment", "apps", true),
            resource("statefulsets", "StatefulSet", "apps", true),
            resource("daemonsets", "DaemonSet", "apps", true),
            resource("jobs", "Job", "batch", true),
            resource("cronjobs", "CronJob", "batch", true),
            resource("services", "Service", "", true),
            resource("ingresses", "Ingress", "networking.k8s.io", true),
            resource("configmaps", "ConfigMap", "", true),
            resource("secrets", "Secret", "", true),
            resource("persistentvolumeclaims", "PersistentVolumeClaim", "", true),
            resource("events", "Event", "", true));

    private final ObjectMapper mapper;
    private final Path file;
    private final ObjectNode state;
    private final String user;

    private Cluster(ObjectMapper mapper, Path file, ObjectNode state, String user) {
        this.mapper = mapper;
        this.file = file;
        this.state = state;
        this.user = user;
    }

    private static Map.Entry<String, Resource> resource(String plural, String kind, String group, boolean namespaced) {
        return Map.entry(plural, new Resource(plural, kind, group, namespaced));
    }

    /** Opens the cluster's file; a cluster without one cannot be reached, as kubectl reports it. */
    static Cluster open(ObjectMapper mapper, Path kubeconfig, String name, String server, String user) {
        Path file = kubeconfig.toAbsolutePath().resolveSibling(name + ".json");
        if (!Files.isRegularFile(file)) {
            String host = server.isEmpty() ? name : URI.create(server).getHost();
            throw new Kubectl.Failure("Unable to connect to the server: dial tcp: lookup " + host + ": no such host");
        }
        return new Cluster(mapper, file, (ObjectNode) mapper.readTree(file), user);
    }

    static Resource resource(String plural) {
        Resource resource = RESOURCES.get(plural);
        if (resource == null) {
            throw new Kubectl.Failure("error: the server doesn't have a resource type \"" + plural + "\"");
        }
        return resource;
    }

    /** The objects of a resource type, in a namespace when the type is namespaced. */
    List<ObjectNode> list(Resource resource, String namespace) {
        List<ObjectNode> found = new ArrayList<>();
        for (JsonNode item : state.path("items")) {
            if (resource.kind().equals(item.path("kind").asString(""))
                    && (!resource.namespaced() || namespace.equals(item.at("/metadata/namespace").asString("")))) {
                found.add((ObjectNode) item);
            }
        }
        return found;
    }

    ObjectNode get(Resource resource, String namespace, String name) {
        for (ObjectNode item : list(resource, namespace)) {
            if (name.equals(item.at("/metadata/name").asString(""))) {
                return item;
            }
        }
        throw new Kubectl.Failure("Error from server (NotFound): " + resource.qualified() + " \"" + name + "\" not found");
    }

    void remove(ObjectNode item) {
        ((ArrayNode) state.path("items")).removeIf(candidate -> candidate == item);
    }

    /** A container's log by its key {@code ns/pod/container} or {@code ns/pod/container/previous}; null when none. */
    String log(String key) {
        JsonNode log = state.path("logs").path(key);
        return log.isString() ? log.asString() : null;
    }

    /**
     * Refuses, in the API server's words, a verb on a resource the cluster lists under "forbidden";
     * {@code subresource} is appended to the checked name, as in {@code pods/log}.
     */
    void authorize(String verb, Resource resource, String subresource, String name, String namespace) {
        String checked = resource.plural() + subresource;
        for (JsonNode forbidden : state.path("forbidden")) {
            if (checked.equals(forbidden.asString(""))) {
                String scope = resource.namespaced() ? "in the namespace \"" + namespace + "\"" : "at the cluster scope";
                throw new Kubectl.Failure("Error from server (Forbidden): " + resource.qualified()
                        + (name == null ? "" : " \"" + name + "\"") + " is forbidden: User \"" + user
                        + "\" cannot " + verb + " resource \"" + checked + "\" in API group \"" + resource.group()
                        + "\" " + scope);
            }
        }
    }

    /** Writes the state back through a temporary file, so a concurrent reader never sees half of it. */
    void save() throws IOException {
        Path temporary = Files.createTempFile(file.getParent(), file.getFileName().toString(), ".tmp");
        mapper.writerWithDefaultPrettyPrinter().writeValue(temporary.toFile(), state);
        Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }
}
