package dev.brivezo.plugin.event.bus;

import dev.brivezo.plugin.event.PluginEvent;

/**
 * Listeners receive emitted events; each reports through isMessageSupported which events concern
 * it.
 */
public interface PluginEventBus {

	/**
	 * Emits message to the listeners
	 * 
	 * @param message
	 */
	void emit(final PluginEvent message);
	
	/**
	 * Adds a listener to the bus
	 * @param listener
	 */
	void subscribe(final PluginEventListener listener);
	
	/**
	 * Removes listener from the bus
	 * @param listener
	 */
	void unsubscribe(final PluginEventListener listener);
	
}
