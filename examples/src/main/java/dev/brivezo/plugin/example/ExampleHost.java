/*
 * Serves as both the plugin context and its event bus, so getEventBus returns the host itself and
 * the plugin receives one object for both roles. main runs the plugin's life once: load subscribes
 * it, a theme event is emitted and checked, and unload removes it. Listeners sit in a
 * copy-on-write list, so one may subscribe or unsubscribe during emit without disturbing the
 * delivery in progress.
 */
package dev.brivezo.plugin.example;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.fasterxml.jackson.databind.ObjectMapper;

import dev.brivezo.plugin.ApplicationPluginContext;
import dev.brivezo.plugin.event.PluginEvent;
import dev.brivezo.plugin.event.PluginThemeUpdatedEvent;
import dev.brivezo.plugin.event.bus.PluginEventBus;
import dev.brivezo.plugin.event.bus.PluginEventListener;

/**
 * The host's part of the example: the application context with its event bus, and a main that
 * loads the example plugin, prints its manifest, emits a theme change and unloads it.
 */
public class ExampleHost implements ApplicationPluginContext, PluginEventBus {

	private final List<PluginEventListener> listeners = new CopyOnWriteArrayList<>();

	/**
	 * Shared, concurrently writable map that plugins read and write through getGlobalData.
	 */
	private final Map<String, Object> globalData = new ConcurrentHashMap<>();

	private final ObjectMapper objectMapper = new ObjectMapper();

	@Override
	public PluginEventBus getEventBus() {
		return this;
	}

	@Override
	public Map<String, Object> getGlobalData() {
		return globalData;
	}

	@Override
	public ObjectMapper getObjectMapper() {
		return objectMapper;
	}

	/**
	 * Delivers on the caller's thread, in subscription order, to each listener whose
	 * isMessageSupported accepts the event; with no listeners nothing happens.
	 */
	@Override
	public void emit(PluginEvent message) {
		for (PluginEventListener listener : listeners) {
			if (listener.isMessageSupported(message)) {
				listener.handleMessage(message);
			}
		}
	}

	@Override
	public void subscribe(PluginEventListener listener) {
		listeners.add(listener);
	}

	@Override
	public void unsubscribe(PluginEventListener listener) {
		listeners.remove(listener);
	}

	public static void main(String[] args) throws Exception {
		ExampleHost host = new ExampleHost();
		ExamplePanelPlugin plugin = new ExamplePanelPlugin();
		plugin.load(host);
		// The manifest is printed as JSON through the same mapper that plugins receive.
		System.out.println(host.getObjectMapper().writeValueAsString(plugin.getPluginInfo()));
		PluginThemeUpdatedEvent event = new PluginThemeUpdatedEvent();
		host.getEventBus().emit(event);
		// Prints true only if a subscribed listener marked the event; here that is the plugin,
		// subscribed in load.
		System.out.println("handled=" + event.isHandled());
		plugin.unload();
	}
}
