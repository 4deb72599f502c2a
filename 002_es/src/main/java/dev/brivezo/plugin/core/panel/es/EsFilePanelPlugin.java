package dev.brivezo.plugin.core.panel.es;

import dev.brivezo.platform.plugin.BaseBrivezoPlugin;
import dev.brivezo.platform.plugin.FilePanelBrivezoPlugin;
import dev.brivezo.platform.plugin.BrivezoContextMenuItem;
import dev.brivezo.platform.plugin.BrivezoMenuResource;
import dev.brivezo.platform.plugin.BrivezoPluginCallback;
import dev.brivezo.platform.plugin.BrivezoPluginContext;
import dev.brivezo.platform.plugin.BrivezoResource;
import dev.brivezo.platform.plugin.QuickViewBrivezoPlugin;
import dev.brivezo.plugin.core.panel.es.actions.EsActions;
import dev.brivezo.plugin.core.panel.es.client.EsClient;
import dev.brivezo.plugin.core.panel.es.client.EsHttpException;
import dev.brivezo.plugin.core.panel.es.connection.ConnectionProfileStore;
import dev.brivezo.plugin.core.panel.es.connection.ConnectionRegistry;
import dev.brivezo.plugin.core.panel.es.connection.CredentialStore;
import dev.brivezo.plugin.core.panel.es.connection.EsConnectionProfile;
import dev.brivezo.plugin.core.panel.es.index.IndexFiles;
import dev.brivezo.plugin.core.panel.es.index.MappingFields;
import dev.brivezo.plugin.core.panel.es.panel.ConnectionEditorDialog;
import dev.brivezo.plugin.core.panel.es.resource.EsResource;
import dev.brivezo.plugin.core.panel.es.resource.ResourceKind;
import dev.brivezo.plugin.core.panel.es.transfer.EsTransfer;

import java.awt.BorderLayout;
import java.awt.GraphicsEnvironment;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import lombok.extern.slf4j.Slf4j;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectWriter;

/**
 * Elasticsearch Explorer file-panel plugin.
 *
 * <p>Lists the saved connections, the indices of a connection, a virtual
 * folder per index and the newest documents of an index. Profile metadata is
 * kept in {@link ConnectionProfileStore}, secrets in {@link CredentialStore}.
 */
@Slf4j
public final class EsFilePanelPlugin implements FilePanelBrivezoPlugin {

    /** Cap on documents listed per index. */
    static final int DOC_CAP = 500;

    private static final String ActionNewConnection = "es.newConnection";

    private static final String ActionEditConnection = "es.editConnection";

    private static final String ActionDeleteConnection = "es.deleteConnection";

    private static final String ActionDisconnect = "es.disconnect";

    /** Core file-panel actions this plugin implements. */
    private static final String ActionCopy = "filepanel.copy";

    /** Sent to the other panel when it is the copy *target*. */
    private static final String ActionAcceptCopy = "accept.copy";

    /**
     * {@code filepanel.sort:<criterion>[:<column>]} — ask the panel to order
     * the current listing. The optional column segment names a column by its
     * visible header.
     */
    private static final String SortEventPrefix = "filepanel.sort:";

    /**
     * Thrown when the user cancels a password prompt, so the navigation ends
     * quietly instead of showing an error dialog.
     */
    private static final class ConnectCancelled extends Exception {
        private static final long serialVersionUID = 1L;

        // noStackTrace + not writable: this is control flow, not a failure.
        ConnectCancelled() {
            // The arguments are message, no cause, suppression disabled and stack trace not
            // writable.
            super("cancelled", null, false, false);
        }
    }

    /** Result of the secret prompt. */
    private record SecretPrompt(String secret, boolean remember) {}

    /**
     * The uuid is random for each instance; handleCopy compares it to recognise this panel.
     */
    private final String uuid = UUID.randomUUID().toString();

    private final ConnectionRegistry.TransportFactory transportFactory;

    /** index resource uuid -> time field used by docs sub-queries. */
    private final Map<String, String> timeFieldByIndex = new ConcurrentHashMap<>();

    private BrivezoPluginContext context;

    private ConnectionProfileStore profileStore;

    private CredentialStore credentialStore;

    private ConnectionRegistry connectionRegistry;

    private EsActions actions;

    private EsTransfer transfer;

    /**
     * Focus is written by host callbacks and may be read from other threads.
     */
    private volatile boolean focused;

    /**
     * The location is written during openResource and read by menus and the location text,
     * possibly on other threads.
     */
    private volatile EsResource currentResource;

