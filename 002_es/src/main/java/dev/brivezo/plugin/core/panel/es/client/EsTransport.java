package dev.brivezo.plugin.core.panel.es.client;

import java.io.IOException;

/**
 * Minimal transport abstraction so the API client can be tested against a fake.
 */
public interface EsTransport extends AutoCloseable {

    /**
     * Sends one request and returns the response body. {@code body} is
     * {@code null} when the request carries none.
     */
    String send(String method, String path, String body) throws IOException;

    /**
     * The default helpers funnel into send, so an implementation that checks requests in send sees
     * every call.
     */
    default String get(String path) throws IOException {
        return send("GET", path, null);
    }

    /** Sends a POST with a JSON body. */
    default String post(String path, String jsonBody) throws IOException {
        return send("POST", path, jsonBody);
    }

    /**
     * Narrows AutoCloseable.close so that it throws nothing. EsClient.close can then call it
     * without handling an exception.
     */
    @Override
    default void close() {
        // nothing to release by default
    }
}
