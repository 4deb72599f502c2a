package dev.brivezo.plugin.core.panel.es;

/**
 * Stable identifiers for the Elasticsearch panel plugin.
 */
public final class PluginIds {

    /**
     * This class holds constants only and is never instantiated.
     */
    private PluginIds() {}

    /** Stable plugin identifier used as the {@code BrivezoSettings} namespace. */
    public static final String PLUGIN_ID = "dev.brivezo.plugin.core.panel.es";
}