    /** Production constructor — the host instantiates plugins with no args. */
    public EsFilePanelPlugin() {
        this(null);
    }

    /** Allows substituting the transport used by the connection registry. */
    EsFilePanelPlugin(ConnectionRegistry.TransportFactory transportFactory) {
        this.transportFactory = transportFactory;
    }

    // ---------------------------------------------------------------
    // BaseBrivezoPlugin
    // ---------------------------------------------------------------

    @Override
    public void preinit(BrivezoPluginContext context) {
        Messages.use(context.getLocale());

        this.context = context;
        this.profileStore = new ConnectionProfileStore(context.getSettings());
        this.credentialStore = new CredentialStore(context.getCredentialStore());
        // With no factory given, the registry uses its default transport.
        this.connectionRegistry = transportFactory == null
            ? new ConnectionRegistry()
            : new ConnectionRegistry(transportFactory);
        // Index-scoped actions connect through the same ensureConnected the
        // navigation path uses, prompt and all.
        this.actions = new EsActions(
            profileStore,
            this::actionClient,
            connectionRegistry::disconnect);
        this.transfer = new EsTransfer(profileStore, credentialStore);
        // The panel always starts at the explorer root.
        this.currentResource = EsResource.explorerRoot();
        log.info("Elasticsearch Explorer panel plugin loaded");
    }

    @Override
    public void init() {
        // Connections open lazily on first navigation; nothing to prepare here.
    }

    @Override
    public void unload() {
        // Every cached client is closed when the plugin unloads.
        connectionRegistry.disconnectAll();
        log.info("Elasticsearch Explorer panel plugin unloaded");
    }

    @Override
    public BrivezoPluginContext getContext() {
        return context;
    }

    @Override
    public String uuid() {
        return uuid;
    }

    @Override
    public boolean onFocusGained() {
        focused = true;
        return true;
    }

    @Override
    public void onFocusLost() {
        focused = false;
    }

    @Override
    public boolean isFocused() {
        return focused;
    }

    // ---------------------------------------------------------------
    // FilePanelBrivezoPlugin
    // ---------------------------------------------------------------

    @Override
    public void closeResource() {
        // Navigation is transient: nothing is held open between listings, so
        // there is nothing to release here.
    }

    @Override
    public BrivezoResource getCurrentResource() {
        return currentResource;
    }

    @Override
    public boolean supports(BrivezoResource resource) {
        return resource instanceof EsResource;
    }

    @Override
    public MenuItemsHolder getPluginMenuItems() {
        MenuItem connections = new MenuItem();
        connections.setText("Elasticsearch Explorer");
        connections.setPath(EsResource.explorerRoot());
        connections.setUuid("dev.brivezo.plugin.core.panel.es:explorer");

        MenuItemsHolder holder = new MenuItemsHolder();
        holder.setTitle("Elasticsearch");
        holder.setMenuItems(List.of(connections));
        return holder;
    }

    @Override
    public BrivezoResourceData openResource(BrivezoResource resourceToOpen, AtomicBoolean cancelled) {
        // No sink: the whole listing is returned at once.
        return openResource(resourceToOpen, cancelled, null);
    }

    @Override
    public BrivezoResourceData openResource(
        BrivezoResource resourceToOpen,
        AtomicBoolean cancelled,
        EntrySink sink) {
        if (!(resourceToOpen instanceof EsResource resource)) {
            // Not ours.
            return null;
        }
        try {
            return switch (resource.getKind()) {
                case EXPLORER_ROOT -> listConnections(sink);
                case CONNECTION -> listIndices(resource, sink);
                case INDEX -> listIndexFolder(resource, cancelled, sink);
                case DOCS -> listDocs(resource, sink);
                // Files are leaves, and the limit marker only ever rides along
                // in a docs listing.
                case FILE, DOC, LIMIT_MARKER -> null;
            };
        } catch (ConnectCancelled cancelledByUser) {
            // The user cancelled the prompt, so an empty listing is returned with no error dialog.
            return new BrivezoResourceData();
        } catch (Exception e) {
            log.error("Failed to open Elasticsearch resource {}: {}", resource.getFullPath(), e.getMessage(), e);
            // An authorization failure drops the cached connection, so the
            // next attempt connects (and prompts) anew.
            if (e instanceof EsHttpException http
                && http.isUnauthorized()
                && resource.getProfileId() != null) {
                connectionRegistry.disconnect(resource.getProfileId());
            }
            showErrorDialog(Messages.tr("panel.title"), Messages.tr("error.open", resource.getName(), e.getMessage()));
            return new BrivezoResourceData();
        }
    }

