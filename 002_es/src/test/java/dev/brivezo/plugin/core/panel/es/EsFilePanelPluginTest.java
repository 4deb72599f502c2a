package dev.brivezo.plugin.core.panel.es;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.brivezo.platform.BrivezoCredentialStore;
import dev.brivezo.platform.BrivezoSettings;
import dev.brivezo.platform.plugin.BaseBrivezoPlugin;
import dev.brivezo.platform.plugin.BrivezoContextMenuItem;
import dev.brivezo.platform.plugin.BrivezoMenuResource;
import dev.brivezo.platform.plugin.BrivezoPluginContext;
import dev.brivezo.platform.plugin.BrivezoResource;
import dev.brivezo.platform.plugin.FilePanelBrivezoPlugin;
import dev.brivezo.platform.plugin.FilePanelBrivezoPlugin.BrivezoResourceData;
import dev.brivezo.platform.plugin.QuickViewBrivezoPlugin;
import dev.brivezo.plugin.core.panel.es.client.EsHttpException;
import dev.brivezo.plugin.core.panel.es.client.HttpEsTransport;
import dev.brivezo.plugin.core.panel.es.client.ReadOnlyGuard;
import dev.brivezo.plugin.core.panel.es.connection.AuthType;
import dev.brivezo.plugin.core.panel.es.connection.ConnectionProfileStore;
import dev.brivezo.plugin.core.panel.es.connection.ConnectionRegistry;
import dev.brivezo.plugin.core.panel.es.connection.CredentialStore;
import dev.brivezo.plugin.core.panel.es.connection.EsConnectionProfile;
import dev.brivezo.plugin.core.panel.es.resource.EsResource;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tools.jackson.databind.ObjectMapper;

/** Each job of the panel, run through the plug-in as the host joins it, against a real OpenSearch node. */
class EsFilePanelPluginTest {

    @TempDir
    Path dir;

    final List<String> events = new ArrayList<>();

    BrivezoSettings settings;

    BrivezoCredentialStore credentials;

    EsFilePanelPlugin plugin(ConnectionRegistry.TransportFactory factory) {
        EsFilePanelPlugin plugin = factory == null ? new EsFilePanelPlugin() : new EsFilePanelPlugin(factory);
        settings = new BrivezoSettings(dir.resolve("settings.properties"));
        credentials = new BrivezoCredentialStore(dir.resolve("credentials.properties"));
        plugin.preinit(new BrivezoPluginContext(Locale.ENGLISH, settings, credentials, (type, data, cb) -> events.add(type)));
        plugin.init();
        return plugin;
    }

    EsConnectionProfile save(String name, String url, AuthType auth) {
        return new ConnectionProfileStore(settings).add(EsConnectionProfile.builder()
            .name(name).url(url).authType(auth).username("elastic").build());
    }

    static BrivezoResourceData open(EsFilePanelPlugin plugin, BrivezoResource resource) {
        return plugin.openResource(resource, new AtomicBoolean());
    }

    static List<String> names(BrivezoResourceData data) {
        return data.getEntries().stream().map(BrivezoResource::getName).toList();
    }

    static EsResource entry(BrivezoResourceData data, String name) {
        return (EsResource) data.getEntries().stream().filter(e -> e.getName().equals(name)).findFirst().orElseThrow();
    }

