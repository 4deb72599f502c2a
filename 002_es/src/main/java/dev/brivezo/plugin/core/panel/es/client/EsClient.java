package dev.brivezo.plugin.core.panel.es.client;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.node.ObjectNode;

/**
 * Read-oriented Elasticsearch client over an {@link EsTransport}. Produces the
 * typed structures the panel renders, so the UI never parses raw responses.
 */
public final class EsClient implements AutoCloseable {

    /**
     * Any field missing from the cluster response arrives here as an empty string.
     */
    public record ClusterInfo(String clusterName, String version, String distribution) {
        /** Human label, e.g. "Elasticsearch 8.15.2" or "OpenSearch 2.13.0". */
        public String product() {
            // Any distribution other than "opensearch", including an empty one, is labelled
            // Elasticsearch.
            String name = "opensearch".equalsIgnoreCase(distribution) ? "OpenSearch" : "Elasticsearch";
            return version == null || version.isBlank() ? name : name + " " + version;
        }
    }

    public enum IndexKind {
        INDEX,
        /** A data stream, made up of its backing indices. */
        DATA_STREAM
    }

    /**
     * One browsable target on the left rail: a real index or a data stream.
     * {@link #aliases()} are the target's aliases; for a data stream,
     * {@link #backingIndices()} are the indices that make it up.
     */
    public record IndexEntry(String name, IndexKind kind, String health, String status,
                             long docsCount, long storeBytes,
                             List<String> aliases, List<String> backingIndices, String template) {

        /** A concrete index to search: the named index, or the last backing index for a stream. */
        public String concreteIndex() {
            // This takes the last backing index in the order /_data_stream listed them. A stream
            // with no backing indices falls back to its own name.
            return kind == IndexKind.DATA_STREAM && !backingIndices.isEmpty()
                    ? backingIndices.get(backingIndices.size() - 1)
                    : name;
        }
    }

    /** A page of search results. */
    public record SearchPage(List<Hit> hits, long total, boolean totalIsLowerBound) {}

    /** One document hit, with the values it was sorted on kept for paging. */
    public record Hit(String index, String id, JsonNode source, JsonNode sortValues) {}

    private final EsTransport transport;
    private final ObjectMapper mapper = new ObjectMapper();

    public EsClient(EsTransport transport) {
        this.transport = transport;
    }

    public ObjectMapper mapper() {
        return mapper;
    }

    public ClusterInfo info() throws IOException {
        // Reads the root endpoint. ConnectionRegistry also uses this call as its reachability
        // check.
        JsonNode root = json("/");
        JsonNode version = root.path("version");
        return new ClusterInfo(
                root.path("cluster_name").asString(""),
                version.path("number").asString(""),
                version.path("distribution").asString(""));
    }

    /** Generic raw JSON fetch, used by tabs that browse cluster resources. */
    public JsonNode json(String path) throws IOException {
        return mapper.readTree(transport.get(path));
    }

    /** Sends {@code body} as JSON with a POST through the transport and parses the reply. */
    public JsonNode post(String path, JsonNode body) throws IOException {
        return mapper.readTree(transport.post(path, mapper.writeValueAsString(body)));
    }

    /** Like {@link #json} but returns {@code null} for 400/404/405, so a missing resource is no error. */
    public JsonNode jsonOrNull(String path) throws IOException {
        try {
            return json(path);
        } catch (EsHttpException e) {
            // Statuses 400 and 405 are also treated as absent. Every other error propagates to the
            // caller.
            if (e.isNotFound() || e.status() == 400 || e.status() == 405) {
                return null;
            }
            throw e;
        }
    }

