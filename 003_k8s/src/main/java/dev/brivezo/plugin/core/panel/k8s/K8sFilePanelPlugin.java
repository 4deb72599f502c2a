/*
 * Presents Kubernetes clusters as a browsable file panel. openResource dispatches on the
 * resource's kind to one listing method per level. Each listing method records its level in
 * currentResource and emits entries both into the returned data and into an optional sink.
 * Documents carry a reference to fetch, so their text is retrieved only when they are viewed.
 * Scale, restart, delete and shell requests arrive through act or openTerminal, are gated by
 * K8sActions and ProtectedContexts, confirmed through dialogs, run under K8sProgress, and followed
 * by a refresh request. A virtual thread started in init fills the contexts the plugin menu
 * offers, and unload interrupts it.
 */
package dev.brivezo.plugin.core.panel.k8s;

import dev.brivezo.platform.plugin.BaseBrivezoPlugin;
import dev.brivezo.platform.plugin.FilePanelBrivezoPlugin;
import dev.brivezo.platform.plugin.BrivezoContextMenuItem;
import dev.brivezo.platform.plugin.BrivezoMenuResource;
import dev.brivezo.platform.plugin.BrivezoPluginCallback;
import dev.brivezo.platform.plugin.BrivezoPluginContext;
import dev.brivezo.platform.plugin.BrivezoResource;
import dev.brivezo.platform.plugin.BrivezoTerminalSession;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import lombok.extern.slf4j.Slf4j;

/**
 * The Kubernetes panel.
 *
 * <p>The panel navigates {@code root -> context -> namespace -> kind -> object -> document}, with a
 * Pod's logs as a folder of their own. Every action on an object is checked against K8sActions for
 * the object's kind and the protection of its context.
 */
@Slf4j
public final class K8sFilePanelPlugin implements FilePanelBrivezoPlugin {

    public static final String PLUGIN_ID = "dev.brivezo.plugin.core.panel.k8s";

    /**
     * Action types handled in act; these four come from the host panel.
     */
    private static final String PATH_OPENED = "filepanel.path.opened";
    private static final String VIEW = "filepanel.view";
    private static final String DELETE = "filepanel.delete";
    private static final String REFRESH = "refresh.panel";

    /**
     * Host delete requests; act routes both of them to the same delete as DELETE, so a permanent
     * delete behaves no differently from a plain one.
     */
    private static final String HOST_DELETE = "delete";
    private static final String HOST_DELETE_PERMANENT = "delete.permanent";

    /**
     * Action types issued only by this panel's own menu and context menu entries.
     */
    private static final String LOGS = "k8s.pod.logs";
    private static final String SCALE = "k8s.scale";
    private static final String RESTART = "k8s.restart";

    /**
     * Generated once per instance; it is returned by uuid() and sent as plugin.uuid in refresh
     * events, so the host refreshes this panel and not another.
     */
    private final String uuid = UUID.randomUUID().toString();

    private final KubeService service;
    private final ProtectedContexts protection;

    /**
     * Set in preinit and set to null in unload; its readers take a local copy and skip their event
     * when that copy is null.
     */
    private BrivezoPluginContext context;
    /**
     * Location shown in titles and summaries; each listing method overwrites it with the level it
     * lists, so it follows the last folder opened.
     */
    private volatile BrivezoResource currentResource;
    /**
     * Contexts offered in the plugin menu; the discovery thread and listContexts replace it by
     * assignment and nothing here modifies it in place.
     */
    private volatile List<KubeContext> knownContexts = List.of();
    private volatile boolean focused;
    /**
     * Kept so that unload can interrupt a discovery that is still running.
     */
    private volatile Thread discoveryThread;

    /**
     * Default wiring with CliKubeService and ProtectedContexts.fromEnvironment(); the
     * package-private constructor accepts both directly.
     */
    public K8sFilePanelPlugin() {
        this(new CliKubeService(), ProtectedContexts.fromEnvironment());
    }

    K8sFilePanelPlugin(KubeService service, ProtectedContexts protection) {
        this.service = service;
        this.protection = protection;
        // Starts at the root, so location and the window title have a value before any listing has
        // run.
        this.currentResource = K8sResource.root();
    }

    @Override
    public String uuid() {
        return uuid;
    }

    @Override
    public void preinit(BrivezoPluginContext ctx) {
        if (ctx != null) {
            // The locale is applied only when a context is given; with a null context Messages
            // keeps whatever locale it already had.
            Messages.use(ctx.getLocale());
        }
        this.context = ctx;
        // Every preinit resets the panel to the root.
        this.currentResource = K8sResource.root();
        log.info("Kubernetes file panel plugin loaded");
    }

    @Override
    public void init() {
        // Contexts are read off the calling thread so init returns at once; the cancellation check
        // handed to the service is this thread's interrupt flag, which unload sets.
        discoveryThread = Thread.ofVirtual()
                .name("brivezo-k8s-contexts")
                .start(() -> {
                    try {
                        // Assigned only on success; on a KubeException knownContexts keeps its
                        // previous value, which at start is the empty list.
                        knownContexts = service.contexts(() -> Thread.currentThread().isInterrupted());
                    } catch (KubeException e) {
                        // No contexts could be read - the panel simply offers none.
                        log.info("Kubernetes contexts not available: {}", e.getMessage());
                    }
                });
    }

    @Override
    public BrivezoPluginContext getContext() {
        return context;
    }

