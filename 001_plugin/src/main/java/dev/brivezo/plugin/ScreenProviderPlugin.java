package dev.brivezo.plugin;

/**
 * The core plugin interface
 * Each plugin must implement this interface one way or another
 *
 */
public interface ScreenProviderPlugin extends BasePlugin {
	
	/**
	 * Returns true if resource is supported
	 * @param resource
	 * @return
	 */
	boolean supports(final PluginPathResource resource);
	
	/**
	 * Plugin has priority which is executed first, if the resource is supported by more than one plugin
	 * @return
	 */
	int getPriority();
	
}
