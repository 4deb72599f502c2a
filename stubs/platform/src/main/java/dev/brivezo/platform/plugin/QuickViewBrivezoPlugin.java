// Stand-in for the Brivezo file manager's plug-in API (the host's own, not rebuilt): a quick viewer.
package dev.brivezo.platform.plugin;

public interface QuickViewBrivezoPlugin extends BaseBrivezoPlugin {
}
