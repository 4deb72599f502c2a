/*
 * Reads fields from Jackson trees so that absent, null or unparsable values become "", 0 or "-"
 * instead of exceptions; the varargs reads walk nested objects and hand the last name to the
 * single-field read.
 */
package dev.brivezo.plugin.core.panel.k8s;

import tools.jackson.databind.JsonNode;

/** Null-tolerant reads of kubectl JSON — every missing field comes back as {@code ""}. */
final class Json {

    private Json() {}

    static String text(JsonNode node, String field) {
        JsonNode value = node == null ? null : node.path(field);
        return value == null || value.isMissingNode() || value.isNull() ? "" : value.asText("");
    }

    /**
     * Steps through every name but the last, e.g. status then phase, using path(), which returns a
     * missing node instead of null.
     */
    static String text(JsonNode node, String... path) {
        JsonNode current = node;
        for (int index = 0; index < path.length - 1 && current != null; index++) {
            current = current.path(path[index]);
        }
        return text(current, path[path.length - 1]);
    }

    static int integer(JsonNode node, String... path) {
        String value = text(node, path);
        try {
            // Non-integer text such as "1.5" also gives 0.
            return value.isEmpty() ? 0 : Integer.parseInt(value);
        } catch (NumberFormatException notNumeric) {
            return 0;
        }
    }

    /** A missing or blank value shown as {@code "-"}. */
    static String dash(String value) {
        return value == null || value.isBlank() ? "-" : value;
    }
}
