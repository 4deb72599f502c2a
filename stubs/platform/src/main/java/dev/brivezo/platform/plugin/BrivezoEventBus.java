// Stand-in for the Brivezo file manager's plug-in API (the host's own, not rebuilt): events to the host.
package dev.brivezo.platform.plugin;

import java.util.Map;

public interface BrivezoEventBus {

    void emit(String type, Map<String, Object> data, BrivezoPluginCallback callback);
}