    private static BrivezoResourceData listing(
        List<String> columns,
        EntrySink sink) {
        BrivezoResourceData data = new BrivezoResourceData();
        data.getColumnNames().addAll(columns);
        // A streaming sink learns the columns before the first entry.
        if (sink != null) {
            sink.columns(columns);
        }
        return data;
    }

    private static void add(BrivezoResourceData data, EntrySink sink, BrivezoResource entry) {
        data.getEntries().add(entry);
        if (sink != null) {
            sink.add(entry);
        }
    }

    // --- level 1: connections ---------------------------------------

    private BrivezoResourceData listConnections(EntrySink sink) {
        // The root listing never connects. Status only reports whether the registry already holds
        // a live client.
        currentResource = EsResource.explorerRoot();
        BrivezoResourceData data = listing(List.of("Name", "Status", "URL"), sink);
        for (EsConnectionProfile profile : profileStore.loadAll()) {
            EsResource entry = EsResource.connection(profile);
            entry.getMetadata().put(
                "Status",
                connectionRegistry.isConnected(profile.getId()) ? Messages.tr("status.connected") : "");
            add(data, sink, entry);
        }
        return data;
    }

    // --- level 2: indices -------------------------------------------

    private BrivezoResourceData listIndices(EsResource connectionRes, EntrySink sink) throws Exception {
        // The location is set before connecting, so the header shows the target even if the
        // connect fails or is cancelled.
        currentResource = connectionRes;
        String profileId = connectionRes.getProfileId();
        // Missing profile == deleted underneath us: render empty.
        if (profileStore.findById(profileId) == null) {
            return new BrivezoResourceData();
        }

        EsClient client = ensureConnected(profileId);
        BrivezoResourceData data = listing(List.of("Name", "Type", "Health", "Docs", "Size", "Aliases"), sink);
        add(data, sink, EsResource.parentEntry(EsResource.explorerRoot()));
        // The parent entry always comes first, ahead of the indices.
        for (EsClient.IndexEntry entry : client.indices()) {
            String type = entry.kind() == EsClient.IndexKind.DATA_STREAM
                ? Messages.tr("type.data.stream")
                : Messages.tr("type.index");
            add(data, sink, EsResource.index(profileId, entry, type));
        }
        return data;
    }

    // --- level 3: virtual index folder ------------------------------

    private BrivezoResourceData listIndexFolder(
        EsResource indexRes,
        AtomicBoolean cancelled,
        EntrySink sink) throws Exception {
        currentResource = indexRes;
        String profileId = indexRes.getProfileId();
        EsClient client = ensureConnected(profileId);

        // An index resource built without an entry, for example from a path, makes the indices be
        // listed again to find it by name.
        EsClient.IndexEntry entry = indexRes.getIndexEntry() != null
            ? indexRes.getIndexEntry()
            : findIndex(client, indexRes.getIndexName());

        BrivezoResourceData data = listing(List.of("Name", "Size"), sink);
        // The parent entry leads back to the connection's index list.
        EsConnectionProfile profile = profileStore.findById(profileId);
        // A profile deleted meanwhile leaves the folder without a parent entry.
        if (profile != null) {
            add(data, sink, EsResource.parentEntry(EsResource.connection(profile)));
        }
        add(data, sink, EsResource.docs(profileId, indexRes.getIndexName()));

        // The cancelled flag is passed through, so a long build can stop early.
        IndexFiles.Result built = IndexFiles.build(client, entry, cancelled);
        String timeField = MappingFields.timeField(built.fields());
        if (timeField != null) {
            // Removing the entry when no time field is found keeps the docs listing from sorting
            // on a field the mapping has dropped.
            timeFieldByIndex.put(indexRes.getUuid(), timeField);
        } else {
            timeFieldByIndex.remove(indexRes.getUuid());
        }
        for (IndexFiles.VirtualFile file : built.files()) {
            add(data,
                sink,
                EsResource.file(profileId, indexRes.getIndexName(), file.name(), file.content()));
        }
        return data;
    }

    private static EsClient.IndexEntry findIndex(EsClient client, String name) throws Exception {
        for (EsClient.IndexEntry e : client.indices()) {
            if (e.name().equals(name)) {
                return e;
            }
        }
        // Vanished between the two listings: degrade to an empty descriptor
        // rather than failing the whole navigation.
        return new EsClient.IndexEntry(name, EsClient.IndexKind.INDEX, "", "", 0, 0, List.of(), List.of(), null);
    }

