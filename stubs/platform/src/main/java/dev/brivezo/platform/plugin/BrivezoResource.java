// Stand-in for the Brivezo file manager's plug-in API (the host's own, not rebuilt): one entry of a panel.
package dev.brivezo.platform.plugin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.time.LocalDateTime;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class BrivezoResource implements Serializable {

    @Getter(AccessLevel.NONE)
    private final File file;
    private String uuid;
    private String name;
    private String fullPath;
    private boolean folder;
    private boolean readable;
    private long length;
    private LocalDateTime createdDateTime;
    private LocalDateTime lastModifiedDateTime;
    private LocalDateTime lastAccessDateTime;
    private final Map<String, Object> metadata = new LinkedHashMap<>();

    public BrivezoResource(File file) {
        this.file = file;
        if (file != null) {
            name = file.getName();
            fullPath = file.getAbsolutePath();
            folder = file.isDirectory();
            readable = file.canRead();
            length = file.length();
        }
    }

    @SuppressWarnings("unchecked")
    public <T> T getMetadata(String key, T defaultValue) {
        Object value = metadata.get(key);
        return value == null ? defaultValue : (T) value;
    }

    public InputStream openInputStream(OpenOption... options) throws Exception {
        if (file == null) {
            throw new IOException("No file behind " + name);
        }
        return Files.newInputStream(file.toPath(), options);
    }
}
