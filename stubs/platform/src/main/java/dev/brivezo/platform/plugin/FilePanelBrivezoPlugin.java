// Stand-in for the Brivezo file manager's plug-in API (the host's own, not rebuilt): a file panel plug-in.
package dev.brivezo.platform.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.Data;

public interface FilePanelBrivezoPlugin extends BaseBrivezoPlugin {

    void closeResource();

    BrivezoResource getCurrentResource();

    boolean supports(BrivezoResource resource);

    MenuItemsHolder getPluginMenuItems();

    BrivezoResourceData openResource(BrivezoResource resourceToOpen, AtomicBoolean cancelled);

    BrivezoResourceData openResource(BrivezoResource resourceToOpen, AtomicBoolean cancelled, EntrySink sink);

    @Data
    class MenuItemsHolder {
        private String title;
        private List<MenuItem> menuItems;
    }

    @Data
    class MenuItem {
        private String text;
        private String uuid;
        private BrivezoResource path;
    }

    @Data
    class BrivezoResourceData {
        private List<String> columnNames = new ArrayList<>();
        private final List<BrivezoResource> entries = new ArrayList<>();
    }

    /** Receives a listing while it is read, for a panel that shows entries as they come. */
    interface EntrySink {
        void columns(List<String> columnNames);

        void add(BrivezoResource resource);
    }
}
