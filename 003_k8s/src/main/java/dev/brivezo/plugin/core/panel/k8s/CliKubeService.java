/*
 * Answers the panel's cluster queries and mutations by running kubectl through one Kubectl
 * instance and turning its stdout into contexts, rows, raw text or decoded data values. Read paths
 * either return stdout as text, parse it with json(), or, for namespace and resource listings, go
 * through cached(), which keys the listings map by context, namespace and resource and serves an
 * entry until ten seconds after it was loaded by the injected clock. Each delete, scale and
 * restart goes through act(), which empties that map afterwards so the next listing reloads.
 * close() shuts down the Kubectl instance and empties the cache.
 */
package dev.brivezo.plugin.core.panel.k8s;

import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import lombok.extern.slf4j.Slf4j;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;

/**
 * The plugin's {@link KubeService}, implemented by spawning {@code kubectl} and
 * parsing its JSON.
 *
 * <p>Contexts are read from the kubeconfig on every request. Namespace and
 * resource listings are cached briefly instead; {@link #invalidate()} drops the
 * cache, and every mutation calls it.
 *
 * <p>The {@link Clock} is injectable so age columns and the cache are testable
 * without sleeping.
 */
@Slf4j
public final class CliKubeService implements KubeService {

    /**
     * CONFIG_TIMEOUT bounds the kubeconfig read in contexts(), QUERY_TIMEOUT every read-only call,
     * and ACTION_TIMEOUT the delete, scale and restart commands run through act().
     */
    private static final Duration CONFIG_TIMEOUT = Duration.ofSeconds(10);
    private static final Duration QUERY_TIMEOUT = Duration.ofSeconds(30);
    private static final Duration ACTION_TIMEOUT = Duration.ofMinutes(2);
    /**
     * How long a listing is served after it was loaded; cached() compares the expiry against the
     * injected clock, not wall time.
     */
    private static final Duration LIST_CACHE = Duration.ofSeconds(10);

    /** Lines pulled per {@code kubectl logs} call. */
    private static final int LOG_TAIL_LINES = 5_000;

    /**
     * One Kubectl instance serves every call and is closed by close().
     */
    private final Kubectl kubectl = new Kubectl();
    private final ObjectMapper mapper = new ObjectMapper();
    private final Clock clock;
    /**
     * Keys join context, namespace and resource with newlines; a concurrent map lets calls on
     * different threads read and replace entries.
     */
    private final Map<String, Cached> listings = new ConcurrentHashMap<>();

    /** Cached rows plus the instant they stop being served. */
    private record Cached(Instant expires, List<KubeObject> rows) {}

    /** A listing loader that may fail with a {@link KubeException}. */
    @FunctionalInterface
    private interface Loader {
        List<KubeObject> load() throws KubeException;
    }

    /**
     * Ages and cache expiry then follow the UTC system clock.
     */
    public CliKubeService() {
        this(Clock.systemUTC());
    }

    CliKubeService(Clock clock) {
        this.clock = clock;
    }

    /**
     * Blank stdout parses as an empty object, so it yields an empty context list rather than an
     * error.
     */
    @Override
    public List<KubeContext> contexts(BooleanSupplier cancelled) throws KubeException {
        return parseContexts(json(kubectl.run(KubectlCommands.configView(),
                CONFIG_TIMEOUT, cancelled).stdout()));
    }

    /**
     * Entries without a name are skipped; the one whose name equals current-context is marked
     * current, and when current-context is absent it reads as "", which no kept name can equal, so
     * none is marked.
     */
    static List<KubeContext> parseContexts(JsonNode config) {
        String current = Json.text(config, "current-context");
        List<KubeContext> contexts = new ArrayList<>();
        for (JsonNode entry : config.path("contexts")) {
            String name = Json.text(entry, "name");
            if (name.isEmpty()) {
                continue;
            }
            JsonNode context = entry.path("context");
            contexts.add(new KubeContext(
                    name,
                    Json.text(context, "cluster"),
                    Json.text(context, "user"),
                    Json.text(context, "namespace"),
                    name.equals(current)));
        }
        return List.copyOf(contexts);
    }

