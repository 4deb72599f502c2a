package dev.brivezo.plugin.core.panel.es.connection;

import dev.brivezo.platform.BrivezoCredentialStore;
import dev.brivezo.plugin.core.panel.es.PluginIds;

import java.util.Arrays;

import lombok.extern.slf4j.Slf4j;

/**
 * Connection secrets in the host's credential store, one per profile id, under
 * {@link PluginIds#PLUGIN_ID}.
 */
@Slf4j
public final class CredentialStore {

    private final BrivezoCredentialStore store;

    public CredentialStore(BrivezoCredentialStore store) {
        this.store = store;
    }

    /** The stored secret, or {@code null} when none is stored or it cannot be read. */
    public String loadPassword(String profileId) {
        try {
            char[] secret = store.get(PluginIds.PLUGIN_ID, profileId);
            return secret == null ? null : new String(secret);
        } catch (RuntimeException e) {
            log.warn("Cannot read the stored secret of connection {}: {}", profileId, e.getMessage());
            return null;
        }
    }

    /**
     * Stores the secret.
     *
     * @return {@code null} when it was stored, else the reason it was not
     */
    public String savePassword(String profileId, char[] secret) {
        try {
            store.set(PluginIds.PLUGIN_ID, profileId, secret);
            return null;
        } catch (Exception e) {
            log.warn("Cannot store the secret of connection {}: {}", profileId, e.getMessage());
            return e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
        } finally {
            Arrays.fill(secret, '\0');
        }
    }

    public boolean hasPassword(String profileId) {
        return loadPassword(profileId) != null;
    }

    public void deletePassword(String profileId) {
        try {
            store.remove(PluginIds.PLUGIN_ID, profileId);
        } catch (RuntimeException e) {
            log.warn("Cannot remove the stored secret of connection {}: {}", profileId, e.getMessage());
        }
    }
}
