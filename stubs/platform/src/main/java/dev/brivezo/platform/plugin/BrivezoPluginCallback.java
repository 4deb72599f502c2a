// Stand-in for the Brivezo file manager's plug-in API (the host's own, not rebuilt): handed to act().
package dev.brivezo.platform.plugin;

public interface BrivezoPluginCallback {
}
