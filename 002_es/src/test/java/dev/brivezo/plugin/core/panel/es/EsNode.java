/*
 * Starts one OpenSearch node for the whole test JVM the first time the class is used, then seeds
 * it over HTTP. It creates an orders index also reachable as the shop alias, an empty alpha index,
 * a logs-* data stream template with one document, and ORDERS bulk-indexed orders. Tests read URL
 * to reach the node. A failed setup call throws from the static initializer, so the class cannot
 * load.
 */
package dev.brivezo.plugin.core.panel.es;

import dev.brivezo.stubs.opensearch.OpenSearchServer;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Instant;

/** The one OpenSearch node of a test run, started on first use on a free port and seeded over HTTP. */
final class EsNode {

    /**
     * Set in the static initializer. ORDERS is a compile-time constant, so start sees its value
     * although it is declared below.
     */
    static final String URL = start();

    static final int ORDERS = 501;

    private EsNode() {
    }

    private static String start() {
        try {
            int port;
            // Binding port 0 makes the system pick a free port. The socket is closed before
            // launch, so the port is only known to be free at that moment.
            try (ServerSocket free = new ServerSocket(0)) {
                port = free.getLocalPort();
            }
            OpenSearchServer.launch(port);
            String url = "http://127.0.0.1:" + port;
            String orders = "{\"settings\":{\"number_of_shards\":1},\"aliases\":{\"shop\":{}},\"mappings\":{\"properties\":{"
                + "\"@timestamp\":{\"type\":\"date\"},\"status\":{\"type\":\"keyword\"},"
                + "\"title\":{\"type\":\"text\",\"fields\":{\"raw\":{\"type\":\"keyword\"}}}}}}";
            call(url, "PUT", "/orders", orders);
            call(url, "PUT", "/alpha", "{}");
            call(url, "PUT", "/_index_template/logs", "{\"index_patterns\":[\"logs-*\"],\"data_stream\":{},"
                + "\"template\":{\"mappings\":{\"properties\":{\"@timestamp\":{\"type\":\"date\"},\"message\":{\"type\":\"text\"}}}}}");
            call(url, "POST", "/logs-app/_doc?refresh=true", "{\"@timestamp\":\"2024-02-01T00:00:00Z\",\"message\":\"up\"}");
            StringBuilder bulk = new StringBuilder();
            for (int i = 0; i < ORDERS; i++) {
                // Each order is two NDJSON lines: the action with id o<i>, then the source. Order
                // 3 gets id o3, a time 180 seconds after order 0, and status closed. Even numbers
                // are open, so 251 of the 501 orders are open.
                bulk.append("{\"index\":{\"_id\":\"o").append(i).append("\"}}\n{\"@timestamp\":\"")
                    .append(Instant.parse("2024-01-01T00:00:00Z").plusSeconds(60L * i))
                    .append("\",\"status\":\"").append(i % 2 == 0 ? "open" : "closed")
                    .append("\",\"title\":\"Order ").append(i).append("\"}\n");
            }
            call(url, "POST", "/orders/_bulk?refresh=true", bulk.toString());
            return url;
        } catch (Exception e) {
            throw new IllegalStateException("Cannot start the OpenSearch node", e);
        }
    }

    private static void call(String url, String method, String path, String body) throws Exception {
        HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url + path))
            .header("Content-Type", path.contains("_bulk") ? "application/x-ndjson" : "application/json")
            .method(method, HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
        // A bulk request can answer 2xx while single items failed, so its body is also checked for
        // errors:true.
        if (response.statusCode() >= 300 || response.body().contains("\"errors\":true")) {
            throw new IllegalStateException(method + " " + path + ": " + response.body());
        }
    }
}