    // --- level 4: newest documents ----------------------------------

    private BrivezoResourceData listDocs(EsResource docsRes, EntrySink sink) throws Exception {
        currentResource = docsRes;
        String profileId = docsRes.getProfileId();
        String indexName = docsRes.getIndexName();
        EsClient client = ensureConnected(profileId);
        // This resource is built with no index entry. Its uuid serves as the key into
        // timeFieldByIndex, and it also becomes the parent entry of this listing.
        EsResource indexRes = EsResource.index(profileId, indexName, null);

        // Prefer the time field already discovered while building the index
        // folder; re-fetch the mapping only when this listing stands alone.
        String timeField = timeFieldByIndex.get(indexRes.getUuid());
        // A null here means either the folder was never built in this session, or the last build
        // found no time field. Both cases read the mapping again.
        if (timeField == null) {
            JsonNode mapping = client.jsonOrNull("/" + EsClient.encode(indexName) + "/_mapping");
            if (mapping != null && mapping.size() > 0) {
                // The mapping response is an object keyed by concrete index name. Only its first
                // entry is read, so a pattern that resolves to several backing indices takes its
                // time field from that first one.
                JsonNode root = mapping.properties().iterator().next().getValue();
                timeField = MappingFields.timeField(MappingFields.flatten(root.path("mappings")));
            }
        }

        BrivezoResourceData data = listing(List.of("Name", "Timestamp", "Size", "Index"), sink);
        add(data,
            sink,
            EsResource.parentEntry(indexRes));

        // At most DOC_CAP (500) hits are requested. When timeField is null, the docs.limit.first
        // message is used instead of the newest-first one.
        EsClient.SearchPage page = client.latestDocuments(indexName, timeField, DOC_CAP);
        ObjectWriter writer = client.mapper().writerWithDefaultPrettyPrinter();
        // File names inside a virtual folder must be unique, so colliding ids
        // fall back to the index-qualified name.
        HashSet<String> names = new HashSet<>();
        for (EsClient.Hit hit : page.hits()) {
            // Each document becomes a pretty-printed JSON file with a trailing newline.
            String json = writer.writeValueAsString(hit.source()) + "\n";
            String fileName = EsResource.docFileName(hit.id());
            // Names are compared case-insensitively, so ids "Abc" and "abc" count as a clash. The
            // later hit gets the name built from its concrete index plus id, and that name is
            // recorded too.
            if (!names.add(fileName.toLowerCase(Locale.ROOT))) {
                fileName = EsResource.docFileName(hit.index(), hit.id());
                names.add(fileName.toLowerCase(Locale.ROOT));
            }
            add(data,
                sink,
                EsResource.doc(
                    profileId,
                    indexName,
                    hit.index(),
                    hit.id(),
                    json,
                    timeField == null ? null : valueAt(hit.source(), timeField),
                    fileName));
        }

        // The limit marker is added only when the cluster reports more hits than were returned.
        // For example, 500 shown out of 12345 with a lower-bound total gives "12,345+" under an
        // English locale.
        if (page.total() > page.hits().size()) {
            String total = NumberFormat.getIntegerInstance(Messages.locale()).format(page.total())
                + (page.totalIsLowerBound() ? "+" : "");
            String shown = String.valueOf(page.hits().size());
            String message = timeField != null
                ? Messages.tr("docs.limit.newest", shown, total, timeField)
                : Messages.tr("docs.limit.first", shown, total);
            add(data, sink, EsResource.limitMarker(profileId, indexName, message));
        }
        return data;
    }

    /**
     * Reads a field out of a hit's {@code _source}: the dotted path is tried
     * as a literal key first, then as a nested path.
     */
    static String valueAt(JsonNode source, String dottedPath) {
        // A dotted key such as "event.created" may be stored flat in _source, so the literal key
        // wins over the nested path.
        JsonNode literal = source.path(dottedPath);
        if (!literal.isMissingNode()) {
            return literal.asString("");
        }
        // For a nested path, {"a":{"b":1}} with "a.b" walks a, then b, and yields "1". A missing
        // or null node at the end yields "".
        JsonNode node = source;
        for (String segment : dottedPath.split("\\.")) {
            node = node.path(segment);
        }
        return node.isMissingNode() || node.isNull() ? "" : node.asString("");
    }

    // ---------------------------------------------------------------
    // connection management
    // ---------------------------------------------------------------

