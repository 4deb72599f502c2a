// Stand-in for the Brivezo file manager's plug-in API (the host's own, not rebuilt): a context menu item.
package dev.brivezo.platform.plugin;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class BrivezoContextMenuItem {

    private final String label;
    private final String actionType;
    private final String iconKey;
    @Builder.Default
    private final boolean enabled = true;
    private final boolean destructive;

    public static BrivezoContextMenuItem separator() {
        return builder().build();
    }
}
