// Stand-in for the Brivezo file manager's plug-in API (the host's own, not rebuilt): what the host hands a plug-in.
package dev.brivezo.platform.plugin;

import java.util.Locale;

import dev.brivezo.platform.BrivezoCredentialStore;
import dev.brivezo.platform.BrivezoSettings;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public class BrivezoPluginContext {

    private final Locale locale;
    private final BrivezoSettings settings;
    private final BrivezoCredentialStore credentialStore;
    private final BrivezoEventBus eventBus;
}