    @Override
    public void unload() {
        // Read once into a local because the field is volatile and may be reassigned by a later
        // init.
        Thread thread = discoveryThread;
        if (thread != null) {
            thread.interrupt();
        }
        // The discovery thread is interrupted before the service is closed.
        service.close();
        context = null;
        log.info("Kubernetes file panel plugin unloaded");
    }

    @Override
    public void closeResource() {
        // Nothing is held open.
    }

    @Override
    public boolean onFocusGained() {
        focused = true;
        // Accepts the focus; the flag is read only by isFocused.
        return true;
    }

    @Override
    public void onFocusLost() {
        focused = false;
    }

    public boolean isFocused() {
        return focused;
    }

    @Override
    public BrivezoResource getCurrentResource() {
        return currentResource;
    }

    @Override
    public boolean supports(BrivezoResource resource) {
        return K8sResource.isK8sResource(resource);
    }

    @Override
    public MenuItemsHolder getPluginMenuItems() {
        // While discovery has not finished, knownContexts is still empty and the menu holds the
        // root entry alone; with two known contexts it holds three entries.
        List<MenuItem> items = new ArrayList<>();
        // The root is always reachable, even when no context is known yet.
        items.add(menuItem("Kubernetes", K8sResource.root()));
        for (KubeContext known : knownContexts) {
            items.add(menuItem("k8s: " + known.name(), K8sResource.context(known)));
        }
        MenuItemsHolder holder = new MenuItemsHolder();
        holder.setTitle(Messages.tr("menu.title"));
        // Handed out as an unmodifiable copy.
        holder.setMenuItems(List.copyOf(items));
        return holder;
    }

    private static MenuItem menuItem(String text, K8sResource path) {
        MenuItem item = new MenuItem();
        item.setText(text);
        // The menu entry shares its uuid with the resource it navigates to.
        item.setUuid(path.getUuid());
        item.setPath(path);
        return item;
    }

    @Override
    public BrivezoResourceData openResource(BrivezoResource resource, AtomicBoolean cancelled) {
        // Without a sink, entries reach the caller only through the returned data.
        return openResource(resource, cancelled, null);
    }

    @Override
    public BrivezoResourceData openResource(BrivezoResource resource, AtomicBoolean cancelled, EntrySink sink) {
        // A null, foreign or already cancelled request returns null before any service call is
        // made.
        if (resource == null || !supports(resource) || cancelled(cancelled)) {
            return null;
        }
        // Combines the thread's interrupt flag with the caller's flag; it is evaluated afresh at
        // each check, so a cancel during a long listing is seen.
        BooleanSupplier kubeCancelled = cancellation(cancelled);
        try {
            // An unrecognised kind yields null, just like an unsupported resource.
            return switch (K8sResource.kind(resource)) {
                case K8sResource.KIND_ROOT -> listContexts(kubeCancelled, sink);
                case K8sResource.KIND_CONTEXT -> listNamespaces(resource, kubeCancelled, sink);
                case K8sResource.KIND_NAMESPACE -> listKinds(resource, sink);
                case K8sResource.KIND_KIND -> listObjects(resource, kubeCancelled, sink);
                case K8sResource.KIND_OBJECT -> listObject(resource, kubeCancelled, sink);
                case K8sResource.KIND_POD_LOGS -> listPodLogs(resource, sink);
                default -> null;
            };
        } catch (KubeException e) {
            // A cancelled listing is dropped silently; every other failure is logged and shown in
            // a dialog.
            if (e.kind() != KubeException.Kind.CANCELLED) {
                log.warn("Kubernetes listing failed: {}", e.getMessage());
                K8sDialogs.error("Kubernetes", e);
            }
            // On failure the panel still gets a listing holding only the up entry, so the user can
            // navigate back; the sink is sent the columns again and then that entry.
            return onlyUp(resource, sink);
        } catch (IllegalArgumentException e) {
            // A refused resource is only logged, with no dialog.
            log.warn("Kubernetes listing refused: {}", e.getMessage());
            return onlyUp(resource, sink);
        }
    }

    private BrivezoResourceData listContexts(BooleanSupplier cancelled, EntrySink sink) throws KubeException {
        // The root listing has no up entry.
        currentResource = K8sResource.root();
        List<KubeContext> contexts = service.contexts(cancelled);
        // Refreshes the plugin menu's contexts as a side effect of browsing the root.
        knownContexts = contexts;
        BrivezoResourceData data = data(K8sResource.CONTEXT_COLUMNS, sink);
        for (KubeContext entry : contexts) {
            add(data, sink, K8sResource.context(entry));
        }
        // The notice is shown after the entries are built; the empty listing is still returned.
        if (contexts.isEmpty()) {
            K8sDialogs.info("Kubernetes", Messages.tr("contexts.none"));
        }
        return data;
    }

