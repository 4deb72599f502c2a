/*
 * Answers transfer messages for the "connections" section: handle checks the protocol version and
 * section type, then dispatches to describe, snapshot, readSecrets, findEmbeddedSecrets, apply or
 * remove, and writes each result back into the same data map. snapshot exports every stored
 * profile with URL credentials removed and records the profiles by row id in lastSnapshot.
 * readSecrets consults that map, so a generated "#n" row id only resolves after the snapshot that
 * produced it. Secrets come from the credential store first and from the URL otherwise, both
 * through EsUrlSecrets. apply builds profiles from imported field maps, strips their URLs and
 * hands back the secrets it removed, keyed by new id.
 */
package dev.brivezo.plugin.core.panel.es.transfer;

import dev.brivezo.plugin.core.panel.es.connection.AuthType;
import dev.brivezo.plugin.core.panel.es.connection.ConnectionProfileStore;
import dev.brivezo.plugin.core.panel.es.connection.CredentialStore;
import dev.brivezo.plugin.core.panel.es.connection.EsConnectionProfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

/**
 * Exports, imports, and removes Elasticsearch connections through the transfer
 * API. Stored passwords, inline URI credentials, and known secret query
 * parameters are reported as secrets; the other fields are exported as they are.
 *
 * <p>{@link #handle} only answers messages stamped with a supported
 * {@code transfer.protocol} version; others are ignored.
 */
@Slf4j
public final class EsTransfer {

    /**
     * The six action names; handles and the switch in handle list the same set.
     */
    public static final String Describe = "transfer.describe";
    public static final String Snapshot = "transfer.snapshot";
    public static final String ReadSecrets = "transfer.readSecrets";
    public static final String FindEmbeddedSecrets = "transfer.findEmbeddedSecrets";
    public static final String Apply = "transfer.apply";
    public static final String Remove = "transfer.remove";

    /**
     * Compared against "transfer.protocol", which must arrive as a boxed Integer.
     */
    static final int ProtocolVersion = 1;
    static final String Type = "connections";
    static final int SectionVersion = 1;

    static final String Name = "name";
    static final String Url = "url";
    static final String AuthTypeField = "authType";
    static final String Username = "username";
    static final String CaCertPath = "caCertPath";
    static final String TrustAllCertificates = "trustAllCertificates";
    static final String Secret = "secret";

    private final ConnectionProfileStore profiles;
    private final CredentialStore credentials;
    // Profiles of the last snapshot by row id, so readSecrets can find them again.
    private Map<String, EsConnectionProfile> lastSnapshot = Map.of();

    public EsTransfer(ConnectionProfileStore profiles, CredentialStore credentials) {
        this.profiles = profiles;
        this.credentials = credentials;
    }

    /** Whether this component answers the given action. */
    public static boolean handles(String action) {
        return switch (action) {
            case Describe, Snapshot, ReadSecrets, FindEmbeddedSecrets, Apply, Remove -> true;
            default -> false;
        };
    }

    /**
     * Handles one transfer message, reading the request from and writing the
     * response into {@code data}. Ignored when the protocol version is not one
     * this component understands.
     */
    public void handle(String action, Map<String, Object> data) {
        // A missing key, a Long or the string "1" all fail the Integer pattern, so such messages
        // are dropped silently with nothing written back.
        if (!(data.get("transfer.protocol") instanceof Integer version) || version != ProtocolVersion) {
            return;
        }
        // Describe is answered for any section; other actions only for this one.
        if (!Describe.equals(action) && !Type.equals(data.get("type"))) {
            return;
        }
        switch (action) {
            case Describe -> data.put("transfer.providers", List.of(describe()));
            case Snapshot -> data.put("rows", snapshot());
            // A missing rowId becomes the text "null" rather than null, so readSecrets never
            // receives null.
            case ReadSecrets -> data.put("secrets", readSecrets(String.valueOf(data.get("rowId"))));
            case FindEmbeddedSecrets -> data.put("fieldNames", findEmbeddedSecrets(strings(data.get("fields"))));
            case Apply -> {
                Map<String, Object> recovered = apply(items(data.get("items")));
                // The key is left out entirely when nothing was recovered, so callers see no entry
                // rather than an empty map.
                if (!recovered.isEmpty()) {
                    data.put("recoveredSecrets", recovered);
                }
            }
            // Remove writes no response into data.
            case Remove -> remove(ids(data.get("ids")));
            default -> { }
        }
    }

