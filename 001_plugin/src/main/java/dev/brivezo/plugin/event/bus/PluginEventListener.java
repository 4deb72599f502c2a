package dev.brivezo.plugin.event.bus;

import dev.brivezo.plugin.event.PluginEvent;

/**
 * isMessageSupported lets a listener skip event types; a handler may set handled.
 */
public interface PluginEventListener {

	/**
	 * Handles message
	 * @param message
	 */
	void handleMessage(final PluginEvent message);
	
	/**
	 * Returns true if message is supported
	 * @param message
	 * @return
	 */
	boolean isMessageSupported(final PluginEvent message);
	
}