    private BrivezoResourceData listNamespaces(BrivezoResource folder, BooleanSupplier cancelled, EntrySink sink) throws KubeException {
        String kubeContext = K8sResource.context(folder);
        String defaultNamespace = K8sResource.defaultNamespace(folder);
        // The current location is rebuilt from the context name and its default namespace rather
        // than reusing the resource that was passed in.
        currentResource = K8sResource.context(kubeContext, defaultNamespace);

        BrivezoResourceData data = data(K8sKind.NAMESPACES.columns(), sink);
        // Going up from a context leads back to the root.
        add(data, sink, K8sResource.up(K8sResource.root()));
        try {
            // The service call completes before the loop adds anything, so a failure here never
            // leaves listed namespaces mixed with the fallback ones.
            for (KubeObject namespace : service.namespaces(kubeContext, cancelled)) {
                add(data, sink, K8sResource.namespace(kubeContext, defaultNamespace, namespace));
            }
        } catch (KubeException e) {
            // Listing namespaces may be forbidden: fall back to the known namespaces instead of an
            // empty panel.
            if (e.kind() != KubeException.Kind.FORBIDDEN) {
                // Only FORBIDDEN falls back; any other failure propagates to openResource, which
                // shows it and lists only the up entry.
                throw e;
            }
            log.info("Listing namespaces is forbidden in {}; offering the known ones", kubeContext);
            for (String namespace : fallbackNamespaces(defaultNamespace)) {
                add(data, sink, K8sResource.namespace(kubeContext, defaultNamespace, namespace));
            }
        }
        return data;
    }

    /** The namespaces offered when the cluster refuses to list them all. */
    static List<String> fallbackNamespaces(String defaultNamespace) {
        List<String> namespaces = new ArrayList<>();
        namespaces.add(defaultNamespace);
        // The system property wins over the environment variable; with neither set the pinned text
        // is empty and only the default namespace is offered.
        String pinned = System.getProperty("brivezo.k8s.namespaces",
                System.getenv().getOrDefault("BRIVEZO_K8S_NAMESPACES", ""));
        for (String namespace : pinned.split(",")) {
            String trimmed = namespace.strip();
            if (!trimmed.isEmpty() && !namespaces.contains(trimmed)) {
                namespaces.add(trimmed);
            }
        }
        return List.copyOf(namespaces);
    }

    /**
     * Makes no service call, so this level can neither fail nor be cancelled; it always lists the
     * fixed set of namespaced kinds.
     */
    private BrivezoResourceData listKinds(BrivezoResource folder, EntrySink sink) {
        String kubeContext = K8sResource.context(folder);
        String defaultNamespace = K8sResource.defaultNamespace(folder);
        String namespace = K8sResource.namespace(folder);
        currentResource = K8sResource.namespace(kubeContext, defaultNamespace, namespace);

        BrivezoResourceData data = data(K8sResource.KIND_COLUMNS, sink);
        // Going up from a namespace leads back to its context.
        add(data, sink, K8sResource.up(K8sResource.context(kubeContext, defaultNamespace)));
        for (K8sKind kind : K8sKind.namespacedKinds()) {
            add(data, sink, K8sResource.kindFolder(kubeContext, defaultNamespace, namespace, kind));
        }
        return data;
    }

    private BrivezoResourceData listObjects(BrivezoResource folder, BooleanSupplier cancelled, EntrySink sink)
            throws KubeException {
        String kubeContext = K8sResource.context(folder);
        String defaultNamespace = K8sResource.defaultNamespace(folder);
        String namespace = K8sResource.namespace(folder);
        K8sKind kind = K8sResource.objectKind(folder);
        currentResource = K8sResource.kindFolder(kubeContext, defaultNamespace, namespace, kind);

        // The objects are fetched before data announces columns, so a failure reaches openResource
        // with nothing yet sent to the sink.
        List<KubeObject> objects = service.list(kubeContext, namespace, kind, cancelled);

        BrivezoResourceData data = data(kind.columns(), sink);
        add(data, sink, K8sResource.up(K8sResource.namespace(kubeContext, defaultNamespace, namespace)));
        for (KubeObject object : objects) {
            // A cancel stops adding entries and returns the partial listing gathered so far.
            if (cancelled.getAsBoolean()) {
                break;
            }
            add(data, sink, K8sResource.object(kubeContext, defaultNamespace, object));
        }
        return data;
    }

    private BrivezoResourceData listObject(BrivezoResource folder, BooleanSupplier cancelled, EntrySink sink)
            throws KubeException {
        // The object folder becomes the current location, and its parent is the kind folder it was
        // listed in.
        K8sResource object = K8sResource.objectFolder(folder);
        currentResource = object;

        BrivezoResourceData data = data(K8sResource.FILE_COLUMNS, sink);
        add(data, sink, K8sResource.up(K8sResource.parentOf(object)));

        K8sKind kind = K8sResource.objectKind(object);
        // A Pod shows three documents and a logs folder without any service call; each document
        // calls fetch only when it is opened.
        if (kind == K8sKind.PODS) {
            // Nothing is fetched until one of these is opened.
            String name = K8sResource.objectName(object);
            add(data, sink, K8sResource.document(object, K8sResource.Document.YAML, null,
                    name + ".yaml", Messages.tr("file.yaml"), this::fetch));
            add(data, sink, K8sResource.document(object, K8sResource.Document.DESCRIBE, null,
                    "describe.txt", Messages.tr("file.describe"), this::fetch));
            add(data, sink, K8sResource.document(object, K8sResource.Document.EVENTS, null,
                    "events.log", Messages.tr("file.events"), this::fetch));
            add(data, sink, K8sResource.podLogs(object));
            return data;
        }
        // ConfigMap and Secret keys each become a document named after the key, whose argument is
        // that key; every other kind lists only the up entry.
        if (kind == K8sKind.CONFIGMAPS || kind == K8sKind.SECRETS) {
            for (String key : service.dataKeys(K8sResource.context(object), K8sResource.namespace(object),
                    kind, K8sResource.objectName(object), cancelled)) {
                add(data, sink, K8sResource.document(object, K8sResource.Document.DATA, key, key,
                        kind == K8sKind.SECRETS ? Messages.tr("file.secret.value")
                                : Messages.tr("file.config.value"), this::fetch));
            }
        }
        return data;
    }

