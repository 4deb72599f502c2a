/*
 * Models the Kubernetes browser as a tree of panel resources: the root, contexts, namespaces and
 * kind folders are folders, objects are folders when their kind says so, and pod log folders,
 * fetched documents and local text results hang beneath them. Factory methods build each node
 * through base, which uses its URI as both uuid and full path and records the node kind plus
 * identifying values as string metadata. The static accessors read those values back, so parentOf
 * and objectFolder can rebuild an ancestor from a child's metadata alone. Document leaves carry a
 * DocumentSource that openInputStream calls to fetch their text on demand, while text leaves hold
 * their content in metadata.
 */
package dev.brivezo.plugin.core.panel.k8s;

import dev.brivezo.platform.plugin.BrivezoResource;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serial;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.OpenOption;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * Folder hierarchy of contexts, namespaces, kinds and objects plus read-only leaf resources.
 */
public final class K8sResource extends BrivezoResource {

	@Serial
	private static final long serialVersionUID = 1L;

	/**
	 * Prefix of the URIs built here; the root uses it bare, and uri and text start from it.
	 */
	public static final String ROOT_UUID = "k8s://";
	/**
	 * These keys match the metadata written by context(KubeContext), apart from Name, which rename
	 * stores.
	 */
	static final List<String> CONTEXT_COLUMNS = List.of("Name", "Cluster", "User", "Namespace", "Current");
	/**
	 * Name comes from rename and Description from kindFolder.
	 */
	static final List<String> KIND_COLUMNS = List.of("Name", "Description");
	/**
	 * Description is written by podLogs and document; text leaves leave it unset.
	 */
	static final List<String> FILE_COLUMNS = List.of("Name", "Description");

	/**
	 * The constructor sets this to TRUE on every instance, and isK8sResource tests it to tell
	 * these resources from other platform resources.
	 */
	static final String MARKER = "brivezo.k8s.panel";
	/**
	 * Metadata key whose value is one of the KIND_ constants below; parentOf and openInputStream
	 * branch on it.
	 */
	static final String KIND = "brivezo.k8s.kind";
	static final String KIND_ROOT = "root";
	static final String KIND_CONTEXT = "context";
	static final String KIND_NAMESPACE = "namespace";
	static final String KIND_KIND = "kind";
	static final String KIND_OBJECT = "object";
	static final String KIND_POD_LOGS = "pod-logs";
	static final String KIND_DOCUMENT = "document";
	static final String KIND_TEXT = "text";
	static final String CONTEXT = "brivezo.k8s.context";
	/**
	 * Kept on every node below a context so that a rebuilt parent still knows the context's
	 * default namespace; readers fall back to "default".
	 */
	static final String DEFAULT_NAMESPACE = "brivezo.k8s.context.namespace";
	static final String NAMESPACE = "brivezo.k8s.namespace";
	static final String OBJECT_KIND = "brivezo.k8s.object.kind";
	static final String OBJECT_NAME = "brivezo.k8s.object.name";
	/**
	 * Container and restarted-container names are stored comma-joined, e.g. "app,sidecar", and
	 * split again by containers and restarted.
	 */
	static final String CONTAINERS = "brivezo.k8s.containers";
	static final String RESTARTED = "brivezo.k8s.restarted";
	static final String CONTROLLED = "brivezo.k8s.controlled";
	static final String HEALTH = "brivezo.k8s.health";
	static final String DOCUMENT = "brivezo.k8s.document";
	static final String DOCUMENT_ARGUMENT = "brivezo.k8s.document.argument";
	static final String TEXT_CONTENT = "brivezo.k8s.text";
	/**
	 * The constructor gives all three timestamps of each node this fixed Unix-epoch value.
	 */
	private static final LocalDateTime EPOCH = LocalDateTime.ofEpochSecond(0, 0, ZoneOffset.UTC);

	/**
	 * Stored by name under DOCUMENT and turned back into the enum by document(BrivezoResource)
	 * with valueOf.
	 */
	enum Document {
		YAML, DESCRIBE, EVENTS, LOG, PREVIOUS_LOG, DATA
	}

