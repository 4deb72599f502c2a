// Stand-in for the Brivezo file manager's plug-in API (the host's own, not rebuilt): every plug-in's base.
package dev.brivezo.platform.plugin;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public interface BaseBrivezoPlugin {

    String uuid();

    void preinit(BrivezoPluginContext context);

    void init();

    void unload();

    BrivezoPluginContext getContext();

    boolean onFocusGained();

    void onFocusLost();

    boolean isFocused();

    List<BrivezoMenuResource> menuItems(BrivezoResource resource);

    List<BrivezoContextMenuItem> contextMenuItems(BrivezoResource focusedResource, List<BrivezoResource> selectedResources);

    void act(BaseBrivezoPlugin other, String actionType, List<BrivezoResource> selectedResources,
             BrivezoResource focusedResource, Map<String, Object> eventData, BrivezoPluginCallback callback);

    String getCurrentLocationDisplayText();

    String getSelectionSummaryText(List<BrivezoResource> selectedResources);

    default String getWindowTitle() {
        return getCurrentLocationDisplayText();
    }

    default BrivezoTerminalSession openTerminal(BrivezoResource resource, int columns, int rows) throws IOException {
        return null;
    }
}