    /**
     * Finds the live client for a connection profile, opening one if needed.
     * The first miss may prompt for the secret; every profile has its own
     * monitor.
     */
    private EsClient ensureConnected(String profileId) throws Exception {
        EsClient existing = connectionRegistry.get(profileId);
        if (existing != null) {
            return existing;
        }
        // The fast path above takes no lock. Under the per-profile monitor, connectOnce checks
        // again, so two callers racing on one profile prompt and connect only once.
        synchronized (connectionRegistry.lockFor(profileId)) {
            return connectOnce(profileId);
        }
    }

    /**
     * Connects a profile, prompting for its secret when none is stored.
     *
     * <p><b>Must be called inside the profile's monitor</b>
     * ({@code connectionRegistry.lockFor(profileId)}).
     */
    private EsClient connectOnce(String profileId) throws Exception {
        // Double-checked under the profile's monitor; second caller returns without re-prompting.
        EsClient existing = connectionRegistry.get(profileId);
        if (existing != null) {
            return existing;
        }
        EsConnectionProfile profile = profileStore.findById(profileId);
        if (profile == null) {
            throw new IllegalStateException("Unknown connection: " + profileId);
        }
        // Profiles needing no secret never consult the store at all.
        String secret = profile.needsSecret() ? credentialStore.loadPassword(profileId) : null;
        boolean remember = false;
        // The prompt appears only when the profile needs a secret and none is stored. A blank
        // entry comes back as a null secret, and the connect then runs without one.
        if (secret == null && profile.needsSecret()) {
            SecretPrompt prompt = promptForSecret(Messages.tr("secret.prompt", profile.getName()));
            if (prompt == null) {
                // A cancelled prompt, including the case where no display is available, ends the
                // navigation through ConnectCancelled. openResource turns that into an empty
                // listing with no dialog.
                throw new ConnectCancelled();
            }
            secret = prompt.secret();
            remember = prompt.remember();
        }
        EsClient client = connectionRegistry.connect(profile, secret);
        // Persist only after the connect succeeded; a failure to store is
        // reported, but the connection works regardless.
        if (remember && secret != null) {
            warnIfNotStored(credentialStore.savePassword(profileId, secret.toCharArray()));
        }
        return client;
    }

    /**
     * Client lookup for an index-scoped action run by {@link EsActions}.
     * Same connect policy as the navigation path ({@link #ensureConnected}).
     *
     * @return the client, or {@code null} when the user cancelled the prompt
     */
    private EsClient actionClient(EsConnectionProfile profile) throws Exception {
        try {
            // Cancelling the prompt here returns null rather than raising an error.
            return ensureConnected(profile.getId());
        } catch (ConnectCancelled e) {
            return null;
        }
    }

    // ---------------------------------------------------------------
    // location / status
    // ---------------------------------------------------------------

    @Override
    public String getCurrentLocationDisplayText() {
        EsResource current = currentResource;
        // The root, or a location not yet set, shows the panel title.
        if (current == null || current.getKind() == ResourceKind.EXPLORER_ROOT) {
            return Messages.tr("panel.title");
        }
        String connection = connectionDisplayName(current.getProfileId());
        return switch (current.getKind()) {
            case CONNECTION -> connection;
            case INDEX -> connection + " / " + current.getIndexName();
            case DOCS -> connection + " / " + current.getIndexName() + " / docs";
            // Files, documents and limit markers fall back to their full path.
            default -> current.getFullPath();
        };
    }

    @Override
    public String getSelectionSummaryText(List<BrivezoResource> selectedResources) {
        // A null or empty selection gives an empty summary.
        if (selectedResources == null || selectedResources.isEmpty()) {
            return "";
        }
        return selectedResources.size() == 1
            ? Messages.tr("summary.items.one")
            : Messages.tr("summary.items.many", String.valueOf(selectedResources.size()));
    }

    private String connectionDisplayName(String profileId) {
        EsConnectionProfile profile = profileStore.findById(profileId);
        // An unknown profile shows its raw id, or "null" when there is no id.
        return profile != null ? profile.getName() : String.valueOf(profileId);
    }

    // ---------------------------------------------------------------
    // menus
    //
    // menuItems and contextMenuItems must agree on action ids.
    // ---------------------------------------------------------------

    /**
     * Resolves the focused resource for menu purposes, falling back to the
     * current location when nothing of ours is focused.
     */
    private EsResource menuTarget(BrivezoResource resource) {
        return resource instanceof EsResource es ? es : currentResource;
    }

