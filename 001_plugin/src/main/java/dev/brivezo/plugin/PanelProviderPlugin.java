package dev.brivezo.plugin;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The core plugin interface
 * Each plugin must implement this interface one way or another
 *
 */
public interface PanelProviderPlugin extends BasePlugin, FocusablePlugin {
	
	/**
	 * Returns list of resources that can be used for changing/opening a specific drives
	 * 
	 * @return
	 */
	List<PluginPathResource> getChangeDriveResources();
	
	/**
	 * Opens content item
	 * Returns true if the item was opened
	 * @param resource
	 * @param isCancelled
	 * @return
	 */
	boolean openItem(final PluginPathResource resource, final AtomicBoolean isCancelled);
	
	/**
	 * Returns TRUE if the resource is supported for that plugin
	 * @param resource
	 * @return
	 */
	boolean canSupport(final PluginPathResource resource);
	
}
