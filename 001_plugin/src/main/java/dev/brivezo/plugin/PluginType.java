/*
 * Enumerates two plugin categories, Official and Community, carrying no other data.
 */
package dev.brivezo.plugin;

public enum PluginType {
	Official, Community
}