    private static boolean isConnectionFocused(BrivezoResource resource) {
        return resource instanceof EsResource es && es.getKind() == ResourceKind.CONNECTION && !"..".equals(es.getName());
    }

    private static BrivezoMenuResource sort(String label, String functionKey, String criterion, String columnLabel) {
        return new BrivezoMenuResource(
            label,
            functionKey,
            SortEventPrefix + criterion + (columnLabel == null ? "" : ":" + columnLabel));
    }

    /** Adds the sort items; sorting by size is offered below the explorer root. */
    private void addSortItems(List<BrivezoMenuResource> items) {
        EsResource here = currentResource;
        // Before preinit sets a location, no sort items are offered.
        if (here == null) {
            return;
        }
        items.add(sort(Messages.tr("sort.name"), "Ctrl+F3", "name", "Name"));
        // The explorer root lists no Size column, so sorting by size is offered only below it.
        if (here.getKind() != ResourceKind.EXPLORER_ROOT) {
            items.add(sort(Messages.tr("sort.size"), "Ctrl+F6", "size", "Size"));
        }
        items.add(sort(Messages.tr("sort.unsort"), "Ctrl+F7", "unsorted", null));
        items.add(sort(Messages.tr("sort.dialog"), "Ctrl+F12", "dialog", null));
    }

    @Override
    public List<BrivezoMenuResource> menuItems(BrivezoResource resource) {
        List<BrivezoMenuResource> items = new ArrayList<>();
        addSortItems(items);
        EsResource target = menuTarget(resource);
        if (target == null) {
            // Nothing to act on: sort items only.
            return items;
        }
        switch (target.getKind()) {
            case EXPLORER_ROOT, CONNECTION -> {
                items.add(new BrivezoMenuResource(Messages.tr("menu.new.connection"), "F7", ActionNewConnection));
                // F4/F8 belong to a focused connection, matching the context menu.
                if (isConnectionFocused(resource)) {
                    items.add(new BrivezoMenuResource(Messages.tr("menu.edit.connection"), "F4", ActionEditConnection));
                    items.add(new BrivezoMenuResource(Messages.tr("menu.delete.connection"), "F8", ActionDeleteConnection));
                }
            }
            case FILE, DOC -> {
                items.add(new BrivezoMenuResource(Messages.tr("menu.copy"), "F5", ActionCopy));
            }
            default -> {
            }
        }
        return items;
    }

    @Override
    public List<BrivezoContextMenuItem> contextMenuItems(BrivezoResource focusedResource, List<BrivezoResource> selectedResources) {
        EsResource target = menuTarget(focusedResource);
        if (target == null) {
            return List.of();
        }
        BrivezoContextMenuItem newConnection = BrivezoContextMenuItem.builder()
            .label(Messages.tr("context.new.connection"))
            .actionType(ActionNewConnection)
            .build();
        return switch (target.getKind()) {
            case EXPLORER_ROOT -> List.of(newConnection);
            case CONNECTION -> {
                // No connection focused: only "new connection" applies.
                if (!isConnectionFocused(focusedResource)) {
                    yield List.of(newConnection);
                }
                String profileId = target.getProfileId();
                yield List.of(
                    newConnection,
                    BrivezoContextMenuItem.builder()
                        .label(Messages.tr("context.edit.connection"))
                        .actionType(ActionEditConnection)
                        .build(),
                    BrivezoContextMenuItem.builder()
                        .label(Messages.tr("context.delete.connection"))
                        .actionType(ActionDeleteConnection)
                        .destructive(true)
                        .build(),
                    BrivezoContextMenuItem.separator(),
                    BrivezoContextMenuItem.builder()
                        .label(Messages.tr("context.disconnect"))
                        .actionType(ActionDisconnect)
                        .enabled(connectionRegistry.isConnected(profileId))
                        .build());
            }
            default -> List.of();
        };
    }

    /** Event dispatch. */
    @Override
    public void act(
        BaseBrivezoPlugin other,
        String actionType,
        List<BrivezoResource> selectedResources,
        BrivezoResource focusedResource,
        Map<String, Object> data,
        BrivezoPluginCallback callback) {
        // Transfer actions are checked first, then index actions, then this panel's own ids. The
        // first handler that claims an id wins.
        if (EsTransfer.handles(actionType)) {
            transfer.handle(actionType, data);
            return;
        }
        // Index-level management actions go through EsActions.
        if (EsActions.handles(actionType)) {
            actions.run(actionType, data, callback);
            return;
        }
        switch (actionType) {
            case ActionNewConnection -> handleNewConnection(data);
            case ActionEditConnection -> handleEditConnection(focusedResource, data);
            case ActionDeleteConnection -> handleDeleteConnection(focusedResource, selectedResources, data);
            case ActionDisconnect -> handleDisconnect(focusedResource, data);
            case ActionCopy -> handleCopy(other, selectedResources, focusedResource, data, callback);
            // Sort events reach this switch too and are ignored on purpose.
            default -> {
                // Sort events and anything else need no handling here.
            }
        }
    }

