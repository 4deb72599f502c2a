package dev.brivezo.plugin;

import com.fasterxml.jackson.databind.ObjectMapper;

import dev.brivezo.plugin.event.bus.PluginEventBus;

import java.util.Map;

/**
 * Application context for plugins
 * It contains plugins event bus, etc.
 * global state
 */
public interface ApplicationPluginContext {

	/**
	 * Returns a specific plugin event bus
	 * @return
	 */
	PluginEventBus getEventBus();

	/**
	 * Returns global data map shared between all plugins
	 * @return
	 */
	Map<String, Object> getGlobalData();

	/**
	 * Returns shared jackson object mapper
	 * @return
	 */
	ObjectMapper getObjectMapper();
	
}