    private BrivezoResourceData listPodLogs(BrivezoResource folder, EntrySink sink) {
        // The logs folder is resolved back to its Pod, whose container and restart details drive
        // the entries.
        K8sResource pod = K8sResource.objectFolder(folder);
        K8sResource logs = K8sResource.podLogs(pod);
        currentResource = logs;

        BrivezoResourceData data = data(K8sResource.FILE_COLUMNS, sink);
        add(data, sink, K8sResource.up(K8sResource.objectFolder(folder)));
        // Containers that have restarted also get their previous log. With containers [app,
        // sidecar] and restarted [sidecar] the entries are app.log, sidecar.log and
        // sidecar.previous.log.
        List<String> restarted = K8sResource.restarted(pod);
        for (String container : K8sResource.containers(pod)) {
            add(data, sink, K8sResource.document(logs, K8sResource.Document.LOG, container,
                    container + ".log", Messages.tr("file.log", container), this::fetch));
            if (restarted.contains(container)) {
                add(data, sink, K8sResource.document(logs, K8sResource.Document.PREVIOUS_LOG, container,
                        container + ".previous.log", Messages.tr("file.log.previous", container), this::fetch));
            }
        }
        return data;
    }

    /**
     * Fallback listing with a single Name column; at the root parentOf returns null and the
     * listing is left empty.
     */
    private BrivezoResourceData onlyUp(BrivezoResource attempted, EntrySink sink) {
        BrivezoResourceData data = data(List.of("Name"), sink);
        K8sResource parent = K8sResource.parentOf(attempted);
        if (parent != null) {
            add(data, sink, K8sResource.up(parent));
        }
        return data;
    }

    /**
     * Retrieves the text behind one document, which is described by the document itself.
     */
    String fetch(K8sResource document, BooleanSupplier cancelled) throws KubeException {
        String kubeContext = K8sResource.context(document);
        String namespace = K8sResource.namespace(document);
        K8sKind kind = K8sResource.objectKind(document);
        String name = K8sResource.objectName(document);
        String argument = K8sResource.documentArgument(document);
        // The switch covers every Document constant, so it needs no default. argument holds the
        // container for LOG and PREVIOUS_LOG and the data key for DATA; EVENTS queries Pod events
        // and ignores the kind.
        return switch (K8sResource.document(document)) {
            case YAML -> service.yaml(kubeContext, namespace, kind, name, cancelled);
            case DESCRIBE -> service.describe(kubeContext, namespace, kind, name, cancelled);
            case EVENTS -> service.podEvents(kubeContext, namespace, name, cancelled);
            case LOG -> service.logs(kubeContext, namespace, name, argument, false, cancelled);
            case PREVIOUS_LOG -> service.logs(kubeContext, namespace, name, argument, true, cancelled);
            case DATA -> service.dataValue(kubeContext, namespace, kind, name, argument, cancelled);
        };
    }

    @Override
    public List<BrivezoMenuResource> menuItems(BrivezoResource resource) {
        // An object gets View plus only the keys its K8sActions allow, a document gets View alone,
        // and every level gets both sort keys.
        List<BrivezoMenuResource> items = new ArrayList<>();
        String kind = K8sResource.kind(resource);
        if (K8sResource.KIND_OBJECT.equals(kind)) {
            K8sActions actions = actionsFor(resource);
            items.add(menu(Messages.tr("key.view"), "F3", VIEW));
            if (actions.logs()) {
                items.add(menu(Messages.tr("key.logs"), "Shift+F3", LOGS));
            }
            if (actions.scale()) {
                items.add(menu(Messages.tr("key.scale"), "Shift+F5", SCALE));
            }
            if (actions.restart()) {
                items.add(menu(Messages.tr("key.restart"), "Shift+F7", RESTART));
            }
            if (actions.delete()) {
                items.add(menu(Messages.tr("key.delete"), "F8", DELETE));
            }
        } else if (K8sResource.KIND_DOCUMENT.equals(kind)) {
            items.add(menu(Messages.tr("key.view"), "F3", VIEW));
        }
        // The sort field and column are encoded in the action string itself.
        items.add(menu(Messages.tr("key.sort.name"), "Ctrl+F3", "filepanel.sort:name:Name"));
        items.add(menu(Messages.tr("key.sort"), "Ctrl+F12", "filepanel.sort:dialog"));
        return items;
    }

    @Override
    public List<BrivezoContextMenuItem> contextMenuItems(BrivezoResource focusedResource, List<BrivezoResource> selectedResources) {
        // A document offers View only, and anything that is neither a document nor an object gets
        // no context menu.
        String kind = K8sResource.kind(focusedResource);
        if (K8sResource.KIND_DOCUMENT.equals(kind)) {
            return List.of(action(Messages.tr("context.view"), VIEW, "view", true, false));
        }
        if (!K8sResource.KIND_OBJECT.equals(kind)) {
            return List.of();
        }
        // Only what the object's kind and its context actually allow.
        K8sActions actions = actionsFor(focusedResource);
        List<BrivezoContextMenuItem> items = new ArrayList<>();
        items.add(action(Messages.tr("context.view"), VIEW, "view", true, false));
        if (actions.logs()) {
            items.add(action(Messages.tr("context.logs"), LOGS, "view", true, false));
        }
        // The separator appears only when at least one write entry follows it.
        if (actions.scale() || actions.restart()) {
            items.add(BrivezoContextMenuItem.separator());
        }
        if (actions.scale()) {
            items.add(action(Messages.tr("context.scale"), SCALE, "refresh", true, false));
        }
        if (actions.restart()) {
            items.add(action(restartLabel(focusedResource), RESTART, "refresh", true, false));
        }
        // Delete sits in its own group, after a second separator, and is marked destructive.
        if (actions.delete()) {
            items.add(BrivezoContextMenuItem.separator());
            items.add(action(Messages.tr("context.delete"), DELETE, "delete", true, true));
        }
        return items;
    }