    /**
     * {@code filepanel.copy}: F5 with this panel as the source hands the
     * selection to the other panel as {@code accept.copy}, unless the other
     * side is this panel itself or a quick viewer.
     */
    private void handleCopy(
        BaseBrivezoPlugin other,
        List<BrivezoResource> selectedResources,
        BrivezoResource focusedResource,
        Map<String, Object> data,
        BrivezoPluginCallback callback) {
        // The uuid comparison stops this panel from sending the copy to itself. The quick-view
        // check keeps a viewer from being treated as a copy target.
        if (other != null && !other.uuid().equals(uuid) && !(other instanceof QuickViewBrivezoPlugin)) {
            // The receiving side gets null as its "other" plugin.
            other.act(null, ActionAcceptCopy, selectedResources, focusedResource, data, callback);
        }
    }

    private String testConnection(EsConnectionProfile profile, String typedSecret) throws Exception {
        // Editing an existing profile: a blank field means "keep the saved
        // secret", so test with what would actually be used.
        String secret = typedSecret;
        // A new profile has no id yet, so there is no stored secret to fall back on.
        if (secret == null && profile.needsSecret() && profile.getId() != null) {
            secret = credentialStore.loadPassword(profile.getId());
        }
        // The throwaway test client must not be added to the registry.
        try (EsClient client = connectionRegistry.open(profile, secret)) {
            EsClient.ClusterInfo info = client.info();
            return Messages.tr("editor.test.ok", info.product(), info.clusterName());
        }
    }

    private void handleNewConnection(Map<String, Object> data) {
        ConnectionEditorDialog.Result result =
            ConnectionEditorDialog.showNew(activeWindow(), this::testConnection);
        if (result == null) {
            return;
        }
        EsConnectionProfile profile = profileStore.add(result.profile());
        if (result.rememberSecret() && result.secret() != null) {
            warnIfNotStored(
                credentialStore.savePassword(profile.getId(), result.secret().toCharArray()));
        }
        putRefresh(data);
    }

    private void handleEditConnection(BrivezoResource focusedResource, Map<String, Object> data) {
        String profileId = connectionIdOf(focusedResource);
        EsConnectionProfile existing = profileId == null ? null : profileStore.findById(profileId);
        if (existing == null) {
            return;
        }
        ConnectionEditorDialog.Result result = ConnectionEditorDialog.showEdit(
            activeWindow(),
            existing,
            credentialStore.hasPassword(profileId),
            this::testConnection);
        if (result == null) {
            return;
        }
        // The registry would otherwise keep serving the old URL / auth.
        connectionRegistry.disconnect(profileId);
        profileStore.update(result.profile());
        // When "remember" is off, any stored password is removed. When it is on and the field was
        // left blank, the saved password is kept unchanged.
        if (!result.rememberSecret()) {
            credentialStore.deletePassword(profileId);
        } else if (result.secret() != null) {
            warnIfNotStored(
                credentialStore.savePassword(profileId, result.secret().toCharArray()));
        }
        putRefresh(data);
    }

    private void handleDeleteConnection(
        BrivezoResource focusedResource,
        List<BrivezoResource> selectedResources,
        Map<String, Object> data) {
        // Delete every selected connection, otherwise the focused one.
        LinkedHashSet<String> ids = new LinkedHashSet<>();
        // A non-empty selection takes precedence over the focused entry. The LinkedHashSet drops
        // duplicate profile ids and keeps the selection order for deletion.
        List<BrivezoResource> targets = selectedResources != null && !selectedResources.isEmpty()
            ? selectedResources
            : (focusedResource != null ? List.of(focusedResource) : List.of());
        for (BrivezoResource r : targets) {
            // Entries that are not connections, such as the parent entry, are ignored. If nothing
            // remains, no dialog is shown.
            if (r instanceof EsResource es && isConnectionFocused(es)) {
                ids.add(es.getProfileId());
            }
        }
        if (ids.isEmpty()) {
            return;
        }
        int choice = JOptionPane.showConfirmDialog(
            activeWindow(),
            ids.size() == 1
                ? Messages.tr("delete.confirm.one")
                : Messages.tr("delete.confirm.many", String.valueOf(ids.size())),
            Messages.tr("delete.title"),
            JOptionPane.YES_NO_OPTION,
            JOptionPane.WARNING_MESSAGE);
        if (choice != JOptionPane.YES_OPTION) {
            return;
        }
        deleteConnections(ids);
        putRefresh(data);
    }

