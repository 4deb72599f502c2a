package dev.brivezo.plugin.event;

import dev.brivezo.plugin.PluginPathResource;

import lombok.Data;

/**
 * Emitted by a core application or some other plugin in order to call all QuickView plugin to close any opened content and release resources of the source resources
 */
@Data
public class PluginCancelQuickViewEvent extends PluginEvent {
	
	/**
	 * Resource that we want to destroy
	 */
	private PluginPathResource source;

}
