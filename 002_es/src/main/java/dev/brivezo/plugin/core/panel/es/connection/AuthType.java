package dev.brivezo.plugin.core.panel.es.connection;

/**
 * Supported authentication schemes.
 *
 * <p>{@link #BASIC}, {@link #API_KEY} and {@link #BEARER} need a secret.
 * {@link #NONE} talks to a cluster without any credential.</p>
 */
public enum AuthType {
    NONE,
    BASIC,
    API_KEY,
    BEARER;

    /** Whether this scheme has a secret to store and to prompt for. */
    public boolean needsSecret() {
        // Every scheme except NONE prompts for a secret, including any scheme added later.
        return this != NONE;
    }
}
