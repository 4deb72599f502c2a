package dev.brivezo.plugin.event;

import lombok.Data;

@Data
public abstract class PluginEvent {
	
	/**
	 * If plugin handles the event, then this flag SHOULD be set to TRUE
	 */
	private boolean handled;

}
