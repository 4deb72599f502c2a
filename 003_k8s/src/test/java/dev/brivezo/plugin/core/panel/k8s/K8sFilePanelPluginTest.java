/*
 * Drives K8sFilePanelPlugin end to end through CliKubeService against sample clusters that
 * KubeSample resets before each test. The plugin context records every event the panel sends, act
 * judges an action by the last recorded event type, and viewed reads the resource that event
 * carries. Navigation walks from the root by exact entry names: context, namespace, kind, object,
 * then files. Protection is varied by rebuilding the panel with another ProtectedContexts, and
 * tearDown unloads whichever panel the field holds at the end.
 */
package dev.brivezo.plugin.core.panel.k8s;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.brivezo.platform.plugin.BrivezoContextMenuItem;
import dev.brivezo.platform.plugin.BrivezoMenuResource;
import dev.brivezo.platform.plugin.BrivezoPluginContext;
import dev.brivezo.platform.plugin.BrivezoResource;
import dev.brivezo.platform.plugin.BrivezoTerminalSession;
import dev.brivezo.platform.plugin.FilePanelBrivezoPlugin.BrivezoResourceData;
import dev.brivezo.platform.plugin.FilePanelBrivezoPlugin.MenuItem;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The panel's jobs, run against the kubectl stand-in and a fresh copy of its sample clusters. */
class K8sFilePanelPluginTest {

    /**
     * Under these defaults prod-eu behaves as protected and dev does not. The second argument
     * names read-only contexts, as the ("", "dev") panels below show.
     */
    private static final ProtectedContexts DEFAULTS = new ProtectedContexts(ProtectedContexts.DEFAULT_PROTECTED, "");

    /**
     * One service serves every panel a test builds, so a rebuilt panel sees the same cluster
     * state.
     */
    private final CliKubeService service = new CliKubeService();
    /**
     * Each entry is an event type and its data, in the order sent. act clears the list first.
     */
    private final List<Map.Entry<String, Map<String, Object>>> events = new ArrayList<>();
    private K8sFilePanelPlugin panel;

    @BeforeEach
    void setUp() throws IOException {
        KubeSample.reset();
        panel = panel(DEFAULTS);
    }

    @AfterEach
    void tearDown() {
        panel.unload();
    }

    private K8sFilePanelPlugin panel(ProtectedContexts protection) {
        K8sFilePanelPlugin plugin = new K8sFilePanelPlugin(service, protection);
        // The context's callback records the type and data and ignores the reply callback.
        plugin.preinit(new BrivezoPluginContext(Locale.ENGLISH, null, null,
                (type, data, callback) -> events.add(Map.entry(type, data))));
        return plugin;
    }

    private BrivezoResourceData data(BrivezoResource folder) {
        // The AtomicBoolean passed with each open is new and stays false.
        return panel.openResource(folder, new AtomicBoolean());
    }

    /** Walks from the root through the named entries. */
    private BrivezoResource at(String... names) {
        // Each step lists the current folder. orElseThrow fails the test as soon as a name is
        // missing.
        BrivezoResource current = K8sResource.root();
        for (String name : names) {
            current = entry(data(current), name);
        }
        return current;
    }

    private static BrivezoResource entry(BrivezoResourceData data, String name) {
        return data.getEntries().stream().filter(e -> e.getName().equals(name)).findFirst().orElseThrow();
    }

    private static List<String> names(BrivezoResourceData data) {
        return data.getEntries().stream().map(BrivezoResource::getName).toList();
    }