    /**
     * The allowed actions depend on the object's kind, on whether its context is read-only, and on
     * the controlled flag of the object.
     */
    private K8sActions actionsFor(BrivezoResource object) {
        return K8sActions.forKind(K8sResource.objectKind(object),
                protection.isReadOnly(K8sResource.context(object)), K8sResource.controlled(object));
    }

    /**
     * Pods are labelled re-create because restartOne deletes a Pod rather than rolling it out.
     */
    private static String restartLabel(BrivezoResource object) {
        return K8sResource.objectKind(object) == K8sKind.PODS
                ? Messages.tr("context.recreate")
                : Messages.tr("context.restart");
    }

    @Override
    public void act(BaseBrivezoPlugin plugin, String actionType, List<BrivezoResource> selectedResources,
                    BrivezoResource focusedResource, Map<String, Object> eventData, BrivezoPluginCallback callback) {
        // Each case hands the focused resource, and for writes the selection and eventData, to one
        // handler; anything else is logged at debug level and ignored.
        switch (actionType) {
            case PATH_OPENED -> {
                // Opening a non-folder shows it in the viewer; folders are left to the host's
                // navigation.
                if (focusedResource != null && !focusedResource.isFolder()) {
                    view(focusedResource);
                }
            }
            case VIEW -> view(focusedResource);
            case LOGS -> logs(focusedResource);
            case SCALE -> scale(focusedResource, eventData);
            case RESTART -> restart(selectedResources, focusedResource, eventData);
            case DELETE, HOST_DELETE, HOST_DELETE_PERMANENT -> delete(selectedResources, focusedResource, eventData);
            // Refresh only drops the service cache; the re-reading itself is left to the host.
            case REFRESH -> service.invalidate();
            default -> log.debug("Kubernetes panel ignoring action [{}]", actionType);
        }
    }

    /**
     * Views the focused resource: a document as it is, an object as its YAML.
     */
    private void view(BrivezoResource resource) {
        // Resources that are neither documents nor objects are ignored.
        String kind = K8sResource.kind(resource);
        if (K8sResource.KIND_DOCUMENT.equals(kind)) {
            viewFetched((K8sResource) resource, resource.getName());
        } else if (K8sResource.KIND_OBJECT.equals(kind)) {
            K8sResource object = K8sResource.objectFolder(resource);
            // An object's YAML document is built on the spot, with an empty description, just as
            // the Pod listing builds it.
            viewFetched(K8sResource.document(object, K8sResource.Document.YAML, null,
                    K8sResource.objectName(object) + ".yaml", "", this::fetch), resource.getName() + ".yaml");
        }
    }

    /** Opens the log of the Pod's first container. */
    private void logs(BrivezoResource pod) {
        // Only a Pod object opens logs; for Pod "web" with containers [app, sidecar] the viewer
        // shows "web-app.log".
        if (K8sResource.objectKind(pod) != K8sKind.PODS || !K8sResource.KIND_OBJECT.equals(K8sResource.kind(pod))) {
            return;
        }
        List<String> containers = K8sResource.containers(pod);
        if (containers.isEmpty()) {
            return;
        }
        K8sResource logs = K8sResource.podLogs(K8sResource.objectFolder(pod));
        String container = containers.getFirst();
        viewFetched(K8sResource.document(logs, K8sResource.Document.LOG, container,
                container + ".log", "", this::fetch), pod.getName() + "-" + container + ".log");
    }

    /**
     * Fetches a document under a background task and hands it to the viewer.
     */
    private void viewFetched(K8sResource document, String fileName) {
        // Carries the fetched text out of the background lambda; it is read only after background
        // has reported success.
        AtomicReference<String> text = new AtomicReference<>();
        boolean ok = background(Messages.tr("op.view"),
                cancelled -> text.set(fetch(document, cancelled)));
        if (!ok) {
            return;
        }
        // The plugin may have been unloaded while the fetch ran, leaving no event bus to publish
        // on.
        BrivezoPluginContext current = context;
        if (current == null) {
            return;
        }
        // The viewer receives a text resource titled with the document's location and the given
        // file name.
        current.getEventBus().emit("mainpanel.view",
                Map.of("resource", K8sResource.text(location(document), fileName, text.get())), null);
    }