	/**
	 * Receives the document node itself, so an implementation can read context, namespace, object
	 * and argument from its metadata, together with the supplier that reports cancellation.
	 */
	@FunctionalInterface interface DocumentSource {
		String fetch(K8sResource document, BooleanSupplier cancelled) throws KubeException;
	}

	/**
	 * Transient, so a deserialized node has no source and openInputStream passes it to the
	 * superclass.
	 */
	private transient DocumentSource source;

	/**
	 * Private; every node comes from base, which sets identity and kind after this constructor
	 * marks the node and fixes its timestamps.
	 */
	private K8sResource(DocumentSource source) {
		super(null);
		this.source = source;
		getMetadata().put(MARKER, Boolean.TRUE);
		setReadable(true);
		setCreatedDateTime(EPOCH);
		setLastModifiedDateTime(EPOCH);
		setLastAccessDateTime(EPOCH);
	}

	public static K8sResource root() {
		return base(null, KIND_ROOT, ROOT_UUID, "Kubernetes", true);
	}

	static K8sResource context(KubeContext context) {
		// The two-argument form sets the URI, CONTEXT and DEFAULT_NAMESPACE; this adds the display
		// columns, with Current set to "*" only for the current context.
		K8sResource result = context(context.name(), context.defaultNamespace());
		result.getMetadata().put("Cluster", Json.dash(context.cluster()));
		result.getMetadata().put("User", Json.dash(context.user()));
		result.getMetadata().put("Namespace", context.defaultNamespace());
		result.getMetadata().put("Current", context.current() ? "*" : "");
		return result;
	}

	static K8sResource context(String context, String defaultNamespace) {
		K8sResource result = base(null, KIND_CONTEXT, uri(context), context, true);
		result.getMetadata().put(CONTEXT, context);
		// A null default namespace becomes "default".
		result.getMetadata().put(DEFAULT_NAMESPACE, defaultNamespace == null ? "default" : defaultNamespace);
		return result;
	}

	static K8sResource namespace(String context, String defaultNamespace, String namespace) {
		K8sResource result = base(null, KIND_NAMESPACE, uri(context, namespace), namespace, true);
		result.getMetadata().put(CONTEXT, context);
		result.getMetadata().put(DEFAULT_NAMESPACE, defaultNamespace);
		result.getMetadata().put(NAMESPACE, namespace);
		return result;
	}

	static K8sResource namespace(String context, String defaultNamespace, KubeObject object) {
		K8sResource result = namespace(context, defaultNamespace, object.name());
		// Column entries are written after the fixed keys, so a column with the same key, such as
		// Name, replaces the earlier value.
		object.columns().forEach(result.getMetadata()::put);
		result.getMetadata().put(HEALTH, object.health().name());
		return result;
	}

	static K8sResource kindFolder(String context, String defaultNamespace, String namespace, K8sKind kind) {
		K8sResource result = base(null, KIND_KIND, uri(context, namespace, kind.resource()), kind.resource(), true);
		result.getMetadata().put(CONTEXT, context);
		result.getMetadata().put(DEFAULT_NAMESPACE, defaultNamespace);
		result.getMetadata().put(NAMESPACE, namespace);
		result.getMetadata().put(OBJECT_KIND, kind.name());
		result.getMetadata().put("Description", Messages.tr("kind." + kind.resource()));
		return result;
	}

	static K8sResource object(String context, String defaultNamespace, KubeObject object) {
		K8sKind kind = object.kind();
		// The object's own namespace forms the URI, and kind.folder() decides whether the object
		// opens as a folder.
		K8sResource result = base(null, KIND_OBJECT, uri(context, object.namespace(), kind.resource(), object.name()),
				object.name(), kind.folder());
		result.getMetadata().put(CONTEXT, context);
		result.getMetadata().put(DEFAULT_NAMESPACE, defaultNamespace);
		result.getMetadata().put(NAMESPACE, object.namespace());
		result.getMetadata().put(OBJECT_KIND, kind.name());
		result.getMetadata().put(OBJECT_NAME, object.name());
		result.getMetadata().put(CONTAINERS, String.join(",", object.containers()));
		result.getMetadata().put(RESTARTED, String.join(",", object.restarted()));
		result.getMetadata().put(CONTROLLED, String.valueOf(object.controlled()));
		result.getMetadata().put(HEALTH, object.health().name());
		object.columns().forEach(result.getMetadata()::put);
		return result;
	}