    @Override
    public List<KubeObject> namespaces(String context, BooleanSupplier cancelled) throws KubeException {
        // Key is the context, an empty namespace slot and the literal namespaces, so each context
        // caches its namespace list separately.
        return cached(context + "\n\nnamespaces", () -> rows(K8sKind.NAMESPACES,
                kubectl.run(KubectlCommands.namespaces(context), QUERY_TIMEOUT, cancelled).stdout()));
    }

    @Override
    public List<KubeObject> list(String context, String namespace, K8sKind kind, BooleanSupplier cancelled)
            throws KubeException {
        // Changing any of context, namespace or plural resource name misses the cache; the loader
        // runs kubectl only when the entry is absent or expired.
        return cached(context + "\n" + namespace + "\n" + kind.resource(), () -> rows(kind,
                kubectl.run(KubectlCommands.list(context, namespace, kind),
                        QUERY_TIMEOUT, cancelled).stdout()));
    }

    /**
     * YAML and describe output are fetched on every call, bypassing the listing cache, and
     * returned as raw stdout.
     */
    @Override
    public String yaml(String context, String namespace, K8sKind kind, String name, BooleanSupplier cancelled)
            throws KubeException {
        return kubectl.run(KubectlCommands.get(context, namespace, kind, name, "yaml"),
                QUERY_TIMEOUT, cancelled).stdout();
    }

    @Override
    public String describe(String context, String namespace, K8sKind kind, String name, BooleanSupplier cancelled)
            throws KubeException {
        return kubectl.run(KubectlCommands.describe(context, namespace, kind, name),
                QUERY_TIMEOUT, cancelled).stdout();
    }

    @Override
    public String podEvents(String context, String namespace, String pod, BooleanSupplier cancelled)
            throws KubeException {
        String events = kubectl.run(KubectlCommands.podEvents(context, namespace, pod),
                QUERY_TIMEOUT, cancelled).stdout();
        // Blank stdout is replaced by the localized events.none text.
        return events.isBlank() ? Messages.tr("events.none") : events;
    }

    @Override
    public String logs(String context, String namespace, String pod, String container, boolean previous,
                       BooleanSupplier cancelled) throws KubeException {
        // Pulls at most LOG_TAIL_LINES lines, passing the previous flag through to
        // KubectlCommands.logs; blank output becomes the localized logs.none text.
        String logs = kubectl.run(
                KubectlCommands.logs(context, namespace, pod, container, previous, LOG_TAIL_LINES),
                QUERY_TIMEOUT, cancelled).stdout();
        return logs.isBlank() ? Messages.tr("logs.none") : logs;
    }

    @Override
    public List<String> dataKeys(String context, String namespace, K8sKind kind, String name,
                                 BooleanSupplier cancelled) throws KubeException {
        // Fetches the whole object as JSON and gathers the field names under data and then
        // binaryData.
        JsonNode object = object(context, namespace, kind, name, cancelled);
        List<String> keys = new ArrayList<>();
        object.path("data").propertyNames().forEach(keys::add);
        object.path("binaryData").propertyNames().forEach(keys::add);
        // A null comparator sorts by natural String order; the result is an immutable copy.
        keys.sort(null);
        return List.copyOf(keys);
    }

