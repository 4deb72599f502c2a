/*
 * Offers each file system root as a drive, accepts only paths that are existing directories, and
 * shows the last opened path as a label. load keeps the context and subscribes to its event bus;
 * unload unsubscribes and drops the context, so handleMessage works only between the two. Focus
 * changes set a flag that is stored in the shared global data when a theme update arrives.
 */
package dev.brivezo.plugin.example;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JComponent;
import javax.swing.JLabel;

import dev.brivezo.plugin.ApplicationPluginContext;
import dev.brivezo.plugin.MenuResource;
import dev.brivezo.plugin.PanelProviderPlugin;
import dev.brivezo.plugin.PluginManifest;
import dev.brivezo.plugin.PluginPathResource;
import dev.brivezo.plugin.PluginType;
import dev.brivezo.plugin.event.PluginEvent;
import dev.brivezo.plugin.event.PluginThemeUpdatedEvent;
import dev.brivezo.plugin.event.bus.PluginEventListener;

/**
 * Example panel plugin: shows the folders of this machine's file system roots as drives
 */
public class ExamplePanelPlugin implements PanelProviderPlugin, PluginEventListener {

	private ApplicationPluginContext context;

	/**
	 * Last accepted resource; it stays null until openItem succeeds and is never cleared.
	 */
	private PluginPathResource opened;

	private boolean focused;

	@Override
	public JComponent getPanel() {
		// Builds a new label on each call, empty before anything is opened.
		return new JLabel(opened == null ? "" : opened.getPath());
	}

	@Override
	public List<MenuResource> getMenuItems(PluginPathResource resource) {
		// Unsupported resources get no menu; a directory gets one View entry bound to F3.
		if (!canSupport(resource)) {
			return List.of();
		}
		MenuResource view = new MenuResource();
		view.setName("View");
		view.setKey("F3");
		view.setAction("example.view");
		return List.of(view);
	}

	@Override
	public void load(ApplicationPluginContext context) {
		this.context = context;
		context.getEventBus().subscribe(this);
	}

	@Override
	public void unload() {
		context.getEventBus().unsubscribe(this);
		context = null;
	}

	@Override
	public PluginManifest getPluginInfo() {
		PluginManifest manifest = new PluginManifest();
		manifest.setId("dev.brivezo.plugin.example");
		manifest.setName("Example panel");
		manifest.setVersion("1.0.0");
		manifest.setType(PluginType.Community);
		return manifest;
	}

	@Override
	public List<PluginPathResource> getChangeDriveResources() {
		List<PluginPathResource> drives = new ArrayList<>();
		// The name is the root's path as given and the path its absolute form, for example "/" for
		// both on a single-root system.
		for (File root : File.listRoots()) {
			PluginPathResource drive = new PluginPathResource();
			drive.setName(root.getPath());
			drive.setPath(root.getAbsolutePath());
			drives.add(drive);
		}
		return drives;
	}

	@Override
	public boolean openItem(PluginPathResource resource, AtomicBoolean isCancelled) {
		// Cancellation is checked once, before opening; a false result leaves the previously
		// opened resource in place.
		if (isCancelled.get() || !canSupport(resource)) {
			return false;
		}
		opened = resource;
		return true;
	}

	@Override
	public boolean canSupport(PluginPathResource resource) {
		// A null resource or path is rejected before the file system is touched; a plain file or a
		// missing path is not a directory, so it fails too.
		return resource != null && resource.getPath() != null && new File(resource.getPath()).isDirectory();
	}

	@Override
	public void onFocusGained() {
		focused = true;
	}

	@Override
	public void onFocusLost() {
		focused = false;
	}

	@Override
	public boolean isMessageSupported(PluginEvent message) {
		// Only theme updates pass this filter, so they are the only events that reach
		// handleMessage through the host's emit.
		return message instanceof PluginThemeUpdatedEvent;
	}

	/**
	 * Stores the current focus flag under "example.theme.applied" in the shared global data, so
	 * the entry records whether the panel had focus when the theme changed; it reads the context
	 * set by load.
	 */
	@Override
	public void handleMessage(PluginEvent message) {
		// Re-styling the panel would happen here.
		context.getGlobalData().put("example.theme.applied", focused);
		// Marking the event handled is what lets the emitter see handled=true after emit returns.
		message.setHandled(true);
	}
}
