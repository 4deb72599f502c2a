/*
 * Unit tests for the small rules the panel relies on. They cover which method and path pairs the
 * read-only guard admits, how cloud ids turn into URLs, and how mappings flatten into fields, pick
 * a time field and export to CSV. They also cover how document ids become file names, how the
 * profile store refuses to write over a stored list it cannot parse, and how messages fall back.
 * None of them needs a running node.
 */
package dev.brivezo.plugin.core.panel.es;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.brivezo.platform.BrivezoSettings;
import dev.brivezo.plugin.core.panel.es.client.ReadOnlyGuard;
import dev.brivezo.plugin.core.panel.es.connection.CloudId;
import dev.brivezo.plugin.core.panel.es.connection.ConnectionProfileStore;
import dev.brivezo.plugin.core.panel.es.connection.EsConnectionProfile;
import dev.brivezo.plugin.core.panel.es.index.MappingFields;
import dev.brivezo.plugin.core.panel.es.resource.EsResource;

import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import tools.jackson.databind.ObjectMapper;

/** The rules the panel's jobs rest on. */
class RulesTest {

    /**
     * GET and HEAD pass in any letter case, and POST passes only to search-like endpoints, with an
     * optional trailing slash or query. Endpoint matching is case-sensitive (_SEARCH fails),
     * _search inside the query does not count, a path without a leading slash fails, and the empty
     * CSV cell gives a null method, which is refused.
     */
    @ParameterizedTest
    @CsvSource({
        "GET, /idx/_doc/1, true", "get, /, true", "HEAD, /idx, true",
        "POST, /idx/_search, true", "POST, '/a,b/_count?q=x', true", "POST, /idx/_search/, true",
        "POST, /_msearch, true", "POST, /idx/_field_caps, true",
        "POST, /idx/_delete_by_query?x=_search, false", "POST, /idx/_doc, false", "POST, /, false",
        "POST, /idx/_SEARCH, false", "PUT, /idx, false", "DELETE, /idx, false", "GET, idx, false", ", /, false"})
    void readOnlyGuardLetsOnlyReadsPass(String method, String path, boolean allowed) {
        assertEquals(allowed, ReadOnlyGuard.allows(method, path));
    }

    static String cloudId(String payload) {
        return "name:" + Base64.getEncoder().encodeToString(payload.getBytes());
    }

    @Test
    void cloudIdsResolveToTheirEndpoint() {
        assertEquals("https://abc.eu.example.com", CloudId.toUrl(cloudId("eu.example.com$abc$kb")));
        assertEquals("https://abc.eu.example.com:9243", CloudId.toUrl(cloudId("eu.example.com:9243$abc")));
        // Null, blank, a plain URL, an empty or non-Base64 payload, and an empty id or host all
        // give null.
        for (String no : new String[] {null, " ", "http://h:9200", "name:", "name:!!", cloudId("host$"), cloudId("$abc")}) {
            assertEquals(null, CloudId.toUrl(no), no);
        }
        // The effective URL is trimmed, resolves a cloud id, and loses trailing slashes from a
        // plain URL.
        EsConnectionProfile profile = EsConnectionProfile.builder().url(" " + cloudId("h.io$id") + " ").build();
        assertEquals("https://id.h.io", profile.getEffectiveUrl());
        profile.setUrl(" http://h:9200// ");
        assertEquals("http://h:9200", profile.getEffectiveUrl());
    }

    @Test
    void mappingsFlattenToFieldsAndATimeField() {
        // Fields come out depth first. An object gets type object and prefixes its children
        // (user.name), multi-fields follow their parent (title.raw), and runtime fields come last
        // with a (runtime) suffix.
        List<MappingFields.Field> fields = MappingFields.flatten(new ObjectMapper().readTree("""
            {"properties": {"ts": {"type": "date_nanos"},
                            "user": {"properties": {"name": {"type": "keyword", "index": false}}},
                            "title": {"type": "text", "analyzer": "english", "fields": {"raw": {"type": "keyword"}}}},
             "runtime": {"day": {"type": "keyword"}}}"""));
        assertEquals(List.of("ts", "user", "user.name", "title", "title.raw", "day"),
            fields.stream().map(MappingFields.Field::path).toList());
        assertEquals(List.of("date_nanos", "object", "keyword", "text", "keyword", "keyword (runtime)"),
            fields.stream().map(MappingFields.Field::type).toList());
        // Field holds path, type, analyzer, index and doc_values as strings. index false is kept
        // as "false", and absent attributes are empty.
        assertEquals(new MappingFields.Field("user.name", "keyword", "", "false", ""), fields.get(2));
        assertEquals("english", fields.get(3).analyzer());

        // A lone date_nanos field is taken. Among dates, @timestamp wins even when listed second,
        // a keyword @timestamp is skipped, and a date at a dotted path is not taken, so that list
        // gives null.
        assertEquals("ts", MappingFields.timeField(fields));
        assertEquals("@timestamp", MappingFields.timeField(List.of(field("timestamp", "date"), field("@timestamp", "date"))));
        assertEquals("timestamp", MappingFields.timeField(List.of(field("@timestamp", "keyword"), field("timestamp", "date"))));
        assertEquals(null, MappingFields.timeField(List.of(field("a.b", "date"), field("c", "long"))));

        // Rows end in CRLF after a header row. Cells holding a comma or quote are quoted with
        // inner quotes doubled, and empty cells stay empty.
        assertEquals("field,type,analyzer,index,doc_values\r\n\"a,b\",\"x\"\"y\",,,\r\n",
            MappingFields.toCsv(List.of(field("a,b", "x\"y"))));
    }

