package dev.brivezo.plugin;

import java.util.List;

import javax.swing.JComponent;

/**
 * The main plugin interface
 * Each plugin must implement this interface one way or another
 *
 */
public interface BasePlugin {
	
	/**
	 * Returns the UI component
	 */
	JComponent getPanel();

	/**
	 * Each plugin can provide menu items specifically for that resource.
	 * If plugin doesn't provide any menu items or isn't active then that menu can be skipped
	 * 
	 * @param resource
	 * @return
	 */
	List<MenuResource> getMenuItems(PluginPathResource resource);
	
	/**
	 * Plugin loading lifecycle listener
	 * This one executed when plugin loaded into memory
	 * If this method throws exception then the plugin is unloaded
	 */
	void load(final ApplicationPluginContext context);
	
	/**
	 * Plugin loading lifecycle listener
	 * This one executed when plugin is going to be unloaded from memory
	 */
	void unload();
	
	/**
	 * Returns plugin metadata
	 * @return
	 */
	PluginManifest getPluginInfo();
}
