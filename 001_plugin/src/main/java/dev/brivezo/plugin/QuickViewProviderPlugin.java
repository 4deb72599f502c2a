package dev.brivezo.plugin;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The core plugin interface
 * Each plugin must implement this interface one way or another
 *
 */
public interface QuickViewProviderPlugin extends BasePlugin, FocusablePlugin {
	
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
	
	/**
	 * Open content item in quick-view
	 * Returns true if the item was opened
	 * @param resource
	 * @param isCancelled
	 * @return
	 */
	boolean openItem(final PluginPathResource resource, final AtomicBoolean isCancelled);
	
	/**
	 * Closes opened content item and clean up all resources related to it
	 */
	void closeItem();
	
}
