package dev.brivezo.plugin.event;

import lombok.Data;

/**
 * Emitted by a core application or some other plugin in order to notify that theme has changed and all plugins that correspond to a "theme" level MUST re-set the styling
 */
@Data
public class PluginThemeUpdatedEvent extends PluginEvent {
	


}