    /** Scales the Workload to the replica count the user enters. */
    private void scale(BrivezoResource object, Map<String, Object> eventData) {
        // Refuses objects whose actions forbid scaling as well as anything that is not an object.
        if (!actionsFor(object).scale() || !K8sResource.KIND_OBJECT.equals(K8sResource.kind(object))) {
            return;
        }
        // The default answer is the total after the slash in the Ready column: "2/3" offers 3, a
        // missing value "0/0" offers 0, and a value without a slash offers 1.
        String ready = object.getMetadata("Ready", "0/0");
        String desired = ready.contains("/") ? ready.substring(ready.indexOf('/') + 1) : "1";

        String answer = K8sDialogs.prompt(Messages.tr("scale.title"),
                Messages.tr("scale.message", object.getName()), desired);
        // A null answer means the prompt was dismissed.
        if (answer == null) {
            return;
        }
        int replicas;
        try {
            // Unparsable text becomes -1, so "abc" and "-2" both reach the same error; 0 is
            // accepted.
            replicas = Integer.parseInt(answer.strip());
        } catch (NumberFormatException e) {
            replicas = -1;
        }
        if (replicas < 0) {
            K8sDialogs.error(Messages.tr("scale.title"), Messages.tr("scale.invalid", answer.strip()));
            return;
        }

        String kubeContext = K8sResource.context(object);
        // Scaling asks only in a protected context, where the user must type the context name; in
        // an ordinary context it runs without a confirmation dialog and does not go through
        // confirmWrite.
        if (protection.isProtected(kubeContext)
                && !K8sDialogs.confirmTyped(Messages.tr("scale.title"),
                        Messages.tr("scale.confirm", object.getName(), String.valueOf(replicas), kubeContext),
                        kubeContext)) {
            return;
        }
        // Effectively final copy for the lambda, since replicas is assigned in more than one
        // place.
        int count = replicas;
        boolean ok = background(Messages.tr("scale.title"),
                cancelled -> service.scale(kubeContext, K8sResource.namespace(object),
                        K8sResource.objectKind(object), K8sResource.objectName(object), count, cancelled));
        // The refresh is requested only after a successful scale.
        if (ok) {
            requestRefresh(eventData);
        }
    }

    /** Restarts the Workloads, or re-creates the Pods. */
    private void restart(List<BrivezoResource> selectedResources, BrivezoResource focusedResource, Map<String, Object> eventData) {
        // Targets whose actions forbid a restart are dropped silently; if none remain, nothing is
        // asked.
        List<BrivezoResource> targets = targets(selectedResources, focusedResource).stream()
                .filter(target -> actionsFor(target).restart()).toList();
        if (targets.isEmpty()) {
            return;
        }
        // The first target's kind decides the label for the whole batch, so a mixed selection is
        // titled after its first object.
        String title = restartLabel(targets.getFirst());
        if (!confirmWrite(title, Messages.tr("restart.confirm", title, list(targets)), title, targets)) {
            return;
        }
        runAll(title, this::restartOne, targets, eventData);
    }

    private void restartOne(BrivezoResource target, BooleanSupplier cancelled) throws KubeException {
        // A Pod is deleted, while other kinds get a rollout restart.
        K8sKind kind = K8sResource.objectKind(target);
        if (kind == K8sKind.PODS) {
            service.delete(K8sResource.context(target), K8sResource.namespace(target), kind,
                    K8sResource.objectName(target), cancelled);
        } else {
            service.rolloutRestart(K8sResource.context(target), K8sResource.namespace(target), kind,
                    K8sResource.objectName(target), cancelled);
        }
    }

    /** Deletes the Workloads - one confirmation for the batch, listing what will be removed. */
    private void delete(List<BrivezoResource> selectedResources, BrivezoResource focusedResource, Map<String, Object> eventData) {
        // Targets whose actions forbid deletion are dropped silently before the batch is
        // confirmed.
        List<BrivezoResource> targets = targets(selectedResources, focusedResource).stream()
                .filter(target -> actionsFor(target).delete()).toList();
        if (targets.isEmpty()) {
            return;
        }
        // Singular or plural text, followed by the names, each on its own line.
        String message = (targets.size() == 1
                        ? Messages.tr("delete.confirm.one")
                        : Messages.tr("delete.confirm.many"))
                + System.lineSeparator() + list(targets);
        if (!confirmWrite(Messages.tr("delete.title"), message, Messages.tr("dialog.delete"), targets)) {
            return;
        }
        runAll(Messages.tr("delete.title"), (target, cancelled) -> service.delete(K8sResource.context(target),
                K8sResource.namespace(target), K8sResource.objectKind(target),
                K8sResource.objectName(target), cancelled), targets, eventData);
    }

    /**
     * The one gate every write passes through.
     *
     * <p>A read-only context refuses the write without asking. A protected context makes the user
     * type its name; an ordinary one gets the plain confirmation.
     */
    private boolean confirmWrite(String title, String message, String destructiveAction, List<BrivezoResource> targets) {
        // Only the first target's context is checked, and callers always pass a non-empty list.
        String kubeContext = K8sResource.context(targets.getFirst());
        if (protection.isReadOnly(kubeContext)) {
            K8sDialogs.info(title, Messages.tr("readonly.refused", kubeContext));
            return false;
        }
        if (protection.isProtected(kubeContext)) {
            return K8sDialogs.confirmTyped(title, message, kubeContext);
        }
        // The destructive action names the confirm button of the plain dialog.
        return K8sDialogs.confirmDestructive(title, message, destructiveAction);
    }

    /**
     * Applies a write to every target under one cancellable task.
     *
     * <p>The panel refreshes either way, and the failures are reported by name afterwards.
     */
    private void runAll(String title, ObjectOperation operation, List<BrivezoResource> targets, Map<String, Object> eventData) {
        // Filled inside the progress task and read once K8sProgress.run has returned.
        List<String> failures = new ArrayList<>();
        K8sProgress.run(title, progress ->
                failures.addAll(applyToAll(operation, targets, K8sProgress.cancellation(progress),
                        progress::onStart)));
        // Refreshes after a partial failure or a cancel too, since some objects may already have
        // changed.
        requestRefresh(eventData);
        if (!failures.isEmpty()) {
            // Failures are separated by a blank line, one per object.
            K8sDialogs.error(title, String.join(System.lineSeparator() + System.lineSeparator(), failures));
        }
    }