    static String text(BrivezoResource resource) throws Exception {
        try (InputStream in = resource.openInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static String status(EsFilePanelPlugin plugin, String name) {
        return (String) entry(open(plugin, EsResource.explorerRoot()), name).getMetadata().get("Status");
    }

    @Test
    void rootListsSavedConnectionsAndThePluginMenuLeadsThere() {
        EsFilePanelPlugin plugin = plugin(null);
        EsConnectionProfile local = save("local", EsNode.URL + "/", AuthType.NONE);
        String cloudId = "demo:" + Base64.getEncoder().encodeToString("example.test:9243$abc$kb".getBytes());
        save("cloud", cloudId, AuthType.NONE);

        FilePanelBrivezoPlugin.MenuItemsHolder menu = plugin.getPluginMenuItems();
        BrivezoResourceData root = open(plugin, menu.getMenuItems().get(0).getPath());
        assertEquals(List.of("Name", "Status", "URL"), root.getColumnNames());
        assertEquals(List.of("local", "cloud"), names(root));
        assertEquals(EsNode.URL, entry(root, "local").getMetadata().get("URL"));
        assertEquals("https://abc.example.test:9243", entry(root, "cloud").getMetadata().get("URL"));
        assertEquals("", status(plugin, "local"));

        open(plugin, EsResource.connection(local));
        assertEquals("Connected", status(plugin, "local"));
        assertEquals("", status(plugin, "cloud"));
    }

    @Test
    void connectionListsIndicesAndStreamsWithStoredOrPromptedSecret() {
        List<String> secrets = new CopyOnWriteArrayList<>();
        EsFilePanelPlugin plugin = plugin((profile, secret) -> {
            secrets.add(profile.getName() + "=" + secret);
            return new HttpEsTransport(profile, secret);
        });
        EsConnectionProfile stored = save("stored", EsNode.URL, AuthType.BASIC);
        EsConnectionProfile missing = save("missing", EsNode.URL, AuthType.BASIC);
        new CredentialStore(credentials)
            .savePassword(stored.getId(), "pw".toCharArray());

        BrivezoResourceData data = open(plugin, EsResource.connection(stored));
        assertEquals(List.of("Name", "Type", "Health", "Docs", "Size", "Aliases"), data.getColumnNames());
        assertEquals(List.of("..", "alpha", "logs-app", "orders"), names(data));
        Map<String, Object> orders = entry(data, "orders").getMetadata();
        assertEquals(List.of("Index", "green", "501", "shop"),
            List.of(orders.get("Type"), orders.get("Health"), orders.get("Docs"), orders.get("Aliases")));
        assertEquals(List.of("Data stream", "1"), List.of(entry(data, "logs-app").getMetadata().get("Type"),
            entry(data, "logs-app").getMetadata().get("Docs")));
        assertEquals("stored", plugin.getCurrentLocationDisplayText());

        // No display: the prompt cannot appear, so the listing ends empty and nothing connects.
        BrivezoResourceData prompted = open(plugin, EsResource.connection(missing));
        assertTrue(prompted.getEntries().isEmpty());
        assertEquals(List.of("stored=pw"), secrets);
    }

    @Test
    void indexFolderHoldsItsFilesAndEachReadsBack() throws Exception {
        EsFilePanelPlugin plugin = plugin(null);
        BrivezoResourceData indices = open(plugin, EsResource.connection(save("local", EsNode.URL, AuthType.NONE)));

        BrivezoResourceData orders = open(plugin, entry(indices, "orders"));
        assertEquals(List.of("..", "docs", "_mapping.json", "_fields.csv", "_settings.json",
            "_settings_defaults.json", "_aliases.json"), names(orders));
        assertTrue(text(entry(orders, "_mapping.json")).contains("\"@timestamp\""));
        assertTrue(text(entry(orders, "_fields.csv")).contains("title.raw,keyword,,,\r\n"));
        String settingsJson = text(entry(orders, "_settings.json"));
        assertTrue(settingsJson.contains("\"number_of_shards\" : \"1\""), settingsJson);
        assertFalse(settingsJson.contains("uuid") || settingsJson.contains("creation_date"), settingsJson);
        assertTrue(text(entry(orders, "_settings_defaults.json")).contains("\"index\""));
        assertTrue(text(entry(orders, "_aliases.json")).contains("\"shop\""));

        BrivezoResourceData stream = open(plugin, entry(indices, "logs-app"));
        assertTrue(text(entry(stream, "_index_template.json")).contains("logs-*"));
        assertTrue(text(entry(stream, "_mapping.json")).contains("\"message\""));
        assertEquals("local / logs-app", plugin.getCurrentLocationDisplayText());
    }

    @Test
    void docsListNewestFirstWithTheLimitMarker() throws Exception {
        EsFilePanelPlugin plugin = plugin(null);
        EsConnectionProfile local = save("local", EsNode.URL, AuthType.NONE);
        BrivezoResourceData docs = open(plugin, EsResource.docs(local.getId(), "orders"));

        assertEquals(List.of("Name", "Timestamp", "Size", "Index"), docs.getColumnNames());
        assertEquals(EsFilePanelPlugin.DOC_CAP + 2, docs.getEntries().size());
        assertEquals(List.of("..", "o500.json", "o499.json"), names(docs).subList(0, 3));
        EsResource newest = entry(docs, "o500.json");
        assertEquals("2024-01-01T08:20:00Z", newest.getMetadata().get("Timestamp"));
        assertEquals("orders", newest.getMetadata().get("Index"));
        assertTrue(text(newest).contains("\"title\" : \"Order 500\""));
        assertEquals("Showing the newest 500 of 501 documents by @timestamp", names(docs).get(EsFilePanelPlugin.DOC_CAP + 1));
    }

    @Test
    void menusDisconnectAndDeleteConnections() {
        EsFilePanelPlugin plugin = plugin(null);
        EsConnectionProfile a = save("a", EsNode.URL, AuthType.NONE);
        EsConnectionProfile b = save("b", EsNode.URL, AuthType.API_KEY);
        new CredentialStore(credentials).savePassword(b.getId(), "k".toCharArray());
        open(plugin, EsResource.connection(a));
        EsResource conn = entry(open(plugin, EsResource.explorerRoot()), "a");

        assertEquals(List.of("es.newConnection"), actions(plugin.menuItems(null)));
        assertEquals(List.of("es.newConnection", "es.editConnection", "es.deleteConnection"), actions(plugin.menuItems(conn)));
        List<BrivezoContextMenuItem> context = plugin.contextMenuItems(conn, List.of(conn));
        assertEquals(Arrays.asList("es.newConnection", "es.editConnection", "es.deleteConnection", null, "es.disconnect"),
            context.stream().map(BrivezoContextMenuItem::getActionType).toList());
        assertTrue(context.get(4).isEnabled());

        Map<String, Object> data = new HashMap<>();
        plugin.act(null, "es.disconnect", List.of(conn), conn, data, null);
        assertEquals(Boolean.TRUE, data.get("result.refresh"));
        assertFalse(plugin.contextMenuItems(conn, List.of()).get(4).isEnabled());

        // ".." in an index folder leads back to the indices but is not a connection to edit or delete.
        EsResource up = entry(open(plugin, entry(open(plugin, EsResource.connection(a)), "orders")), "..");
        assertEquals(List.of("es.newConnection"), actions(plugin.menuItems(up)));
        assertEquals(List.of("es.newConnection"),
            plugin.contextMenuItems(up, List.of(up)).stream().map(BrivezoContextMenuItem::getActionType).toList());
        Map<String, Object> none = new HashMap<>();
        plugin.act(null, "es.deleteConnection", List.of(up), up, none, null);
        assertEquals(Map.of(), none);
        assertTrue(names(open(plugin, up)).contains("orders"));

        plugin.deleteConnections(List.of(b.getId()));
        assertEquals(List.of("a"), names(open(plugin, EsResource.explorerRoot())));
        assertNull(credentials.get(PluginIds.PLUGIN_ID, b.getId()));
    }

    static List<String> actions(List<BrivezoMenuResource> items) {
        return items.stream().map(BrivezoMenuResource::getAction).filter(a -> a.startsWith("es.")).toList();
    }

    static BaseBrivezoPlugin other(Class<?> type, String uuid, List<String> got) {
        return (BaseBrivezoPlugin) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> {
            if (m.getName().equals("act")) {
                got.add(a[1] + " " + ((List<?>) a[2]).size());
            }
            return m.getName().equals("uuid") ? uuid : null;
        });
    }

    @Test
    void copyGoesToTheOtherPanelOnly() {
        EsFilePanelPlugin plugin = plugin(null);
        List<String> got = new ArrayList<>();
        List<BrivezoResource> selected = List.of(EsResource.file("p", "orders", "_mapping.json", "{}"));
        for (BaseBrivezoPlugin target : List.of(other(FilePanelBrivezoPlugin.class, "local-folder", got),
            other(FilePanelBrivezoPlugin.class, plugin.uuid(), got), other(QuickViewBrivezoPlugin.class, "viewer", got))) {
            plugin.act(target, "filepanel.copy", selected, selected.get(0), new HashMap<>(), null);
        }
        assertEquals(List.of("accept.copy 1"), got);
        assertTrue(plugin.menuItems(selected.get(0)).stream().anyMatch(m -> m.getAction().equals("filepanel.copy")));
    }

    @Test
    void transferDescribesSnapshotsAppliesAndRemoves() {
        EsFilePanelPlugin plugin = plugin(null);
        EsConnectionProfile kept = save("kept", EsNode.URL, AuthType.BASIC);
        new CredentialStore(credentials).savePassword(kept.getId(), "pw".toCharArray());

        Map<String, Object> describe = transfer(plugin, "transfer.describe", Map.of());
        assertEquals("connections", ((Map<?, ?>) ((List<?>) describe.get("transfer.providers")).get(0)).get("type"));
        List<?> rows = (List<?>) transfer(plugin, "transfer.snapshot", Map.of()).get("rows");
        assertEquals(Map.of("name", "kept", "url", EsNode.URL, "authType", "BASIC", "username", "elastic",
            "trustAllCertificates", "false"), ((Map<?, ?>) rows.get(0)).get("fields"));
        assertEquals(Map.of("secret", "pw"), transfer(plugin, "transfer.readSecrets", Map.of("rowId", kept.getId())).get("secrets"));
        assertEquals(List.of("url"), transfer(plugin, "transfer.findEmbeddedSecrets",
            Map.of("fields", Map.of("url", "https://u:p@h:9200"))).get("fieldNames"));

        Map<String, Object> applied = transfer(plugin, "transfer.apply", Map.of("items", List.of(Map.of("newId", "n1",
            "fields", Map.of("name", "imported", "url", "https://bob:s%40cret@es.test:9200/?pretty", "authType", "BASIC")))));
        assertEquals(Map.of("n1", Map.of("secret", "s@cret")), applied.get("recoveredSecrets"));
        EsConnectionProfile imported = new ConnectionProfileStore(settings).findById("n1");
        assertEquals(List.of("https://es.test:9200/?pretty", "bob"), List.of(imported.getUrl(), imported.getUsername()));

        transfer(plugin, "transfer.remove", Map.of("ids", List.of("n1", kept.getId())));
        assertTrue(names(open(plugin, EsResource.explorerRoot())).isEmpty());
        // Another protocol version is not answered.
        Map<String, Object> old = new HashMap<>(Map.of("transfer.protocol", 2));
        plugin.act(null, "transfer.describe", List.of(), null, old, null);
        assertFalse(old.containsKey("transfer.providers"));
    }

    static Map<String, Object> transfer(EsFilePanelPlugin plugin, String action, Map<String, Object> request) {
        Map<String, Object> data = new HashMap<>(request);
        data.put("transfer.protocol", 1);
        data.put("type", "connections");
        plugin.act(null, action, List.of(), null, data, null);
        return data;
    }

    @Test
    void searchRunsThroughAct() {
        EsFilePanelPlugin plugin = plugin(null);
        EsConnectionProfile local = save("local", EsNode.URL, AuthType.NONE);
        Map<String, Object> data = new HashMap<>(Map.of("profileId", local.getId(), "index", "orders, ,logs-app",
            "body", "{\"query\":{\"term\":{\"status\":\"open\"}},\"size\":1}"));
        plugin.act(null, "es.search", List.of(), null, data, null);
        assertEquals(251, new ObjectMapper().readTree((String) data.get("result")).at("/hits/total/value").asInt());

        Map<String, Object> all = new HashMap<>(Map.of("profileId", local.getId(), "index", "logs-app"));
        plugin.act(null, "es.search", List.of(), null, all, null);
        assertTrue(((String) all.get("result")).contains("\"message\" : \"up\""));

        Map<String, Object> bad = new HashMap<>(Map.of("profileId", local.getId(), "index", "orders", "body", "{"));
        plugin.act(null, "es.search", List.of(), null, bad, null);
        assertTrue(((String) bad.get("error")).startsWith("Search failed: "));

        // A cancelled prompt (no display) writes nothing.
        Map<String, Object> cancelled = new HashMap<>(Map.of("profileId",
            save("secret", EsNode.URL, AuthType.BEARER).getId(), "index", "orders"));
        plugin.act(null, "es.search", List.of(), null, cancelled, null);
        assertEquals(2, cancelled.size());
    }

    @Test
    void onlyReadsLeaveWithTheProfilesAuthorizationAndA401Disconnects() throws Exception {
        List<String> seen = new CopyOnWriteArrayList<>();
        AtomicInteger catStatus = new AtomicInteger(200);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            seen.add(exchange.getRequestMethod() + " " + path + " " + exchange.getRequestHeaders().getFirst("Authorization"));
            int code = path.endsWith("_search") ? 401 : path.startsWith("/_cat/indices") ? catStatus.get() : 200;
            exchange.sendResponseHeaders(code, 2);
            exchange.getResponseBody().write("{}".getBytes());
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort();
            for (AuthType auth : AuthType.values()) {
                try (HttpEsTransport transport = new HttpEsTransport(EsConnectionProfile.builder()
                    .url(url).authType(auth).username("elastic").build(), "pw")) {
                    transport.get("/");
                }
            }
            assertEquals(List.of("GET / null", "GET / Basic ZWxhc3RpYzpwdw==", "GET / ApiKey pw", "GET / Bearer pw"), seen);

            seen.clear();
            HttpEsTransport transport = new HttpEsTransport(EsConnectionProfile.builder().url(url).build(), null);
            assertThrows(ReadOnlyGuard.ReadOnlyViolation.class, () -> transport.send("DELETE", "/orders", null));
            assertThrows(ReadOnlyGuard.ReadOnlyViolation.class, () -> transport.post("/orders/_delete_by_query", "{}"));
            assertEquals(List.of(), seen);
            assertTrue(assertThrows(EsHttpException.class, () -> transport.post("/orders/_search", "{}")).isUnauthorized());

            EsFilePanelPlugin plugin = plugin(null);
            EsConnectionProfile fake = save("fake", url, AuthType.NONE);
            catStatus.set(500);
            assertTrue(open(plugin, EsResource.connection(fake)).getEntries().isEmpty());
            assertEquals("Connected", status(plugin, "fake"));
            catStatus.set(401);
            open(plugin, EsResource.connection(fake));
            assertEquals("", status(plugin, "fake"));

            Map<String, Object> data = new HashMap<>(Map.of("profileId", fake.getId(), "index", "orders"));
            plugin.act(null, "es.search", List.of(), null, data, null);
            assertInstanceOf(String.class, data.get("error"));
            assertEquals("", status(plugin, "fake"));
            assertTrue(seen.contains("POST /orders/_search null"));

            // Nothing listens any more: the failure names the request and its cause.
            server.stop(0);
            plugin.act(null, "es.search", List.of(), null, data, null);
            assertEquals("Search failed: GET " + url + "/ failed: java.net.ConnectException", data.get("error"));
        } finally {
            server.stop(0);
        }
    }
}