    @Override
    public String dataValue(String context, String namespace, K8sKind kind, String name, String key,
                            BooleanSupplier cancelled) throws KubeException {
        JsonNode object = object(context, namespace, kind, name, cancelled);
        // Lookups use the key returned by KubectlCommands.dataKey, while the not-found message
        // quotes the key as the caller passed it.
        String checked = KubectlCommands.dataKey(key);
        JsonNode value = object.path("data").path(checked);
        // A key absent from data is looked up in binaryData and flagged for decoding; the flag is
        // also set when the key is in neither, but that case throws below.
        boolean binary = value.isMissingNode();
        if (binary) {
            value = object.path("binaryData").path(checked);
        }
        // A key present only as JSON null is treated like a missing key.
        if (value.isMissingNode() || value.isNull()) {
            throw new KubeException(KubeException.Kind.NOT_FOUND,
                    Messages.tr("error.key.missing", key));
        }
        String raw = value.asText("");
        // Secret values and binaryData entries are base64; plain ConfigMap data is not.
        // Values that do not decode are returned as they are.
        if (kind != K8sKind.SECRETS && !binary) {
            return raw;
        }
        try {
            // Decoded bytes are read as UTF-8; bytes that are not valid UTF-8 become replacement
            // characters rather than an error.
            return new String(Base64.getDecoder().decode(raw), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException notBase64) {
            return raw;
        }
    }

    /**
     * Shared by dataKeys and dataValue; each call runs its own kubectl get, so the listing cache
     * never serves it.
     */
    private JsonNode object(String context, String namespace, K8sKind kind, String name,
                            BooleanSupplier cancelled) throws KubeException {
        return json(kubectl.run(KubectlCommands.get(context, namespace, kind, name, "json"),
                QUERY_TIMEOUT, cancelled).stdout());
    }

    @Override
    public void delete(String context, String namespace, K8sKind kind, String name,
                       BooleanSupplier cancelled) throws KubeException {
        act(KubectlCommands.delete(context, namespace, kind, name), cancelled);
    }

    @Override
    public void scale(String context, String namespace, K8sKind kind, String name, int replicas,
                      BooleanSupplier cancelled) throws KubeException {
        act(KubectlCommands.scale(context, namespace, kind, name, replicas), cancelled);
    }

    @Override
    public void rolloutRestart(String context, String namespace, K8sKind kind, String name,
                               BooleanSupplier cancelled) throws KubeException {
        act(KubectlCommands.rolloutRestart(context, namespace, kind, name), cancelled);
    }

    /**
     * Builds but does not run the argv for an interactive exec: the kubectl executable followed by
     * the exec arguments, with no timeout or cancellation applied.
     */
    @Override
    public List<String> shellCommand(String context, String namespace, String pod, String container) {
        List<String> command = new ArrayList<>();
        command.add(Kubectl.executable());
        command.addAll(KubectlCommands.exec(context, namespace, pod, container));
        return List.copyOf(command);
    }

    /**
     * Mutations use the longer ACTION_TIMEOUT and ignore stdout; a failure still propagates, but
     * only after the cache is cleared.
     */
    private void act(List<String> args, BooleanSupplier cancelled) throws KubeException {
        try {
            kubectl.run(args, ACTION_TIMEOUT, cancelled);
        } finally {
            // Drop cached listings whether or not the command succeeded.
            invalidate();
        }
    }

    /**
     * Empties cached listings for every context, not only the one that changed.
     */
    @Override
    public void invalidate() {
        listings.clear();
    }

    @Override
    public void close() {
        // Closes the Kubectl instance first, then drops cached listings.
        kubectl.close();
        listings.clear();
    }

    /**
     * An entry is served only while its expiry is strictly after now: loaded at second 0 with the
     * 10 s window, it is served up to just before second 10 and reloaded at second 10.
     */
    private List<KubeObject> cached(String key, Loader loader) throws KubeException {
        Instant now = clock.instant();
        Cached hit = listings.get(key);
        if (hit != null && hit.expires().isAfter(now)) {
            return hit.rows();
        }
        // A loader exception propagates and stores nothing, leaving any expired entry to be
        // replaced on the next success.
        List<KubeObject> rows = loader.load();
        // Expiry counts from the instant read before loading, so a slow kubectl call shortens how
        // long the result is served.
        listings.put(key, new Cached(now.plus(LIST_CACHE), rows));
        return rows;
    }

    List<KubeObject> rows(K8sKind kind, String json) throws KubeException {
        // One instant for the whole listing, so every row's ages are computed against the same
        // moment.
        Instant now = clock.instant();
        List<KubeObject> rows = new ArrayList<>();
        // Output without an items array iterates as empty and yields an empty list.
        for (JsonNode item : json(json).path("items")) {
            rows.add(kind.row(item, now));
        }
        return List.copyOf(rows);
    }

    /** Parse kubectl output, surfacing anything that is not JSON as a command failure. */
    private JsonNode json(String json) throws KubeException {
        try {
            // Null or blank stdout parses as an empty object, so callers see missing fields
            // instead of an error.
            return mapper.readTree(json != null && !json.isBlank() ? json : "{}");
        } catch (RuntimeException notJson) {
            // Logs the parser's message and rethrows as a COMMAND_FAILED KubeException with the
            // parse error as its cause.
            log.warn("kubectl printed output that is not JSON: {}", notJson.getMessage());
            throw new KubeException(KubeException.Kind.COMMAND_FAILED,
                    Messages.tr("error.not.json"), notJson);
        }
    }
}