    /**
     * Applies a write to each target, in order, and reports the failure of the ones it could not.
     *
     * <p>Cancellation stops the batch. Every other failure names its object and is collected, so a
     * single failing object does not leave the rest of a selection untouched.
     */
    List<String> applyToAll(ObjectOperation operation, List<BrivezoResource> targets,
                            BooleanSupplier cancelled, Consumer<String> announce) {
        // Package-private so a batch can be driven without progress or dialogs; cancelled and
        // announce may each be null.
        List<String> failures = new ArrayList<>();
        for (BrivezoResource target : targets) {
            if (cancelled != null && cancelled.getAsBoolean()) {
                break;
            }
            if (announce != null) {
                announce.accept(target.getName());
            }
            try {
                operation.apply(target, cancelled);
                log.info("Kubernetes write completed for {}/{}",
                        K8sResource.namespace(target), target.getName());
            } catch (KubeException e) {
                // A cancel ends the batch, but failures collected before it are still returned.
                if (e.kind() == KubeException.Kind.CANCELLED) {
                    break;
                }
                log.warn("Kubernetes write failed for {}: {}", target.getName(), e.getMessage());
                // Collected as "name - message" using the user-facing text; for example "web-1 - "
                // followed by that text.
                failures.add(target.getName() + " - " + e.userMessage());
            } catch (IllegalArgumentException e) {
                // Refused resources are collected with their raw message and are not logged.
                failures.add(target.getName() + " - " + e.getMessage());
            }
        }
        return List.copyOf(failures);
    }

    /** Resolves the selection an action applies to - chosen files win over the focused object. */
    static List<BrivezoResource> targets(List<BrivezoResource> selectedResources, BrivezoResource focusedResource) {
        // A non-empty selection wins over the focus; a null or empty selection with no focus gives
        // an empty list.
        List<BrivezoResource> candidates = selectedResources != null && !selectedResources.isEmpty()
                ? selectedResources
                : (focusedResource == null ? List.<BrivezoResource>of() : List.of(focusedResource));
        // Only objects survive, so a selection of [up entry, podA] resolves to [podA].
        return candidates.stream().filter(resource -> K8sResource.KIND_OBJECT.equals(K8sResource.kind(resource))).toList();
    }

    private static String list(List<BrivezoResource> targets) {
        StringBuilder names = new StringBuilder();
        for (BrivezoResource target : targets) {
            // Each name is preceded by a line separator, so the result starts on a new line after
            // the message text.
            names.append(System.lineSeparator()).append(target.getName());
        }
        return names.toString();
    }

    /**
     * Runs a piece of Kubernetes work under a cancellable background task, with its failure shown to
     * the user. Returns whether it succeeded - a cancelled action has nothing to report.
     */
    private boolean background(String title, KubeWork work) {
        // Holds the single failure, if any, raised inside the progress task.
        AtomicReference<KubeException> failure = new AtomicReference<>();
        K8sProgress.run(title, progress -> {
            try {
                work.run(K8sProgress.cancellation(progress));
            } catch (KubeException e) {
                failure.set(e);
            } catch (IllegalArgumentException e) {
                // Refusals are wrapped as COMMAND_FAILED so that they take the same error path as
                // a failed command.
                failure.set(new KubeException(KubeException.Kind.COMMAND_FAILED, e.getMessage(), e));
            }
        });
        KubeException error = failure.get();
        if (error == null) {
            return true;
        }
        // A cancelled action returns false without a dialog.
        if (error.kind() != KubeException.Kind.CANCELLED) {
            log.warn("Kubernetes {} failed: {}", title, error.getMessage());
            K8sDialogs.error(title, error);
        }
        return false;
    }

    /**
     * Asks for a fresh listing after a change: everything cached is dropped and the panel is re-read.
     */
    private void requestRefresh(Map<String, Object> eventData) {
        // The cached state is dropped first, so the re-read that follows cannot be served stale
        // data.
        service.invalidate();
        if (eventData != null) {
            // Tells the host to refresh through the event data; a non-null map must therefore
            // accept put.
            eventData.put("result.refresh", true);
        }
        BrivezoPluginContext current = context;
        if (current != null) {
            // Also asks the host, by event, to refresh the panel whose uuid matches this plugin's.
            current.getEventBus().emit("refresh.plugin.file.panel", Map.of("plugin.uuid", uuid), null);
        }
    }

