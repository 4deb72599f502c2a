package dev.brivezo.plugin.example;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import dev.brivezo.plugin.event.PluginApplicationExitEvent;
import dev.brivezo.plugin.event.PluginThemeUpdatedEvent;

class ExampleHostTest {

	@Test
	void busDeliversOnlySupportedEventsToSubscribedListeners() {
		ExampleHost host = new ExampleHost();
		ExamplePanelPlugin plugin = new ExamplePanelPlugin();
		plugin.load(host);

		PluginThemeUpdatedEvent theme = new PluginThemeUpdatedEvent();
		host.getEventBus().emit(theme);
		assertTrue(theme.isHandled());

		PluginApplicationExitEvent exit = new PluginApplicationExitEvent();
		host.getEventBus().emit(exit);
		assertFalse(exit.isHandled());

		plugin.unload();
		PluginThemeUpdatedEvent afterUnload = new PluginThemeUpdatedEvent();
		host.getEventBus().emit(afterUnload);
		assertFalse(afterUnload.isHandled());
	}
}