    /**
     * Kinds per field; fieldNames reads the "fields" list back out of this map, so any new field
     * added here also appears there.
     */
    static Map<String, Object> describe() {
        List<Map<String, Object>> fields = new ArrayList<>();
        fields.add(field(Name, "PLAIN"));
        fields.add(field(Url, "ROUTING"));
        fields.add(field(AuthTypeField, "PLAIN"));
        fields.add(field(Username, "PLAIN"));
        fields.add(field(CaCertPath, "PATH"));
        fields.add(field(TrustAllCertificates, "ROUTING"));
        // Built apart from field() because the secret entry also carries an empty
        // credentialSuffix.
        fields.add(Map.of("name", Secret, "kind", "SECRET", "credentialSuffix", ""));
        return Map.of(
                "type", Type,
                "version", SectionVersion,
                "title", "Elasticsearch",
                "fields", fields);
    }

    /**
     * index counts every profile, including those with ids, so "#n" is the 1-based position in
     * loadAll: ids [a, blank, c] give rows a, #2, c.
     */
    List<Map<String, Object>> snapshot() {
        List<Map<String, Object>> rows = new ArrayList<>();
        Map<String, EsConnectionProfile> byRow = new HashMap<>();
        int index = 0;
        for (EsConnectionProfile profile : profiles.loadAll()) {
            index++;
            // Rows without an id get one for this export so a later readSecrets
            // can still address them.
            String rowId = profile.getId() == null || profile.getId().isBlank() ? "#" + index : profile.getId();
            // With duplicate ids the later profile replaces the earlier one here, while both still
            // appear as rows.
            byRow.put(rowId, profile);
            Map<String, Object> row = new HashMap<>();
            row.put("rowId", rowId);
            row.put("label", profile.getName() == null || profile.getName().isBlank()
                    ? rowId : profile.getName());
            row.put("fields", fields(profile));
            // Calls secrets, which may query the credential store once per profile.
            row.put("hasSecrets", !secrets(profile).isEmpty());
            rows.add(row);
        }
        // Swapped in only after the loop, so if loadAll throws the previous snapshot stays in
        // place.
        lastSnapshot = byRow;
        return rows;
    }

    Map<String, String> readSecrets(String rowId) {
        EsConnectionProfile profile = lastSnapshot.get(rowId);
        // "#" ids exist only inside a snapshot; real ids missing from it, such as a profile added
        // since, are looked up in the store, taking the first match.
        if (profile == null && !rowId.startsWith("#")) {
            profile = profiles.loadAll().stream()
                    .filter(p -> rowId.equals(p.getId())).findFirst().orElse(null);
        }
        // An unknown row yields an empty map, not null.
        return profile == null ? Map.of() : secrets(profile);
    }

    /**
     * Names the fields that embed secrets: the URL when it carries credentials.
     */
    static List<String> findEmbeddedSecrets(Map<String, String> fields) {
        return EsUrlSecrets.split(fields.get(Url)).hasSecrets() ? List.of(Url) : List.of();
    }

    /**
     * Creates the profiles under the ids the host assigned, with credentials
     * stripped from their URLs. Returns the secrets taken from the URLs by new
     * id.
     */
    Map<String, Object> apply(List<Map<String, Object>> items) {
        List<EsConnectionProfile> added = new ArrayList<>();
        Map<String, Object> recovered = new LinkedHashMap<>();
        for (Map<String, Object> item : items) {
            // newId must be a non-blank String; any other type fails too.
            if (!(item.get("newId") instanceof String id) || id.isBlank()) {
                throw new IllegalArgumentException("An imported connection has no id");
            }
            Map<String, String> fields = strings(item.get("fields"));
            AuthType authType = authType(fields.get(AuthTypeField));
            String username = fields.get(Username);
            EsUrlSecrets.Split url = EsUrlSecrets.split(fields.get(Url));
            String secret = url.secretFor(authType);
            if (secret != null) {
                recovered.put(id, Map.of(Secret, secret));
                // The stripped URL loses its user name, so keep it when the
                // fields have none.
                if ((username == null || username.isBlank())
                        && url.user() != null && !url.user().isBlank()) {
                    username = url.user();
                }
            }
            // url.url() is the stripped URL, or null when the fields have no url.
            added.add(EsConnectionProfile.builder()
                    .id(id)
                    .name(blankTo(fields.get(Name), "Imported connection"))
                    .url(url.url())
                    .authType(authType)
                    .username(username)
                    .caCertPath(fields.get(CaCertPath))
                    .trustAllCertificates(Boolean.parseBoolean(fields.get(TrustAllCertificates)))
                    .build());
        }
        profiles.addAll(added);
        return recovered;
    }

