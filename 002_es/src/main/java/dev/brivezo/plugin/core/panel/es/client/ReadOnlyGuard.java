package dev.brivezo.plugin.core.panel.es.client;

import java.io.IOException;
import java.util.Locale;
import java.util.Set;

/**
 * The read-only gate for Elasticsearch requests.
 *
 * <p>A request is allowed when its verb is {@code GET} or {@code HEAD}, or when
 * it is a {@code POST} whose path ends in one of the known search/count
 * endpoints. Anything else is refused - including endpoints the panel does not
 * know about.</p>
 */
public final class ReadOnlyGuard {

    /**
     * Compared exactly, case-sensitively, against the final path segment only.
     */
    private static final Set<String> POST_ENDPOINTS = Set.of(
            "_search", "_count", "_field_caps", "_msearch");

    private ReadOnlyGuard() {}

    /** True when the request is allowed to reach the cluster. */
    public static boolean allows(String method, String path) {
        // Null values and paths not starting with "/" are always refused.
        if (method == null || path == null || !path.startsWith("/")) {
            return false;
        }
        // The verb is matched case-insensitively, so "get" is allowed.
        String verb = method.toUpperCase(Locale.ROOT);
        if (verb.equals("GET") || verb.equals("HEAD")) {
            return true;
        }
        if (!verb.equals("POST")) {
            return false;
        }
        // A POST is only a read when it lands on a search/count endpoint. The
        // final path segment decides it, and a query string never counts.
        String bare = path;
        // The query string is dropped first, so "/idx/_delete_by_query?x=_search" is judged on
        // "_delete_by_query" and refused.
        int query = bare.indexOf('?');
        if (query >= 0) {
            bare = bare.substring(0, query);
        }
        // Trailing slashes are trimmed so "/idx/_search/" still counts. The length check keeps a
        // bare "/", whose last segment is empty and so refused.
        while (bare.endsWith("/") && bare.length() > 1) {
            bare = bare.substring(0, bare.length() - 1);
        }
        String last = bare.substring(bare.lastIndexOf('/') + 1);
        return POST_ENDPOINTS.contains(last);
    }

    /**
     * Throws {@link ReadOnlyViolation} rather than returning a flag, so no caller
     * can proceed past a refused request by forgetting to check one.
     */
    public static void check(String method, String path) throws ReadOnlyViolation {
        if (!allows(method, path)) {
            throw new ReadOnlyViolation(method + " " + path);
        }
    }

    /** Refused because the request is not a recognized read. */
    public static final class ReadOnlyViolation extends IOException {
        private static final long serialVersionUID = 1L;

        ReadOnlyViolation(String request) {
            super("Refused, not a read-only request: " + request);
        }
    }
}
