package dev.brivezo.plugin.event;

/**
 * Event that emitted when a plugin was unloaded
 */
public class PluginUnloadPluginEvent extends PluginEvent {
	
	/**
	 * Package-private with no accessor, so only this package can read it.
	 */
	String pluginId;

}
