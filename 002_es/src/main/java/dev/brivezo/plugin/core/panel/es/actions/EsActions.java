package dev.brivezo.plugin.core.panel.es.actions;

import dev.brivezo.platform.plugin.BrivezoPluginCallback;
import dev.brivezo.plugin.core.panel.es.Messages;
import dev.brivezo.plugin.core.panel.es.client.EsClient;
import dev.brivezo.plugin.core.panel.es.client.EsHttpException;
import dev.brivezo.plugin.core.panel.es.connection.ConnectionProfileStore;
import dev.brivezo.plugin.core.panel.es.connection.EsConnectionProfile;

import java.util.Map;
import java.util.function.Consumer;

import lombok.extern.slf4j.Slf4j;

import tools.jackson.databind.JsonNode;

/**
 * Index-scoped reads that the host sends through {@code act()}. There is one:
 * {@code es.search}, with {@code profileId}, {@code index} (one or more
 * comma-separated targets) and an optional {@code body} (JSON text; none means
 * all documents). The pretty-printed reply goes into the data under
 * {@code result}, a failure under {@code error}.
 */
@Slf4j
public final class EsActions {

    public static final String Search = "es.search";

    /** Gives the live client of a profile, or {@code null} when the user cancelled the prompt. */
    @FunctionalInterface
    public interface ClientLookup {
        EsClient client(EsConnectionProfile profile) throws Exception;
    }

    private final ConnectionProfileStore profiles;

    private final ClientLookup clients;

    private final Consumer<String> disconnect;

    public EsActions(ConnectionProfileStore profiles, ClientLookup clients, Consumer<String> disconnect) {
        this.profiles = profiles;
        this.clients = clients;
        this.disconnect = disconnect;
    }

    /** Whether this component answers the given action. */
    public static boolean handles(String action) {
        return Search.equals(action);
    }

    /** Runs one action, reading its request from and writing its answer into {@code data}. */
    public void run(String action, Map<String, Object> data, BrivezoPluginCallback callback) {
        if (Search.equals(action)) {
            search(data);
        }
    }

    private void search(Map<String, Object> data) {
        String profileId = data.get("profileId") instanceof String id ? id : null;
        String targets = data.get("index") instanceof String index ? EsClient.encodeTargets(index) : "";
        EsConnectionProfile profile = profileId == null ? null : profiles.findById(profileId);
        if (profile == null || targets.isEmpty()) {
            data.put("error", Messages.tr("search.bad.request"));
            return;
        }
        try {
            EsClient client = clients.client(profile);
            if (client == null) {
                // The prompt was cancelled: nothing to report.
                return;
            }
            JsonNode body = data.get("body") instanceof String text && !text.isBlank()
                ? client.mapper().readTree(text)
                : client.mapper().createObjectNode();
            JsonNode reply = client.post("/" + targets + "/_search", body);
            data.put("result", client.mapper().writerWithDefaultPrettyPrinter().writeValueAsString(reply));
        } catch (Exception e) {
            log.warn("Search in {} failed: {}", targets, e.getMessage());
            // As in the navigation, refused credentials drop the cached connection.
            if (e instanceof EsHttpException http && http.isUnauthorized()) {
                disconnect.accept(profileId);
            }
            data.put("error", Messages.tr("search.failed", e.getMessage()));
        }
    }
}
