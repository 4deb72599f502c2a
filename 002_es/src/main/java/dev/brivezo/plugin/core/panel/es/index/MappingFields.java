package dev.brivezo.plugin.core.panel.es.index;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import tools.jackson.databind.JsonNode;

/**
 * Flattens a {@code _mapping} into one row per field - behind the virtual
 * {@code _fields.csv} and the choice of a default time field.
 *
 * <p>Only structural facts are kept: path, type, analyzer, index, doc values.
 */
public final class MappingFields {

	public record Field(String path, String type, String analyzer, String index, String docValues) {
	}

	private static final List<String> HEADER = List.of("field", "type", "analyzer", "index", "doc_values");

	private MappingFields() {
	}

	/** Walks {@code properties}, multi-fields and runtime fields depth-first, in order. */
	public static List<Field> flatten(final JsonNode mappings) {
		final List<Field> out = new ArrayList<>();
		// A null or missing mapping gives an empty list.
		if (mappings == null || mappings.isMissingNode()) return out;
		walk(mappings.path("properties"), "", out);
		// Runtime fields come after all mapped fields, with " (runtime)" appended to the type,
		// e.g. "keyword (runtime)". Their other columns stay blank.
		for (final Map.Entry<String, JsonNode> runtime : mappings.path("runtime").properties()) {
			out.add(new Field(runtime.getKey(), runtime.getValue().path("type").asString("") + " (runtime)", "", "", ""));
		}
		return out;
	}

	private static void walk(final JsonNode properties, final String prefix, final List<Field> out) {
		for (final Map.Entry<String, JsonNode> entry : properties.properties()) {
			final String path = prefix + entry.getKey();
			final JsonNode def = entry.getValue();
			final boolean hasChildren = def.has("properties");
			// A definition with child properties but no type is reported as "object". Any other
			// untyped field gets a blank type.
			final String type = def.path("type").asString(hasChildren ? "object" : "");
			out.add(new Field(path, type, def.path("analyzer").asString(""),
				flag(def.path("index")), flag(def.path("doc_values"))));
			if (hasChildren) {
				// Child paths take the parent path plus a dot, e.g. "user" and "name" give
				// "user.name".
				walk(def.path("properties"), path + ".", out);
			}
			// multi-fields (e.g. a keyword beside a text field) get their own rows
			for (final Map.Entry<String, JsonNode> sub : def.path("fields").properties()) {
				final JsonNode subDef = sub.getValue();
				out.add(new Field(path + "." + sub.getKey(), subDef.path("type").asString(""),
					subDef.path("analyzer").asString(""), flag(subDef.path("index")), flag(subDef.path("doc_values"))));
			}
		}
	}

	/** Missing or null values render as blank, not "null". */
	private static String flag(final JsonNode node) {
		return node.isMissingNode() || node.isNull() ? "" : node.asString();
	}

	/** The date field a query window should hang off by default, or null if there is none. */
	public static String timeField(final List<Field> fields) {
		// "@timestamp" wins over "timestamp" whatever their order in the list. Either one counts
		// only with a date or date_nanos type.
		for (final String preferred : List.of("@timestamp", "timestamp")) {
			for (final Field f : fields) {
				if (f.path().equals(preferred) && isDate(f.type())) return f.path();
			}
		}
		for (final Field f : fields) {
			// As a fallback, the first top-level date field in walk order is used. Runtime types
			// carry the " (runtime)" suffix, so they never match here.
			if (!f.path().contains(".") && isDate(f.type())) return f.path();
		}
		return null;
	}

	private static boolean isDate(final String type) {
		return "date".equals(type) || "date_nanos".equals(type);
	}

	/** CRLF rows, RFC 4180 quoting. */
	public static String toCsv(final List<Field> fields) {
		final StringBuilder sb = new StringBuilder();
		appendRow(sb, HEADER);
		for (final Field f : fields) {
			appendRow(sb, List.of(f.path(), f.type(), f.analyzer(), f.index(), f.docValues()));
		}
		return sb.toString();
	}

	private static void appendRow(final StringBuilder sb, final List<String> cells) {
		for (int i = 0; i < cells.size(); i++) {
			if (i > 0) sb.append(',');
			// Null cells are written as empty.
			final String cell = cells.get(i) == null ? "" : cells.get(i);
			// A cell is quoted when it holds a comma, quote, CR or LF, and inner quotes are
			// doubled, e.g. a"b becomes "a""b".
			if (cell.contains(",") || cell.contains("\"") || cell.contains("\n") || cell.contains("\r")) {
				sb.append('"').append(cell.replace("\"", "\"\"")).append('"');
			} else {
				sb.append(cell);
			}
		}
		// Every row ends in CRLF, the last one included.
		sb.append("\r\n");
	}
}