    /** Lists indices and data streams, sorted by name. */
    public List<IndexEntry> indices() throws IOException {
        // Aliases per index, so each entry can carry its own.
        Map<String, List<String>> aliasesByIndex = new HashMap<>();
        // Aliases are optional. An index with several aliases collects all of them, and without
        // this data every entry gets an empty list.
        JsonNode aliases = jsonOrNull("/_cat/aliases?format=json&h=alias,index");
        if (aliases != null) {
            for (JsonNode row : aliases) {
                aliasesByIndex.computeIfAbsent(row.path("index").asString(""), k -> new ArrayList<>())
                        .add(row.path("alias").asString(""));
            }
        }

        ArrayList<IndexEntry> result = new ArrayList<>();
        Set<String> backing = new HashSet<>();

        // /_cat/indices with expand_wildcards=all also lists the hidden backing
        // indices (.ds-*) so their stats are available too.
        Map<String, long[]> statsByIndex = new HashMap<>();
        // Unlike aliases and streams, a failure here fails the whole listing.
        JsonNode cat = json("/_cat/indices?format=json&bytes=b&expand_wildcards=all"
                + "&h=index,health,status,docs.count,store.size");
        // Statistics are keyed by index name. If a name appears twice, the last row's numbers win.
        for (JsonNode row : cat) {
            statsByIndex.put(row.path("index").asString(""),
                    new long[] { asLong(row.path("docs.count")), asLong(row.path("store.size")) });
        }

        JsonNode streams = jsonOrNull("/_data_stream");
        if (streams != null) {
            for (JsonNode ds : streams.path("data_streams")) {
                ArrayList<String> members = new ArrayList<>();
                // A stream's totals are the sum over its backing indices, so members of 100 and
                // 250 docs give 350. A member missing from the cat statistics adds zero.
                long docs = 0;
                long bytes = 0;
                for (JsonNode idx : ds.path("indices")) {
                    String member = idx.path("index_name").asString("");
                    members.add(member);
                    backing.add(member);
                    long[] stats = statsByIndex.get(member);
                    if (stats != null) {
                        docs += stats[0];
                        bytes += stats[1];
                    }
                }
                String name = ds.path("name").asString("");
                // For a stream, health comes from its status in lower case and the status is fixed
                // to "open". The template is null when the response omits it.
                result.add(new IndexEntry(name, IndexKind.DATA_STREAM,
                        ds.path("status").asString("").toLowerCase(Locale.ROOT), "open",
                        docs, bytes, aliasesByIndex.getOrDefault(name, List.of()),
                        List.copyOf(members), ds.path("template").asString(null)));
            }
        }

        // This second pass must run after the streams loop, because only then is the set of
        // backing indices complete.
        for (JsonNode row : cat) {
            String name = row.path("index").asString("");
            // Hide dot-indices and backing indices already folded under their stream.
            if (name.isEmpty() || name.startsWith(".") || backing.contains(name)) {
                continue;
            }
            // Never null here: every row with a non-empty name was stored by the first pass.
            long[] stats = statsByIndex.get(name);
            result.add(new IndexEntry(name, IndexKind.INDEX, row.path("health").asString(""),
                    row.path("status").asString(""), stats[0], stats[1],
                    aliasesByIndex.getOrDefault(name, List.of()), List.of(), null));
        }

        // The sort ignores case and interleaves streams with plain indices.
        result.sort((a, b) -> a.name().compareToIgnoreCase(b.name()));
        return result;
    }

    /**
     * Runs a newest-first search. When {@code timeField} is present a descending
     * sort is applied, so "latest" means the most recent documents by that
     * field. {@code track_total_hits} is set so the total is an exact value.
     */
    public SearchPage latestDocuments(String indexOrStream, String timeField, int size) throws IOException {
        ObjectNode body = mapper.createObjectNode();
        body.put("size", size);
        // Without this the cluster may cap the count and report it as a lower bound.
        body.put("track_total_hits", true);
        if (timeField != null) {
            ObjectNode sort = body.putArray("sort").addObject();
            // unmapped_type lets indices that lack the time field still sort instead of failing
            // the request.
            sort.putObject(timeField).put("order", "desc").put("unmapped_type", "date");
        }
        // POST while staying inside the read-only transport's allowlist (_search).
        JsonNode root = mapper.readTree(
                transport.post("/" + encode(indexOrStream) + "/_search", mapper.writeValueAsString(body)));

        JsonNode total = root.path("hits").path("total");
        // The total is either a plain number or an object holding value and relation. Both shapes
        // are accepted.
        long count = total.isNumber() ? total.asLong() : total.path("value").asLong(0);
        boolean lowerBound = "gte".equals(total.path("relation").asString(""));

        ArrayList<Hit> hits = new ArrayList<>();
        for (JsonNode hit : root.path("hits").path("hits")) {
            hits.add(new Hit(hit.path("_index").asString(""),
                    hit.path("_id").asString(""),
                    hit.path("_source"),
                    hit.path("sort")));
        }
        return new SearchPage(hits, count, lowerBound);
    }

    /** URL-encodes one index/stream name for use as a path segment. */
    public static String encode(String name) {
        // URLEncoder performs form encoding, which turns a space into "+". That is replaced with
        // %20, so "my logs" becomes "my%20logs". A literal plus was already encoded as %2B, so the
        // replacement is unambiguous.
        return URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /**
     * Encodes a comma-separated list of index patterns for use as a path segment,
     * preserving the comma (multi-target) while encoding each pattern and
     * dropping blank ones.
     */
    public static String encodeTargets(String targets) {
        ArrayList<String> parts = new ArrayList<>();
        // Splitting happens before encoding because encode would turn the comma into %2C. For
        // example, "logs-*, ,metrics" yields "logs-*,metrics", and blank input yields "".
        for (String part : targets.split(",")) {
            if (!part.isBlank()) {
                parts.add(encode(part.strip()));
            }
        }
        return String.join(",", parts);
    }

    /**
     * Reads a {@code docs.count}/{@code store.size} field, which the cat API
     * returns as a number or as a string. An unparsable value counts as zero,
     * so it only loses the detail and never breaks the listing.
     */
    private static long asLong(JsonNode node) {
        if (node.isNumber()) {
            return node.asLong();
        }
        try {
            // Text such as "", "null" or other non-numeric values fails to parse and counts as
            // zero.
            return Long.parseLong(node.asString("0").trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public void close() {
        // The client owns its transport, so closing one closes the other.
        transport.close();
    }
}
