/*
 * Stands in for kubectl's describe and table printing (with Kubectl, for kubectl and a Kubernetes
 * cluster): plain readable text built from the stored objects.
 */
package dev.brivezo.stubs.kubectl;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.node.ObjectNode;

/** kubectl describe and the event table of kubectl get events. */
final class Describe {

    private Describe() {
    }

    /** Name, labels and owner first, then every other field by its humanised key, then the object's events. */
    static String object(Cluster.Resource resource, ObjectNode object, List<ObjectNode> events) {
        JsonNode metadata = object.path("metadata");
        StringBuilder text = new StringBuilder();
        line(text, "Name:", metadata.path("name").asString(""));
        if (resource.namespaced()) {
            line(text, "Namespace:", metadata.path("namespace").asString(""));
        }
        line(text, "Labels:", pairs(metadata.path("labels")));
        line(text, "Annotations:", pairs(metadata.path("annotations")));
        line(text, "Created:", metadata.path("creationTimestamp").asString(""));
        for (JsonNode owner : metadata.path("ownerReferences")) {
            if (owner.path("controller").asBoolean(false)) {
                line(text, "Controlled By:", owner.path("kind").asString("") + "/" + owner.path("name").asString(""));
            }
        }
        for (Map.Entry<String, JsonNode> field : object.properties()) {
            String key = field.getKey();
            if (key.equals("metadata") || key.equals("apiVersion") || key.equals("kind")) {
                continue;
            }
            if (key.equals("data") && resource.kind().equals("Secret")) {
                // kubectl shows a secret's sizes, never its values.
                text.append("Data:\n");
                for (Map.Entry<String, JsonNode> entry : field.getValue().properties()) {
                    int bytes = Base64.getDecoder().decode(entry.getValue().asString("")).length;
                    line(text, "  " + entry.getKey() + ":", bytes + " bytes");
                }
                continue;
            }
            field(text, "", key, field.getValue());
        }

        List<String[]> rows = new ArrayList<>();
        rows.add(new String[] {"Type", "Reason", "Age", "From", "Message"});
        rows.add(new String[] {"----", "------", "----", "----", "-------"});
        for (ObjectNode event : events) {
            JsonNode involved = event.path("involvedObject");
            if (resource.kind().equals(involved.path("kind").asString(""))
                    && metadata.path("name").asString("").equals(involved.path("name").asString(""))) {
                // kubectl's Age cell reads like "2m (x3 over 10m)" when an event has repeated, but
                // this stub shows only the age of lastTimestamp.
                rows.add(new String[] {event.path("type").asString(""), event.path("reason").asString(""),
                        age(event.path("lastTimestamp").asString("")), event.at("/source/component").asString(""),
                        event.path("message").asString("")});
            }
        }
        if (rows.size() == 2) {
            line(text, "Events:", "<none>");
        } else {
            text.append("Events:\n").append(table(rows, "  "));
        }
        return text.toString();
    }

    /** kubectl get events: LAST SEEN, TYPE, REASON, OBJECT, MESSAGE. */
    static String eventTable(List<ObjectNode> events) {
        List<String[]> rows = new ArrayList<>();
        rows.add(new String[] {"LAST SEEN", "TYPE", "REASON", "OBJECT", "MESSAGE"});
        for (ObjectNode event : events) {
            JsonNode involved = event.path("involvedObject");
            rows.add(new String[] {age(event.path("lastTimestamp").asString("")), event.path("type").asString(""),
                    event.path("reason").asString(""),
                    involved.path("kind").asString("").toLowerCase() + "/" + involved.path("name").asString(""),
                    event.path("message").asString("")});
        }
        return table(rows, "");
    }

    private static void field(StringBuilder text, String indent, String key, JsonNode value) {
        String label = indent + humanise(key) + ":";
        if (value.isObject()) {
            text.append(label).append('\n');
            value.properties().forEach(entry -> field(text, indent + "  ", entry.getKey(), entry.getValue()));
        } else if (value.isArray() && value.size() > 0 && value.get(0).isObject()) {
            text.append(label).append('\n');
            for (JsonNode element : value) {
                // Named elements (containers, ports) head their block with the name, as kubectl does.
                String name = element.path("name").asString("");
                text.append(indent).append("  ").append(name.isEmpty() ? "-" : name + ":").append('\n');
                element.properties().stream().filter(entry -> name.isEmpty() || !entry.getKey().equals("name"))
                        .forEach(entry -> field(text, indent + "    ", entry.getKey(), entry.getValue()));
            }
        } else if (value.isArray()) {
            StringJoiner items = new StringJoiner(", ");
            value.forEach(item -> items.add(item.asString("")));
            line(text, label, items.length() == 0 ? "<none>" : items.toString());
        } else if (value.asString("").contains("\n")) {
            text.append(label).append('\n').append(indent).append("  ----\n");
            for (String valueLine : value.asString("").split("\n")) {
                text.append(indent).append("  ").append(valueLine).append('\n');
            }
        } else {
            line(text, label, value.asString(""));
        }
    }

    /** {@code creationTimestamp} as {@code Creation Timestamp}; keys that are not plain words stay as they are. */
    private static String humanise(String key) {
        if (!key.matches("[a-z][A-Za-z]*")) {
            return key;
        }
        String words = key.replaceAll("([a-z])([A-Z])", "$1 $2");
        return Character.toUpperCase(words.charAt(0)) + words.substring(1);
    }

    private static String pairs(JsonNode map) {
        StringJoiner joined = new StringJoiner("\n              ");
        map.properties().forEach(entry -> joined.add(entry.getKey() + "=" + entry.getValue().asString("")));
        return joined.length() == 0 ? "<none>" : joined.toString();
    }

    private static void line(StringBuilder text, String label, String value) {
        text.append(String.format("%-" + Math.max(14, label.length() + 2) + "s%s%n", label, value));
    }

    /** Columns padded to their widest cell plus three spaces, the last one left ragged. */
    private static String table(List<String[]> rows, String indent) {
        int[] widths = new int[rows.get(0).length];
        for (String[] row : rows) {
            for (int column = 0; column < row.length; column++) {
                widths[column] = Math.max(widths[column], row[column].length());
            }
        }
        StringBuilder text = new StringBuilder();
        for (String[] row : rows) {
            text.append(indent);
            for (int column = 0; column < row.length - 1; column++) {
                text.append(String.format("%-" + (widths[column] + 3) + "s", row[column]));
            }
            text.append(row[row.length - 1]).append('\n');
        }
        return text.toString();
    }

    /** kubectl's short ages: 45s, 12m, 7h, 3d. */
    private static String age(String timestamp) {
        if (timestamp.isEmpty()) {
            return "<unknown>";
        }
        long seconds = Math.max(0, Duration.between(Instant.parse(timestamp), Instant.now()).toSeconds());
        // Unlike kubectl, these ages always use a single unit and never switch to years. kubectl
        // adds a second unit below ten minutes, eight hours and eight days, so 330 seconds shows
        // as 5m30s there but 5m here; past two years kubectl counts years where this stub keeps
        // counting days.
        if (seconds < 120) {
            return seconds + "s";
        }
        if (seconds < 3 * 3600) {
            return seconds / 60 + "m";
        }
        return seconds < 48 * 3600 ? seconds / 3600 + "h" : seconds / 86400 + "d";
    }
}
