package dev.brivezo.plugin.core.panel.es.connection;

import dev.brivezo.platform.BrivezoSettings;
import dev.brivezo.plugin.core.panel.es.PluginIds;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import tools.jackson.databind.ObjectMapper;

/**
 * JSON persistence for Elasticsearch connection profiles, backed by
 * {@link BrivezoSettings}. The whole profile list is serialized to a single
 * JSON document ({@code profiles.json}).
 */
@Slf4j
public final class ConnectionProfileStore {

    /**
     * A single key holds the whole list, and every write replaces it entirely.
     */
    private static final String KEY_PROFILES_JSON = "profiles.json";
    private final BrivezoSettings settings;
    private final ObjectMapper mapper = new ObjectMapper();

    public ConnectionProfileStore(BrivezoSettings settings) {
        this.settings = settings;
    }

    /** Loads all saved profiles, or an empty list when none have been saved or they cannot be read. */
    public synchronized List<EsConnectionProfile> loadAll() {
        String json = settings.get(PluginIds.PLUGIN_ID, KEY_PROFILES_JSON);
        if (json == null || json.isBlank()) {
            return new ArrayList<>();
        }
        try {
            EsConnectionProfile[] profiles =
                    mapper.readValue(json, EsConnectionProfile[].class);
            ArrayList<EsConnectionProfile> list = new ArrayList<>(profiles.length);
            for (EsConnectionProfile p : profiles) {
                list.add(p);
            }
            return list;
        } catch (Exception e) {
            log.error("Failed to parse saved Elasticsearch connection profiles; starting with an empty list.", e);
            return new ArrayList<>();
        }
    }

    /** Persists the full list of profiles. */
    public synchronized void saveAll(List<EsConnectionProfile> profiles) {
        try {
            // Errors are logged and swallowed, so the caller is never told that the save failed.
            String json = mapper.writeValueAsString(profiles);
            settings.set(PluginIds.PLUGIN_ID, KEY_PROFILES_JSON, json);
        } catch (Exception e) {
            log.error("Failed to save Elasticsearch connection profiles.", e);
        }
    }

    /** Adds profiles without touching the ones already saved. */
    public synchronized void addAll(List<EsConnectionProfile> profiles) {
        // loadStrictly throws on an unreadable document, so nothing is written. Ids are not
        // assigned or checked for duplicates here.
        List<EsConnectionProfile> all = loadStrictly();
        all.addAll(profiles);
        write(all);
    }

    /** Removes every profile whose id is in {@code ids} and keeps the rest. */
    public synchronized void removeAll(Collection<String> ids) {
        List<EsConnectionProfile> all = loadStrictly();
        // A profile with a null id is never removed. If several profiles share a listed id, all of
        // them go.
        all.removeIf(p -> p.getId() != null && ids.contains(p.getId()));
        write(all);
    }

    /**
     * Reads the list for a rewrite and <b>refuses to return an empty list when
     * the document exists but cannot be parsed</b>. Writing back then would
     * destroy every saved connection.
     */
    private List<EsConnectionProfile> loadStrictly() {
        String json = settings.get(PluginIds.PLUGIN_ID, KEY_PROFILES_JSON);
        if (json == null || json.isBlank()) {
            return new ArrayList<>();
        }
        try {
            // List.of rejects a null entry. That exception lands in the catch below like any parse
            // failure, and the copy keeps the list mutable.
            return new ArrayList<>(
                    List.of(mapper.readValue(json, EsConnectionProfile[].class)));
        } catch (Exception e) {
            throw new IllegalStateException(
                    "The saved Elasticsearch connections cannot be read; not changing them", e);
        }
    }

    private void write(List<EsConnectionProfile> profiles) {
        // Unlike saveAll, this lets serialization and settings errors reach the caller.
        settings.set(PluginIds.PLUGIN_ID, KEY_PROFILES_JSON, mapper.writeValueAsString(profiles));
    }

    /** Returns the profile with the given ID, or {@code null} if not found. */
    public synchronized EsConnectionProfile findById(String id) {
        // If several profiles share an id, the first match wins.
        return loadAll().stream()
                .filter(p -> p.getId() != null && p.getId().equals(id))
                .findFirst()
                .orElse(null);
    }

    /** Adds a new profile, giving it a random ID when it has none, and persists the list. */
    public synchronized EsConnectionProfile add(EsConnectionProfile profile) {
        // A null or blank id is replaced by a random UUID before the profile is stored.
        if (profile.getId() == null || profile.getId().isBlank()) {
            profile.setId(UUID.randomUUID().toString());
        }
        List<EsConnectionProfile> all = loadStrictly();
        all.add(profile);
        write(all);
        return profile;
    }

    /** Updates an existing profile (matched by ID) and persists the list. */
    public synchronized void update(EsConnectionProfile profile) {
        List<EsConnectionProfile> all = loadStrictly();
        // Every profile with the matching id is replaced. When none matches, the unchanged list is
        // still written.
        all.replaceAll(p -> p.getId() != null && p.getId().equals(profile.getId()) ? profile : p);
        write(all);
    }

    /** Deletes the profile with the given ID. */
    public synchronized void delete(String id) {
        List<EsConnectionProfile> all = loadStrictly();
        all.removeIf(p -> p.getId() != null && p.getId().equals(id));
        write(all);
    }
}
