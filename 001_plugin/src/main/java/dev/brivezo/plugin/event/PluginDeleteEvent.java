package dev.brivezo.plugin.event;

import dev.brivezo.plugin.PluginPathResource;

import java.util.List;

import lombok.Data;

/**
 * Emitted by a core application or some other plugin in order to call all DeleteProvider plugin which support this list of resources to delete them all
 */
@Data
public class PluginDeleteEvent extends PluginEvent {
	
	/**
	 * List of resource that we want to delete
	 */
	private List<PluginPathResource> sources;

}
