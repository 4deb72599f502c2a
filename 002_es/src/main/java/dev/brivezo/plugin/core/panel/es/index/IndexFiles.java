package dev.brivezo.plugin.core.panel.es.index;

import dev.brivezo.plugin.core.panel.es.client.EsClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.node.ObjectNode;

/**
 * Builds the read-only virtual files for an index or data stream. Everything here is
 * derived from the cluster at request time; JSON responses are pretty-printed through
 * {@link #pretty}.
 */
public final class IndexFiles {

	public static final String MAPPING = "_mapping.json";
	public static final String FIELDS = "_fields.csv";
	public static final String SETTINGS = "_settings.json";
	public static final String SETTINGS_DEFAULTS = "_settings_defaults.json";
	public static final String ALIASES = "_aliases.json";
	public static final String INDEX_TEMPLATE = "_index_template.json";

	/** Bookkeeping keys the cluster manages - noise in a settings dump. */
	static final Set<String> BOOKKEEPING = Set.of(
		"uuid", "creation_date", "version", "provided_name",
		"history_uuid", "resize", "routing_partition_size_original");

	/** One virtual file: a name plus its content. */
	public record VirtualFile(String name, String content) {
	}

	/** The virtual files of one index/data stream together with its flattened fields. */
	public record Result(List<VirtualFile> files, List<MappingFields.Field> fields) {
	}

	private IndexFiles() {
	}

	/**
	 * Fetches and assembles the virtual files for the selected {@code entry}. The field
	 * rows are returned alongside the files so callers need not re-parse the CSV.
	 */
	public static Result build(final EsClient client,
	                           final EsClient.IndexEntry entry,
	                           final AtomicBoolean cancelled) throws IOException {
		final List<VirtualFile> files = new ArrayList<>();
		final String concrete = EsClient.encode(entry.concreteIndex());
		List<MappingFields.Field> fields = List.of();

		// When this request yields null, the mapping and fields files are left out and the fields
		// list stays empty.
		final JsonNode mappingResponse = client.jsonOrNull("/" + concrete + "/_mapping");
		if (mappingResponse != null) {
			final JsonNode mappings = unwrap(mappingResponse).path("mappings");
			files.add(new VirtualFile(MAPPING, pretty(client, mappings)));
			fields = MappingFields.flatten(mappings);
			files.add(new VirtualFile(FIELDS, MappingFields.toCsv(fields)));
		}
		// Cancellation is checked between requests, and the files built so far are still returned.
		if (isCancelled(cancelled)) return new Result(files, fields);

		final JsonNode settingsResponse = client.jsonOrNull("/" + concrete + "/_settings");
		if (settingsResponse != null) {
			// The settings are copied before the bookkeeping keys are pruned, so the removals
			// never touch the parsed response.
			final JsonNode settings = unwrap(settingsResponse).path("settings").deepCopy();
			// Pruning happens only when index is an object. A missing index fails the pattern and
			// the settings are written unchanged.
			if (settings.path("index") instanceof ObjectNode index) {
				BOOKKEEPING.forEach(index::remove);
			}
			files.add(new VirtualFile(SETTINGS, pretty(client, settings)));
		}
		if (isCancelled(cancelled)) return new Result(files, fields);

		final JsonNode defaultsResponse = client.jsonOrNull("/" + concrete + "/_settings?include_defaults=true");
		if (defaultsResponse != null) {
			files.add(new VirtualFile(SETTINGS_DEFAULTS, pretty(client, unwrap(defaultsResponse).path("defaults"))));
		}

		// Aliases are requested by the entry name, not the concrete index used for the other
		// requests.
		final JsonNode aliasesResponse = client.jsonOrNull("/" + EsClient.encode(entry.name()) + "/_alias");
		if (aliasesResponse != null) {
			// data stream responses are kept whole; index responses are unwrapped to their aliases
			final JsonNode aliases = entry.kind() == EsClient.IndexKind.DATA_STREAM
				? aliasesResponse : unwrap(aliasesResponse).path("aliases");
			files.add(new VirtualFile(ALIASES, pretty(client, aliases)));
		}

		// The template file is built only for data streams that name a template, and it is skipped
		// once cancelled.
		if (entry.kind() == EsClient.IndexKind.DATA_STREAM && entry.template() != null && !isCancelled(cancelled)) {
			final JsonNode template = client.jsonOrNull("/_index_template/" + EsClient.encode(entry.template()));
			if (template != null) {
				// path(0) gives a missing node when index_templates is absent or empty, and the
				// whole response is shown instead.
				final JsonNode first = template.path("index_templates").path(0);
				files.add(new VirtualFile(INDEX_TEMPLATE, pretty(client, first.isMissingNode() ? template : first)));
			}
		}
		return new Result(files, fields);
	}

	/**
	 * Concrete-index endpoints answer {@code {"<name>": {...}}}; the single value is
	 * taken regardless of its key.
	 */
	static JsonNode unwrap(final JsonNode response) {
		// Responses with zero or several top-level keys are returned as they are.
		return response.isObject() && response.size() == 1
			? response.properties().iterator().next().getValue()
			: response;
	}

	private static String pretty(final EsClient client, final JsonNode node) {
		// A null or missing node is written as an empty object, so every file holds valid JSON.
		// Each file ends with a newline.
		final JsonNode value = node == null || node.isMissingNode() ? client.mapper().createObjectNode() : node;
		return client.mapper().writerWithDefaultPrettyPrinter().writeValueAsString(value) + "\n";
	}

	private static boolean isCancelled(final AtomicBoolean cancelled) {
		return cancelled != null && cancelled.get();
	}
}