    private static String read(BrivezoResource resource) throws Exception {
        try (InputStream in = resource.openInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Clearing first makes the result reflect only this action. It is the last event type, or null
     * when the panel sent nothing.
     */
    private String act(String action, BrivezoResource focused, BrivezoResource... selected) {
        events.clear();
        panel.act(panel, action, List.of(selected), focused, new HashMap<>(), null);
        return events.isEmpty() ? null : events.getLast().getKey();
    }

    private String viewed() throws Exception {
        // Only valid after act sent an event whose data holds a resource; otherwise getLast or the
        // cast throws.
        return read((BrivezoResource) events.getLast().getValue().get("resource"));
    }

    @Test
    void rootListsContextsAndDiscoveryFillsThePluginMenu() throws Exception {
        panel.init();
        // init discovers contexts in the background. The loop polls up to 200 times at 50 ms,
        // about 10 seconds, until the plugin menu has three items.
        for (int i = 0; i < 200 && panel.getPluginMenuItems().getMenuItems().size() < 3; i++) {
            Thread.sleep(50);
        }
        assertEquals(List.of("Kubernetes", "k8s: dev", "k8s: prod-eu"),
                panel.getPluginMenuItems().getMenuItems().stream().map(MenuItem::getText).toList());

        BrivezoResourceData root = data(K8sResource.root());
        assertEquals(List.of("Name", "Cluster", "User", "Namespace", "Current"), root.getColumnNames());
        BrivezoResource dev = entry(root, "dev");
        assertEquals(List.of("dev", "dev-admin", "shop", "*"), List.of(dev.getMetadata("Cluster", ""),
                dev.getMetadata("User", ""), dev.getMetadata("Namespace", ""), dev.getMetadata("Current", "")));
        // The ? default shows that prod-eu has the Current column but leaves it empty, while the
        // current context dev shows *.
        assertEquals("", entry(root, "prod-eu").getMetadata("Current", "?"));
    }

    @Test
    void contextListsNamespacesOrTheKnownOnesWhereListingIsForbidden() {
        BrivezoResourceData dev = data(at("dev"));
        assertEquals(List.of("Name", "Status", "Age"), dev.getColumnNames());
        // Namespaces follow .. in name order.
        assertEquals(List.of("..", "default", "kube-system", "shop"), names(dev));
        assertEquals("Active", entry(dev, "shop").getMetadata("Status", ""));
        // Age is a whole number with one unit letter, such as 5d.
        assertTrue(entry(dev, "shop").getMetadata("Age", "").matches("\\d+[smhd]"));

        // prod-eu forbids listing, so the names come from this property: items are trimmed, the
        // trailing empty item is dropped, and the result is payments then ledger. The finally
        // block clears it for other tests.
        System.setProperty("brivezo.k8s.namespaces", "ledger, payments,");
        try {
            assertEquals(List.of("..", "payments", "ledger"), names(data(at("prod-eu"))));
        } finally {
            System.clearProperty("brivezo.k8s.namespaces");
        }
    }

    @Test
    void namespaceListsKindsAndKindsListTheirObjects() {
        BrivezoResourceData kinds = data(at("dev", "shop"));
        // One entry per namespaced kind plus ... Each must have a real description, neither blank
        // nor the bare kind. key.
        assertEquals(K8sKind.namespacedKinds().size() + 1, kinds.getEntries().size());
        for (K8sKind kind : K8sKind.namespacedKinds()) {
            String description = entry(kinds, kind.resource()).getMetadata("Description", "");
            assertFalse(description.isBlank() || description.startsWith("kind."), kind.resource());
        }
        BrivezoResourceData pods = data(entry(kinds, "pods"));
        // Sample pods cover ready containers (2/2), a crash loop status and a restart count.
        assertEquals(List.of("Name", "Ready", "Status", "Restarts", "Age", "Node", "IP"), pods.getColumnNames());
        assertEquals("2/2", entry(pods, "checkout").getMetadata("Ready", ""));
        assertEquals("CrashLoopBackOff", entry(pods, "cart").getMetadata("Status", ""));
        assertEquals("1", entry(pods, "worker").getMetadata("Restarts", ""));
        assertEquals(K8sKind.DEPLOYMENTS.columns(), data(entry(kinds, "deployments")).getColumnNames());
    }

    @Test
    void podDocumentsLogsAndDataKeysReadBack() throws Exception {
        BrivezoResourceData checkout = data(at("dev", "shop", "pods", "checkout"));
        // A pod folder holds its YAML named after the pod, describe.txt, events.log and a logs
        // folder. A pod without events reads No events.
        assertEquals(List.of("..", "checkout.yaml", "describe.txt", "events.log", "logs"), names(checkout));
        assertTrue(read(entry(checkout, "checkout.yaml")).contains("name: checkout"));
        assertTrue(read(entry(checkout, "describe.txt")).contains("checkout"));
        assertEquals("No events.", read(entry(checkout, "events.log")));
        BrivezoResourceData logs = data(entry(checkout, "logs"));
        // The logs folder holds one file per container.
        assertEquals(List.of("..", "app.log", "envoy.log"), names(logs));
        assertTrue(read(entry(logs, "app.log")).contains("order 1042 paid"));

        BrivezoResourceData cart = data(at("dev", "shop", "pods", "cart"));
        assertTrue(read(entry(cart, "events.log")).contains("BackOff"));
        BrivezoResourceData cartLogs = data(entry(cart, "logs"));
        // For cart a .previous.log appears beside the current log.
        assertEquals(List.of("..", "cart.log", "cart.previous.log"), names(cartLogs));
        assertTrue(read(entry(cartLogs, "cart.previous.log")).contains("fatal: redis unreachable"));

        // ConfigMap and Secret keys become files named after the keys, and Secret values read back
        // as plain text.
        BrivezoResourceData config = data(at("dev", "shop", "configmaps", "web-config"));
        assertEquals(List.of("..", "APP_MODE", "nginx.conf"), names(config));
        assertEquals("development", read(entry(config, "APP_MODE")));
        BrivezoResourceData secret = data(at("dev", "shop", "secrets", "db-credentials"));
        assertEquals(List.of("..", "password", "username"), names(secret));
        assertEquals("s3cr3t-dev", read(entry(secret, "password")));
    }

    @Test
    void viewsAndPodLogsGoToTheMainPanel() throws Exception {
        BrivezoResource worker = at("dev", "shop", "pods", "worker");
        BrivezoResourceData files = data(worker);
        // Viewing a file sends mainpanel.view with that file. Opening the logs folder as a path
        // sends nothing, while opening a log file views it.
        assertEquals("mainpanel.view", act("filepanel.view", entry(files, "describe.txt")));
        assertTrue(viewed().contains("worker"));
        assertEquals(null, act("filepanel.path.opened", entry(files, "logs")));
        assertEquals("mainpanel.view", act("filepanel.path.opened",
                entry(data(entry(files, "logs")), "worker.previous.log")));
        assertTrue(viewed().contains("out of memory"));

        BrivezoResource checkout = entry(data(at("dev", "shop", "pods")), "checkout");
        // Pod logs are viewed as <pod>-<container>.log, and viewing the pod itself shows its YAML.
        assertEquals("mainpanel.view", act("k8s.pod.logs", checkout));
        assertEquals("checkout-app.log", ((BrivezoResource) events.getLast().getValue().get("resource")).getName());
        assertTrue(viewed().contains("checkout started"));
        assertEquals("mainpanel.view", act("filepanel.view", checkout));
        assertTrue(viewed().contains("name: checkout"));
    }

    @Test
    void scaleAsksForTheCountAndRefusesAnInvalidOne() throws Exception {
        BrivezoResource web = entry(data(at("dev", "shop", "deployments")), "web");
        // No display: the prompt answers null and nothing is scaled.
        assertEquals(null, act("k8s.scale", web));
        // applyToAll returns one "name - message" per failed target and an empty list when all
        // succeed. A negative count is refused and leaves web at 1/1, while scaling to 3 shows 1/3
        // ready of desired.
        List<BrivezoResource> targets = K8sFilePanelPlugin.targets(List.of(web), null);
        assertEquals(List.of("web - replicas must not be negative"), panel.applyToAll((target, cancelled) ->
                service.scale("dev", "shop", K8sKind.DEPLOYMENTS, target.getName(), -1, cancelled), targets, null, null));
        assertEquals("1/1", entry(data(at("dev", "shop", "deployments")), "web").getMetadata("Ready", ""));
        assertEquals(List.of(), panel.applyToAll((target, cancelled) ->
                service.scale("dev", "shop", K8sKind.DEPLOYMENTS, target.getName(), 3, cancelled), targets, null, null));
        assertEquals("1/3", entry(data(at("dev", "shop", "deployments")), "web").getMetadata("Ready", ""));
    }

    @Test
    void restartAndDeleteAreConfirmedAndFailuresNamed() throws Exception {
        BrivezoResourceData pods = data(at("dev", "shop", "pods"));
        BrivezoResource cart = entry(pods, "cart");
        // No display: every confirmation answers false, so nothing changes.
        for (String action : List.of("filepanel.delete", "delete", "delete.permanent", "k8s.restart")) {
            act(action, cart, cart);
        }
        // A restart with no focus and a pod selected also changes nothing, so all five pods
        // remain.
        act("k8s.restart", null, entry(pods, "web-7c9d8f6b5-x2k4q"));
        assertEquals(5, data(at("dev", "shop", "pods")).getEntries().size());

        // targets drops the .. entry and prefers the selection over the focused entry. A selection
        // of only .. gives no targets instead of falling back to the focus.
        List<BrivezoResource> targets = K8sFilePanelPlugin.targets(List.of(entry(pods, ".."), cart), entry(pods, "worker"));
        assertEquals(List.of(cart), targets);
        assertEquals(List.of(), K8sFilePanelPlugin.targets(List.of(entry(pods, "..")), cart));
        K8sFilePanelPlugin.ObjectOperation delete = (target, cancelled) -> service.delete(
                K8sResource.context(target), K8sResource.namespace(target), K8sKind.PODS, target.getName(), cancelled);
        List<String> announced = new ArrayList<>();
        // The announce callback receives each target's name. A second run finds cart gone and
        // reports Not found, and a check that answers true from the start reports no failures.
        assertEquals(List.of(), panel.applyToAll(delete, targets, () -> false, announced::add));
        assertEquals(List.of("cart"), announced);
        assertFalse(names(data(at("dev", "shop", "pods"))).contains("cart"));
        List<String> failures = panel.applyToAll(delete, targets, () -> false, null);
        assertTrue(failures.getFirst().startsWith("cart - Not found."), failures.toString());
        assertEquals(List.of(), panel.applyToAll(delete, targets, () -> true, null));

        BrivezoResource web = entry(data(at("dev", "shop", "deployments")), "web");
        assertEquals(List.of(), panel.applyToAll((target, cancelled) -> service.rolloutRestart("dev", "shop",
                K8sKind.DEPLOYMENTS, "web", cancelled), List.of(web), null, null));
        // A rollout restart leaves a restartedAt entry in the deployment's YAML.
        assertTrue(service.yaml("dev", "shop", K8sKind.DEPLOYMENTS, "web", () -> false).contains("restartedAt"));

        BrivezoResource api = entry(data(at("prod-eu", "payments", "deployments")), "payments-api");
        // Protected prod-eu refuses the delete, and once dev is read-only the delete of worker is
        // refused as well, as the checks below show.
        act("filepanel.delete", api, api);
        panel = panel(new ProtectedContexts("", "dev"));
        act("filepanel.delete", entry(data(at("dev", "shop", "pods")), "worker"));
        assertTrue(names(data(at("prod-eu", "payments", "deployments"))).contains("payments-api"));
        assertTrue(names(data(at("dev", "shop", "pods"))).contains("worker"));
    }

    @Test
    void shellOpensInThePodUnlessTheContextForbids() throws Exception {
        BrivezoResource checkout = entry(data(at("dev", "shop", "pods")), "checkout");
        // The shell title is pod/container. The typed line holds $((6*7)), so 42-done can only
        // come from a shell that evaluated it. Reading stops at that text or at end of stream, and
        // the 30-second preemptive timeout fails a hung shell.
        BrivezoTerminalSession shell = panel.openTerminal(checkout, 80, 24);
        try {
            assertEquals("checkout/app", shell.getTitle());
            shell.getOutputStream().write("echo $((6*7))-done\nexit\n".getBytes(StandardCharsets.UTF_8));
            shell.getOutputStream().flush();
            String seen = assertTimeoutPreemptively(Duration.ofSeconds(30), () -> {
                StringBuilder out = new StringBuilder();
                byte[] buffer = new byte[1024];
                for (int n; !out.toString().contains("42-done") && (n = shell.getInputStream().read(buffer)) > 0; ) {
                    out.append(new String(buffer, 0, n, StandardCharsets.UTF_8));
                }
                return out.toString();
            });
            assertTrue(seen.contains("42-done"), seen);
        } finally {
            shell.close();
        }
        BrivezoResource api = entry(data(at("prod-eu", "payments", "pods")), "payments-api-5f6d7c8b9-q7w2e");
        // The protected prod-eu context and the read-only dev context both refuse a terminal with
        // IOException.
        assertThrows(IOException.class, () -> panel.openTerminal(api, 80, 24));
        panel = panel(new ProtectedContexts("", "dev"));
        assertThrows(IOException.class, () -> panel.openTerminal(checkout, 80, 24));
    }

    @Test
    void menusLocationAndSummaryFollowKindAndProtection() throws Exception {
        BrivezoResourceData pods = data(at("dev", "shop", "pods"));
        // The location follows the last folder listed: context / namespace / kind.
        assertEquals("k8s: dev / shop / pods", panel.getCurrentLocationDisplayText());
        BrivezoResource web = entry(data(at("dev", "shop", "deployments")), "web");
        // Deployments offer scale and restart, and pods offer logs. Both offer delete and the sort
        // entries.
        assertEquals(List.of("filepanel.view", "k8s.scale", "k8s.restart", "filepanel.delete",
                "filepanel.sort:name:Name", "filepanel.sort:dialog"), actions(web));
        assertEquals(List.of("filepanel.view", "k8s.pod.logs", "filepanel.delete",
                "filepanel.sort:name:Name", "filepanel.sort:dialog"), actions(entry(pods, "checkout")));
        // Entries without a label are filtered out before comparing. The last item for a
        // deployment is marked destructive.
        List<String> labels = panel.contextMenuItems(entry(pods, "web-7c9d8f6b5-x2k4q"), List.of()).stream()
                .map(BrivezoContextMenuItem::getLabel).toList();
        assertEquals(List.of("View", "View logs", "Re-create", "Delete"), labels.stream().filter(label -> label != null).toList());
        assertTrue(panel.contextMenuItems(web, List.of()).getLast().isDestructive());
        // One selection shows name, three spaces and status, and several show a count.
        assertEquals("cart   CrashLoopBackOff", panel.getSelectionSummaryText(List.of(entry(pods, "cart"))));
        assertEquals("2 items selected", panel.getSelectionSummaryText(pods.getEntries().subList(1, 3)));

        data(at("prod-eu", "payments"));
        // Listing in a protected context marks the location [protected]. A read-only context shows
        // [read-only] in the title and keeps only view and sort actions.
        assertEquals("k8s: prod-eu / payments  [protected]", panel.getCurrentLocationDisplayText());
        panel = panel(new ProtectedContexts("", "dev"));
        data(at("dev", "shop"));
        assertEquals("k8s: dev / shop  [read-only]", panel.getWindowTitle());
        assertEquals(List.of("filepanel.view", "filepanel.sort:name:Name", "filepanel.sort:dialog"), actions(web));

        // refresh.panel drops the cached listing another client made stale.
        act("refresh.panel", null);
        // The pod listing is cached, so after another service deletes worker the panel still lists
        // it until refresh.panel runs.
        data(at("dev", "shop", "pods"));
        // try-with-resources closes the second service as soon as the delete is done.
        try (CliKubeService other = new CliKubeService()) {
            other.delete("dev", "shop", K8sKind.PODS, "worker", () -> false);
        }
        assertTrue(names(data(at("dev", "shop", "pods"))).contains("worker"));
        act("refresh.panel", null);
        assertFalse(names(data(at("dev", "shop", "pods"))).contains("worker"));
    }

    private List<String> actions(BrivezoResource resource) {
        // The action string of each menu item, in menu order.
        return panel.menuItems(resource).stream().map(BrivezoMenuResource::getAction).toList();
    }
}
