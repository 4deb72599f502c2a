package dev.brivezo.plugin;

import lombok.Data;

/**
 * A resource that a plugin opens, shows or handles
 */
@Data
public class PluginPathResource {

	private String name;

	private String path;

}