    /**
     * Null means no shell applies to this resource, while an IOException means one was refused or
     * failed, and the user has already been told.
     */
    @Override
    public BrivezoTerminalSession openTerminal(BrivezoResource resource, int columns, int rows) throws IOException {
        // A shell only ever opens on a Pod's container.
        if (K8sResource.objectKind(resource) != K8sKind.PODS || K8sResource.objectName(resource) == null) {
            return null;
        }
        List<String> containers = K8sResource.containers(resource);
        // A container named on the resource itself wins; otherwise the Pod's first container is
        // used, and a Pod with none gets no shell.
        String container = K8sResource.documentArgument(resource) != null
                ? K8sResource.documentArgument(resource)
                : (containers.isEmpty() ? null : containers.getFirst());
        if (container == null) {
            return null;
        }

        String kubeContext = K8sResource.context(resource);
        String pod = K8sResource.objectName(resource);

        // A read-only context gets no shell at all.
        if (protection.isReadOnly(kubeContext)) {
            K8sDialogs.info(Messages.tr("shell.title"), Messages.tr("readonly.refused", kubeContext));
            // The refusal is shown to the user and also thrown, so the caller does not open a
            // terminal.
            throw new IOException(Messages.tr("readonly.refused", kubeContext));
        }
        // A protected context needs its name typed; declining surfaces as an IOException carrying
        // the cancelled message.
        if (protection.isProtected(kubeContext)
                && !K8sDialogs.confirmTyped(Messages.tr("shell.title"),
                        Messages.tr("shell.confirm", pod, container), kubeContext)) {
            throw new IOException(Messages.tr("error.cancelled"));
        }

        try {
            List<String> command = service.shellCommand(kubeContext, K8sResource.namespace(resource), pod, container);
            return PodTerminal.start(command, pod + "/" + container, columns, rows);
        } catch (IOException | RuntimeException e) {
            // Tell the user rather than dropping the panel into a silent dead terminal.
            log.warn("Could not open a shell in {}/{}: {}", pod, container, e.getMessage());
            K8sDialogs.error(Messages.tr("shell.title"), Messages.tr("shell.failed", pod, e.getMessage()));
            // Runtime failures are wrapped so that callers only ever see IOException.
            throw e instanceof IOException io ? io : new IOException(e.getMessage(), e);
        }
    }

    @Override
    public String getCurrentLocationDisplayText() {
        return location(currentResource);
    }

    /**
     * Builds "Kubernetes" when there is no context, otherwise "k8s: <context>" followed by each
     * part that is present. For context "dev" and namespace "apps" with no kind or name the result
     * is "k8s: dev / apps". Read-only is checked before protected, so a context that is both is
     * tagged read-only.
     */
    String location(BrivezoResource resource) {
        String kubeContext = K8sResource.context(resource);
        if (kubeContext == null) {
            return "Kubernetes";
        }
        StringBuilder location = new StringBuilder("k8s: ").append(kubeContext);
        String namespace = K8sResource.namespace(resource);
        if (namespace != null) {
            location.append(" / ").append(namespace);
        }
        K8sKind kind = K8sResource.objectKind(resource);
        if (kind != null) {
            location.append(" / ").append(kind.resource());
        }
        String name = K8sResource.objectName(resource);
        if (name != null) {
            location.append(" / ").append(name);
        }
        // A protected context is never shown as if it were safe to use.
        if (protection.isReadOnly(kubeContext)) {
            location.append("  [").append(Messages.tr("location.readonly")).append(']');
        } else if (protection.isProtected(kubeContext)) {
            location.append("  [").append(Messages.tr("location.protected")).append(']');
        }
        return location.toString();
    }

    @Override
    public String getWindowTitle() {
        return getCurrentLocationDisplayText();
    }

    @Override
    public String getSelectionSummaryText(List<BrivezoResource> selectedResources) {
        // An empty or null selection shows the location; one item shows its name followed by three
        // spaces and its Status when it has one; more items show a count.
        if (selectedResources == null || selectedResources.isEmpty()) {
            return getCurrentLocationDisplayText();
        }
        if (selectedResources.size() == 1) {
            BrivezoResource only = selectedResources.getFirst();
            String status = only.getMetadata("Status", "");
            return status.isEmpty() ? only.getName() : only.getName() + "   " + status;
        }
        return Messages.tr("summary.items", String.valueOf(selectedResources.size()));
    }

    /**
     * The columns reach the sink before any entry does, since every listing calls this before add.
     */
    private static BrivezoResourceData data(List<String> columns, EntrySink sink) {
        BrivezoResourceData data = new BrivezoResourceData();
        data.setColumnNames(columns);
        if (sink != null) {
            sink.columns(columns);
        }
        return data;
    }

    /**
     * Each entry goes to the returned data and, when present, to the sink in the same order.
     */
    private static void add(BrivezoResourceData data, EntrySink sink, BrivezoResource resource) {
        data.getEntries().add(resource);
        if (sink != null) {
            sink.add(resource);
        }
    }

    private static BrivezoMenuResource menu(String name, String key, String action) {
        return new BrivezoMenuResource(name, key, action);
    }

    private static BrivezoContextMenuItem action(String label, String action, String icon, boolean enabled, boolean destructive) {
        return BrivezoContextMenuItem.builder()
                .label(label)
                .actionType(action)
                .iconKey(icon)
                .enabled(enabled)
                .destructive(destructive)
                .build();
    }

    /**
     * A null flag leaves only the thread's interrupt state to decide.
     */
    private static boolean cancelled(AtomicBoolean cancelled) {
        return Thread.currentThread().isInterrupted() || (cancelled != null && cancelled.get());
    }

    private static BooleanSupplier cancellation(AtomicBoolean cancelled) {
        return () -> cancelled(cancelled);
    }

    /**
     * Package-private so that applyToAll can be called with any write operation; KubeWork stays
     * private to background.
     */
    @FunctionalInterface
    interface ObjectOperation {
        void apply(BrivezoResource resource, BooleanSupplier cancelled) throws KubeException;
    }

    @FunctionalInterface
    private interface KubeWork {
        void run(BooleanSupplier cancelled) throws KubeException;
    }
}