	static K8sResource podLogs(K8sResource pod) {
		K8sResource result = base(null, KIND_POD_LOGS, pod.getUuid() + "logs/", "logs", true);
		copyObject(pod, result);
		result.getMetadata().put("Description", Messages.tr("file.logs"));
		return result;
	}

	static K8sResource document(K8sResource owner, Document document, String argument, String name, String description,
			DocumentSource source) {
		K8sResource result = base(source, KIND_DOCUMENT, owner.getUuid() + encode(name), name, false);
		copyObject(owner, result);
		result.getMetadata().put(DOCUMENT, document.name());
		// A null argument leaves DOCUMENT_ARGUMENT unset, so documentArgument returns null.
		if (argument != null) {
			result.getMetadata().put(DOCUMENT_ARGUMENT, argument);
		}
		result.getMetadata().put("Description", description == null ? "" : description);
		return result;
	}

	/** Small local result whose content is kept in metadata. */
	static K8sResource text(String title, String name, String content) {
		// A random UUID gives each text result its own URI; the full path is then replaced by the
		// title.
		K8sResource result = base(null, KIND_TEXT, ROOT_UUID + "text/" + UUID.randomUUID(), name, false);
		result.setFullPath(title);
		result.getMetadata().put(TEXT_CONTENT, content == null ? "" : content);
		return result;
	}

	static K8sResource up(K8sResource target) {
		// Renames the given node in place, changing both its name and Name column, and returns the
		// same instance.
		target.rename("..");
		return target;
	}

	static K8sResource parentOf(BrivezoResource resource) {
		String context = context(resource);
		// A null resource keeps this null; otherwise a missing value reads as "default".
		String contextNamespace = resource == null ? null : resource.getMetadata(DEFAULT_NAMESPACE, "default");
		// The switch needs a non-null value, so a missing kind maps to "" and reaches default.
		return switch (kind(resource) == null ? "" : kind(resource)) {
			case KIND_CONTEXT -> root();
			case KIND_NAMESPACE -> context(context, contextNamespace);
			case KIND_KIND -> namespace(context, contextNamespace, namespace(resource));
			case KIND_OBJECT -> kindFolder(context, contextNamespace, namespace(resource), objectKind(resource));
			case KIND_POD_LOGS -> objectFolder(resource);
			default -> null;
		};
	}

	/**
	 * Rebuilds a KubeObject from copied metadata with empty columns and HEALTHY health, so the
	 * returned folder lacks the display columns and real health of the listed object.
	 */
	static K8sResource objectFolder(BrivezoResource document) {
		K8sKind kind = objectKind(document);
		KubeObject object = new KubeObject(kind, namespace(document), objectName(document), Map.of(),
				KubeObject.Health.HEALTHY, containers(document), restarted(document), controlled(document));
		return object(context(document), document.getMetadata(DEFAULT_NAMESPACE, "default"), object);
	}

