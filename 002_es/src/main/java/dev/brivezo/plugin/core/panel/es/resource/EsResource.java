package dev.brivezo.plugin.core.panel.es.resource;

import dev.brivezo.platform.plugin.BrivezoResource;
import dev.brivezo.plugin.core.panel.es.client.EsClient;
import dev.brivezo.plugin.core.panel.es.connection.EsConnectionProfile;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.OpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Locale;
import java.util.regex.Pattern;

public final class EsResource extends BrivezoResource {

    private static final long serialVersionUID = 1L;

    private final ResourceKind kind;
    private String profileId;
    private String indexName;
    /**
     * Set only by the file and doc factories; null for every other kind.
     */
    private byte[] content;
    /**
     * Transient, so it is null again after deserialization; only the index factories and
     * parentEntry set it.
     */
    private transient EsClient.IndexEntry indexEntry;

    private EsResource(ResourceKind kind) {
        super(null);
        this.kind = kind;
    }

    public ResourceKind getKind() {
        return kind;
    }

    public String getProfileId() {
        return profileId;
    }

    public String getIndexName() {
        return indexName;
    }

    public EsClient.IndexEntry getIndexEntry() {
        return indexEntry;
    }

    public String getText() {
        // Null for kinds without content.
        return content == null ? null : new String(content, StandardCharsets.UTF_8);
    }

    @Override
    public InputStream openInputStream(OpenOption... options) throws Exception {
        // Folder and marker kinds have no bytes of their own and fall back to the base
        // implementation.
        if (content == null) {
            return super.openInputStream(options);
        }
        // Each call opens a new stream over the same array; the options are not used on this path.
        return new ByteArrayInputStream(content);
    }

    public static EsResource explorerRoot() {
        EsResource r = new EsResource(ResourceKind.EXPLORER_ROOT);
        // The root uses the bare scheme as uuid and path; connection uuids append the profile id
        // to it.
        r.setUuid("es://");
        r.setFullPath("es://");
        r.setName("Elasticsearch Explorer");
        r.setFolder(true);
        return r;
    }

    public static EsResource connection(EsConnectionProfile profile) {
        EsResource r = new EsResource(ResourceKind.CONNECTION);
        r.profileId = profile.getId();
        r.setUuid("es://" + profile.getId());
        // Path and name come from the display name, while the uuid depends only on the profile id.
        r.setFullPath(profile.getName());
        r.setName(profile.getName());
        r.setFolder(true);
        r.getMetadata().put("Name", profile.getName());
        r.getMetadata().put("URL", profile.getDisplayTarget());
        return r;
    }

    public static EsResource index(String profileId, EsClient.IndexEntry entry, String typeLabel) {
        EsResource r = new EsResource(ResourceKind.INDEX);
        r.profileId = profileId;
        r.indexName = entry.name();
        r.indexEntry = entry;
        r.setUuid("es://" + profileId + "/" + entry.name());
        r.setFullPath(entry.name());
        r.setName(entry.name());
        r.setFolder(true);
        // Length is the index store size in bytes.
        r.setLength(entry.storeBytes());
        r.getMetadata().put("Name", entry.name());
        r.getMetadata().put("Type", typeLabel);
        // Only an entry of kind INDEX can show as closed; then "closed" replaces the health value.
        boolean closed = entry.kind() == EsClient.IndexKind.INDEX && "close".equals(entry.status());
        r.getMetadata().put("Health", closed ? "closed" : entry.health());
        // Grouped digits in the root locale, e.g. 1234567 becomes "1,234,567".
        r.getMetadata().put("Docs", String.format(Locale.ROOT, "%,d", entry.docsCount()));
        r.getMetadata().put("Size", humanSize(entry.storeBytes()));
        r.getMetadata().put("Aliases", String.join(", ", entry.aliases()));
        return r;
    }

    /**
     * Bare index node for when only the name is known; unlike the other overload it fills no
     * metadata and does not set a length.
     */
    public static EsResource index(String profileId, String indexName, EsClient.IndexEntry entryOrNull) {
        EsResource r = new EsResource(ResourceKind.INDEX);
        r.profileId = profileId;
        r.indexName = indexName;
        r.indexEntry = entryOrNull;
        r.setUuid("es://" + profileId + "/" + indexName);
        r.setFullPath(indexName);
        r.setName(indexName);
        r.setFolder(true);
        return r;
    }

    public static EsResource docs(String profileId, String indexName) {
        EsResource r = new EsResource(ResourceKind.DOCS);
        r.profileId = profileId;
        r.indexName = indexName;
        // The "docs" folder sits one level below its index in both uuid and path.
        r.setUuid("es://" + profileId + "/" + indexName + "/docs");
        r.setFullPath(indexName + "/docs");
        r.setName("docs");
        r.setFolder(true);
        r.getMetadata().put("Name", "docs");
        return r;
    }

    public static EsResource file(String profileId, String indexName, String fileName, String text) {
        EsResource r = new EsResource(ResourceKind.FILE);
        r.profileId = profileId;
        r.indexName = indexName;
        // Length and Size both come from the UTF-8 byte count, not the character count.
        r.content = text.getBytes(StandardCharsets.UTF_8);
        r.setUuid("es://" + profileId + "/" + indexName + "/" + fileName);
        r.setFullPath(indexName + "/" + fileName);
        r.setName(fileName);
        r.setFolder(false);
        r.setLength(r.content.length);
        r.getMetadata().put("Name", fileName);
        r.getMetadata().put("Size", humanSize(r.content.length));
        return r;
    }

    public static EsResource doc(String profileId, String indexName, String concreteIndex,
            String id, String json, String timestamp) {
        // The default file name is derived from the id alone.
        return doc(profileId, indexName, concreteIndex, id, json, timestamp, docFileName(id));
    }

