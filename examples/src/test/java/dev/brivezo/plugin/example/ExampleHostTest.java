/*
 * Checks the example host's event bus from two sides: a loaded example panel plug-in, which by
 * these assertions handles theme updates but not application exit and stops handling once
 * unloaded, and an ad hoc listener that records the path resources each event type carries, in
 * emit order.
 */
package dev.brivezo.plugin.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import dev.brivezo.plugin.PluginPathResource;
import dev.brivezo.plugin.event.PluginApplicationExitEvent;
import dev.brivezo.plugin.event.PluginCancelQuickViewEvent;
import dev.brivezo.plugin.event.PluginDeleteEvent;
import dev.brivezo.plugin.event.PluginEditEvent;
import dev.brivezo.plugin.event.PluginEvent;
import dev.brivezo.plugin.event.PluginQuickViewEvent;
import dev.brivezo.plugin.event.PluginThemeUpdatedEvent;
import dev.brivezo.plugin.event.PluginViewEvent;
import dev.brivezo.plugin.event.bus.PluginEventListener;

class ExampleHostTest {

	@Test
	void busDeliversOnlySupportedEventsToSubscribedListeners() {
		ExampleHost host = new ExampleHost();
		ExamplePanelPlugin plugin = new ExamplePanelPlugin();
		// Loading the plug-in is what lets it receive events, so this has to come before the first
		// emit.
		plugin.load(host);

		PluginThemeUpdatedEvent theme = new PluginThemeUpdatedEvent();
		host.getEventBus().emit(theme);
		assertTrue(theme.isHandled());

		PluginApplicationExitEvent exit = new PluginApplicationExitEvent();
		host.getEventBus().emit(exit);
		// Exit is not an event the plug-in supports, so emitting it leaves the handled flag false.
		assertFalse(exit.isHandled());

		// After unload, the same event type that was handled above stays unhandled.
		plugin.unload();
		PluginThemeUpdatedEvent afterUnload = new PluginThemeUpdatedEvent();
		host.getEventBus().emit(afterUnload);
		assertFalse(afterUnload.isHandled());
	}

	@Test
	void listenersReadTheResourcesAnEventCarries() {
		ExampleHost host = new ExampleHost();
		List<PluginPathResource> received = new ArrayList<>();
		host.subscribe(new PluginEventListener() {
			@Override
			public void handleMessage(PluginEvent message) {
				// A delete carries a list of sources and each of the other four carries one, so
				// only delete uses addAll; any other event type is ignored.
				switch (message) {
					case PluginDeleteEvent delete -> received.addAll(delete.getSources());
					case PluginQuickViewEvent quickView -> received.add(quickView.getSource());
					case PluginCancelQuickViewEvent cancel -> received.add(cancel.getSource());
					case PluginViewEvent view -> received.add(view.getSource());
					case PluginEditEvent edit -> received.add(edit.getSource());
					default -> { }
				}
			}

			@Override
			public boolean isMessageSupported(PluginEvent message) {
				// Accepting every event lets each emit below reach handleMessage.
				return true;
			}
		});
		PluginPathResource a = new PluginPathResource();
		a.setPath("/a");
		PluginPathResource b = new PluginPathResource();
		b.setPath("/b");

		PluginDeleteEvent delete = new PluginDeleteEvent();
		delete.setSources(List.of(a, b));
		host.emit(delete);
		PluginQuickViewEvent quickView = new PluginQuickViewEvent();
		quickView.setSource(b);
		host.emit(quickView);
		PluginCancelQuickViewEvent cancel = new PluginCancelQuickViewEvent();
		cancel.setSource(b);
		host.emit(cancel);
		PluginViewEvent view = new PluginViewEvent();
		view.setSource(a);
		host.emit(view);
		PluginEditEvent edit = new PluginEditEvent();
		edit.setSource(a);
		host.emit(edit);
		// Delete adds a and b, quick view adds b, cancel adds b, view adds a and edit adds a,
		// giving a, b, b, b, a, a; checking right after the emits relies on delivery being
		// finished by then.
		assertEquals(List.of(a, b, b, b, a, a), received);
	}
}