	@Override public InputStream openInputStream(OpenOption... options) throws Exception {
		// Text leaves are served from metadata as UTF-8 with no cluster call.
		if (KIND_TEXT.equals(kind(this))) {
			String content = getMetadata(TEXT_CONTENT, "");
			return new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8));
		}
		if (KIND_DOCUMENT.equals(kind(this)) && source != null) {
			try {
				// The cancellation check reads the interrupt flag of whichever thread is reading,
				// so interrupting that thread lets the source stop; a null result becomes an empty
				// stream.
				String content = source.fetch(this, () -> Thread.currentThread().isInterrupted());
				return new ByteArrayInputStream((content == null ? "" : content).getBytes(StandardCharsets.UTF_8));
			} catch (KubeException e) {
				// Cluster failures surface as IOException carrying the translated user message,
				// with the KubeException kept as cause.
				throw new IOException(e.userMessage(), e);
			}
		}
		// Other kinds, and documents without a source, go to the superclass.
		return super.openInputStream(options);
	}

	public static boolean isK8sResource(BrivezoResource resource) {
		return resource != null && resource.getMetadata(MARKER, Boolean.FALSE);
	}

	static String kind(BrivezoResource resource) {
		return resource == null ? null : resource.getMetadata(KIND, null);
	}

	static String context(BrivezoResource resource) {
		return resource == null ? null : resource.getMetadata(CONTEXT, null);
	}

	static String defaultNamespace(BrivezoResource resource) {
		return resource == null ? "default" : resource.getMetadata(DEFAULT_NAMESPACE, "default");
	}

	static String namespace(BrivezoResource resource) {
		return resource == null ? null : resource.getMetadata(NAMESPACE, null);
	}

	static K8sKind objectKind(BrivezoResource resource) {
		// A missing value or an unknown enum name gives null instead of an exception.
		String value = resource == null ? null : resource.getMetadata(OBJECT_KIND, null);
		if (value == null) {
			return null;
		}
		try {
			return K8sKind.valueOf(value);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	static String objectName(BrivezoResource resource) {
		return resource == null ? null : resource.getMetadata(OBJECT_NAME, null);
	}

	static List<String> containers(BrivezoResource resource) {
		String value = resource == null ? "" : resource.getMetadata(CONTAINERS, "");
		// An empty value gives an empty list; otherwise the result is a fixed-size list backed by
		// the split array.
		return value.isEmpty() ? List.of() : Arrays.asList(value.split(","));
	}

	static List<String> restarted(BrivezoResource resource) {
		String value = resource == null ? "" : resource.getMetadata(RESTARTED, "");
		return value.isEmpty() ? List.of() : Arrays.asList(value.split(","));
	}

	static boolean controlled(BrivezoResource resource) {
		// A null resource or missing value reads as false.
		return resource != null && Boolean.parseBoolean(resource.getMetadata(CONTROLLED, "false"));
	}

	static Document document(BrivezoResource resource) {
		String value = resource == null ? null : resource.getMetadata(DOCUMENT, null);
		return value == null ? null : Document.valueOf(value);
	}

	static String documentArgument(BrivezoResource resource) {
		return resource == null ? null : resource.getMetadata(DOCUMENT_ARGUMENT, null);
	}

	static String uri(String... segments) {
		StringBuilder result = new StringBuilder(ROOT_UUID);
		for (String segment : segments) {
			result.append(encode(segment)).append('/');
		}
		return result.toString();
	}

	private static String encode(String segment) {
		return URLEncoder.encode(segment, StandardCharsets.UTF_8);
	}

	private static void copyObject(K8sResource source, K8sResource destination) {
		// Only these identifying keys are copied; display columns, HEALTH and the node kind stay
		// behind, and null values are skipped.
		for (String key : List.of(CONTEXT, DEFAULT_NAMESPACE, NAMESPACE, OBJECT_KIND, OBJECT_NAME, CONTAINERS, RESTARTED,
				CONTROLLED)) {
			String value = source.getMetadata(key, null);
			if (value != null) {
				destination.getMetadata().put(key, value);
			}
		}
	}

	private static K8sResource base(DocumentSource source, String kind, String uri, String title, boolean folder) {
		K8sResource result = new K8sResource(source);
		// The URI serves as both uuid and full path; text later replaces the full path.
		result.setUuid(uri);
		result.setFullPath(uri);
		result.setFolder(folder);
		result.getMetadata().put(KIND, kind);
		result.rename(title);
		return result;
	}

	private void rename(String value) {
		setName(value);
		// The name is mirrored into the Name column that each column list begins with.
		getMetadata().put("Name", value);
	}
}