    static MappingFields.Field field(String path, String type) {
        return new MappingFields.Field(path, type, "", "", "");
    }

    @Test
    void documentIdsBecomeSafeUniqueFileNames() {
        // Plain ids keep their text. Slashes, colons, reserved device names, a trailing dot or
        // space, empty, null and over-long ids all get ~ plus eight hex digits.
        assertEquals("order-1.json", EsResource.docFileName("order-1"));
        for (String id : new String[] {"a/b", "x:y", "CON", "nul.txt", "end.", "end ", "", null, "t".repeat(121)}) {
            assertTrue(EsResource.docFileName(id).matches("[^/:]*~[0-9a-f]{8}\\.json"), id);
        }
        // The hash suffix keeps a rewritten id apart from a literal id that looks like its
        // rewrite.
        assertNotEquals(EsResource.docFileName("a/b"), EsResource.docFileName("a_b~"));
        // Long ids are cut to 120 characters before the ~.
        assertEquals("t".repeat(120) + "~", EsResource.docFileName("t".repeat(130)).substring(0, 121));
        assertTrue(EsResource.docFileName("i1", "doc").matches("doc~[0-9a-f]{8}\\.json"));
        // The first argument enters the hash, so the same id in two places yields two names.
        assertNotEquals(EsResource.docFileName("i1", "doc"), EsResource.docFileName("i2", "doc"));
    }

    @Test
    void anUnreadableProfileListIsNeverRewritten(@TempDir Path dir) {
        BrivezoSettings settings = new BrivezoSettings(dir.resolve("s.properties"));
        settings.set(PluginIds.PLUGIN_ID, "profiles.json", "[{broken");
        ConnectionProfileStore store = new ConnectionProfileStore(settings);
        EsConnectionProfile profile = EsConnectionProfile.builder().id("x").name("x").build();

        assertEquals(List.of(), store.loadAll());
        assertThrows(IllegalStateException.class, () -> store.addAll(List.of(profile)));
        assertThrows(IllegalStateException.class, () -> store.removeAll(List.of("x")));
        assertThrows(IllegalStateException.class, () -> store.add(profile));
        assertThrows(IllegalStateException.class, () -> store.update(profile));
        assertThrows(IllegalStateException.class, () -> store.delete("x"));
        assertEquals("[{broken", settings.get(PluginIds.PLUGIN_ID, "profiles.json"));
        assertEquals("[{broken", new BrivezoSettings(dir.resolve("s.properties")).get(PluginIds.PLUGIN_ID, "profiles.json"));
    }

    @Test
    void aProfileWithoutAnIdLeavesTheOthersAddressable(@TempDir Path dir) {
        ConnectionProfileStore store = new ConnectionProfileStore(new BrivezoSettings(dir.resolve("s.properties")));
        store.addAll(List.of(EsConnectionProfile.builder().name("no id").build(),
            EsConnectionProfile.builder().id("x").name("x").build()));

        assertEquals("x", store.findById("x").getName());
        store.update(EsConnectionProfile.builder().id("x").name("renamed").build());
        assertEquals("renamed", store.findById("x").getName());
        store.delete("x");
        assertEquals(List.of("no id"), store.loadAll().stream().map(EsConnectionProfile::getName).toList());
    }

    @Test
    void messagesFallBackToEnglishAndToTheKey() {
        Locale before = Locale.getDefault();
        try {
            // With the JVM default and the requested locale both non-English, English texts are
            // used. An unknown key returns the key itself, and arguments are filled in.
            Locale.setDefault(Locale.FRENCH);
            Messages.use(Locale.GERMANY);
            assertEquals("Elasticsearch Explorer", Messages.tr("panel.title"));
            assertEquals("no.such.key", Messages.tr("no.such.key"));
            assertEquals("Cannot open logs: it's gone", Messages.tr("error.open", "logs", "it's gone"));
            // A null locale selects English.
            Messages.use(null);
            assertEquals(Locale.ENGLISH, Messages.locale());
        } finally {
            // Restores both locales so later tests see the usual defaults.
            Locale.setDefault(before);
            Messages.use(Locale.ENGLISH);
        }
    }
}
