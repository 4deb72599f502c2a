package dev.brivezo.plugin;

import lombok.Data;

/**
 * Plugin metadata
 */
@Data
public class PluginManifest {

	private String id;

	private String name;

	private String version;

	private PluginType type;

}
