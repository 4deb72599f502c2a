package dev.brivezo.plugin.event;

import dev.brivezo.plugin.PluginPathResource;

import lombok.Data;

/**
 * Best match event, each plugin listening to this event can add a resource to the list of resource that it can handle,
 * then the system finds best match for the event and calls only this plugin
 */
@Data
public class PluginQuickViewEvent extends PluginEvent {
	
	/**
	 * Source resource
	 */
	private PluginPathResource source;

}