    public static EsResource doc(String profileId, String indexName, String concreteIndex,
            String id, String json, String timestamp, String fileName) {
        EsResource r = new EsResource(ResourceKind.DOC);
        r.profileId = profileId;
        r.indexName = indexName;
        r.content = json.getBytes(StandardCharsets.UTF_8);
        // The uuid uses the concrete index and raw id, while path and name use fileName, so two
        // docs with equal file names in different concrete indices still get distinct uuids.
        r.setUuid("es://" + profileId + "/" + indexName + "/docs/" + concreteIndex + "/" + id);
        r.setFullPath(indexName + "/docs/" + fileName);
        r.setName(fileName);
        r.setFolder(false);
        r.setLength(r.content.length);
        r.getMetadata().put("Name", fileName);
        r.getMetadata().put("Size", humanSize(r.content.length));
        // A null timestamp is stored as an empty string.
        r.getMetadata().put("Timestamp", timestamp == null ? "" : timestamp);
        r.getMetadata().put("Index", concreteIndex);
        return r;
    }

    /**
     * Marker entry in a docs listing whose name is the given text. It has
     * an empty full path and is not readable.
     */
    public static EsResource limitMarker(String profileId, String indexName, String text) {
        EsResource r = new EsResource(ResourceKind.LIMIT_MARKER);
        r.profileId = profileId;
        r.indexName = indexName;
        // The fixed "#limit" suffix gives one marker uuid per index docs folder.
        r.setUuid("es://" + profileId + "/" + indexName + "/docs/#limit");
        r.setFullPath("");
        r.setName(text);
        r.setFolder(false);
        r.setReadable(false);
        r.getMetadata().put("Name", text);
        return r;
    }

    /**
     * Copy of {@code parent} named "..", keeping its kind, path and profile
     * context.
     */
    public static EsResource parentEntry(EsResource parent) {
        // Also shares the parent's uuid and index entry, and is always a folder whatever the
        // parent is.
        EsResource r = new EsResource(parent.kind);
        r.profileId = parent.profileId;
        r.indexName = parent.indexName;
        r.indexEntry = parent.indexEntry;
        r.setUuid(parent.getUuid());
        r.setFullPath(parent.getFullPath());
        r.setName("..");
        r.setFolder(true);
        return r;
    }

    /**
     * Backslash, slash, colon, asterisk, question mark, double quote, angle brackets, pipe and any
     * control character; each match is replaced by an underscore.
     */
    private static final Pattern UNSAFE = Pattern.compile("[\\\\/:*?\"<>|\\p{Cntrl}]");
    /**
     * Matches the whole name case-insensitively, with or without an extension, e.g. "con",
     * "NUL.txt" and "COM0".
     */
    private static final Pattern RESERVED = Pattern.compile("(?i)(CON|PRN|AUX|NUL|COM[0-9]|LPT[0-9])(\\..*)?");

    /**
     * Maps a document id to a ".json" file name that is legal on Windows.
     * Ids with unsafe or control characters, trailing dots/spaces, reserved
     * DOS names (CON, NUL, COM1, ...) or more than {@link #MAX_NAME_CHARS}
     * characters get a short hash of the raw id appended.
     */
    public static String docFileName(String id) {
        String text = id == null ? "" : id;
        String safe = UNSAFE.matcher(text).replaceAll("_");
        // Valid only when no character was replaced and all other checks pass, e.g. "order-17"
        // becomes "order-17.json", while "a/b" becomes "a_b~" plus the hash and ".json".
        boolean valid = safe.equals(text)
                && !safe.isBlank()
                && !safe.endsWith(".")
                && !safe.endsWith(" ")
                && !RESERVED.matcher(safe).matches()
                && safe.length() <= MAX_NAME_CHARS;
        if (valid) {
            return safe + ".json";
        }
        // Keep a readable (truncated) prefix; the hash of the raw id keeps
        // distinct ids apart after unsafe characters were mapped to "_".
        String base = safe.length() > MAX_NAME_CHARS ? safe.substring(0, MAX_NAME_CHARS) : safe;
        return base.strip() + "~" + shortHash(text) + ".json";
    }

    /** Longest id kept as the readable part of a doc file name. */
    static final int MAX_NAME_CHARS = 120;

    /**
     * Variant whose hash is derived from "{concrete index}/{id}", so documents
     * with the same id in different concrete indices get different names.
     * The readable part stays the id; ids longer than
     * {@link #MAX_NAME_CHARS} characters are truncated.
     */
    public static String docFileName(String concreteIndex, String id) {
        // Reuses the single-argument result and swaps only its ".json" ending, so an id that
        // already needed a hash ends up with two hash parts.
        String plain = docFileName(id);
        // Strip the ".json" suffix and append the hash of index and id.
        return plain.substring(0, plain.length() - ".json".length())
                + "~" + shortHash(concreteIndex + "/" + id) + ".json";
    }

    private static String shortHash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(text.getBytes(StandardCharsets.UTF_8));
            // The first 4 digest bytes as 8 lowercase hex characters.
            return HexFormat.of().formatHex(digest, 0, 4);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    public static String humanSize(long bytes) {
        // Below 1024 bytes the exact count is shown, e.g. "512 B"; negative values also land here.
        if (bytes < 1024) {
            return bytes + " B";
        }
        String[] units = {"KB", "MB", "GB", "TB", "PB"};
        double value = bytes;
        int unit = -1;
        // Divides by 1024 per step and stops at PB, so larger values show more than 1024 PB; e.g.
        // 1536 gives "1.5 KB" and 5242880 gives "5.0 MB".
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.ROOT, "%.1f %s", value, units[unit]);
    }
}
