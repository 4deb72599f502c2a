// Stand-in for the Brivezo file manager's plug-in API (the host's own, not rebuilt): a key-bar item.
package dev.brivezo.platform.plugin;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public class BrivezoMenuResource {

    private final String name;
    private final String key;
    private final String action;
}