    void remove(List<String> ids) {
        // Duplicate ids collapse in the set before removal.
        profiles.removeAll(new HashSet<>(ids));
    }

    // Exported fields; the URL is exported without its embedded credentials.
    static Map<String, Object> fields(EsConnectionProfile profile) {
        // put skips null and blank values, so those fields are absent; the LinkedHashMap keeps the
        // describe order.
        Map<String, Object> fields = new LinkedHashMap<>();
        put(fields, Name, profile.getName());
        put(fields, Url, EsUrlSecrets.split(profile.getUrl()).url());
        put(fields, AuthTypeField, profile.getAuthType() == null ? null : profile.getAuthType().name());
        put(fields, Username, profile.getUsername());
        put(fields, CaCertPath, profile.getCaCertPath());
        // Written directly, so this field is always present as "true" or "false".
        fields.put(TrustAllCertificates, String.valueOf(profile.isTrustAllCertificates()));
        return fields;
    }

    // Stored password first; URL-embedded material only when no such secret
    // exists.
    private Map<String, String> secrets(EsConnectionProfile profile) {
        String id = profile.getId();
        // Profiles without an id skip the credential-store lookup.
        String secret = id == null || id.isBlank() ? null : credentials.loadPassword(id);
        if (secret == null || secret.isBlank()) {
            // secretFor returns null for a null auth type, which ends in an empty map.
            secret = EsUrlSecrets.split(profile.getUrl()).secretFor(profile.getAuthType());
        }
        // A blank secret is treated as no secret.
        return secret == null || secret.isBlank() ? Map.of() : Map.of(Secret, secret);
    }

    private static AuthType authType(String value) {
        if (value == null || value.isBlank()) {
            return AuthType.NONE;
        }
        try {
            // Only trimmed, not case-folded: "basic" fails valueOf and imports as NONE.
            return AuthType.valueOf(value.trim());
        } catch (IllegalArgumentException e) {
            // Unknown auth types are imported as none.
            log.warn("An imported Elasticsearch connection has an unknown auth type {}; using none", value);
            return AuthType.NONE;
        }
    }

    private static Map<String, Object> field(String name, String kind) {
        return Map.of("name", name, "kind", kind);
    }

    private static void put(Map<String, Object> fields, String name, String value) {
        if (value != null && !value.isBlank()) {
            fields.put(name, value);
        }
    }

    private static String blankTo(String value, String fallback) {
        return value == null || value.isBlank() ? fallback : value;
    }

    /**
     * Non-map input gives an empty map; entries with non-String keys or values are dropped.
     */
    private static Map<String, String> strings(Object raw) {
        Map<String, String> map = new HashMap<>();
        if (raw instanceof Map<?, ?> values) {
            values.forEach((key, value) -> {
                if (key instanceof String name && value instanceof String text) {
                    map.put(name, text);
                }
            });
        }
        return map;
    }

    /**
     * Only the element type is checked; keys are not, and apply reads items only through get, so a
     * non-String key is never matched.
     */
    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> items(Object raw) {
        List<Map<String, Object>> items = new ArrayList<>();
        if (raw instanceof List<?> list) {
            for (Object item : list) {
                if (item instanceof Map<?, ?> map) {
                    items.add((Map<String, Object>) map);
                }
            }
        }
        return items;
    }

    /**
     * Non-String entries are skipped, as is any non-list input.
     */
    private static List<String> ids(Object raw) {
        List<String> ids = new ArrayList<>();
        if (raw instanceof List<?> list) {
            for (Object id : list) {
                if (id instanceof String text) {
                    ids.add(text);
                }
            }
        }
        return ids;
    }

    /** Field names the section declares. */
    static Set<String> fieldNames() {
        // Derived from describe, so it holds the seven declared names.
        Set<String> names = new HashSet<>();
        for (Object field : (List<?>) describe().get("fields")) {
            names.add((String) ((Map<?, ?>) field).get("name"));
        }
        return names;
    }
}