    /**
     * Forgets the given profiles entirely: disconnects the live client and
     * removes both the stored metadata and the stored password.
     */
    void deleteConnections(Iterable<String> profileIds) {
        for (String profileId : profileIds) {
            // The live client is dropped first, so nothing keeps serving a profile whose metadata
            // and password are already gone.
            connectionRegistry.disconnect(profileId);
            profileStore.delete(profileId);
            credentialStore.deletePassword(profileId);
        }
    }

    private void handleDisconnect(BrivezoResource focusedResource, Map<String, Object> data) {
        String profileId = connectionIdOf(focusedResource);
        if (profileId != null) {
            connectionRegistry.disconnect(profileId);
            putRefresh(data);
        }
    }

    private static String connectionIdOf(BrivezoResource resource) {
        return resource instanceof EsResource es ? es.getProfileId() : null;
    }

    /** Asks the host to reload the visible panels. */
    private static void putRefresh(Map<String, Object> data) {
        if (data != null) {
            try {
                // Some hosts pass an immutable map. The refresh request is then dropped without
                // any error.
                data.put("result.refresh", Boolean.TRUE);
            } catch (UnsupportedOperationException ignore) {
                // Host passed an immutable map; the refresh is best-effort.
            }
        }
    }

    /**
     * Asks the user for a secret, on the EDT.
     *
     * @return the secret (blank means "none") plus the remember choice, or
     *         {@code null} when the user cancelled or no UI can be shown
     */
    private SecretPrompt promptForSecret(String prompt) {
        // Without a display no prompt can appear, and the caller treats the null result as a
        // cancel.
        if (GraphicsEnvironment.isHeadless()) {
            log.warn("Cannot ask without a display: {}", prompt);
            return null;
        }
        Supplier<SecretPrompt> ask = () -> {
            JPasswordField field = new JPasswordField(24);
            JCheckBox rememberBox = new JCheckBox(Messages.tr("secret.remember"), true);

            JPanel panel = new JPanel(new BorderLayout(6, 6));
            panel.add(new JLabel(prompt), BorderLayout.NORTH);
            panel.add(field, BorderLayout.CENTER);
            panel.add(rememberBox, BorderLayout.SOUTH);

            int choice = JOptionPane.showConfirmDialog(
                activeWindow(),
                panel,
                Messages.tr("secret.title"),
                JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE);
            if (choice != JOptionPane.OK_OPTION) {
                return null;
            }
            String typed = new String(field.getPassword());
            // A blank entry becomes null, so it is neither sent as a secret nor saved.
            return new SecretPrompt(typed.isBlank() ? null : typed, rememberBox.isSelected());
        };
        // Calling invokeAndWait from the event dispatch thread throws, so on the EDT the dialog
        // runs directly.
        if (SwingUtilities.isEventDispatchThread()) {
            return ask.get();
        }
        AtomicReference<SecretPrompt> result = new AtomicReference<>();
        try {
            SwingUtilities.invokeAndWait(() -> result.set(ask.get()));
        } catch (Exception e) {
            return null;
        }
        return result.get();
    }

    /** Surfaces a credential-store failure; the connection still works. */
    private void warnIfNotStored(String failureReason) {
        // A null reason means the password was stored.
        if (failureReason != null) {
            showErrorDialog(Messages.tr("secret.not.stored.title"), Messages.tr("secret.not.stored", failureReason));
        }
    }

    private void showErrorDialog(String title, String message) {
        // In a headless environment the message only goes to the log.
        if (GraphicsEnvironment.isHeadless()) {
            log.warn("{}: {}", title, message);
            return;
        }
        Runnable show = () -> JOptionPane.showMessageDialog(activeWindow(), message, title, JOptionPane.ERROR_MESSAGE);
        if (SwingUtilities.isEventDispatchThread()) {
            show.run();
        } else {
            // This is not blocking, so the caller's listing or action continues while the dialog
            // is queued.
            SwingUtilities.invokeLater(show);
        }
    }

    private static Window activeWindow() {
        return KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
    }

}
